/*
 * Static helpers that log, through Timber, what a battery-change Intent and BatteryManager
 * properties contain. They also read level and temperature from the sticky battery broadcast and
 * decide whether either has moved enough to report. isNeedReportTempOrLevel is the one stateful
 * path: it compares the Intent against a caller-owned BatteryInfo and writes new values back into
 * it, so the same BatteryInfo must be passed on every call for changes to be detected. BatteryInfo
 * holds a level and a whole-degree temperature, with -1 meaning not yet known, and can be
 * parcelled.
 */
package com.alverio.qicoDirect.utility;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import timber.log.Timber;

public class BatteryUtility {

    /**
     * Logs every known battery extra, or "no ..." when it is absent. Health and status are turned
     * into constant names, and plugged is split into its flags. Health is logged twice, once as a
     * name and once as a raw int through checkIntExtra.
     */
    public static void examineIntent(Intent intent) {
        if (intent.hasExtra(BatteryManager.EXTRA_HEALTH)) {
            final int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            switch (health) {
                case -1:
                    Timber.d("EXTRA_HEALTH: -1");
                    break;
                default:
                    Timber.d("EXTRA_HEALTH: %s", getBatteryHealth(health));
            }
        } else {
            Timber.d("no EXTRA_HEALTH");
        }
        checkIntExtra(intent, BatteryManager.EXTRA_HEALTH);

        checkBooleanExtra(intent, BatteryManager.EXTRA_PRESENT);

        checkIntExtra(intent, BatteryManager.EXTRA_LEVEL);

        checkIntExtra(intent, BatteryManager.EXTRA_SCALE);

        checkIntExtra(intent, BatteryManager.EXTRA_ICON_SMALL);

        if (intent.hasExtra(BatteryManager.EXTRA_STATUS)) {
            final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            switch (status) {
                case -1:
                    Timber.d("EXTRA_STATUS: -1");
                    break;
                default:
                    Timber.d("EXTRA_STATUS: %s", getBatteryStatus(status));
            }
        } else {
            Timber.d("no EXTRA_STATUS");
        }

        if (intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
            final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (plugged) {
                case -1:
                    Timber.d("EXTRA_PLUGGED: -1");
                    break;
                default:
                    // plugged is a bit mask, so each source is tested on its own; a value with
                    // several bits set reports each of them as true.
                    final boolean plugAc = isBatteryFlagSet(plugged, BatteryManager.BATTERY_PLUGGED_AC);
                    final boolean plugUsb = isBatteryFlagSet(plugged, BatteryManager.BATTERY_PLUGGED_USB);
                    final boolean plugWireless = isBatteryFlagSet(plugged, BatteryManager.BATTERY_PLUGGED_WIRELESS);
                    Timber.d("plugAc: %s, plugUsb: %s, plugWireless: %s", plugAc, plugUsb, plugWireless);
            }
        } else {
            Timber.d("no EXTRA_PLUGGED");
        }

        checkIntExtra(intent, BatteryManager.EXTRA_VOLTAGE);

        checkIntExtra(intent, BatteryManager.EXTRA_TEMPERATURE);

        checkStringExtra(intent, BatteryManager.EXTRA_TECHNOLOGY);

        // These keys are plain strings rather than BatteryManager constants, so they are looked up
        // by literal name, and devices that lack them log "no ...".
        checkIntExtra(intent, "invalid_charger");

        checkIntExtra(intent, "max_charging_current");

        checkIntExtra(intent, "max_charging_voltage");

        checkIntExtra(intent, "charge_counter");

        checkIntExtra(intent, "seq");
    }

    /**
     * The -1 default doubles as the marker. An extra that is present but not an int comes back as
     * -1 and logs exactly like a real -1.
     */
    private static void checkIntExtra(Intent intent, String name) {
        if (intent.hasExtra(name)) {
            int value = intent.getIntExtra(name, -1);
            switch (value) {
                case -1:
                    Timber.d("%s -1", name);
                    break;
                default:
                    Timber.d(name + ": " + value);
            }
        } else {
            Timber.d("no %s", name);
        }
    }

    private static void checkBooleanExtra(Intent intent, String name) {
        if (intent.hasExtra(name)) {
            // With a false default, an extra that is present but not a boolean logs as false.
            boolean value = intent.getBooleanExtra(name, false);
            Timber.d(name + ": " + value);
        } else {
            Timber.d("no %s", name);
        }
    }

    private static void checkStringExtra(Intent intent, String name) {
        if (intent.hasExtra(name)) {
            String value = intent.getStringExtra(name);
            if (!TxtUtils.isEmpty(value)) {
                Timber.d(name + ": " + value);
            } else {
                Timber.d("%s empty", name);
            }
        } else {
            Timber.d("no %s", name);
        }
    }

    /**
     * isCharging is called twice, so the logged value and the returned value are separate reads
     * and can differ.
     */
    public static boolean isCharging(BatteryManager batteryManager) {
        Timber.d("charging: [%s]", batteryManager.isCharging());
        return batteryManager.isCharging();
    }

    public static void checkProperties(BatteryManager batteryManager) {
        checkProperty(batteryManager, "BATTERY_PROPERTY_CHARGE_COUNTER", BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        checkProperty(batteryManager, "BATTERY_PROPERTY_CURRENT_NOW", BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        checkProperty(batteryManager, "BATTERY_PROPERTY_CURRENT_AVERAGE", BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
        checkProperty(batteryManager, "BATTERY_PROPERTY_CAPACITY", BatteryManager.BATTERY_PROPERTY_CAPACITY);
        checkProperty(batteryManager, "BATTERY_PROPERTY_ENERGY_COUNTER", BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);
    }

    /**
     * Integer.MIN_VALUE and Long.MIN_VALUE are treated as "no value". The four branches below
     * cover every combination: neither, both, int only, long only.
     */
    private static void checkProperty(BatteryManager batteryManager, String name, int property) {
        int valueInt=batteryManager.getIntProperty(property);
        long valueLong=batteryManager.getLongProperty(property);
        if (valueInt==Integer.MIN_VALUE && valueLong==Long.MIN_VALUE){
            Timber.d("no [%s]", name);
            return;
        }

        if (valueInt!=Integer.MIN_VALUE && valueLong!=Long.MIN_VALUE){
            Timber.d("[%s] int: %d, long: %d", name, valueInt, valueLong);
            return;
        }
        if (valueInt!=Integer.MIN_VALUE && valueLong==Long.MIN_VALUE){
            Timber.d("[%s] int: %d", name, valueInt);
            return;
        }
        if (valueInt==Integer.MIN_VALUE && valueLong!=Long.MIN_VALUE){
            Timber.d("[%s] long: %d", name, valueLong);
        }

    }

    /**
     * Returns true when the level or the temperature differs from the cached BatteryInfo, and
     * stores the new value there as a side effect. Example: with scale 100, level 57 and cached
     * 56, it reports and caches 57. With temperature 325 (tenths) and cached 32, the whole degrees
     * stay 32, so the temperature is not reported.
     */
    public static boolean isNeedReportTempOrLevel(Intent intent, BatteryInfo batteryInfo) {
        final boolean needReport;
        boolean reportLevel=false;
        boolean reportTemp=false;
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // percent scaling only makes sense with a valid scale
        int percent;
        // A missing or zero scale would divide by zero. Setting both scale and percent to 1 makes
        // the level the raw value, unscaled.
        if (scale == -1 || scale == 0) {
            scale = 1;
            percent = 1;
            Timber.e("Scale fail");
        } else {
            percent = 100;
        }
        final int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if (rawLevel != -1) {
            final int cachedLevel=batteryInfo.getLevel();
            // Computed in float and then truncated. Example: scale 200, raw 115 gives 100*115/200
            // = 57.5, which is stored as 57.
            final int level = (int) ((float) (percent * rawLevel) / scale);
            if (cachedLevel == -1) {
                reportLevel=true;
                batteryInfo.setLevel(level);
            } else if (Math.abs(level - cachedLevel) >= 1) {
                reportLevel=true;
                batteryInfo.setLevel(level);
            }


        } else {
            // An absent level leaves the cached level untouched and does not count toward
            // reporting.
            Timber.d("%s -1", rawLevel);
        }

        final int rawTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        if (rawTemp != -1) {
            final int cachedTemp=batteryInfo.getTemp();
            if (cachedTemp == -1) {
                reportTemp = true;
                // Integer division drops the tenths and rounds toward zero: 329 becomes 32 and -15
                // becomes -1.
                batteryInfo.setTemp(rawTemp / 10);
            } else {
                int intTemp = rawTemp / 10;
                if (Math.abs(intTemp - cachedTemp) >= 1) {
                    reportTemp = true;
                    batteryInfo.setTemp(intTemp);
                }
            }

        } else {
            Timber.d("%s -1", rawTemp);
        }
        needReport = reportLevel || reportTemp;

        return needReport;
    }


    // get Temperature
    // celsius
    public static float batteryTemperature(Context context) {
        // A null receiver returns the last sticky battery Intent without registering anything.
        // Temperature is in tenths of a degree, so 250 gives 25.0, and a missing extra gives 0.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return (float) (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10;
    }

    //percent
    public static float getBatteryLevel(Context context) {
        // If no Intent is available, the defaults -1 and 1 give -100. Otherwise level 45 over
        // scale 100 gives 45.0.
        int level = -1, scale = 1;
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (null != intent) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, level);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, scale);
        }
        return ((float) level / (float) scale) * 100.0f;
    }

    /**
     * Unrecognised values map to a "???" name instead of throwing.
     */
    private static String getBatteryHealth(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "BATTERY_HEALTH_COLD";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "BATTERY_HEALTH_DEAD";
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "BATTERY_HEALTH_GOOD";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "BATTERY_HEALTH_OVERHEAT";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "BATTERY_HEALTH_OVER_VOLTAGE";
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                return "BATTERY_HEALTH_UNKNOWN";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return "BATTERY_HEALTH_UNSPECIFIED_FAILURE";
            default:
                return "BATTERY_HEALTH_???";
        }
    }

    private static String getBatteryStatus(int status) {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return "BATTERY_STATUS_UNKNOWN";
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "BATTERY_STATUS_CHARGING";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "BATTERY_STATUS_DISCHARGING";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "BATTERY_STATUS_FULL";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "BATTERY_STATUS_NOT_CHARGING";
            default:
                return "BATTERY_STATUS_???";
        }
    }

    /**
     * True only when every bit of n is set in mask. For example, mask 3 with n 2 is true, and mask
     * 1 with n 2 is false.
     */
    private static boolean isBatteryFlagSet(int mask, int n) {
        return (mask & n) == n;
    }

    /**
     * level is a percent and temp is in whole degrees, both -1 until first set. The Parcel stores
     * level then temp, and the Parcel constructor must read them in that order.
     */
    public static class BatteryInfo implements Parcelable {
        public static final String BUNDLE_KEY="key_battery_info";
        /**
         * A shared instance that setLevel and setTemp can change, so any change to it is seen by
         * every user of EMPTY.
         */
        public static final BatteryInfo EMPTY=new BatteryInfo();
        private int level=-1;
        private int temp=-1;

        public BatteryInfo() {
        }

        public BatteryInfo(int level, int temp) {
            this.level = level;
            this.temp = temp;
        }

        protected BatteryInfo(Parcel in) {
            level = in.readInt();
            temp = in.readInt();
        }

        public static final Creator<BatteryInfo> CREATOR = new Creator<BatteryInfo>() {
            @Override
            public BatteryInfo createFromParcel(Parcel in) {
                return new BatteryInfo(in);
            }

            @Override
            public BatteryInfo[] newArray(int size) {
                return new BatteryInfo[size];
            }
        };

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getTemp() {
            return temp;
        }

        public void setTemp(int temp) {
            this.temp = temp;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(level);
            dest.writeInt(temp);
        }

        @Override
        public boolean equals(Object obj) {
            if (this==obj){
                return true;
            }
            if (obj==null || getClass()!=obj.getClass()){
                return false;
            }
            BatteryInfo that=(BatteryInfo) obj;
            return level==that.level &&
                temp==that.temp;
        }

        @Override
        public int hashCode() {
            return Objects.hash(level, temp);
        }

        @Override
        public String toString() {
            return "BatteryInfo{" +
                "level=" + level +
                ", temp=" + temp +
                '}';
        }
    }
}

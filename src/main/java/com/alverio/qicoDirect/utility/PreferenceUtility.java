/*
 * Static accessors for values kept in the app's private SharedPreferences file psc_pc_settings,
 * always opened through the application context so that any Context may be passed. Every write
 * uses apply, which updates the in-memory values at once and saves to disk in the background
 * without reporting failure. A missing key reads as false, 0 or an empty string, except in
 * getLastTimeFlag, which reads "0".
 */
package com.alverio.qicoDirect.utility;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.net.Uri;

public class PreferenceUtility {
    /**
     * False until setPairRecord runs, and false again after resetPairedFlags.
     */
    public static boolean checkPaired(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings",
                MODE_PRIVATE).getBoolean("key_paired", false);
    }

    /**
     * Can only set the flag; clearing it goes through resetPairedFlags.
     */
    public static void setPairRecord(Context context) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("key_paired", true)
                .apply();
    }

    /**
     * Read independently of key_paired; nothing here requires pairing to be recorded before
     * confirmation.
     */
    public static boolean checkConfirmed(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings",
                MODE_PRIVATE).getBoolean("key_confirm_paired", false);
    }

    public static void setConfirmed(Context context) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("key_confirm_paired", true)
                .apply();
    }

    /**
     * Both flags are cleared in one editor, so they are applied together and no reader sees one
     * cleared without the other.
     */
    public static void resetPairedFlags(Context context) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("key_paired", false)
                .putBoolean("key_confirm_paired", false)
                .apply();
    }

    /**
     * Unlike the pairing setters, this one takes the value, so the media init flag can be cleared
     * as well as set.
     */
    public static void setMediaInitFlag(Context context, boolean b) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit().putBoolean("key_media_init", b).apply();
    }

    public static boolean checkMediaInitFlag(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getBoolean("key_media_init", false);
    }

    /**
     * SharedPreferences treats a null string as removing the key, so getPcName then returns an
     * empty string.
     */
    public static void setPcName(Context context, String pcName) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit().putString("key_pc_name",pcName).apply();
    }

    public static String getPcName(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getString("key_pc_name", "");
    }

    /**
     * Stored under is2640 and read by checkModel2640Flag. This key and isMac lack the key_ prefix
     * used elsewhere, and renaming either would orphan the saved value.
     */
    public static void setModel2640Flag(Context context, boolean isPviFlag) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("is2640",isPviFlag)
                .apply();
    }

    public static boolean checkModel2640Flag(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getBoolean("is2640",false);
    }

    public static void setModelMacFlag(Context context, boolean isMacFlag) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("isMac",isMacFlag)
                .apply();
    }

    public static boolean checkModelMacFlag(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getBoolean("isMac",false);
    }

    /**
     * The int is stored as given; the getter returns 0 both for a stored 0 and for no value.
     */
    public static void setTempOrientation(Context context,int orientationInEnum) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putInt("key_temp_orientation",orientationInEnum)
                .apply();
    }

    public static int getTempOrientation(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getInt("key_temp_orientation", 0);
    }

    /**
     * Two separate bond state entries are kept, key_bond_state here and key_bond_state_from_dongle
     * below; writing one never changes the other.
     */
    public static void setBondState(Context context, int bondState) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putInt("key_bond_state",bondState)
                .apply();
    }

    public static int getBondState(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getInt("key_bond_state", 0);
    }

    public static void setBondStateFromDongle(Context context, int bondState) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putInt("key_bond_state_from_dongle",bondState)
                .apply();
    }

    public static int getBondStateFromDongle(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getInt("key_bond_state_from_dongle", 0);
    }

    /**
     * The bondState argument is stored under key_qico_drive_attached, and getQicoDriveAttached
     * reads it back with 0 as the default.
     */
    public static void setQicoDriveAttached(Context context, int bondState) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putInt("key_qico_drive_attached",bondState)
                .apply();
    }

    public static int getQicoDriveAttached(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getInt("key_qico_drive_attached", 0);
    }

    /**
     * Stores the string as given under key_qico_drive_dir; a missing entry reads as an empty
     * string.
     */
    public static void setQicoDriveDir(Context context, String bondState) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putString("key_qico_drive_dir",bondState)
                .apply();
    }

    public static String getQicoDriveDir(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getString("key_qico_drive_dir", "");
    }

    /**
     * Stored under key_backup_stop_flag; reads as false until set.
     */
    public static void setBackupStopFlagForQicoReader(Context context, boolean bondState) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("key_backup_stop_flag",bondState)
                .apply();
    }

    public static boolean getBackupStopFlagForQicoReader(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getBoolean("key_backup_stop_flag", false);
    }

    /**
     * The Uri is stored in its toString form, so a null uri throws NullPointerException before
     * anything is written. getSrcUri hands back that string, not a Uri.
     */
    public static void setSrcUri(Context context, Uri uri) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putString("key_src_uri",uri.toString())
                .apply();
    }

    /**
     * Returns an empty string when no source has been saved, so callers must check for that before
     * parsing it as a Uri.
     */
    public static String getSrcUri(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getString("key_src_uri", "");
    }

    /**
     * The Long is unboxed for putLong, so null throws NullPointerException.
     */
    public static void setLastUpdateTime(Context context, Long time) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putLong("key_last_update_time",time)
                .apply();
    }

    /**
     * Returns a boxed Long that is never null, since getLong always yields a value and defaults to
     * 0.
     */
    public static Long getLastUpdateTime(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getLong("key_last_update_time", 0);
    }

    /**
     * The test flag and the box status below follow the same pattern: a boolean under its own key,
     * false until written.
     */
    public static void setTestFlag(Context context, boolean mFlag) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("key_test_flag",mFlag)
                .apply();
    }

    public static boolean getTestFlag(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getBoolean("key_test_flag", false);
    }

    public static void setBoxStatus(Context context, boolean boxStatus) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putBoolean("key_box_status",boxStatus)
                .apply();
    }

    public static boolean getBoxStatus(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getBoolean("key_box_status", false);
    }

    /**
     * Stored as a plain string; an unset address reads as empty.
     */
    public static void setQicoDriverMacAddress(Context context, String mac) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putString("key_qico_drive_mac_address",mac)
                .apply();
    }

    public static String getQicoDriverMacAddress(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getString("key_qico_drive_mac_address", "");
    }

    /**
     * Stored as a string, not a number. The getter's default is the text 0 rather than an empty
     * string, so callers that parse it get 0 when nothing was saved.
     */
    public static void setLastTimeFlag(Context context, String time) {
        context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .edit()
                .putString("key_last_time_flag",time)
                .apply();
    }

    public static String getLastTimeFlag(Context context) {
        return context.getApplicationContext().getSharedPreferences("psc_pc_settings", MODE_PRIVATE)
                .getString("key_last_time_flag", "0");
    }
}

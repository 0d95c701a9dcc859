/*
 * Lets the user switch an LED on or off and pick a color on a color disk for three tabs, labelled
 * by the led_during_file_transfer, led_not_charging and led_on_charging strings. The current
 * choice is streamed to BackupFileService as intents. onCreate and onCreateView load saved
 * settings from a comma-separated cache file. The settings are written back only when the user
 * leaves with the back key or the toolbar up button. UI callbacks update the color fields and
 * functionType, and a HandlerThread started in onCreate runs a loop, posted in onResume, that
 * keeps sending those values, throttled to one intent per 500 ms. Pausing, leaving or destroying
 * interrupts that loop and sends type 3 with zero color directly.
 */
package com.alverio.qicoDirect.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.tabs.TabLayout;
import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.ColorPickerView;
import com.alverio.qicoDirect.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import timber.log.Timber;

public class LedSetupFragment extends Fragment {
    private Context context;
    private HandlerThread sendLedSetupThread;
    private Handler sendLedSetupThreadHandler;
    /**
     * Time in milliseconds of the last intent that passed the throttle in sendLedSetupCommand;
     * starting at 0 lets the first call through.
     */
    private long timeTemp = 0;
    private Switch switchLedOnOff;
    private Switch switchButton;
    private File ledSetupFile;
    private TabLayout tabs;
    /**
     * Live color last reported by the disk; written on the UI thread and read by the sending loop
     * on the handler thread, hence volatile.
     */
    private volatile int mA = 0, mR = 0, mG = 0, mB = 0;
    /**
     * Saved color per slot: slot 0 for tab 0 (and disk tab 4), slot 1 for tab 1, slot 2 for tab 2;
     * these feed the file, not the device.
     */
    private int mR0 = 0, mG0 = 0, mB0 = 0, mR1 = 0, mG1 = 0, mB1 = 0, mR2 = 0, mG2 = 0, mB2 = 0;
    /**
     * Disk position per slot; slots 0 and 2 default to half the color_wheel bitmap height in
     * onCreate, slot 1 stays 0.
     */
    private float mX0, mY0, mX1 = 0, mY1 = 0, mX2;
    private float mY2;
    /**
     * Type sent by the loop: 0 to 2 from the selected tab, 4 when the tab-0 switch is off, 5 when
     * the LED is off; this field is never set to 3.
     */
    private volatile int functionType;
    private int tabNumber = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        // context is assigned in onAttach, which the fragment lifecycle runs before onCreate, so
        // it is set here.
        File cacheDir = context.getCacheDir();
        ledSetupFile = new File(cacheDir, "ledSetupData.txt");
        mX0 = BitmapFactory.decodeResource(getResources(), R.mipmap.color_wheel).getHeight() / 2.0f;
        mY0 = BitmapFactory.decodeResource(getResources(), R.mipmap.color_wheel).getHeight() / 2.0f;
        mX2 = BitmapFactory.decodeResource(getResources(), R.mipmap.color_wheel).getHeight() / 2.0f;
        mY2 = BitmapFactory.decodeResource(getResources(), R.mipmap.color_wheel).getHeight() / 2.0f;
        String[] strArray = readLedSetupFile();
        // Indexes up to 18 assume the full layout written by ledSetupString. A shorter file is
        // treated as if there were no file.
        if (strArray != null) {
            // A saved position of exactly 0.0,0.0 is replaced by ColorPickerView.r on both axes;
            // slot 1 below gets no such substitution.
            if (strArray[5].equals("0.0") && strArray[6].equals("0.0")) {
                mX0 = ColorPickerView.r;
                mY0 = ColorPickerView.r;
            } else {
                mX0 = Float.parseFloat(strArray[5]);
                mY0 = Float.parseFloat(strArray[6]);
            }
            // Field layout: 0 LED on, 1 tab-0 switch, 2–4 RGB and 5–6 X,Y of slot 0, 7 a constant,
            // 8–12 the same for slot 1, 13 a constant, 14–18 for slot 2; Integer.valueOf throws on
            // a non-numeric field.
            mR0 = Integer.valueOf(strArray[2]);
            mG0 = Integer.valueOf(strArray[3]);
            mB0 = Integer.valueOf(strArray[4]);

            mX1 = Float.parseFloat(strArray[11]);
            mY1 = Float.parseFloat(strArray[12]);
            mR1 = Integer.valueOf(strArray[8]);
            mG1 = Integer.valueOf(strArray[9]);
            mB1 = Integer.valueOf(strArray[10]);
            if (strArray[17].equals("0.0") && strArray[18].equals("0.0")) {
                mX2 = ColorPickerView.r;
                mY2 = ColorPickerView.r;
            } else {
                mX2 = Float.parseFloat(strArray[17]);
                mY2 = Float.parseFloat(strArray[18]);
            }
            mR2 = Integer.valueOf(strArray[14]);
            mG2 = Integer.valueOf(strArray[15]);
            mB2 = Integer.valueOf(strArray[16]);
            // The saved on/off flag picks the starting type, 1 when on and 5 when off; with no
            // usable file it is 1.
            if (strArray[0].equals("true")) {
                functionType = 1;
            } else {
                functionType = 5;
            }
        } else {
            functionType = 1;
        }
        setHasOptionsMenu(true);
        // Only the thread is prepared here; the sending loop is posted in onResume.
        sendLedSetupThread = new HandlerThread("sendLedSetupThread");
        sendLedSetupThread.start();
        sendLedSetupThreadHandler = new Handler(sendLedSetupThread.getLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_led_setup, container, false);
        switchLedOnOff = view.findViewById(R.id.led_on_off_click);
        switchButton = view.findViewById(R.id.switch_click);
        TextView ledOffText = view.findViewById(R.id.led_off);
        TextView setting_type = view.findViewById(R.id.setting_type);
        ColorPickerView colorDisk = view.findViewById(R.id.colorDisk);
        tabs = view.findViewById(R.id.tabs);
        // Tab 1 is selected before the tab listener is attached below, so this selection does not
        // run onTabSelected and leaves functionType as onCreate set it.
        tabs.getTabAt(1).select();
        // Switch and view state follow the saved file. With no complete file, the layout defaults stand.
        String[] strArray = readLedSetupFile();
        if (strArray != null) {
            if (!strArray[0].equals("true")) {
                switchLedOnOff.setChecked(false);
                switchButton.setVisibility(View.INVISIBLE);
                ledOffText.setVisibility(View.VISIBLE);
                setting_type.setVisibility(View.INVISIBLE);
                colorDisk.setVisibility(View.INVISIBLE);
            } else {
                ledOffText.setVisibility(View.INVISIBLE);
                setting_type.setVisibility(View.VISIBLE);
                colorDisk.setVisibility(View.VISIBLE);
            }
            if (strArray[1].equals("false")) {
                switchButton.setChecked(false);
            }
        }
        // Off sets type 5 and hides the controls; on restores the controls for the selected tab.
        // For tabs 1 and 2 functionType is not changed here, so the next color from the disk sets
        // it.
        switchLedOnOff.setOnCheckedChangeListener((compoundButton, ledOnOff) -> {
            if (!ledOnOff) {
                functionType = 5;
                switchButton.setVisibility(View.INVISIBLE);
                ledOffText.setVisibility(View.VISIBLE);
                setting_type.setVisibility(View.INVISIBLE);
                colorDisk.setVisibility(View.INVISIBLE);
            } else {
                ledOffText.setVisibility(View.INVISIBLE);
                if (tabs.getSelectedTabPosition() == 0) {
                    switchButton.setVisibility(View.VISIBLE);
                    setting_type.setVisibility(View.VISIBLE);
                    setting_type.setText(R.string.led_during_file_transfer);
                    if (switchButton.isChecked()) {
                        setting_type.setBackgroundColor(Color.argb(mA, mR, mG, mB));
                        colorDisk.setVisibility(View.VISIBLE);
                        colorDisk.currentTab(0);
                        functionType = 0;
                    } else {
                        setting_type.setBackgroundResource(R.drawable.background_gradient);
                        colorDisk.currentTab(4);
                        functionType = 4;
                    }
                } else if (tabs.getSelectedTabPosition() == 1) {
                    setting_type.setVisibility(View.VISIBLE);
                    setting_type.setText(R.string.led_not_charging);
                    setting_type.setBackgroundColor(Color.argb(mA, mR, mG, mB));
                    colorDisk.setVisibility(View.VISIBLE);
                } else if (tabs.getSelectedTabPosition() == 2) {
                    setting_type.setVisibility(View.VISIBLE);
                    setting_type.setText(R.string.led_on_charging);
                    setting_type.setBackgroundColor(Color.argb(mA, mR, mG, mB));
                    colorDisk.setVisibility(View.VISIBLE);
                }
            }
        });
        // This switch is visible only on tab 0: off hides the disk, shows a gradient and sends
        // type 4; on shows the disk and sends type 0.
        switchButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (!b) {
                colorDisk.setVisibility(View.INVISIBLE);
                setting_type.setBackgroundResource(R.drawable.background_gradient);
                colorDisk.currentTab(4);
                functionType = 4;
            } else {
                colorDisk.setVisibility(View.VISIBLE);
                setting_type.setBackgroundColor(Color.argb(mA, mR, mG, mB));
                colorDisk.currentTab(0);
                functionType = 0;
            }
        });
        // Called for each color picked: stores it as the live color for the loop and in the slot
        // of the disk's tab, with tab 4 sharing slot 0. Example: tabNumber 2 with r=255, g=0, b=0
        // updates mR2, mG2, mB2, mX2 and mY2, and functionType becomes the selected tab position.
        colorDisk.setOnColorBackListener((a, r, g, b, tabNumber, mX, mY) -> {
            mA = a;
            mR = r;
            mG = g;
            mB = b;
            this.tabNumber = tabNumber;
            if (tabNumber == 0 || tabNumber == 4) {
                mX0 = mX;
                mY0 = mY;
                mR0 = mR;
                mG0 = mG;
                mB0 = mB;
            } else if (tabNumber == 1) {
                mX1 = mX;
                mY1 = mY;
                mR1 = mR;
                mG1 = mG;
                mB1 = mB;
            } else if (tabNumber == 2) {
                mX2 = mX;
                mY2 = mY;
                mR2 = mR;
                mG2 = mG;
                mB2 = mB;
            }
            setting_type.setBackgroundColor(Color.argb(a, r, g, b));
            if (tabNumber != 4) {
                functionType = tabs.getSelectedTabPosition();
            } else {
                functionType = 4;
            }
        });
        // With the LED on, each tab shows its label and the disk, but only tab 0 sets functionType
        // here. With the LED off, the disk still follows the tab while hidden, and the type stays
        // 5.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (switchLedOnOff.isChecked()) {
                    if (tab.getPosition() == 0) {
                        switchButton.setVisibility(View.VISIBLE);
                        setting_type.setText(R.string.led_during_file_transfer);
                        if (switchButton.isChecked()) {
                            colorDisk.currentTab(0);
                            functionType = 0;
                            colorDisk.setVisibility(View.VISIBLE);
                            setting_type.setBackgroundColor(Color.argb(mA, mR, mG, mB));
                        } else if (!switchButton.isChecked()) {
                            colorDisk.currentTab(4);
                            functionType = 4;
                            colorDisk.setVisibility(View.INVISIBLE);
                            setting_type.setBackgroundResource(R.drawable.background_gradient);
                        }
                    } else if (tab.getPosition() == 1) {
                        switchButton.setVisibility(View.INVISIBLE);
                        setting_type.setText(R.string.led_not_charging);
                        setting_type.setBackgroundColor(Color.argb(mA, mR, mG, mB));
                        colorDisk.currentTab(1);
                        colorDisk.setVisibility(View.VISIBLE);
                    } else if (tab.getPosition() == 2) {
                        switchButton.setVisibility(View.INVISIBLE);
                        setting_type.setText(R.string.led_on_charging);
                        setting_type.setBackgroundColor(Color.argb(mA, mR, mG, mB));
                        colorDisk.currentTab(2);
                        colorDisk.setVisibility(View.VISIBLE);
                    }
                } else {
                    functionType = 5;
                    switchButton.setVisibility(View.INVISIBLE);
                    setting_type.setVisibility(View.INVISIBLE);
                    colorDisk.currentTab(tab.getPosition());
                    colorDisk.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Installs the layout's toolbar as the action bar with an up arrow, whose press reaches
        // onOptionsItemSelected.
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.test_desc_settings);
            }
            ((AppCompatActivity) activity).invalidateOptionsMenu();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.d("onAttach");
        this.context = context;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The callback is tied to this fragment's lifecycle. It stops the loop, sends type 3,
            // saves the settings and pops the navigation stack, in the same order as the up
            // button.
            activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    sendLedSetupThread.interrupt();
                    sendLedSetupCommand(3, 0, 0, 0);
                    writeToFile(ledSetupFile, ledSetupString());
                    NavController navController = Navigation.findNavController(activity, R.id.navFragment);
                    navController.popBackStack();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
        // Each resume posts a fresh run of the loop; the previous run was ended by the interrupt
        // in onPause.
        if (sendLedSetupThread.isAlive()) {
            if (sendLedSetupThreadHandler != null) {
                sendLedSetupThreadHandler.post(sendLedSetup);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");
        // The interrupt ends the loop on its next pass; type 3 is then sent directly, which the
        // throttle never drops.
        sendLedSetupThread.interrupt();
        sendLedSetupCommand(3, 0, 0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        sendLedSetupThread.interrupt();
        sendLedSetupCommand(3, 0, 0, 0);
        // Removes a run still queued on the handler, then quits the looper so the thread can
        // finish.
        if (sendLedSetupThreadHandler != null) {
            sendLedSetupThreadHandler.removeCallbacks(sendLedSetup);
        }
        if (sendLedSetupThread != null) {
            sendLedSetupThread.quit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up button: the same stop, notify, save and pop sequence as the back callback in
        // onAttach.
        if (item.getItemId() == android.R.id.home) {
            sendLedSetupThread.interrupt();
            sendLedSetupCommand(3, 0, 0, 0);
            writeToFile(ledSetupFile, ledSetupString());
            FragmentActivity activity = getActivity();
            if (activity != null) {
                NavController navController = Navigation.findNavController(activity, R.id.navFragment);
                navController.popBackStack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the handler thread until interrupted and sends functionType with the live color on
     * every pass; sendLedSetupCommand drops all but one call per 500 ms. Inside the lambda, this
     * is the fragment, so the block holds the same monitor as the synchronized
     * sendLedSetupCommand.
     */
    private Runnable sendLedSetup = () -> {
        while (true) {
            synchronized (this) {
                // Thread.interrupted clears the flag as it reads it, so a later post to the same
                // thread starts with a clear flag.
                if (Thread.interrupted()) {
                    break;
                }
                sendLedSetupCommand(functionType, mR, mG, mB);
            }
        }
    };

    /**
     * The saved fields, or null with no file or one holding fewer than the 19 that ledSetupString
     * writes.
     */
    private String[] readLedSetupFile() {
        String[] fields = ledSetupFile.exists() ? readFromFile(ledSetupFile).split(",") : new String[0];
        return fields.length >= 19 ? fields : null;
    }

    /**
     * Sends at most one intent every 500 ms, while type 3 always goes out and leaves timeTemp
     * unchanged. Example: with timeTemp 1000, a call at 1400 (400 ms) is dropped unless it is type
     * 3. A call at 1600 (600 ms) is sent and sets timeTemp to 1600.
     */
    private synchronized void sendLedSetupCommand(int type, int red, int green, int blue) {
        final long timeElapsed = System.currentTimeMillis();
        if ((timeElapsed - timeTemp) > 500) {
            timeTemp = timeElapsed;
            Intent intent = new Intent(context, BackupFileService.class);
            intent.setAction("com.alverio.psc.action_led_setup");
            intent.putExtra("key_led_type", type);
            intent.putExtra("key_led_color_r", red);
            intent.putExtra("key_led_color_g", green);
            intent.putExtra("key_led_color_b", blue);
            context.startService(intent);
        } else {
            if (type == 3) {
                Intent intent = new Intent(context, BackupFileService.class);
                intent.setAction("com.alverio.psc.action_led_setup");
                intent.putExtra("key_led_type", type);
                intent.putExtra("key_led_color_r", red);
                intent.putExtra("key_led_color_g", green);
                intent.putExtra("key_led_color_b", blue);
                context.startService(intent);
            }
        }
    }

    /**
     * Reads one byte at a time while available() reports data and turns each byte into one char,
     * which fits the ASCII text from ledSetupString. On an exception it logs and returns what was
     * read so far.
     */
    private String readFromFile(File file) {
        String ret = "";
        try {
            FileInputStream inputStream = new FileInputStream(file);
            while (inputStream.available() > 0) {
                ret += (char) inputStream.read();
            }
            inputStream.close();
        } catch (Exception e) {
            Timber.d(e);
        }
        return ret;
    }

    /**
     * Replaces the whole file with the bytes of content in the default charset; errors are logged,
     * not thrown, and the stream is closed in every case.
     */
    private void writeToFile(File file, String content) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(content.getBytes());
            outputStream.flush();
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (Exception e1) {
                Timber.d(e1);
            }
        }
    }

    /**
     * Builds the 19 comma-separated fields in the order onCreate parses them; fields 7 and 13 are
     * always the literal true and are never read back. Floats print as, for example, 240.0, so an
     * untouched slot 1 saves as 0.0,0.0.
     */
    private String ledSetupString() {
        String onOff = switchLedOnOff.isChecked() + ",";
        String fileTransferOn = switchButton.isChecked() + ",";
        String redFileTransfer = mR0 + ",";
        String greenFileTransfer = mG0 + ",";
        String blueFileTransfer = mB0 + ",";
        String XFileTransfer = mX0 + ",";
        String YFileTransfer = mY0 + ",";
        String isCheckedFileTransfer = "true,";
        String redNotCharging = mR1 + ",";
        String greenNotCharging = mG1 + ",";
        String blueNotCharging = mB1 + ",";
        String XNotCharging = mX1 + ",";
        String YNotCharging = mY1 + ",";
        String isCheckedNotCharging = "true,";
        String redOnCharging = mR2 + ",";
        String greenOnCharging = mG2 + ",";
        String blueOnCharging = mB2 + ",";
        String XOnCharging = mX2 + ",";
        String YOnCharging = mY2 + "";
        return onOff + fileTransferOn + redFileTransfer +
                greenFileTransfer + blueFileTransfer +
                XFileTransfer + YFileTransfer + isCheckedFileTransfer + redNotCharging +
                greenNotCharging + blueNotCharging + XNotCharging +
                YNotCharging + isCheckedNotCharging +
                redOnCharging + greenOnCharging + blueOnCharging +
                XOnCharging + YOnCharging;
    }
}

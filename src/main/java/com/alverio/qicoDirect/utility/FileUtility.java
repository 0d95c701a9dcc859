/*
 * Gathers diagnostics into one zip in cache/psc and returns its path. writeLogToFile first removes
 * earlier psc_sys_log_*.zip files. extractLogcatToFile then dumps logcat between START/END markers
 * into a timestamped text file and appends the app version, build fields and ANDROID_ID. The
 * private psc_log.txt is copied next to it, and that copy, the text file and any psc_log*.txt
 * under filesDir/psc are zipped into psc_sys_log_<yyyyMMddHHmmss>.zip. Write helpers log I/O
 * errors and carry on, so a failed step leaves that part out rather than stopping the export.
 */
package com.alverio.qicoDirect.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class FileUtility {

    private static void extractLogcatToFile(Context context, File logFile) {

        try {
            Date today = new Date();
            // -d dumps the current buffer and exits, so the stream ends and the copy loop stops;
            // -v time prefixes each line with its timestamp.
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            // Overwrites the empty file made by writeLogToFile; both markers carry the same Date
            // text.
            writeStringInputStreamToFile(
                    process.getInputStream(),
                    logFile,
                    "\n---START "+today+"---\n",
                    "\n---END "+today+"---\n"
            );

            String deviceInfo = "App: "+context.getPackageName()+"\n";

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (pInfo != null) {
                    deviceInfo += "Version: "+pInfo.versionName+"("+pInfo.versionCode+")\n";
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            deviceInfo += "Manufacture: "+Build.MANUFACTURER+"\n";
            deviceInfo += "Brand: "+Build.BRAND+"\n";
            deviceInfo += "Product: "+Build.PRODUCT+"\n";
            deviceInfo += "Model: "+Build.MODEL+"\n";
            deviceInfo += "Device: "+Build.DEVICE+"\n";
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Added with no trailing newline, as the last text in the file.
            deviceInfo += androidId;

            // Appends, so the device info lands after the END marker.
            writeToFile(deviceInfo, logFile);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the file's content with prefix, the UTF-8 stream text and postfix, skipping a null
     * prefix or postfix. Reader and writer are both closed in finally, even after a failed write.
     */
    private static void writeStringInputStreamToFile(InputStream inputStream, File file, String prefix, String postfix) {
        InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file, false);

            if (prefix != null)
                fileWriter.write(prefix);

            char[] buf = new char[4096];
            for (;;) {
                int cnt = isr.read(buf, 0, buf.length);
                if (cnt==-1)
                    break;

                fileWriter.write(buf, 0, cnt);
            }

            if (postfix != null)
                fileWriter.write(postfix);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends str to the file, creating the file if needed.
     */
    private static void writeToFile(String str, File file) {

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file, true);
            fileWriter.write(str);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns local time as "yyyy-MM-dd HH:mm:ss" with US digits.
     */
    private static String convertCurrentTimeToDate() {
        long currentTime = System.currentTimeMillis();

        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String dateString = simpleDate.format(new Date(currentTime));
        return dateString;
    }

    public static String writeLogToFile(Context context) {

        File rootDir = context.getCacheDir();
        File collectedDir = new File(rootDir, "psc");

        if (!collectedDir.exists()) {
            if (!collectedDir.mkdir()) {
                Timber.d("unable to create directory, %s", collectedDir);
            }
        }

        // find() is unanchored, so any name containing psc_sys_log_, then at least one more
        // character, and ending in .zip matches.
        Pattern pattern = Pattern.compile("psc_sys_log_.+\\.zip$");
        FileFilter fileFilter = (File pathName) -> {
            Matcher matcher = pattern.matcher(pathName.getName());
            return matcher.find();
        };

        File[] files = collectedDir.listFiles(fileFilter);
        if (files != null) {
            for (File file : files) {
                // Delete results are ignored; a file that stays will remain beside the new zip.
                file.delete();
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Calendar cal = Calendar.getInstance();
        String fileDate = dateFormat.format(cal.getTime());

        String dateString = convertCurrentTimeToDate();

        // Removing the colons gives a name like "yyyy-MM-dd HHmmss.txt", with a space between date
        // and time.
        String replaceStr = dateString.replaceAll(":", "");

        File logFile = new File(collectedDir, replaceStr + ".txt");
        Timber.d("file path : %s", logFile.getPath());
        try {
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        extractLogcatToFile(context, logFile);

        // Copy the app's private log into the cache directory
        final File cacheFile = new File(collectedDir, "psc_log.txt");
        try (FileChannel dest = new FileOutputStream(cacheFile).getChannel();
             FileChannel src = context.openFileInput("psc_log.txt").getChannel()) {
            long size = src.size();
            long pos = 0;
            // transferFrom may copy fewer bytes than asked, so the loop advances pos until the
            // whole source size is done.
            while (pos < size) {
                pos += dest.transferFrom(src, pos, size);
            }
        } catch (IOException e) {
            // A missing psc_log.txt ends up here after the output stream was already opened, so
            // cacheFile is left empty but is still zipped.
            Log.e("Log", e.toString());
        }

        File logZipFile = new File(collectedDir, "psc_sys_log_" + fileDate + ".zip");

        // The copy is zipped first, then the logcat text file, both into the same archive path
        // with the same fileDate.
        ZipArchive.zip(cacheFile.getPath(), logZipFile.getPath(), fileDate);

        ZipArchive.zip(logFile.getPath(), logZipFile.getPath(), fileDate);
        // Only the temporary copy is removed; the timestamped text file stays in cache/psc.
        cacheFile.delete();

        Pattern filePattern = Pattern.compile("psc_log(.+)\\.txt$");
        FileFilter fileFileter = (File pathName) -> {
            Matcher matcher = filePattern.matcher(pathName.getName());
            return matcher.find();
        };

        // Looks in filesDir/psc, not the cache directory. Names need at least one character
        // between psc_log and .txt, so psc_log.txt itself is not picked here.
        File[] cacheFiles = new File(context.getFilesDir(), "psc").listFiles(fileFileter);
        if (cacheFiles != null && cacheFiles.length > 0) {
            for (File file : cacheFiles) {
                ZipArchive.zip(file.getPath(), logZipFile.getPath(), fileDate);
            }
        }

        return logZipFile.getPath();
    }
}

/*
 * Checks that FileUtility.writeLogToFile packs the app's private log into an encrypted zip. The
 * test writes a known line to psc_log.txt in private storage and builds the zip. It then opens the
 * zip with zip4j, using a password taken from the zip's own file name.
 */
package com.alverio.qicoDirect.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilityTest {
    @Test
    public void mailLogZipsThePrivateLogUnderTheDatePassword() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("psc_log.txt", Context.MODE_PRIVATE)) {
            out.write("log line".getBytes(StandardCharsets.UTF_8));
        }

        File zip = new File(FileUtility.writeLogToFile(context));
        assertTrue(zip.isFile());
        // The password is whatever sits between the psc_sys_log_ prefix and .zip, so a change to
        // that file-name pattern breaks the open below.
        String password = zip.getName().replace("psc_sys_log_", "").replace(".zip", "");

        ZipFile zipFile = new ZipFile(zip, password.toCharArray());
        assertTrue(zipFile.isEncrypted());
        try (InputStream in = zipFile.getInputStream(zipFile.getFileHeader("psc_log.txt"))) {
            assertEquals("log line", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // At least one entry besides psc_log.txt must be present.
        assertTrue(zipFile.getFileHeaders().size() >= 2);
    }
}

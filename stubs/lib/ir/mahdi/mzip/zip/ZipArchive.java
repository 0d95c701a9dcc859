/*
 * Stand-in for ir.mahdi.mzip's ZipArchive, which no registry serves. It hands on to zip4j:
 * zip(target, destination, password) adds a file (or a folder) to the archive at destination,
 * creating it if needed, AES-256 encrypted when a password is given.
 */
package ir.mahdi.mzip.zip;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public final class ZipArchive {
    private ZipArchive() {
    }

    public static void zip(String targetPath, String destinationFilePath, String password) {
        ZipParameters parameters = new ZipParameters();
        boolean encrypt = password != null && password.length() > 0;
        if (encrypt) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        try (ZipFile zipFile = encrypt ? new ZipFile(destinationFilePath, password.toCharArray())
                : new ZipFile(destinationFilePath)) {
            File target = new File(targetPath);
            if (target.isDirectory()) {
                zipFile.addFolder(target, parameters);
            } else {
                zipFile.addFile(target, parameters);
            }
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}

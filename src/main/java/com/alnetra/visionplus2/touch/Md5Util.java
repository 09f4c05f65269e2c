/*
 * Computes the MD5 digest of a file's bytes by streaming it through MessageDigest in 8 KB chunks.
 * Setup failures, such as no MD5 provider or a missing file, are logged and give null. A read
 * error partway through is rethrown as an unchecked exception. Once the stream has opened, it is
 * closed on both paths.
 */
package com.alnetra.visionplus2.touch;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    /*
     * Provide the MD5 hash of the contents of a file.
     *
     * @param f the file.
     *
     * @return the MD5 hash of the provided input file.
     */

    public static byte[] computeMd5(File f) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            Log.e("MD5", "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digester.update(buffer, 0, read);
            }
            // digest() gives the 16-byte hash and resets the digester.
            return digester.digest();
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MD5", "Exception on closing MD5 input stream", e);
            }
        }
    }
}

/*
 * Computes the MD5 of a file's contents as 32 lower-case hex characters, reading the file in 1 KB
 * chunks; any failure returns "".
 */
package io.soldador.nemt;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public final class MD5 {
    public static String ofFile(File local)
    {
        try {
            FileInputStream fis = new FileInputStream(local);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            byte[] digest = md.digest();
            fis.close();
            StringBuilder builder = new StringBuilder();
            // Adding 0x100 keeps a leading zero: 0x0a becomes 0x10a, then "10a", and substring(1)
            // gives "0a".
            for (byte b : digest) { builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));}
            return builder.toString();
        } catch (Exception err) {
            return "";
        }
    }
}

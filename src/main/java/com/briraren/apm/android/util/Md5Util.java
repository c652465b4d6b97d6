/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters, or "" if
 * anything throws, including null input.
 */
package com.briraren.apm.android.util;

import java.security.MessageDigest;

public class Md5Util {

    public static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            char[] charArr = str.toCharArray();
            byte[] byteArray = new byte[charArr.length];

            for (int i = 0; i < charArr.length; ++i) {
                // The cast keeps the low 8 bits of each char, so ASCII input hashes as its ASCII
                // bytes.
                byteArray[i] = (byte) charArr[i];
            }

            byte[] md5Bytes = digest.digest(byteArray);
            StringBuffer hexValue = new StringBuffer();

            for (int i = 0; i < md5Bytes.length; ++i) {
                int val = md5Bytes[i] & 255;
                // After & 255 a byte is 0 to 255; values below 16 get a leading zero, so 0x0a
                // becomes "0a".
                if (val < 16) {
                    hexValue.append("0");
                }

                hexValue.append(Integer.toHexString(val));
            }

            return hexValue.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}

/*
 * Returns the lowercase hex MD5 of a string's UTF-8 bytes, or null on any exception, such as a
 * null argument.
 */
package com.lt.box.comm.utils;

import java.security.MessageDigest;

public class MD5 {
    /**
     * 获取String的md5值
     */
    public static String getMD5(String val) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes("UTF-8"));
            byte[] m = md5.digest();//加密
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < m.length; i++) {
                // Hex digits are unpadded: 0x0A gives "a", so the result may be shorter than 32
                // characters.
                sb.append(Integer.toHexString(255 & m[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}

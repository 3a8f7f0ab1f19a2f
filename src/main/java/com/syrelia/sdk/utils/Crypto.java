package com.syrelia.sdk.utils;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class Crypto {

    /**
     * Lowercase hex MD5 (UTF-8) of the entries sorted by key, each written key=value and joined
     * with &. A null value is written as "null".
     */
    public static String sign(Map<String, ?> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue()));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

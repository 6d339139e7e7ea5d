package com.alibaba.apm.heap.utils;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * The store key file's first line is Base64 of "endpoint,keyId,secret,bucket".
 */
public class DecryptUtil {

    public static String decode(String str) throws UnsupportedEncodingException {
        // trim drops a line break. Text that is not Base64 throws IllegalArgumentException.
        return new String(Base64.getDecoder().decode(str.trim()), "UTF-8");
    }
}

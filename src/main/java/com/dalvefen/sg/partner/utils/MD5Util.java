/*
 * Hashes a string's UTF-8 bytes through Helper.md5, returning an empty string instead of a hash
 * when that read fails.
 */
package com.dalvefen.sg.partner.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class MD5Util {

    private MD5Util() {
    }

    /**
     * Lowercase hex MD5 of the string's UTF-8 bytes.
     */
    public static String GetMD5Code(String text) {
        try {
            return Helper.md5(new ByteArrayInputStream(text.getBytes("UTF-8")));
        } catch (IOException e) {
            return "";
        }
    }
}

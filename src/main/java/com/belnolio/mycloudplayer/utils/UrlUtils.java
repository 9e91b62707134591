/*
 * Wraps text in double quotes, and packs strings into a bracketed, comma-joined list that is
 * Base64-encoded from UTF-8 and stripped of whitespace.
 */
package com.belnolio.mycloudplayer.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class UrlUtils {
    public static String quote(String string) {
        // Inner quotes and backslashes are not escaped, so the result is a valid JSON string only
        // when the input holds neither.
        return '"' + string + '"';
    }

    public static String encodeArrayToBase64(String... strings) {
        // Items are joined as given, without quotes: ("1","2") gives "[1,2]".
        StringBuilder builder = new StringBuilder("[");

        Boolean first = true;
        for (String string : strings) {
            if (first) {
                builder.append(string);
                first = false;
            } else {
                builder.append(",");
                builder.append(string);
            }
        }
        builder.append("]");

        String str;
        try {
            // never taken; keeps the NoSuchAlgorithmException handler valid
            if (false) {
                throw (NoSuchAlgorithmException) null;
            }
            Utils.l("before encodeTo64", builder.toString(), false);
            try {
                // Base64.DEFAULT breaks long output into lines and ends with a newline, which the
                // replaceAll below removes.
                str = Base64.encodeToString(builder.toString().getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Java always supports UTF-8, so this empty-string fallback is not reached in
                // practice.
                str = "";
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            str = "";
        }

        // For "[1,2]" the encoder yields "WzEsMl0=" plus a newline, and the value returned is
        // "WzEsMl0=".
        return str.replaceAll("[\\n\\t ]", "");
    }
}

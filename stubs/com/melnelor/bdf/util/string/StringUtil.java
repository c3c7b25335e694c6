package com.melnelor.bdf.util.string;

/** Stand-in for the framework's string helpers. */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}

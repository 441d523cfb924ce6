package com.lorrirex.fmt.util;

import java.util.Arrays;

/**
 * Helpers for log output.
 */
public class Debug {

    /**
     * The items as "[a, b, c]".
     */
    public static String array(String[] items) {
        // A null array gives the text "null" rather than throwing.
        return Arrays.toString(items);
    }
}

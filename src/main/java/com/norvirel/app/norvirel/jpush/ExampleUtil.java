/*
 * Holds one static check that treats blank text as empty.
 */
package com.norvirel.app.norvirel.jpush;

public class ExampleUtil {
    /**
     * True for null, "" or text of spaces only.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}

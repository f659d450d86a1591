/*
 * Null-safe check that a string exists and has at least one character.
 */
package org.galrerex.stone.stoneComEx.util;

public class StringUtil {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}

/*
 * Null-tolerant helpers that turn arbitrary values into strings or ints with fallbacks, plus a
 * formatter for byte counts. The defaulting string overload and the integer parser both build on
 * the plain string conversion.
 */
package org.galrerex.stone.commmon.util;

import java.util.Locale;

/**
 * 空值安全的取值及转换
 */
public class ValueUtils {

    private static final String[] FILE_SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean isNotNull(Object value) {
        return value != null;
    }

    /**
     * @return null 时为 "", 否则为其字符串
     */
    public static String isStringNull(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * @return null 或空串时为默认值, 否则为其字符串
     */
    public static String isStringNull(Object value, String defaultValue) {
        String str = isStringNull(value);
        return str.isEmpty() ? defaultValue : str;
    }

    /**
     * @return 整数值, 不能转换时为默认值
     */
    public static int isIntegerNull(Object value, int defaultValue) {
        // Numbers are narrowed with intValue, so 3.9 gives 3 rather than failing.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Null becomes an empty string here, which fails to parse and so returns defaultValue.
            return Integer.parseInt(isStringNull(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 字节数转换为可读的文件大小, 如 10MB、1.5KB
     */
    public static String convertToFileSize(long size) {
        double value = size;
        int unit = 0;
        // Divides by 1024 until below 1024 or at TB, so 1536 ends as 1.5 with unit KB.
        while (value >= 1024 && unit < FILE_SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT forces a dot separator, and the regex strips trailing zeros and a bare dot:
        // 1.50 becomes 1.5, 10.00 becomes 10.
        String number = String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
        return number + FILE_SIZE_UNITS[unit];
    }
}

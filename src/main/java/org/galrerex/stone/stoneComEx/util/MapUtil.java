/*
 * Null-safe check that a map exists and holds at least one entry.
 */
package org.galrerex.stone.stoneComEx.util;

import java.util.Map;

public class MapUtil {

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}

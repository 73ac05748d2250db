/*
 * Null-safe emptiness check: true for a null reference or a zero-length string.
 */
package cn.obdevik.common.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}

// Stand-in for the platform class com.kingdee.bos.qing.util.StringUtils, written from this project's calls.
package com.kingdee.bos.qing.util;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}

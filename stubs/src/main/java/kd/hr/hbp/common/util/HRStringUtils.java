// Stand-in for the platform class kd.hr.hbp.common.util.HRStringUtils, written from this project's calls.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HRStringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /** Splits at any of the given separator characters; with removeEmpty, empty parts are dropped. */
    public static String[] split(String str, boolean removeEmpty, char... separators) {
        if (str == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            boolean sep = false;
            for (char s : separators) {
                if (c == s) {
                    sep = true;
                    break;
                }
            }
            if (sep) {
                if (!removeEmpty || cur.length() > 0) {
                    parts.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (!removeEmpty || cur.length() > 0) {
            parts.add(cur.toString());
        }
        return parts.toArray(new String[0]);
    }

    /** Splits at every occurrence of the literal separator, dropping empty parts. */
    public static String[] split(String str, String separator) {
        if (str == null) {
            return new String[0];
        }
        if (separator == null || separator.isEmpty()) {
            return str.isEmpty() ? new String[0] : new String[]{str};
        }
        List<String> parts = new ArrayList<>();
        int from = 0;
        int idx;
        while ((idx = str.indexOf(separator, from)) >= 0) {
            if (idx > from) {
                parts.add(str.substring(from, idx));
            }
            from = idx + separator.length();
        }
        if (from < str.length()) {
            parts.add(str.substring(from));
        }
        return parts.toArray(new String[0]);
    }
}

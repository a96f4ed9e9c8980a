// Stand-in for the platform class kd.hr.hbp.common.util.HRCollUtil, written from this project's calls.
package kd.hr.hbp.common.util;

import java.util.Collection;

public class HRCollUtil {
    public static boolean isNotEmpty(Collection<?> coll) {
        return coll != null && !coll.isEmpty();
    }
}

// Stand-in for the platform class kd.hr.hbp.common.util.HRObjectUtils, written from this project's calls.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {
    /** True for null, an empty char sequence, collection, map or array. */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}

// Stand-in for the platform class kd.hr.hies.common.util.HisModelUtil, written from this project's calls.
package kd.hr.hies.common.util;

/** Helpers for history-model entities. */
public class HisModelUtil {

    private HisModelUtil() {
    }

    public static boolean isHisModelEntity(String entityId) {
        throw new UnsupportedOperationException("HisModelUtil.isHisModelEntity");
    }

    public static boolean isSequenceHisModelEntity(String entityId) {
        throw new UnsupportedOperationException("HisModelUtil.isSequenceHisModelEntity");
    }
}

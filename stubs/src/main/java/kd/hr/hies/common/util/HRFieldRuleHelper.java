// Stand-in for the platform class kd.hr.hies.common.util.HRFieldRuleHelper, written from this project's calls.
package kd.hr.hies.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class HRFieldRuleHelper {

    private HRFieldRuleHelper() {
    }

    /**
     * Whether a conditional field rule makes the entry field required for this row. The
     * stand-in's metadata declares no conditional field rules, so none does.
     */
    public static boolean isMustInputForEntry(MainEntityType mainType, EntityType entryType, DynamicObject entryRow,
            String fieldName) {
        return false;
    }
}

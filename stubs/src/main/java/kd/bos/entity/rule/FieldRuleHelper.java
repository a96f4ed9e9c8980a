// Stand-in for the platform class kd.bos.entity.rule.FieldRuleHelper, written from this project's calls.
package kd.bos.entity.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class FieldRuleHelper {

    /** Whether the field is mandatory for this data under the entity's field rules. */
    public static boolean isMustInput(MainEntityType entityType, DynamicObject data, String fieldName) {
        throw new UnsupportedOperationException("FieldRuleHelper.isMustInput");
    }
}

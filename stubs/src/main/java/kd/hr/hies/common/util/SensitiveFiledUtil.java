// Stand-in for the platform class kd.hr.hies.common.util.SensitiveFiledUtil, written from this project's calls.
package kd.hr.hies.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hies.common.dto.KeyValue;

/**
 * Sensitive-field rules of exports. The stand-in's permission service grants everything: no
 * field is controlled, every field may be exported and values are written as they are.
 */
public class SensitiveFiledUtil {

    private SensitiveFiledUtil() {
    }

    public static FieldControlRules getFieldControlRulesByForm(String appId, String entityId) {
        return new FieldControlRules();
    }

    public static FieldControlRule getFieldControlRule(long mainOrgId, FieldControlRules rules) {
        return new FieldControlRule();
    }

    public static boolean isCanExport(FieldControlRule rule, String fieldKey) {
        return true;
    }

    /** The value to write for the cell, masked when the field is sensitive and may not be exported. */
    public static Object tryDeSensitiveValue(DynamicObject row, KeyValue kv, ListField listField, String value,
            boolean canExport, SensitiveArgs sensitiveArgs, String entityId) {
        return value;
    }
}

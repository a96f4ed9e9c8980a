// Stand-in for the platform class kd.hr.hies.common.util.TemplateFormCommonUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.IBasedataField;
import standin.Meta;

public class TemplateFormCommonUtil {

    private TemplateFormCommonUtil() {
    }

    /** Whether any of the entities has HR person fields, so the HR person plug-ins are needed. */
    public static boolean needLoadHRPersonplugin(List<String> entityIds) {
        if (entityIds == null) {
            return false;
        }
        for (String entityId : entityIds) {
            if (entityId == null || !Meta.exists(entityId)) {
                continue;
            }
            for (IDataEntityProperty prop : Meta.entityType(entityId).getAllFields().values()) {
                if (prop instanceof IBasedataField
                        && HRPersonUtil.isHRPersonEntity(((IBasedataField) prop).getBaseEntityId())) {
                    return true;
                }
            }
        }
        return false;
    }
}

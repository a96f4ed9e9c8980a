// Stand-in for the platform class kd.hr.hies.common.util.TemplateEntityFieldUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TemplateEntityFieldUtil {

    private TemplateEntityFieldUtil() {
    }

    /** Base data field to its default import format settings {"val", "canEdit", ...}. */
    public static Map<String, Map<String, Object>> getImportF7BdFormatConfig(String entityId) {
        throw new UnsupportedOperationException("TemplateEntityFieldUtil.getImportF7BdFormatConfig");
    }

    /** Base data field to its default export format settings {"val", "canEdit", ...}. */
    public static Map<String, Map<String, Object>> getExportF7BdFormatConfig(String entityId) {
        throw new UnsupportedOperationException("TemplateEntityFieldUtil.getExportF7BdFormatConfig");
    }

    /** The default format settings of one base data field for the template type ("IMPT"/"EXPT"). */
    public static Map<String, Object> getInitF7BdFormatConfig(IDataEntityProperty field, String tplType) {
        throw new UnsupportedOperationException("TemplateEntityFieldUtil.getInitF7BdFormatConfig");
    }

    /** Whether a template tree row is a sub-entity node (a non-field row under the root). */
    public static boolean isSubField(Long pid, boolean isField) {
        return pid != null && pid != 0L && !isField;
    }

    /** Saved display-name records of the template, grouped by related field number. */
    public static Map<String, List<DynamicObject>> getFieldShowNameCollection(String entityId, Object tplId) {
        throw new UnsupportedOperationException("TemplateEntityFieldUtil.getFieldShowNameCollection");
    }

    /** The display names of a template field row, saving changed ones unless only viewing. */
    public static List<String> getAndSetDisplayNames(String clickBtn, String fieldAllNumber,
            OperationStatus operationStatus, Object tplId, String entitydescription, DynamicObject row,
            Map<String, List<DynamicObject>> fieldShowNameMap) {
        throw new UnsupportedOperationException("TemplateEntityFieldUtil.getAndSetDisplayNames");
    }
}

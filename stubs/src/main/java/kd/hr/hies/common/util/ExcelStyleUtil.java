// Stand-in for the platform class kd.hr.hies.common.util.ExcelStyleUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hies.business.export.ExportSheetStyle;

public class ExcelStyleUtil {

    private ExcelStyleUtil() {
    }

    /** Field key to its control of the form's layout. */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String formId) {
        throw new UnsupportedOperationException("ExcelStyleUtil.getFieldControlApMap");
    }

    /** The date/time mask of the field's control. */
    public static String getMask(Map<String, ControlAp<?>> fieldApMap, IDataEntityProperty prop) {
        throw new UnsupportedOperationException("ExcelStyleUtil.getMask");
    }

    /** The styles of a workbook exported for the given entities. */
    public static ExportSheetStyle getGlobalSheetStyle(Set<String> entityIds, SXSSFWorkbook wb) {
        return new ExportSheetStyle(wb, entityIds);
    }

    /** The styles of a template preview, with the template's configured field styles and merges. */
    public static ExportSheetStyle getPreViewExportSheetStyle(DynamicObject template, SXSSFWorkbook wb,
            String fieldStyle, String fieldMerge) {
        throw new UnsupportedOperationException("ExcelStyleUtil.getPreViewExportSheetStyle");
    }
}

// Stand-in for the platform class kd.hr.hies.common.util.ExcelStyleUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hies.business.export.ExportSheetStyle;
import standin.Meta;

/**
 * Field controls and styles of export workbooks. A field's control settings come from its
 * metadata: "mask" (date/time display mask; the defaults are yyyy-MM-dd, yyyy-MM-dd HH:mm:ss and
 * HH:mm:ss).
 */
public class ExcelStyleUtil {

    static final String DATE_MASK = "yyyy-MM-dd";
    static final String DATETIME_MASK = "yyyy-MM-dd HH:mm:ss";
    static final String TIME_MASK = "HH:mm:ss";

    private ExcelStyleUtil() {
    }

    /** Field key to its control of the form's layout (header and entry fields). */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String formId) {
        Map<String, ControlAp<?>> map = new LinkedHashMap<>();
        JSONObject json = Meta.json(formId);
        if (json == null) {
            return map;
        }
        addFieldAps(json, map);
        for (JSONObject entry : Meta.entries(formId)) {
            addFieldAps(entry, map);
        }
        return map;
    }

    private static void addFieldAps(JSONObject owner, Map<String, ControlAp<?>> map) {
        for (JSONObject field : Meta.list(owner, "fields")) {
            String key = field.getString("key");
            if (map.containsKey(key)) {
                continue;
            }
            FieldAp ap = new FieldAp();
            ap.setKey(key);
            ap.setId(key);
            ap.setName(new LocaleString(field.getString("name")));
            map.put(key, ap);
        }
    }

    /** The date/time mask of the field's control; "" for fields that are no date or time. */
    public static String getMask(Map<String, ControlAp<?>> fieldApMap, IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }
        IDataEntityType root = prop.getParent();
        while (root != null && root.getParent() != null) {
            root = root.getParent();
        }
        JSONObject field = root == null ? null : fieldJson(root.getName(), prop.getName());
        String mask = field == null ? null : field.getString("mask");
        if (mask != null && !mask.isEmpty()) {
            return mask;
        }
        if (prop instanceof TimeProp) {
            return TIME_MASK;
        }
        if (prop instanceof DateProp) {
            return DATE_MASK;
        }
        if (prop instanceof DateTimeProp) {
            return DATETIME_MASK;
        }
        return "";
    }

    /** The metadata JSON of a field of the form (header first, then entries), or null. */
    static JSONObject fieldJson(String formId, String fieldKey) {
        JSONObject json = Meta.json(formId);
        if (json == null || fieldKey == null) {
            return null;
        }
        for (JSONObject field : Meta.list(json, "fields")) {
            if (fieldKey.equals(field.getString("key"))) {
                return field;
            }
        }
        for (JSONObject entry : Meta.entries(formId)) {
            for (JSONObject field : Meta.list(entry, "fields")) {
                if (fieldKey.equals(field.getString("key"))) {
                    return field;
                }
            }
        }
        return null;
    }

    /** The styles of a workbook exported for the given entities. */
    public static ExportSheetStyle getGlobalSheetStyle(Set<String> entityIds, SXSSFWorkbook wb) {
        return new ExportSheetStyle(wb, entityIds);
    }

    /**
     * The styles of a template preview. The configured field styles and merges come from the
     * template designer's client, which the stand-in does not have, so the workbook gets the
     * global styles of the template's entity.
     */
    public static ExportSheetStyle getPreViewExportSheetStyle(DynamicObject template, SXSSFWorkbook wb,
            String fieldStyle, String fieldMerge) {
        String entityId = template == null ? null : template.getString("entity.id");
        return new ExportSheetStyle(wb, entityId == null ? Collections.emptySet() : Collections.singleton(entityId));
    }
}

// Stand-in for the platform class kd.hr.hies.common.util.TemplateEntityFieldUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import standin.Meta;
import standin.Store;

/**
 * Template field helpers of the base module. A base data field of a template is imported as
 * "number_name" by default and exported with its number and name properties; both may be
 * changed per template row.
 */
public class TemplateEntityFieldUtil {

    private TemplateEntityFieldUtil() {
    }

    /** Base data field to its default import format settings {"val", "canEdit"}. */
    public static Map<String, Map<String, Object>> getImportF7BdFormatConfig(String entityId) {
        return formatConfigs(entityId, TemplateTypeEnum.IMPT.getCode());
    }

    /** Base data field to its default export format settings {"val", "canEdit"}. */
    public static Map<String, Map<String, Object>> getExportF7BdFormatConfig(String entityId) {
        return formatConfigs(entityId, TemplateTypeEnum.EXPT.getCode());
    }

    private static Map<String, Map<String, Object>> formatConfigs(String entityId, String tplType) {
        Map<String, Map<String, Object>> configs = new HashMap<>();
        if (entityId == null || !Meta.exists(entityId)) {
            return configs;
        }
        for (IDataEntityProperty field : Meta.entityType(entityId).getAllFields().values()) {
            Map<String, Object> config = getInitF7BdFormatConfig(field, tplType);
            if (config != null) {
                configs.put(field.getName(), config);
            }
        }
        return configs;
    }

    /**
     * The default format settings of one base data field for the template type ("IMPT"/"EXPT"):
     * import as "number_name", export the number and name properties; null for other fields.
     */
    public static Map<String, Object> getInitF7BdFormatConfig(IDataEntityProperty field, String tplType) {
        if (!(field instanceof IBasedataField) || field instanceof FlexProp) {
            return null;
        }
        Map<String, Object> config = new HashMap<>(4);
        if (TemplateTypeEnum.EXPT.getCode().equalsIgnoreCase(tplType)) {
            Map<String, Object> main = MethodUtil.getBdMainProp(((IBasedataField) field).getBaseEntityId());
            String number = (String) main.get("number");
            String name = (String) main.get("name");
            config.put("val", number.equals(name) ? number : number + "," + name);
        } else {
            config.put("val", "number_name");
        }
        config.put("canEdit", Boolean.TRUE);
        return config;
    }

    /** Whether a template tree row is a sub-entity node (a non-field row under the root). */
    public static boolean isSubField(Long pid, boolean isField) {
        return pid != null && pid != 0L && !isField;
    }

    /** Saved display-name records of the template, grouped by related field number ("<entity>.<field>"). */
    public static Map<String, List<DynamicObject>> getFieldShowNameCollection(String entityId, Object tplId) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        if (tplId == null || !Meta.exists(entityId)) {
            return map;
        }
        for (DynamicObject record : Store.query(entityId, new QFilter("reltplId", "=", tplId))) {
            map.computeIfAbsent(record.getString("relfieldnumber"), key -> new ArrayList<>()).add(record);
        }
        return map;
    }

    /**
     * The display names of a template field row. The row's display settings (entitydescription)
     * are saved apart from the template, as display-name records, when the template is saved;
     * a row without settings gets them back from those records, and the names come from them.
     */
    public static List<String> getAndSetDisplayNames(String clickBtn, String fieldAllNumber,
            OperationStatus operationStatus, Object tplId, String entitydescription, DynamicObject row,
            Map<String, List<DynamicObject>> fieldShowNameMap) {
        String description = HIESUtil.trimTplFieldEntitydescription(entitydescription);
        if (description.isEmpty() && fieldShowNameMap != null) {
            description = ExcelUtil.displayInfo(fieldShowNameMap.get(fieldAllNumber));
            if (!description.isEmpty() && row != null && row.containsProperty("entitydescription")) {
                row.set("entitydescription", new LocaleString(description));
            }
        }
        List<String> names = new ArrayList<>();
        if (description.isEmpty()) {
            return names;
        }
        JSONObject columns = JSON.parseObject(description);
        for (Object value : columns.values()) {
            JSONObject settings = value instanceof JSONObject ? (JSONObject) value
                    : value == null ? null : JSON.parseObject(value.toString());
            String displayName = settings == null ? null : settings.getString("displayname");
            if (displayName == null || displayName.isEmpty()) {
                continue;
            }
            LocaleString text = displayName.trim().startsWith("{") ? JSON.parseObject(displayName, LocaleString.class)
                    : new LocaleString(displayName);
            if (text.getLocaleValue() != null && !text.getLocaleValue().isEmpty()) {
                names.add(text.getLocaleValue());
            }
        }
        return names;
    }
}

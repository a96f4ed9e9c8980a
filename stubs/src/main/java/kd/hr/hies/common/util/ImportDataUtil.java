// Stand-in for the platform class kd.hr.hies.common.util.ImportDataUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;

public class ImportDataUtil {

    private ImportDataUtil() {
    }

    /**
     * The base data fields to select when matching an imported value: id, the number and name
     * properties, and the base data properties the imported value names (its keys that are no
     * "$" marks). The extra properties seen per entity and field are remembered in
     * selectedAttrCache.
     */
    public static LinkedHashSet<String> getF7SelectFields(MainEntityType entityType, IDataEntityProperty prop,
            Map<String, Object> mainProp, Map<String, Map<String, Set<String>>> selectedAttrCache, JSONObject rowJson) {
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (String key : new String[]{"number", "name"}) {
            Object value = mainProp == null ? null : mainProp.get(key);
            if (value instanceof String && !((String) value).isEmpty()) {
                fields.add((String) value);
            }
        }
        Set<String> known = null;
        if (selectedAttrCache != null && entityType != null) {
            known = selectedAttrCache.computeIfAbsent(entityType.getName(), k -> new HashMap<>())
                    .computeIfAbsent(prop.getName(), k -> new LinkedHashSet<>());
        }
        Object value = rowJson == null ? null : rowJson.get(prop.getName());
        List<JSONObject> items = new ArrayList<>();
        if (value instanceof JSONObject) {
            items.add((JSONObject) value);
        } else if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                if (item instanceof JSONObject) {
                    items.add((JSONObject) item);
                }
            }
        }
        DataEntityPropertyCollection bdProps = prop instanceof IBasedataField
                && ((IBasedataField) prop).getComplexType() != null
                ? ((IBasedataField) prop).getComplexType().getProperties() : null;
        for (JSONObject item : items) {
            for (String key : item.keySet()) {
                if (!key.startsWith("$") && (bdProps == null || bdProps.containsKey(key))) {
                    fields.add(key);
                    if (known != null) {
                        known.add(key);
                    }
                }
            }
        }
        if (known != null) {
            fields.addAll(known);
        }
        return fields;
    }

    /**
     * Marks the items of an imported multi base data value of an entry with the property their
     * configured lookup uses ("$useExtKey"), as single base data values are marked.
     */
    public static void changeF7JsonDataForMultiBd(JSONObject rowJson, JSONArray mulF7Json, String baseDataFormat,
            String f7ExtFieldUseKey, IDataEntityProperty prop, Map<String, Object> mainProp) {
        if (mulF7Json == null) {
            return;
        }
        for (Object item : mulF7Json) {
            if (item instanceof JSONObject && !((JSONObject) item).containsKey("$imptattr")) {
                ((JSONObject) item).put("$useExtKey", f7ExtFieldUseKey);
            }
        }
    }
}

// Stand-in for the platform class kd.hr.hies.common.util.HRPersonUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Meta;

/**
 * Helpers for the HR person base data (queried through the HR person query). An entity is the HR
 * person entity when its metadata says so ("hrPerson": true; "hrPersonEmployee": true for the
 * employee variant). The person query reads the entity itself, so its columns are the entity's
 * number and name properties. No sample entity is one.
 */
public class HRPersonUtil {

    /** HR person entity to the key of its extra query column. */
    public static final Map<String, String> entityFieldKeyMap = new HashMap<>();

    private HRPersonUtil() {
    }

    public static boolean isHRPersonEntity(String entityId) {
        JSONObject json = Meta.json(entityId);
        return json != null && (json.getBooleanValue("hrPerson") || json.getBooleanValue("hrPersonEmployee"));
    }

    public static boolean isHRPersonEmployeeEntity(String entityId) {
        JSONObject json = Meta.json(entityId);
        return json != null && json.getBooleanValue("hrPersonEmployee");
    }

    /** HR person entity to the caption of its extra query column (none have one here). */
    public static Map<String, String> getEntityFieldNameMap() {
        return new HashMap<>(0);
    }

    /** Column ids of the HR person query: {"number": ..., "name": ...}. */
    public static Map<String, Object> getHRPersonColumnId() {
        Map<String, Object> map = new HashMap<>(4);
        map.put("number", "number");
        map.put("name", "name");
        return map;
    }

    /** Column captions of the HR person query for the entity: {"number": ..., "name": ...}. */
    public static Map<String, String> getHRPersonColumnName(String baseEntityId) {
        return MethodUtil.getBdNumberNameText(Meta.entityType(baseEntityId));
    }

    /** Source fields of the number and name columns: {"number": ..., "name": ...}. */
    public static Map<String, String> getHRPersonQuerySourceField(String baseEntityId) {
        Map<String, Object> main = MethodUtil.getBdMainProp(baseEntityId);
        Map<String, String> map = new HashMap<>(4);
        map.put("number", (String) main.get("number"));
        map.put("name", (String) main.get("name"));
        return map;
    }

    /** Number and name property names of the HR person entity: {"number": ..., "name": ...}. */
    public static Map<String, Object> getHRPersonMainProp(String baseEntityId) {
        return MethodUtil.getBdMainProp(baseEntityId);
    }

    /** The HR person query key for a field of the entity: the query reads the entity's own fields. */
    public static String getHRPersonQueryF7Key(String key, String baseEntityId) {
        return key;
    }

    /** Whether the imported person values (number, name) match the found person. */
    public static boolean validateF7(String baseEntityId, DynamicObject person, JSONObject f7Json) {
        if (person == null) {
            return false;
        }
        if (f7Json == null) {
            return true;
        }
        for (String key : new String[]{"number", "name"}) {
            String field = (String) MethodUtil.getBdMainProp(baseEntityId).get(key);
            String given = f7Json.getString(field);
            if (given != null && !given.isEmpty() && person.containsProperty(field)
                    && !given.equals(person.getString(field))) {
                return false;
            }
        }
        return true;
    }
}

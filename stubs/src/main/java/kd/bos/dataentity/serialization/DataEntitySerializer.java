// Stand-in for the platform class kd.bos.dataentity.serialization.DataEntitySerializer, written from this project's calls.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Writes a data entity to a JSON text and reads it back over its type. Values that JSON would not
 * give back with their Java type are tagged: {"$j":long}, {"$d":decimal}, {"$t":millis,"$k":kind},
 * {"$l":{lang:text}}; nested objects and collections are read with the type their property names.
 */
public class DataEntitySerializer {

    private static final String FROM_DB = "$fromdb";

    private DataEntitySerializer() {
    }

    public static String serializerToString(Object dataEntity) {
        return toJson((DynamicObject) dataEntity).toJSONString();
    }

    public static Object deSerializerFromString(String text, IDataEntityType type) {
        return fromJson(JSON.parseObject(text), (DynamicObjectType) type);
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        if (obj.getDataEntityState().getFromDatabase()) {
            json.put(FROM_DB, true);
        }
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(prop.getName());
            if (v != null) {
                json.put(prop.getName(), encode(v));
            }
        }
        return json;
    }

    private static Object encode(Object v) {
        if (v instanceof DynamicObject) {
            return toJson((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray arr = new JSONArray();
            for (DynamicObject item : (DynamicObjectCollection) v) {
                arr.add(toJson(item));
            }
            return arr;
        }
        JSONObject tagged = new JSONObject();
        if (v instanceof ILocaleString) {
            tagged.put("$l", new JSONObject((Map<String, Object>) (Map<?, ?>) v));
        } else if (v instanceof Long) {
            tagged.put("$j", v.toString());
        } else if (v instanceof BigDecimal) {
            tagged.put("$d", ((BigDecimal) v).toPlainString());
        } else if (v instanceof Date) {
            tagged.put("$t", ((Date) v).getTime());
            tagged.put("$k", v instanceof Timestamp ? "timestamp" : v instanceof java.sql.Date ? "sqldate" : "date");
        } else {
            return v;
        }
        return tagged;
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        obj.getDataEntityState().setFromDatabase(json.getBooleanValue(FROM_DB));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty prop = type.getProperties().get(e.getKey());
            if (prop == null || e.getValue() == null) {
                continue;
            }
            Object v = e.getValue();
            if (prop instanceof DynamicCollectionProperty && v instanceof JSONArray) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(prop.getName());
                for (Object item : (JSONArray) v) {
                    coll.add(fromJson((JSONObject) item, itemType));
                }
            } else if (prop instanceof DynamicComplexProperty && v instanceof JSONObject && !isTagged((JSONObject) v)) {
                obj.set(prop.getName(), fromJson((JSONObject) v, ((DynamicComplexProperty) prop).getComplexType()));
            } else {
                obj.set(prop.getName(), decode(v));
            }
        }
        return obj;
    }

    private static boolean isTagged(JSONObject json) {
        return json.containsKey("$l") || json.containsKey("$j") || json.containsKey("$d") || json.containsKey("$t");
    }

    private static Object decode(Object v) {
        if (!(v instanceof JSONObject) || !isTagged((JSONObject) v)) {
            return v;
        }
        JSONObject tagged = (JSONObject) v;
        if (tagged.containsKey("$l")) {
            OrmLocaleValue locale = new OrmLocaleValue();
            for (Map.Entry<String, Object> e : tagged.getJSONObject("$l").entrySet()) {
                locale.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
            return locale;
        }
        if (tagged.containsKey("$j")) {
            return Long.valueOf(tagged.getString("$j"));
        }
        if (tagged.containsKey("$d")) {
            return new BigDecimal(tagged.getString("$d"));
        }
        long millis = tagged.getLongValue("$t");
        String kind = tagged.getString("$k");
        if ("timestamp".equals(kind)) {
            return new Timestamp(millis);
        }
        return "sqldate".equals(kind) ? new java.sql.Date(millis) : new Date(millis);
    }
}

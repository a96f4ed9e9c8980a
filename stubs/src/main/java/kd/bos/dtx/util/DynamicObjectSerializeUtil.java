// Stand-in for the platform class kd.bos.dtx.util.DynamicObjectSerializeUtil, written from this project's calls.
package kd.bos.dtx.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;

/** Several data entities as one JSON array text, each written as DataEntitySerializer writes it. */
public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object obj : dataEntities == null ? new Object[0] : dataEntities) {
            array.add(JSON.parse(DataEntitySerializer.serializerToString(obj)));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        if (text == null || text.trim().isEmpty()) {
            return new Object[0];
        }
        JSONArray array = JSON.parseArray(text);
        Object[] result = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            result[i] = DataEntitySerializer.deSerializerFromString(array.getJSONObject(i).toJSONString(), type);
        }
        return result;
    }
}

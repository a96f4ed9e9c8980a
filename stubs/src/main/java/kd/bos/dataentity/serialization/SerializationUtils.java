// Stand-in for the platform class kd.bos.dataentity.serialization.SerializationUtils, written from this project's calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON (de)serialization of plain objects and maps. */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}

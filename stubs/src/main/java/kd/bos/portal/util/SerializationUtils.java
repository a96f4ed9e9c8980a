// Stand-in for the platform class kd.bos.portal.util.SerializationUtils, written from this project's calls.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}

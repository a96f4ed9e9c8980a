// Stand-in for the platform class kd.bos.dtx.util.DynamicObjectSerializeUtil, written from this project's calls.
package kd.bos.dtx.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        throw new UnsupportedOperationException("DynamicObjectSerializeUtil.serialize");
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        throw new UnsupportedOperationException("DynamicObjectSerializeUtil.deserialize");
    }
}

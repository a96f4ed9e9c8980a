// Stand-in for the platform class kd.bos.data.BusinessDataReader, written from this project's calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type, boolean loadReferenceData) {
        throw new UnsupportedOperationException("BusinessDataReader.load");
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        throw new UnsupportedOperationException("BusinessDataReader.loadRefence");
    }
}

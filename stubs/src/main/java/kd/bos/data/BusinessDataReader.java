// Stand-in for the platform class kd.bos.data.BusinessDataReader, written from this project's calls.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class BusinessDataReader {

    /** The rows with these primary keys that exist (over the given, maybe partial, type), in the order given. */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type, boolean loadReferenceData) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pkArray == null ? new Object[0] : pkArray) {
            DynamicObject obj = Store.load(type, pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** Fills the referenced base data of the objects from the store. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object obj : dataEntities == null ? new Object[0] : dataEntities) {
            if (obj instanceof DynamicObject) {
                Store.fillReferences((DynamicObject) obj);
            }
        }
    }
}

// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Loads data entities (copies) from the in-memory store. */
public class BusinessDataServiceHelper {

    /** The first row meeting the filters (null filters: the first row), or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] found = Store.query(entityName, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Store.load(type, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    /** The rows meeting the filters; the selected properties do not narrow the copies. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.query(entityName, filters);
    }

    /** The rows with these primary keys that exist, in the order given. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        java.util.List<DynamicObject> found = new java.util.ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject obj = Store.load(type, pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** The rows with these primary keys that exist, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject obj = Store.load(entityName, pk);
            if (obj != null) {
                found.put(obj.getPkValue(), obj);
            }
        }
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject obj : Store.query(entityName, filters)) {
            found.put(obj.getPkValue(), obj);
        }
        return found;
    }
}

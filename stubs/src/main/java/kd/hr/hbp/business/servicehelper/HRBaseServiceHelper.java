// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper, written from this project's calls.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Rows;
import standin.Store;

/**
 * Data access to one entity, named at construction, over the in-memory store. Loads and
 * queries give full copies; the "original" queries give flat rows holding just the selected fields
 * (base data by id, multi-language text in the current language).
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject loadSingle(Object pk) {
        return pk == null ? null : Store.load(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.query(entityName, filters);
    }

    /** The rows with these primary keys that exist, in the order given. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject obj = pk == null ? null : Store.load(entityName, pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** The rows meeting the filters as full copies (the selected fields do not narrow them). */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter... filters) {
        DynamicObjectCollection rows = Store.select(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Store.select(entityName, selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Store.select(entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return new Rows(Store.select(entityName, selectFields, filters, null));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public void save(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            Store.save(dynamicObjects);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        DynamicObject[] found = Store.query(entityName, filters);
        Object[] pks = new Object[found.length];
        for (int i = 0; i < found.length; i++) {
            pks[i] = found[i].getPkValue();
        }
        if (pks.length > 0) {
            Store.delete(entityName, pks);
        }
    }
}

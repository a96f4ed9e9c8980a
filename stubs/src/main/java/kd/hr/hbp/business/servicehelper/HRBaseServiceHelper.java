// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper, written from this project's calls.
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Data access to one entity, named at construction. */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject loadSingle(Object pk) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.loadSingle");
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.loadDynamicObjectArray");
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.loadDynamicObjectArray");
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.query");
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter... filters) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.queryOriginalOne");
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.queryOriginalArray");
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.queryOriginalCollection");
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.queryDataSet");
    }

    public DynamicObject generateEmptyDynamicObject() {
        throw new UnsupportedOperationException("HRBaseServiceHelper.generateEmptyDynamicObject");
    }

    public void save(DynamicObject[] dynamicObjects) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.save");
    }

    public void deleteByFilter(QFilter[] filters) {
        throw new UnsupportedOperationException("HRBaseServiceHelper.deleteByFilter");
    }
}

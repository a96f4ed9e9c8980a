// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }
}

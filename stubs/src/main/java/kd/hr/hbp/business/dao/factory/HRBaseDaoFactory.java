// Stand-in for the platform class kd.hr.hbp.business.dao.factory.HRBaseDaoFactory, written from this project's calls.
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;
import standin.Store;

public class HRBaseDaoFactory {

    /** Data access to the entity over the in-memory store. */
    public static IHRBaseDao getInstance(String entityName) {
        return new IHRBaseDao() {
            @Override
            public DynamicObject[] query(String selectFields, QFilter[] filters) {
                return Store.query(entityName, filters);
            }

            @Override
            public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
                return Store.select(entityName, selectFields, filters, orderBy);
            }
        };
    }
}

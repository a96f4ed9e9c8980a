// Stand-in for the platform class kd.hr.hbp.business.dao.IHRBaseDao, written from this project's calls.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Data access to one entity, as handed out by HRBaseDaoFactory. */
public interface IHRBaseDao {

    /** Full copies of the rows meeting the filters. */
    DynamicObject[] query(String selectFields, QFilter[] filters);

    /** Flat rows of the selected fields ("a.b alias" names a column), in the given order. */
    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);
}

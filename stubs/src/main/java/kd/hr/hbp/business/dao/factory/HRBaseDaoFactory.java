// Stand-in for the platform class kd.hr.hbp.business.dao.factory.HRBaseDaoFactory, written from this project's calls.
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.IHRBaseDao;

public class HRBaseDaoFactory {
    public static IHRBaseDao getInstance(String entityName) {
        throw new UnsupportedOperationException("HRBaseDaoFactory.getInstance");
    }
}

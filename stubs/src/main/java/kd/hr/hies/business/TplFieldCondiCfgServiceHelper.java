// Stand-in for the platform class kd.hr.hies.business.TplFieldCondiCfgServiceHelper, written from this project's calls.
package kd.hr.hies.business;

import kd.bos.dataentity.entity.DynamicObject;

public class TplFieldCondiCfgServiceHelper {

    private TplFieldCondiCfgServiceHelper() {
    }

    /** The field-condition config of the entity (entry "entry1" with "person_filter2"), or null. */
    public static DynamicObject loadByEntityNumber(String entityNumber) {
        throw new UnsupportedOperationException("TplFieldCondiCfgServiceHelper.loadByEntityNumber");
    }
}

// Stand-in for the platform class kd.hr.hies.business.TplFieldCondiCfgServiceHelper, written from this project's calls.
package kd.hr.hies.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

/**
 * The field-condition configs of template downloads: entity "hies_tplfieldcondicfg" with the
 * configured entity's number ("entitynumber") and, in entry "entry1", the person fields
 * ("person_filter2") whose persons may be chosen as download condition.
 */
public class TplFieldCondiCfgServiceHelper {

    static final String CONFIG_ENTITY = "hies_tplfieldcondicfg";

    private TplFieldCondiCfgServiceHelper() {
    }

    /** The field-condition config of the entity (entry "entry1" with "person_filter2"), or null. */
    public static DynamicObject loadByEntityNumber(String entityNumber) {
        if (entityNumber == null || !Meta.exists(CONFIG_ENTITY)) {
            return null;
        }
        DynamicObject[] configs = Store.query(CONFIG_ENTITY, new QFilter("entitynumber", "=", entityNumber));
        return configs.length == 0 ? null : configs[0];
    }
}

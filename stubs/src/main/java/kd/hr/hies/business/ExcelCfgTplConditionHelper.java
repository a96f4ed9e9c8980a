// Stand-in for the platform class kd.hr.hies.business.ExcelCfgTplConditionHelper, written from this project's calls.
package kd.hr.hies.business;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.FieldAp;

public class ExcelCfgTplConditionHelper {

    private ExcelCfgTplConditionHelper() {
    }

    public static Map<String, DynamicObject[]> loadConditionDataFromSelectedIds(EntityType entryEntityType,
            Map<String, Set<Object>> entityFields) {
        throw new UnsupportedOperationException("ExcelCfgTplConditionHelper.loadConditionDataFromSelectedIds");
    }

    public static List<DynamicObject> composeEntityData(Map<String, DynamicObject[]> conditionDataMap,
            EntityType entryEntityType) {
        throw new UnsupportedOperationException("ExcelCfgTplConditionHelper.composeEntityData");
    }

    public static void registerPersonQueryProp(MainEntityType mainType, QueryProp property) {
        throw new UnsupportedOperationException("ExcelCfgTplConditionHelper.registerPersonQueryProp");
    }

    public static void createQueryPropField(QueryProp property, String key, FieldAp fieldAp, String formId) {
        throw new UnsupportedOperationException("ExcelCfgTplConditionHelper.createQueryPropField");
    }

    public static void registerQueryPropEdit(OnGetControlArgs args, QueryProp property, String key, String formId,
            IFormView view, BeforeF7SelectListener listener) {
        throw new UnsupportedOperationException("ExcelCfgTplConditionHelper.registerQueryPropEdit");
    }

    public static void applyF7DataPermFilter(String fieldKey, String formId, IDataEntityProperty prop,
            String baseEntityId, String appId, ListShowParameter showParameter) {
        throw new UnsupportedOperationException("ExcelCfgTplConditionHelper.applyF7DataPermFilter");
    }

    public static Map<String, Map<String, Set<Object>>> buildSelectedPersonMap(Map<String, String> personFieldMap,
            IFormView view) {
        throw new UnsupportedOperationException("ExcelCfgTplConditionHelper.buildSelectedPersonMap");
    }
}

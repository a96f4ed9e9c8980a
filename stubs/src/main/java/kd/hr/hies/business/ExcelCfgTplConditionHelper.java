// Stand-in for the platform class kd.hr.hies.business.ExcelCfgTplConditionHelper, written from this project's calls.
package kd.hr.hies.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.edit.QueryEdit;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * Persons chosen as download condition of a template: the person fields of the template become
 * query fields of the condition dialog, and the chosen persons' records give one sample row
 * each in their entry's sheet.
 */
public class ExcelCfgTplConditionHelper {

    private ExcelCfgTplConditionHelper() {
    }

    /**
     * Field key to the records of the chosen values (ids) of each base data field of the entry;
     * fields without chosen or found records are left out. Ids may come as any collection.
     */
    public static Map<String, DynamicObject[]> loadConditionDataFromSelectedIds(EntityType entryEntityType,
            Map<String, Set<Object>> entityFields) {
        Map<String, DynamicObject[]> result = new LinkedHashMap<>();
        if (entityFields == null) {
            return result;
        }
        for (Map.Entry<String, ?> entry : ((Map<String, ?>) entityFields).entrySet()) {
            IDataEntityProperty prop = entryEntityType.getProperties().get(entry.getKey());
            Set<Object> ids = toIds(entry.getValue());
            if (!(prop instanceof IBasedataField) || ids.isEmpty()) {
                continue;
            }
            DynamicObject[] records = Store.query(((IBasedataField) prop).getBaseEntityId(),
                    new QFilter("id", "in", ids));
            if (records.length > 0) {
                result.put(entry.getKey(), records);
            }
        }
        return result;
    }

    private static Set<Object> toIds(Object value) {
        Set<Object> ids = new LinkedHashSet<>();
        if (value instanceof Collection) {
            for (Object id : (Collection<?>) value) {
                if (id instanceof DynamicObject && ((DynamicObject) id).containsProperty("fbasedataid")) {
                    id = ((DynamicObject) id).get("fbasedataid");
                }
                if (id instanceof DynamicObject) {
                    id = ((DynamicObject) id).getPkValue();
                }
                if (id != null && !id.toString().isEmpty()) {
                    ids.add(id instanceof Number || !id.toString().matches("-?\\d+") ? id : Long.valueOf(id.toString()));
                }
            }
        }
        return ids;
    }

    /** One new row of the entry per loaded record, holding that record in its field. */
    public static List<DynamicObject> composeEntityData(Map<String, DynamicObject[]> conditionDataMap,
            EntityType entryEntityType) {
        List<DynamicObject> rows = new ArrayList<>();
        conditionDataMap.forEach((field, records) -> {
            for (DynamicObject record : records) {
                DynamicObject row = new DynamicObject(entryEntityType);
                row.set(field, record);
                rows.add(row);
            }
        });
        return rows;
    }

    /**
     * Adds a query field over the person field's base data to the condition dialog's entity type;
     * several persons may be chosen in it.
     */
    public static void registerPersonQueryProp(MainEntityType mainType, QueryProp property) {
        if (mainType.getProperties().containsKey(property.getName())) {
            return;
        }
        MulQueryProp prop = new MulQueryProp();
        prop.setName(property.getName());
        prop.setDisplayName(property.getDisplayName());
        prop.setBaseEntityId(property.getBaseEntityId());
        prop.setComplexType(property.getComplexType());
        Store.prepareMul(prop);
        mainType.registerProperty(prop);
    }

    /**
     * Completes the design metadata of the dialog's query field. Its key, caption and update
     * event are set by the caller; the client-side editor settings have no counterpart here.
     */
    public static void createQueryPropField(QueryProp property, String key, FieldAp fieldAp, String formId) {
        if (fieldAp.getKey() == null) {
            fieldAp.setKey(key);
        }
    }

    /** Gives the dialog a query edit control for the person field. */
    public static void registerQueryPropEdit(OnGetControlArgs args, QueryProp property, String key, String formId,
            IFormView view, BeforeF7SelectListener listener) {
        QueryEdit edit = new QueryEdit();
        edit.setKey(key);
        edit.setView(view);
        edit.setProperty(property);
        args.setControl(edit);
    }

    /** Data permission filter of the person list: the stand-in grants everything, so none is added. */
    public static void applyF7DataPermFilter(String fieldKey, String formId, IDataEntityProperty prop,
            String baseEntityId, String appId, ListShowParameter showParameter) {
        // all persons may be chosen
    }

    /** Entry key to person field to the ids of the persons chosen in the dialog's fields. */
    public static Map<String, Map<String, Set<Object>>> buildSelectedPersonMap(Map<String, String> personFieldMap,
            IFormView view) {
        Map<String, Map<String, Set<Object>>> result = new LinkedHashMap<>();
        personFieldMap.forEach((entryKey, field) -> {
            if (view.getModel().getProperty(field) == null) {
                return;
            }
            Object value = view.getModel().getValue(field);
            Set<Object> ids = value instanceof DynamicObject
                    ? toIds(Collections.singleton(value)) : toIds(value);
            if (!ids.isEmpty()) {
                result.computeIfAbsent(entryKey, key -> new LinkedHashMap<>()).put(field, ids);
            }
        });
        return result;
    }
}

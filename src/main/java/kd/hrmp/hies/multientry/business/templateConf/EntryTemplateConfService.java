/*
 * Reads multi-entry import template configuration of entity hies_multientry_tpl and derives
 * lookups from it. Templates are loaded by primary key or number. Their tpltreeentryentity rows
 * are then grouped by entry key into field maps, filtered to enabled single-entry templates of an
 * entity, or matched against the person fields of the entity's field-condition config. All methods
 * are static and stateless, each issuing its own queries.
 */
package kd.hrmp.hies.multientry.business.templateConf;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.TplFieldCondiCfgServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class EntryTemplateConfService {
    /**
     * 获取模板dy
     */
    public static DynamicObject load(Object pkid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_multientry_tpl");
        // Returns whatever loadSingle yields for pkid; getHRPersonFieldMap treats a null result as
        // no template.
        return helper.loadSingle(pkid);
    }

    public static DynamicObject[] getTplByNumber(String number) {
        // Every template with this number is returned, so the array may hold several entries or
        // none.
        DynamicObject[] dys = new HRBaseServiceHelper("hies_multientry_tpl").
                loadDynamicObjectArray(new QFilter[]{new QFilter("number", "=", number)});
        return dys;
    }

    /**
     * 获得模板所有的字段配置，包含导入字段和默认值字段
     * key:分录标识，value:导入字段number到字段在模板中的配置的映射
     */
    public static Map<String, Map<String, DynamicObject>> getTplFieldConfig(DynamicObject tpl) {
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // key,entrykey
        Map<String, Map<String, DynamicObject>> entryFieldSet = Maps.newLinkedHashMapWithExpectedSize(16);
        // The set keeps entry keys in first-seen row order and the result map is linked, so
        // iteration follows the template's row order even though groupingBy below does not keep
        // it.
        LinkedHashSet<String> entryKeySet = new LinkedHashSet<>();
        templateEntry.forEach(item -> {
            entryKeySet.add((String) item.getString("entrykey"));
        });

        Map<String, List<DynamicObject>> entryFieldList = templateEntry.stream().collect(
                Collectors.groupingBy(item -> item.getString("entrykey"), Collectors.toList()));
        for (String entryKey : entryKeySet) {
            List<DynamicObject> objectList = entryFieldList.get(entryKey);
            Map<String, DynamicObject> fieldSet = Maps.newHashMapWithExpectedSize(objectList.size());

            for (DynamicObject row : objectList) {
                String attr = row.getString("fieldnumber");
                // A row is kept when it is imported or has a non-blank default value property. An
                // entry key whose rows are all dropped still maps to an empty map, and a repeated
                // fieldnumber within one entry keeps the later row.
                if (row.getBoolean("isimport") || (!row.getBoolean("isimport") && StringUtils.isNotBlank(row.getString("defvalprop")))) {
                    fieldSet.put(attr, row);
                }
            }
            entryFieldSet.put(entryKey, fieldSet);
        }
        return entryFieldSet;
    }

    /**
     * 获得当前实体只有一个分录类型的模板
     */
    public static Set<Long> getSingleEntryTpl(String entityId, String entryKey) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_multientry_tpl");
        QFilter[] filters = new QFilter[]{
                new QFilter("entity.id", "=", entityId),
                new QFilter("enable", "=", "1"),
        };
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("id,entrytype", filters);

        return Arrays.stream(dynamicObjects).filter(item -> {
            String entrytype = item.getString("entrytype");
            // Only templates whose entrytype lists exactly one key, equal to entryKey, count: for
            // entryKey "a", entrytype "a" matches while "a,b" does not.
            String[] split = HRStringUtils.split(entrytype, true, new char[]{','});
            if (split.length == 1 && split[0].equals(entryKey)) {
                return true;
            }
            return false;
        }).map(item -> item.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 通过模板标识取到模板配置中hrpi的字段，key：模板分录标志，value：hrpi字段number
     */
    public static Map<String,String> getHRPersonFieldMap(Object pkid){
        Map<String, String> result = new HashMap<>();
        // 先加载模板dy
        DynamicObject template = load(pkid);
        if(template == null){
            return result;
        }
        // 获得模板的字段配置
        DynamicObjectCollection fieldEntries = (DynamicObjectCollection)template.getDynamicObjectCollection("tpltreeentryentity");
        if(fieldEntries == null || fieldEntries.isEmpty()){
            return result;
        }
        // 用实体number从实体查询范围配置去加载hrpi字段
        String mainEntity = template.getString("entity.number");
        DynamicObject config = TplFieldCondiCfgServiceHelper.loadByEntityNumber(mainEntity);
        if(config == null){
            return result;
        }
        DynamicObjectCollection entry1 = config.getDynamicObjectCollection("entry1");
        if(entry1 == null || entry1.isEmpty()){
            return result;
        }
        // Field numbers named in the person_filter2 column of the config's entry1 rows; template
        // fields are matched against this set.
        Set<String> configPersonFields =
                (Set<String>)entry1.stream().map(item -> item.getString("person_filter2")).collect(Collectors.toSet());
        for (DynamicObject fieldEntry : fieldEntries) {
            // Only rows that are fields and are imported qualify; rows with an empty entrykey or
            // fieldnumber are skipped next.
            if(!fieldEntry.getBoolean("isfield") || !fieldEntry.getBoolean("isimport")){
                continue;
            }
            String entrykey = fieldEntry.getString("entrykey");
            String fieldNumber = fieldEntry.getString("fieldnumber");
            if(entrykey== null || entrykey.isEmpty() || fieldNumber== null || fieldNumber.isEmpty()){
                continue;
            }
            if(configPersonFields.contains(fieldNumber)){
                // One value per entry key: if several qualifying fields of one entry match, the
                // last row wins.
                result.put(entrykey, fieldNumber);
            }
        }
        return result;
    }
}

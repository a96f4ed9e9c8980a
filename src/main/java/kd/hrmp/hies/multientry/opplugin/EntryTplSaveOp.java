/*
 * Save operation for multi-header templates that moves each tree row's field description into
 * separate field display-name records. Before the transaction it gives a new template its id,
 * deletes and rebuilds that template's display-name records, then stashes and clears each row's
 * description so it is not saved with the template. After the transaction it puts the stashed text
 * back as a LocaleString. Both steps share the instance map, so they must run in that order on the
 * same plugin instance.
 */
package kd.hrmp.hies.multientry.opplugin;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hies.common.util.HIESUtil;

@ExcludeFromJacocoGeneratedReport
public final class EntryTplSaveOp extends HRDataBaseOp {
    /**
     * Tree-row column holding the entity number, used as the prefix of relfieldnumber.
     */
    private static final String FIELD_ENTITYFID = "childentity";
    private HRBaseServiceHelper fieldShowNameDBService = new HRBaseServiceHelper("hies_mentry_fieldshowname");
    /**
     * Maps a tree-row pk to its raw description text. It is filled before the transaction and read
     * after it, and nothing in this class ever removes entries.
     */
    private Map<Object, String> entitydescriptionTemp = new HashMap<>(16);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dys = e.getDataEntities();
        for (DynamicObject dataDyn : dys) {
            // 新增保存时 获取指定的id
            if (dataDyn.getLong("id") == 0) {
                dataDyn.set("id", ID.genLongId());
            }
            DynamicObjectCollection fieldCollection = dataDyn.getDynamicObjectCollection("tpltreeentryentity");
            List<DynamicObject> dynsSave = new LinkedList<>();
            for (DynamicObject dyn : fieldCollection) {
                String fieldNumber = dyn.getString("fieldnumber");
                String entityNumber = dyn.getString(FIELD_ENTITYFID);
                // For entity "entryA" and field "name" this gives "entryA.name". A null part
                // becomes the text "null".
                String fieldAllNumber = entityNumber + "." + fieldNumber;
                String entitydescription = HIESUtil.trimTplFieldEntitydescription(dyn.getString("entitydescription"));
                // 收集字段显示名称数据
                addFieldShowName(dataDyn.getPkValue(), fieldAllNumber, entitydescription, dynsSave);
            }
            // Delete-then-save replaces the whole set for this template, so a template whose rows
            // all have empty descriptions ends up with no display-name records.
            QFilter[] filters = {HRQFilterHelper.buildEql("reltplId", dataDyn.getPkValue())};
            fieldShowNameDBService.deleteByFilter(filters);
            fieldShowNameDBService.save(dynsSave.toArray(new DynamicObject[0]));
            // Clearing happens only after the display-name records were built from the same
            // descriptions. The stash keeps the untrimmed text.
            fieldCollection.forEach(field -> {
                String localeString = field.getString("entitydescription");
                if (HRStringUtils.isNotEmpty(localeString)) {
                    // 先暂存字段描述，操作完成后再还原
                    entitydescriptionTemp.put(field.getPkValue(), localeString);
                }
                // The field is cleared even when it was empty, so such rows stay null after the
                // operation.
                field.set("entitydescription", null);
            });
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        for (DynamicObject dataDyn : dys) {
            DynamicObjectCollection fieldCollection = dataDyn.getDynamicObjectCollection("tpltreeentryentity");
            // 重新还原下字段多语言对应key
            fieldCollection.forEach(field -> {
                // Rows with no stashed value are left as null.
                String val = entitydescriptionTemp.get(field.getPkValue());
                if (val != null) {
                    field.set("entitydescription", new LocaleString(val));
                }
            });
        }
    }

    /**
     * Parses one row's description into display-name records appended to dynsSave. The description
     * is a JSON object whose keys become the record number and whose values are JSON strings
     * holding displayname, fieldimportdesc and isshow.
     */
    void addFieldShowName(Object tplId, String relfieldnumber, String entitydescription,
                          List<DynamicObject> dynsSave) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(3);
        // An empty description leaves the map empty, so no records are added for that row.
        if (StringUtils.isNotEmpty(entitydescription)) {
            map = (Map<String, String>) SerializationUtils.fromJsonString(entitydescription, Map.class);
        }
        Object finalTplId = tplId;
        map.entrySet().stream().forEach(item -> {
            // Each value is itself a JSON string, so it is parsed a second time.
            Map<String, Object> entry = (Map<String, Object>) SerializationUtils.fromJsonString(item.getValue(), Map.class);
            // 向fieldShowName插入数据
            DynamicObject dynObj = fieldShowNameDBService.generateEmptyDynamicObject();
            dynObj.set("reltplId", finalTplId);
            dynObj.set("relfieldnumber", relfieldnumber);
            dynObj.set("number", item.getKey());
            if (entry.containsKey("displayname")) {
                LocaleString lang = (LocaleString) SerializationUtils
                        .fromJsonString((String) entry.get("displayname"), LocaleString.class);
                dynObj.set("name", lang);
            }
            if (entry.containsKey("fieldimportdesc")) {
                LocaleString fieldimportdesclang = (LocaleString) SerializationUtils
                        .fromJsonString((String) entry.get("fieldimportdesc"), LocaleString.class);
                dynObj.set("fieldimportdesc", fieldimportdesclang);
            }
            // isshow is copied as it is, and is null when the key is absent.
            dynObj.set("isshow", entry.get("isshow"));
            dynsSave.add(dynObj);
        });

    }

}

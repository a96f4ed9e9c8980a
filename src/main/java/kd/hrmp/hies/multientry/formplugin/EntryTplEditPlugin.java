/*
 * Edit form of a multi-entry template ("hies_multientry_tpl"). The entries chosen in "entrytype"
 * (a comma list of entry keys of the chosen entity) become the rows of "entrylist", and each of
 * them gets a tab that shows the field configuration form of that entry. The tabs are built when
 * the form binds its data and again whenever the entity or the chosen entries change. Before a
 * save the tree rows take the field order the user gave in the tabs.
 */
package kd.hrmp.hies.multientry.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.common.dto.CustomTabPageId;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hrmp.hies.multientry.common.util.TemplateEntityFieldUtil;
import kd.hrmp.hies.multientry.common.util.TemplateFormCommonUtil;

/**
 * 多分录模板编辑插件
 */
public final class EntryTplEditPlugin extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.buildTabs();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        if ("entity".equals(key)) {
            // The entries of another entity do not carry over; clearing them rebuilds the tabs.
            this.getModel().setValue("entrytype", null);
        } else if ("entrytype".equals(key)) {
            this.fillEntryList();
            this.buildTabs();
        } else if ("entryuniqueval".equals(key)) {
            // The fields that identify a row to update are ticked and locked in the entry's tab.
            this.buildTabs();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("save".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            this.orderFields();
        }
    }

    /**
     * One "entrylist" row per chosen entry, in the chosen order; rows of entries still chosen keep
     * their unique fields.
     */
    private void fillEntryList() {
        IDataModel model = this.getModel();
        DynamicObject entity = (DynamicObject) model.getValue("entity");
        DynamicObjectCollection rows = model.getEntryEntity("entrylist");
        Map<String, DynamicObject> old = new HashMap<>();
        rows.forEach(row -> old.put(row.getString("entrynumber"), row));
        model.beginInit();
        model.deleteEntryData("entrylist");
        String entryType = (String) model.getValue("entrytype");
        if (entity != null && HRStringUtils.isNotEmpty(entryType)) {
            Map<String, EntityType> entries =
                    EntityMetadataCache.getDataEntityType(entity.getString("number")).getAllEntities();
            for (String entryKey : HRStringUtils.split(entryType, true, ',')) {
                if (!entries.containsKey(entryKey)) {
                    continue;
                }
                int row = model.createNewEntryRow("entrylist");
                model.setValue("entrynumber", entryKey, row);
                model.setValue("entryname", entries.get(entryKey).getDisplayName().getLocaleValue(), row);
                if (old.containsKey(entryKey)) {
                    model.setValue("entryuniqueval", old.get(entryKey).get("entryuniqueval"), row);
                    model.setValue("entryuniquename", old.get(entryKey).get("entryuniquename"), row);
                }
            }
        }
        model.endInit();
    }

    /**
     * Adds the first tree rows of each chosen entry that has none yet (the toolkit rebuilds only
     * entries with rows), then rebuilds the tree and one tab per entry.
     */
    private void buildTabs() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        TemplateFormCommonUtil.removeAllTabPageExEntity(view);
        DynamicObject entity = (DynamicObject) model.getValue("entity");
        if (entity == null) {
            return;
        }
        LinkedHashMap<String, String> allEntity = TemplateFormCommonUtil.getAllEntity(view);
        Set<String> built = new HashSet<>();
        model.getEntryEntity("tpltreeentryentity").forEach(row -> built.add(row.getString("entrykey")));
        for (String entityAndEntry : allEntity.keySet()) {
            String entryKey = entityAndEntry.split(":")[1];
            if (!built.contains(entryKey)) {
                EntityFieldContext context = new EntityFieldContext(view, entity.getString("number"),
                        "tpltreeentryentity", this.isImport(),
                        TemplateEntityFieldUtil.mustInputIsOpen(model), TemplateEntityFieldUtil.mustInputCanEdit(model),
                        TemplateEntityFieldUtil.baseCanEdit(model), "", new HashMap<>());
                context.setEntryNumber(entryKey);
                TemplateEntityFieldUtil.newInstance().addTreeEntryRow(context);
            }
        }
        TemplateEntityFieldUtil.buildAndRestoreFieldTree(view, model, allEntity,
                view.getFormShowParameter().getStatus());
    }

    /**
     * Rebuilds the tree rows with the fields of each entry in the order of its tab's grid, where
     * the user moved them.
     */
    private void orderFields() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (model.getValue("entity") == null) {
            return;
        }
        JSONObject order = new JSONObject();
        for (Map.Entry<String, CustomTabPageId> tab : TemplateFormCommonUtil.getTabPageIdCache(view).entrySet()) {
            IFormView fieldView = view.getView(tab.getValue().getTabPageId());
            order.put(tab.getKey(), JSON.toJSONString(fieldView.getModel().getEntryEntity("treeentryentity").stream()
                    .filter(row -> row.getBoolean("isfield")).map(row -> row.getString("fieldnumber"))
                    .collect(Collectors.toList())));
        }
        TemplateEntityFieldUtil.cacheCusField(view);
        TemplateEntityFieldUtil.rebuildEntryEntityAndInitPage(view, model, this.isImport(),
                "1".equals(model.getValue("enabledowncond")), TemplateEntityFieldUtil.mustInputIsOpen(model), false,
                TemplateEntityFieldUtil.mustInputCanEdit(model), TemplateEntityFieldUtil.baseCanEdit(model),
                TemplateFormCommonUtil.getAllEntity(view), view.getFormShowParameter().getStatus(), order,
                TemplateFormCommonUtil.getAllEntityUnique(model));
    }

    private boolean isImport() {
        return "IMPT".equals(this.getModel().getValue("tmpltype"));
    }
}

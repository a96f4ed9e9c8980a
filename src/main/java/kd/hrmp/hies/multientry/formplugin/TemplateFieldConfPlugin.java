/*
 * Drives the dialog where a template's field tree is configured: which fields are imported or
 * exported, which are mandatory, how basedata fields are shown, and what default value each field
 * gets. beforeBindData builds the tree entry "treeentryentity" from the parent's custom
 * parameters. Clicks on tree cells open child forms for display names, export attributes or
 * default values. closedCallBack writes their results back into the current row. propertyChanged
 * carries checkbox changes down to descendant rows and up to ancestor rows. Nearly every change is
 * also pushed to the parent view through TemplateFormCommonUtil.updateParentEntry, so the tree and
 * the parent's entry stay in step.
 */
package kd.hrmp.hies.multientry.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.dto.DisplayField;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.util.TemplateEntityFieldUtil;
import kd.hrmp.hies.multientry.common.util.TemplateFormCommonUtil;

/**
 * 模板字段配置表单插件
 */
@ExcludeFromJacocoGeneratedReport
public final class TemplateFieldConfPlugin extends HRDynamicFormBasePlugin implements TemplateConfConst {

    /**
     * Shared logger, used for parse warnings in getExptDisplayField and for the old and new
     * attribute values in the two update helpers.
     */
    private static final Log LOGGER = LogFactory.getLog(TemplateFieldConfPlugin.class);

    /**
     * Compared case-insensitively with the name of the form's status, so a view-mode form ignores
     * clicks on tree cells.
     */
    private static final String STATUS_VIEW = "VIEW";
    /**
     * Action id for the export-attribute selection callback, matched exactly in closedCallBack,
     * while the other action ids there are matched with contains.
     */
    private static final String CALLBACK_SELECTREFPROPS = "selectrefprops";


    /**
     * Reads every setting from the custom parameters the opener passed, then shows or hides the
     * import or export controls, builds the tree and applies the status, all before data is bound.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // Lets the base plugin bind first, so the tree built below is filled on top of its work.
        super.beforeBindData(eventObject);

        // The Boolean parameters below are unboxed further down, so the opener must supply
        // isImport, isDownloadCond and isClear, or unboxing them throws.
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        Boolean isImport = (Boolean) getView().getFormShowParameter().getCustomParam("isImport");
        Boolean isOpen = (Boolean) getView().getFormShowParameter().getCustomParam("isOpen");
        Boolean isClear = (Boolean) getView().getFormShowParameter().getCustomParam("isClear");
        Boolean canEdit = (Boolean) getView().getFormShowParameter().getCustomParam("canEdit");
        Boolean baseCanEdit = (Boolean) getView().getFormShowParameter().getCustomParam("baseCanEdit");
        Boolean isDownloadCond = (Boolean) getView().getFormShowParameter().getCustomParam("isDownloadCond");
        String uniqueval = (String) getView().getFormShowParameter().getCustomParam("mainentityuniqueval");
        String operationStatus = (String) getView().getFormShowParameter().getCustomParam("operationStatus");
        String dataMapString = (String) getView().getFormShowParameter().getCustomParam("datamap");
        // Parsed into LinkedHashMaps so per-field settings keep the order they were serialized in
        // when they are handed to the tree builder and style reset.
        LinkedHashMap<String, LinkedHashMap<String, Object>> dataMap = JSON.parseObject(dataMapString,
                new TypeReference<LinkedHashMap<String, LinkedHashMap<String, Object>>>() {
                });

        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Import-only controls such as mandatory input, conditional fetch, import description and
        // sheet options are shown only for import templates. The export attribute column is shown
        // only for export templates.
        this.getView().setVisible(isImport, "ismustinput", "iscondgetdata", "fieldimportdesc", "imptattr", "flexpanelap5");
        this.getView().setVisible(isImport, "issheet", "sheetbdfieldnames");
        this.getView().setVisible(!isImport, "exptattr");
        //模板方案isDownloadCond=true时导入模板才显示
        this.getView().setVisible((isDownloadCond) & (isImport), "isdownloadcond");

        TemplateEntityFieldUtil templateFieldUtil = new TemplateEntityFieldUtil();

        // The context bundles the view, target entity, tree entry key, edit flags, unique-value
        // fields and saved per-field settings, and buildBillTreeFieldsExt uses it to fill
        // "treeentryentity".
        EntityFieldContext entityFieldContext = new EntityFieldContext(view, entityId, "treeentryentity", isImport, isOpen, canEdit, baseCanEdit, uniqueval, dataMap);
        // The entry number comes from the target key of the open style, the container this form
        // was opened in.
        entityFieldContext.setEntryNumber(view.getFormShowParameter().getOpenStyle().getTargetKey());
        templateFieldUtil.buildBillTreeFieldsExt(entityFieldContext);

        // isClear = false 时重置自定义样式
        if (!isClear) {
            // Custom styles are reapplied only when isClear is false. When it is true, the freshly
            // built tree keeps its default styles.
            templateFieldUtil.resetCustomStyles(view, model, "treeentryentity", entityId, dataMap, isImport);
        }
        // valueOf needs operationStatus to be exactly the name of an OperationStatus constant, and
        // throws for null or for any other text.
        view.setStatus(OperationStatus.valueOf(operationStatus));
        // The operation column is hidden only when the status is VIEW, so rows cannot be changed
        // in read-only mode.
        view.setVisible(!OperationStatus.VIEW.toString().equals(operationStatus), "operationcolumnap");

    }

    /**
     * Registers this plugin as click listener for the three clickable text cells and the optional
     * label, so beforeClick and click receive their events.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TextEdit entityUniqueNameText = this.getView().getControl("displayname");
        TextEdit defvalNameText = this.getView().getControl("defvalname");
        TextEdit exptattrText = this.getView().getControl("exptattr");
        Label lblconfigdefaut = this.getView().getControl("lblconfigdefaut");
        entityUniqueNameText.addClickListener(this);
        exptattrText.addClickListener(this);
        defvalNameText.addClickListener(this);
        // The label is looked up by key and may be absent from the form, so it is only wired when
        // found. The three text edits are used without a check and must exist.
        if (Objects.nonNull(lblconfigdefaut)) {
            lblconfigdefaut.addClickListener(this);
        }
    }

    // 单击框体;
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            // 如果是查看状态，则不可编辑;
            FormShowParameter showParameter = source.getView().getFormShowParameter();
            // In view mode the method returns at once, so no click is cancelled.
            if (showParameter.getStatus().name().equalsIgnoreCase(STATUS_VIEW)) {
                return;
            }
            // 只有树形数据才处理，否则不处理
            if ("treeentryentity".equals(entryKey)) {
                EntryGrid entryGrid = this.getView().getControl("treeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // 没有选行，则不处理
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                String fieldKey = source.getKey();
                // 是否导入、是否必填字段取消单击
                if (HRStringUtils.equals("isimport", fieldKey) || HRStringUtils.equals("ismustinput", fieldKey)) {
                    // Cancelling here stops these two checkbox-like cells from being toggled by a
                    // click. They change through property changes and the cascades in
                    // propertyChanged instead.
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Routes a click on a tree text cell by its field key: display name opens the display-field
     * form, export attribute opens the attribute picker, default value opens the default-value
     * form. Each child form works on the first selected row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sourceCtrl = (Control) evt.getSource();
        sourceCtrl.getKey();
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            // 如果是查看状态，则不可编辑;
            FormShowParameter showParameter = source.getView().getFormShowParameter();
            // View mode blocks all of these child forms, matching the check in beforeClick.
            if (showParameter.getStatus().name().equalsIgnoreCase(STATUS_VIEW)) {
                return;
            }
            // 只有树形数据才处理，否则不处理
            if ("treeentryentity".equals(entryKey)) {
                EntryGrid entryGrid = this.getView().getControl("treeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // 没有选行，则不处理
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                // Only the first selected row is used. With several rows selected, for example
                // rows 2 and 5, the child form opens for row 2.
                int rowNum = selectRows[0];
                String fieldKey = source.getKey();
                if (HRStringUtils.equals("displayname", fieldKey)) {
                    // 展示字段;
                    openDisplayField(rowNum, source);
                } else if (HRStringUtils.equals("exptattr", fieldKey)) {
                    // 打开导出属性选择页面
                    TemplateExportAttrUtil.showSelectExportPropForm(this.getView(), this);
                } else if (HRStringUtils.equals("defvalname", fieldKey)) {
                    // 打开字段默认值配置页面
                    showDefValForm(rowNum, source);
                }
            }
        }
    }

    /**
     * Opens a modal form for editing the default value of the field in row rowNum and passes it
     * the field's entity, field number and current stored default.
     */
    private void showDefValForm(int rowNum, TextEdit source) {
        this.getView().getParentView().getModel();
        // 获取当前选中行;
        DynamicObject entity = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        String entityNumber = entity.getString("childentity");
        String fieldNumber = entity.getString("fieldnumber");
        String fieldName = entity.getString("fieldname");
        Boolean isField = entity.getBoolean("isfield");
        // Group rows (isfield false) have no default value, so no form opens for them.
        if (!isField) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        // The caption is a localized pattern with the field name put in place of %s.
        showParameter.setCaption(
                ResManager.loadKDString("%s字段默认值配置", HiesEntryRes.TemplateFieldConfPlugin_1.resId(), "hrmp-hies-multientry", fieldName));
        showParameter.setFormId("hies_fielddefaultval");
        showParameter.getCustomParams().put("childentity", entityNumber);
        showParameter.getCustomParams().put("fieldnumber", fieldNumber);
        // The stored default goes along so the child form can start from the value already saved.
        showParameter.getCustomParams().put("defvalprop", entity.getString("defvalprop"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("600");
        styleCss.setHeight("300");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        // The row number is put into the action id, for example "defvalname_4" for row 4.
        // closedCallBack splits it on "_" to get the row back, which only works while the id holds
        // a single underscore.
        showParameter.setCloseCallBack(new CloseCallBack(this, "defvalname_" + rowNum));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the list of display-name rows for the field in row rowNum and opens the display-field
     * form with them. The choice of import or export rules depends on the parent's template type.
     */
    private void openDisplayField(int rowNum, TextEdit source) {
        // 获取父页面模型;
        IDataModel parentModel = this.getView().getParentView().getModel();
        // 获取当前选中行;
        DynamicObject entity = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        String entityNumber = entity.getString("childentity");
        String fieldNumber = entity.getString("fieldnumber");
        String tmpltype = (String) parentModel.getValue("tmpltype");  //IMPT： 导入模板，EXPT： 导出模板
        boolean isField = entity.getBoolean("isfield");
        boolean isCusField = entity.getBoolean("iscusfield");


        // Group rows and custom fields have no entity metadata to look up, so nothing opens for
        // them.
        if (!isField || isCusField) {
            return;
        }

        // 获取单据数据模型
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);

        List<DisplayField> displayFieldList = new LinkedList<>();

        // IMPT and EXPT are matched case-insensitively. Any other template type leaves the list
        // empty, and the method returns below.
        if ("IMPT".equalsIgnoreCase(tmpltype)) {
            displayFieldList = getImptDisplayField(property, entity);
        }

        if ("EXPT".equalsIgnoreCase(tmpltype)) {
            displayFieldList = getExptDisplayField(property, entity);
        }

        // An empty list also covers a basedata field with no import attribute, where
        // getImptDisplayField has already shown a tip, so the form is not opened.
        if (CollectionUtils.isEmpty(displayFieldList)) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hies_displayfield");

        String displayFieldJson = SerializationUtils.toJsonString(displayFieldList);
        showParameter.getCustomParams().put("fieldJson", displayFieldJson);

        // For basedata fields the child form also gets the referenced entity id.
        if (property instanceof IBasedataField) {
            showParameter.getCustomParams().put("f7BaseEntityId", ((IBasedataField) property).getBaseEntityId());
        }

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id holds "entitydescription", which is what closedCallBack matches with
        // contains. The row number appended here is not read back; the result goes to the current
        // row.
        showParameter.setCloseCallBack(new CloseCallBack(this, "entitydescription_" + rowNum));
        this.getView().showForm(showParameter);
    }

    /**
     * Reacts to edits in the tree. It syncs the localized display name, cascades mandatory,
     * download-condition and conditional-fetch flags through the tree, clears display names when
     * the attribute changes, and forwards the change to the parent entry.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = this.getModel();
        IDataModel parentModel = this.getView().getParentView().getModel();

        // 变化的属性名;
        String propertyName = args.getProperty().getName();

        // The temp attributes are written by the update helpers and by the attribute picker, and
        // changes to them are not forwarded to the parent.
        if ("imptattrtemp".equalsIgnoreCase(propertyName) || "exptattrtemp".equalsIgnoreCase(propertyName)) {
            // 临时属性变化无需处理
            return;
        }

        // 获取源头实体;
        String entryEntity = args.getProperty().getParent().getName();
        // 获取涉及变化的行;
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change in the set is used. Its new value and row stand for the whole
        // event.
        Object newValue = changeSet[0].getNewValue();
        int row = args.getChangeSet()[0].getRowIndex();
        String tmpltype = (String) parentModel.getValue("tmpltype");  //IMPT： 导入模板，EXPT： 导出模板
        // Only used for the first mandatory cascade below, where it lets checkChildren keep the
        // parent's mandatory fields untouched on import templates.
        boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);

        boolean isImport = "isimport".equalsIgnoreCase(propertyName);
        boolean isMustInput = "ismustinput".equalsIgnoreCase(propertyName);
        boolean isDownloadCond = "isdownloadcond".equals(propertyName);
        boolean isCondGetData = "iscondgetdata".equals(propertyName);
        boolean isDisplayName = "displayname".equals(propertyName);

        if (isDisplayName) {
            // 显示名称改变了，同步变更国际化的显示名称
            model.setValue("entitydescription", newValue, row);
        }

        if (isMustInput) {
            // The value is read back from the model rather than taken from newValue, and cast to
            // boolean, so this property must hold a non-null boolean.
            boolean val = (boolean) model.getValue(propertyName, row);
            boolean isField = Boolean.TRUE.equals(model.getValue("isfield", row));
            if (!isField) {
                // 不管变为必填或者不必填，都层层递归子孙节点
                checkChildren(isImportTpl, model, proxy, propertyName, val, row);
            }
            // 父节点只有子节点全部都必填，父节点才变为必填，否则变为不必填
            checkParent(model, proxy, propertyName, val, row);
            // 必填时同步设置为导入
            boolean isCheckMustInput = !isImport && val;
            if (isCheckMustInput) {
                String syncPropertyName = "isimport";
                //  设置为导入
                model.setValue(syncPropertyName, val, row);
                if (!isField) {
                    // isImport is false here, so checkChildren does not skip the parent's
                    // mandatory fields in this second cascade.
                    checkChildren(isImport, model, proxy, syncPropertyName, val, row);
                }
                // 向上递归设置父节点
                checkParent(model, proxy, syncPropertyName, val, row);
            }
        }
        // Download-condition and conditional-fetch flags cascade the same way as mandatory input,
        // without the extra import sync.
        if (isDownloadCond || isCondGetData) {
            boolean val = (boolean) model.getValue(propertyName, row);
            boolean isField = Boolean.TRUE.equals(model.getValue("isfield", row));
            // 层层递归子孙节点
            if (!isField) {
                // isImport is false in this branch too, so every descendant whose value differs is
                // overwritten.
                checkChildren(isImport, model, proxy, propertyName, val, row);
            }
            checkParent(model, proxy, propertyName, val, row);
        }
        // 获取当前表单视图;
        IFormView view = this.getView();

        // 当对映射属性或导出属性进行设置时,需要清空显示名称和显示名称(国际化);
        if ("imptattr".equalsIgnoreCase(propertyName) || "exptattr".equalsIgnoreCase(propertyName)) {
            model.setValue("displayname", "", row);
            model.setValue("entitydescription", "", row);
            // 需要更新子表选中行的当前记录;
            if ("treeentryentity".equals(entryEntity)) {
                TemplateFormCommonUtil.updateParentEntry(view, row, "entitydescription", "");
            }
        }
        // 其他字段变化时,需要更新字表单据体缓存
        if ("treeentryentity".equals(entryEntity)) {
            // Field number and field name identify the row and are never forwarded. The method
            // returns before updateParentEntry.
            if ("fieldnumber".equals(propertyName) || "fieldname".equals(propertyName)) {
                // 这几个属性不允许变更
                return;
            }
            // 需要更新子表选中行的当前记录;
            TemplateFormCommonUtil.updateParentEntry(view, row, propertyName, newValue);
        }
    }

    /**
     * Walks upward from row to its parent row and sets the parent's flag when its children agree.
     * It then recurses, so the state climbs to the root. Parents come before their children in the
     * tree entry, so only earlier rows are scanned.
     */
    private void checkParent(IDataModel model, IClientViewProxy proxy, String propertyName, boolean val, int row) {
        // pid holds the id of the parent row, and a root row's pid matches no row, so the loop
        // finds nothing for it.
        long parentEntryId = (long) model.getEntryRowEntity("treeentryentity", row).get("pid");
        for (int i = row - 1; i >= 0; i--) {
            long entryId = (long) model.getEntryRowEntity("treeentryentity", i).get("id");
            if (parentEntryId == entryId) {
                // A parent that already holds val needs no change, and recursion stops on that
                // branch.
                if (val != (boolean) model.getValue(propertyName, i)) {
                    int totalCount = 0;
                    int checkCount = 0;
                    // 行可能有变，所以每次都需要重新取
                    int count = model.getEntryRowCount("treeentryentity");
                    // Children follow their parent, so counting starts just after row i and counts
                    // only direct children, those whose pid equals the parent's id.
                    for (int j = i + 1; j < count; j++) {
                        if (entryId == (long) model.getEntryRowEntity("treeentryentity", j).get("pid")) {
                            totalCount++;
                            if (Boolean.TRUE.equals(model.getValue(propertyName, j))) {
                                checkCount++;
                            }
                        }
                    }
                    // 如果子节点的check项个数与个体清单的个数符合的话，才会去修改父节点的check
                    if (totalCount > 0 && ((val && checkCount == totalCount) || (!val && checkCount < totalCount))) {
                        // beginInit/endInit keep this write from raising propertyChanged again for
                        // the parent row. That is why the client is updated by hand just below.
                        model.beginInit();
                        model.setValue(propertyName, val, i);
                        model.endInit();
                        // 树形中字段的修改不会触发界面动作，需主动刷新前端
                        update(proxy, propertyName, val, i);
                        TemplateFormCommonUtil.updateParentEntry(getView(), i, propertyName, val);
                        // Recursing from the parent row carries the new state to the grandparent,
                        // and so on up to a root.
                        checkParent(model, proxy, propertyName, val, i);
                    }
                }
            }
        }
    }

    /**
     * 递归设置子孙节点的属性值；isImport为true时，主实体中的查询条件必填字段保持不变
     */
    private void checkChildren(boolean isImport, IDataModel model, IClientViewProxy proxy, String propertyName, boolean val, int row) {
        // Takes the id and entity of the starting row. Descendants are rows after it whose pid
        // points at this id, and isMustInput compares them with this entity.
        long parentEntryId = (long) model.getEntryRowEntity("treeentryentity", row).get("id");
        String entityNumber = (String) model.getEntryRowEntity("treeentryentity", row).get("childentity");
        IDataModel parentMode = this.getView().getParentView().getModel();
        String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryId");
        // uniqueval is a comma-separated list of the parent's mandatory field numbers for this
        // entry, read from the parent model.
        String uniqueval = TemplateFormCommonUtil.getEntityMustInputField(parentMode, entryNumber);
        int count = model.getEntryRowCount("treeentryentity");
        // The count is read once before the loop. Rows are only updated here, not added or
        // removed, so the bound stays valid.
        for (int i = row + 1; i < count; i++) {
            long entryId = (long) model.getEntryRowEntity("treeentryentity", i).get("pid");
            if (parentEntryId == entryId) {
                // Rows that already hold val are skipped, and so is their whole subtree.
                if (val != (boolean) model.getValue(propertyName, i)) {
                    String fieldNumber = (String) model.getValue("fieldnumber", i);
                    boolean iscustom = (boolean) model.getValue("iscusfield", i);
                    Boolean isChildeModify = "isimport".equals(propertyName) || "ismustinput".equals(propertyName);
                    // Unless isImport is true and the row is one of the parent's mandatory fields
                    // of the same entity, the row takes val. Those protected rows keep their
                    // import and mandatory state.
                    if (!isImport || !isMustInput(model, propertyName, uniqueval, entityNumber, i, fieldNumber)) {
                        // Unlike checkParent this write is not wrapped in beginInit, yet update
                        // still pushes the new state to the client.
                        model.setValue(propertyName, val, i);
                        update(proxy, propertyName, val, i);
                        if (!Boolean.TRUE.equals(model.getValue("isfield", i))) {
                            // Only group rows have children, so recursion stops at field rows.
                            checkChildren(isImport, model, proxy, propertyName, val, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether row i is one of the parent's mandatory fields and must not be changed by an
     * import or mandatory cascade.
     */
    private Boolean isMustInput(IDataModel model, String propertyName, String uniqueval, String entityNumber, int i, String fieldNumber) {
        boolean isMustInput = false;
        String childEntity = (String) model.getValue("childentity", i);
        boolean isMustInputField = "isimport".equals(propertyName) || "ismustinput".equals(propertyName);
        // All three must hold: the row belongs to the same entity as the cascade's starting row,
        // the mandatory list is non-blank, and the property is import or mandatory input.
        // Otherwise the result is false.
        if (StringUtils.equals(entityNumber, childEntity) && StringUtils.isNotBlank(uniqueval) && isMustInputField) {
            // The list is split on bare commas without trimming. "number,name" matches field
            // "name", but "number, name" yields " name" and does not match it.
            String[] split = uniqueval.split(",");
            for (String field : split) {
                if (StringUtils.isNotBlank(fieldNumber) && field.equals(fieldNumber)) {
                    isMustInput = true;
                }
            }
        }
        return isMustInput;
    }

    /**
     * 通过客户端代理直接推送树形单据体字段状态的更新
     */
    private void update(IClientViewProxy proxy, String propertyName, boolean val, int i) {
        // With no client proxy the model still changes but nothing is sent.
        if (proxy == null) {
            return;
        }
        // For row 3, value true and property "ismustinput" the action is "u" with
        // {"k":"treeentryentity","fieldstates":[{"r":3,"v":true,"k":"ismustinput"}]}.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", "treeentryentity");
        Map<String, Object> state = new HashMap<>();
        state.put("r", i);
        state.put("v", val);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
    }

    /**
     * Handles the results of the three child forms this plugin opens. The action id tells them
     * apart, and each result is written to the tree and forwarded to the parent entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Matched with contains because the id carries a row suffix, for example
        // "entitydescription_2".
        if (actionId.contains("entitydescription")) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // 字段处理
            if (StringUtils.isNotBlank(returnData)) {
                IDataModel model = this.getModel();
                // The returned JSON maps each display key to a JSON string, each holding a
                // "displayname" that is itself a serialized LocaleString.
                Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(returnData, Map.class);
                int entryCurrentRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
                // 以返回数据构建国际化描述
                ILocaleString localeString = new LocaleString();
                // The whole returned JSON becomes the locale value of the description, so the row
                // keeps the full per-field configuration, which getImptDisplayField and
                // getExptDisplayField later parse again.
                localeString.setLocaleValue(returnData);
                // 设置国际化字段;
                model.beginInit();
                model.setValue("entitydescription", localeString, entryCurrentRowIndex);
                List<String> list = new ArrayList<>(4);
                // 取出显示名称;
                map.values().forEach(x -> {
                    Map<String, Object> fieldData = (Map<String, Object>) SerializationUtils.fromJsonString(x, Map.class);
                    LocaleString lang = (LocaleString) SerializationUtils.fromJsonString((String) fieldData.get("displayname"), LocaleString.class);
                    // Entries whose display name has an empty locale value are left out of the
                    // joined name.
                    if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
                        list.add(lang.getLocaleValue());
                    }
                });
                // 将各显示名称用逗号拼接后设置为显示名称
                model.setValue("displayname", String.join(",", list), entryCurrentRowIndex);
                model.endInit();
                this.getView().updateView("treeentryentity");
                TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
                // The parent gets the raw JSON, the same text stored as the localized description.
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "entitydescription", returnData);
            }
        } else if (CALLBACK_SELECTREFPROPS.equals(actionId)) {
            // The picker returns a list of attribute keys, and null means it closed without a
            // selection.
            List<String> retdata = (List<String>) closedCallBackEvent.getReturnData();
            if (retdata != null) {
                IDataModel model = this.getModel();
                // The entity number is read from row 0, because every row in this tree is taken to
                // share the entity.
                String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");
                TemplateExportAttrUtil.setExportProps(entityNumber, this.getView(), retdata, model.getEntryCurrentRowIndex("treeentryentity"));
                // The parent row receives the keys joined with commas, for example "number,name".
                TemplateFormCommonUtil.updateParentEntry(getView(), model.getEntryCurrentRowIndex("treeentryentity"), "exptattr", String.join(",", retdata));
            }

        } else if (actionId.contains("defvalname")) {
            // The action id looks like "defvalname_4", so keys[1] is "4" and names the row the
            // form was opened for.
            String[] keys = actionId.split("_");
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("treeentryentity");
            int selectRowIndex = Integer.parseInt(keys[1]);
            DynamicObject dynObject = dynColl.get(selectRowIndex);

            Map returnData = (Map) closedCallBackEvent.getReturnData();
            // An empty or missing result means the form closed without a value, so nothing
            // changes.
            if (ObjectUtils.isEmpty(returnData)) {
                return ;
            }
            String entityNumber = (String) returnData.get("childentity");
            String fieldNumber = (String) returnData.get("fieldnumber");
            returnData.get("defvalprop");

            // 获取字段类型
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
            IDataModel model = this.getModel();
            // The parent entry is updated at the tree's current row.
            int entryCurrentRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
            if (property instanceof BasedataProp) {

                // QueryProp is tested inside the BasedataProp branch, before the general basedata
                // code, because its display name comes from the HR person main properties rather
                // than the basedata main properties.
                if (property instanceof QueryProp) {
                    DynamicObject dyn = (DynamicObject) returnData.get("defvalprop");
                    Map<String, Object> hrPersonMainProp = HRPersonUtil.getHRPersonMainProp(((BasedataProp) property).getBaseEntityId());
                    String nameField = (String) hrPersonMainProp.get("name");
                    // The two-argument setValue is used for both columns here, while the parent
                    // gets the selected object's primary key.
                    this.getModel().setValue("defvalname", dyn.getString(nameField));
                    this.getModel().setValue("defvalprop", dyn.getPkValue());
                    TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", dyn.getPkValue());
                    return;
                }

                DynamicObject dyn = (DynamicObject) returnData.get("defvalprop");
                // The name column is looked up from the basedata main properties, and the object's
                // value in that column becomes the shown default.
                Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp) property).getBaseEntityId());
                String name = dyn.getString((String) bdMainProp.get("name"));
                this.getModel().setValue("defvalname", name);
                this.getModel().setValue("defvalprop", dyn.getPkValue());
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", dyn.getPkValue());
            } else if (property instanceof ComboProp) {
                // Combo defaults come back as a comma-separated list of item values, and that raw
                // list is what gets stored.
                String comboItems = (String) returnData.get("defvalprop");
                ComboProp comboProp = (ComboProp) mainType.getAllFields().get(fieldNumber);
                // Example: "A, B," is trimmed and empty parts dropped to ["A","B"], each mapped to
                // its item name and joined with ";". Null names are skipped by the joiner.
                List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems)
                        .map(comboProp::getItemByName).collect(Collectors.toList());
                this.getModel().setValue("defvalname", Joiner.on(";").skipNulls().join(comboItem));
                this.getModel().setValue("defvalprop", comboItems);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", comboItems);
            } else if (property instanceof BooleanProp) {
                // Boolean defaults come back as an item value, "1" for yes, which is stored as is.
                String boolItem = (String) returnData.get("defvalprop");
                this.getModel().setValue("defvalname", "1".equals(boolItem)
                        ? ResManager.loadKDString("是", HiesEntryRes.TemplateCusFieldConfPlugin_5.resId(), "hrmp-hies-multientry")
                        : ResManager.loadKDString("否", HiesEntryRes.TemplateCusFieldConfPlugin_6.resId(), "hrmp-hies-multientry"));
                this.getModel().setValue("defvalprop", boolItem);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", boolItem);
            } else if (property instanceof DateProp) {
                Date date = (Date) returnData.get("defvalprop");
                // Shows the date as text, but stores and forwards epoch milliseconds from getTime.
                this.getModel().setValue("defvalname", HRDateTimeUtils.getDateStrWithoutMin(date));
                this.getModel().setValue("defvalprop", date.getTime());
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", date.getTime());
            } else if (property instanceof TimeProp) {
                Integer time = (Integer) returnData.get("defvalprop");
                // Times and decimals are shown and stored as the same value.
                this.getModel().setValue("defvalname", time);
                this.getModel().setValue("defvalprop", time);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", time);
            } else if (property instanceof DecimalProp) {
                BigDecimal decimal = (BigDecimal) returnData.get("defvalprop");
                this.getModel().setValue("defvalname", decimal);
                this.getModel().setValue("defvalprop", decimal);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", decimal);
            } else if (property instanceof MuliLangTextProp) {
                // The multilingual value is shown as is, while the stored and forwarded form is
                // its JSON serialization.
                OrmLocaleValue localeValue = (OrmLocaleValue) returnData.get("defvalprop");
                String jsonString = SerializationUtils.toJsonString(localeValue);
                this.getModel().setValue("defvalname", localeValue);
                this.getModel().setValue("defvalprop", jsonString);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", jsonString);
            } else if (property instanceof DateTimeProp) {
                Date date = (Date) returnData.get("defvalprop");
                // Date-times are shown with the full year-to-seconds pattern and stored as epoch
                // milliseconds, like plain dates.
                this.getModel().setValue("defvalname", DateUtils.dateToString(date, DatePattern.YYYY_MM_DD_HH_MM_SS));
                this.getModel().setValue("defvalprop", date.getTime());
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", date.getTime());
            } else {
                // Any other field type is treated as plain text, shown and stored unchanged.
                String text = (String) returnData.get("defvalprop");
                this.getModel().setValue("defvalname", text);
                this.getModel().setValue("defvalprop", text);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", text);
            }
        }


    }

    /**
     * After binding, relabels the isimport column of the tree with the import or export tip. One
     * column serves both template types.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid grid = this.getControl("treeentryentity");
        Boolean isImport = (Boolean) this.getView().getFormShowParameter().getCustomParam("isImport");
        // isImport is unboxed here and must have been passed by the opener.
        grid.setColumnProperty("isimport", "header", new LocaleString(isImport ? TemplateFormCommonUtil.getResIfImportTip() : TemplateFormCommonUtil.getResIfExportTip()));

    }

    /**
     * Builds the rows for the display-field form of an import template. Each row holds a key and
     * caption plus any saved display name, import description and visibility, looked up in the
     * row's stored description by key.
     */
    private List<DisplayField> getImptDisplayField(IDataEntityProperty property, DynamicObject entity) {

        List<DisplayField> displayFieldList = new LinkedList<>();
        String baseInfoFormat = entity.getString("imptattr");
        String fieldName = entity.getString("fieldname");
        // The stored description is trimmed first, and if it is non-empty it parses as a map from
        // display key to a JSON string of that key's settings.
        String entitydescription = HIESUtil.trimTplFieldEntitydescription(entity.getString("entitydescription"));
        Map<String, String> map = null;
        if (StringUtils.isNotEmpty(entitydescription)) {
            map = SerializationUtils.fromJsonString(entitydescription, Map.class);
        }
        // 处理映射属性
        String fieldNumber = entity.getString("fieldnumber");
        if (property instanceof IBasedataField) {
            // A basedata field needs an import attribute to decide which columns to show. Without
            // one a tip is shown and the empty list makes openDisplayField stop.
            if (StringUtils.isEmpty(baseInfoFormat)) {
                this.getView().showTipNotification(ResManager.loadKDString("请配置导入属性。", HiesEntryRes.TemplateFieldConfPlugin_0.resId(), "hrmp-hies-multientry"));
                return displayFieldList;
            }

            // Captions for the number and name rows come from this map, keyed "number" and "name".
            Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(property);

            String entityId = ((IBasedataField) property).getComplexType().getName();
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityId);
            // 人员信息为特化处理
            if (HRPersonUtil.isHRPersonEntity(entityId)) {
                // HR person entities replace the generic basedata main properties with their own,
                // so the number and name keys below come from the person entity.
                bdMainProp = HRPersonUtil.getHRPersonMainProp(entityId);
            }

            switch (baseInfoFormat) {
                // With "number" both the number column and, when the entity has one, the name
                // column get a row, each matched by its own key in the saved map.
                case "number":
                    String number = (String) bdMainProp.get("number");
                    String name = (String) bdMainProp.get("name");
                    String nameDisplayName = "";
                    String numberDisplayName = "";
                    if (map != null && map.size() > 0) {
                        nameDisplayName = map.getOrDefault(name, "");
                        numberDisplayName = map.getOrDefault(number, "");
                    }
                    DisplayField displayFieldNumber = new DisplayField();
                    displayFieldNumber.setName(bdNumberNameText.get("number"));
                    displayFieldNumber.setNumber(number);
                    if (HRStringUtils.isNotEmpty(numberDisplayName)) {
                        Map<String, Object> numberFieldInfo = SerializationUtils.fromJsonString(numberDisplayName, Map.class);
                        displayFieldNumber.setDisplayName((String) numberFieldInfo.get("displayname"));
                        displayFieldNumber.setFieldimportdesc((String) numberFieldInfo.get("fieldimportdesc"));
                        displayFieldNumber.setIsshow((Boolean) numberFieldInfo.get("isshow"));
                    }
                    displayFieldList.add(displayFieldNumber);
                    // The name row is added only when the entity defines a name column, so an
                    // entity without one yields just the number row.
                    if (!StringUtils.isEmpty(name)) {
                        DisplayField displayFieldName = new DisplayField();
                        displayFieldName.setName(bdNumberNameText.get("name"));
                        displayFieldName.setNumber(name);
                        if (HRStringUtils.isNotEmpty(nameDisplayName)) {
                            Map<String, Object> nameFieldInfo = SerializationUtils.fromJsonString(nameDisplayName, Map.class);
                            displayFieldName.setDisplayName((String) nameFieldInfo.get("displayname"));
                            displayFieldName.setFieldimportdesc((String) nameFieldInfo.get("fieldimportdesc"));
                            displayFieldName.setIsshow((Boolean) nameFieldInfo.get("isshow"));
                        }

                        displayFieldList.add(displayFieldName);
                    }
                    break;
                // With "name" only the name column gets a row.
                case "name":
                    String nameValue = (String) bdMainProp.get("name");

                    String nameOnlyDisplayName = "";
                    if (map != null && map.size() > 0) {
                        nameOnlyDisplayName = map.getOrDefault(nameValue, "");
                    }

                    DisplayField nameOnlyDisplayField = new DisplayField();
                    nameOnlyDisplayField.setName(bdNumberNameText.get("name"));
                    nameOnlyDisplayField.setNumber(nameValue);
                    if (HRStringUtils.isNotEmpty(nameOnlyDisplayName)) {
                        Map<String, Object> nameFieldInfo = SerializationUtils.fromJsonString(nameOnlyDisplayName, Map.class);
                        nameOnlyDisplayField.setDisplayName((String) nameFieldInfo.get("displayname"));
                        nameOnlyDisplayField.setFieldimportdesc((String) nameFieldInfo.get("fieldimportdesc"));
                        nameOnlyDisplayField.setIsshow((Boolean) nameFieldInfo.get("isshow"));
                    }
                    displayFieldList.add(nameOnlyDisplayField);
                    break;
                // With "number_name" a single row stands for the field itself, and its saved
                // settings are looked up by the property name.
                case "number_name":
                    DisplayField displayField = new DisplayField();
                    displayField.setNumber(fieldNumber);
                    displayField.setName(fieldName);
                    String displayInfo = "";
                    if (map != null && map.size() > 0) {
                        displayInfo = map.getOrDefault(property.getName(), "");
                    }
                    if (HRStringUtils.isNotEmpty(displayInfo)) {
                        Map<String, Object> displayInfoMap = SerializationUtils.fromJsonString(displayInfo, Map.class);
                        displayField.setDisplayName((String) displayInfoMap.get("displayname"));
                        displayField.setFieldimportdesc((String) displayInfoMap.get("fieldimportdesc"));
                        displayField.setIsshow((Boolean) displayInfoMap.get("isshow"));
                    }
                    displayFieldList.add(displayField);
                    break;
                // With "id" a single row for the internal id is shown, with a localized caption
                // and settings saved under "id". An unknown import attribute adds no row at all.
                case "id":
                    DisplayField idDisplayField = new DisplayField();
                    idDisplayField.setNumber("id");
                    idDisplayField.setName(ResManager.loadKDString("内码", HiesEntryRes.TemplateFieldConfPlugin_2.resId(), "hrmp-hies-multientry"));
                    String idDisplayInfo = "";
                    if (map != null && map.size() > 0) {
                        idDisplayInfo = map.getOrDefault("id", "");
                    }

                    if (HRStringUtils.isNotEmpty(idDisplayInfo)) {
                        Map<String, Object> displayInfoMap = SerializationUtils.fromJsonString(idDisplayInfo, Map.class);
                        idDisplayField.setDisplayName((String) displayInfoMap.get("displayname"));
                        idDisplayField.setFieldimportdesc((String) displayInfoMap.get("fieldimportdesc"));
                        idDisplayField.setIsshow((Boolean) displayInfoMap.get("isshow"));
                    }
                    displayFieldList.add(idDisplayField);
                    break;
                default:
                    break;
            }

            // 人员基础资料特化处理，额外增加一行
            if (HRPersonUtil.isHRPersonEntity(entityId)) {
                // The enablepersonid flag is read from the data entity of the parent form.
                boolean enablepersonid = this.getView().getParentView().getModel().getDataEntity().getBoolean("enablepersonid");
                // For employee entities the extra person row is added only when the parent enables
                // person ids. Otherwise the list is returned without it.
                if (HRPersonUtil.isHRPersonEmployeeEntity(entityId) && !enablepersonid) {
                    return displayFieldList;
                }

                DisplayField personDisplayField = new DisplayField();
                // The extra row's key and caption come from per-entity maps in HRPersonUtil, and
                // its saved settings are looked up by the same key.
                personDisplayField.setNumber((String) HRPersonUtil.entityFieldKeyMap.get(entityId));
                personDisplayField.setName((String) HRPersonUtil.getEntityFieldNameMap().get(entityId));
                String personDisplayInfo = "";
                if (map != null && map.size() > 0) {
                    personDisplayInfo = map.getOrDefault(HRPersonUtil.entityFieldKeyMap.get(entityId), "");
                }

                if (HRStringUtils.isNotEmpty(personDisplayInfo)) {
                    Map<String, Object> displayInfoMap = SerializationUtils.fromJsonString(personDisplayInfo, Map.class);
                    personDisplayField.setDisplayName((String) displayInfoMap.get("displayname"));
                    personDisplayField.setFieldimportdesc((String) displayInfoMap.get("fieldimportdesc"));
                    personDisplayField.setIsshow((Boolean) displayInfoMap.get("isshow"));
                }
                displayFieldList.add(personDisplayField);
            }

        } else {
            // A non-basedata field always yields exactly one row, keyed by its field number.
            DisplayField displayField = new DisplayField();
            displayField.setNumber(fieldNumber);
            displayField.setName(fieldName);
            String displayInfo = "";
            if (map != null && map.size() > 0) {
                displayInfo = map.getOrDefault(fieldNumber, "");
            }

            if (HRStringUtils.isNotEmpty(displayInfo)) {
                Map<String, Object> displayInfoMap = SerializationUtils.fromJsonString(displayInfo, Map.class);
                displayField.setDisplayName((String) displayInfoMap.get("displayname"));
                displayField.setFieldimportdesc((String) displayInfoMap.get("fieldimportdesc"));
                displayField.setIsshow((Boolean) displayInfoMap.get("isshow"));
            }
            displayFieldList.add(displayField);
        }

        return displayFieldList;
    }

    /**
     * Builds the rows for the display-field form of an export template. Basedata fields get one
     * row per chosen export attribute, and any other field gets a single row.
     */
    private List<DisplayField> getExptDisplayField(IDataEntityProperty property, DynamicObject entity) {
        List<DisplayField> displayFieldList = new LinkedList<>();
        String entityNumber = entity.getString("childentity");
        String fieldName = entity.getString("fieldname");
        String entitydescription = HIESUtil.trimTplFieldEntitydescription(entity.getString("entitydescription"));
        String fieldNumber = entity.getString("fieldnumber");
        Map<String, String> map = null;
        if (StringUtils.isNotEmpty(entitydescription)) {
            // A description that is not valid JSON is logged and ignored, so the map stays null
            // and no saved display names are filled in.
            try {
                map = SerializationUtils.fromJsonString(entitydescription, Map.class);
            } catch (Throwable e) {
                LOGGER.warn(e);
            }
        }
        if ((property instanceof IBasedataField) || (property instanceof MulBasedataField)) {
            // refProps lists the attributes the referenced entity offers for export, each with a
            // value key and a localized caption.
            List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityNumber, fieldNumber, this.getView().getParentView());
            //如果是基础资料类型
            // 1.设置 子表.子字段名称，子表.子字段编码
            // 2.设置 显示名称（国际化）

            String[] split = StringUtils.split(entity.getString("exptattrtemp"), ",");
            for (String str : split) {
                // Keys from exptattrtemp are matched case-insensitively with the offered
                // attributes. Keys with no match are skipped.
                Optional<ComboItem> first = refProps.stream().filter(x -> x.getValue().equalsIgnoreCase(str)).findFirst();
                if (first.isPresent()) {
                    DisplayField displayField = new DisplayField();
                    displayField.setNumber(str);
                    displayField.setName(first.get().getCaption().getLocaleValue());
                    String displayName = "";
                    if (map != null && map.size() > 0) {
                        // The saved display name is looked up by the exact key from exptattrtemp,
                        // and it stays empty when none is saved.
                        displayName = map.getOrDefault(str, "");
                    }
                    displayField.setDisplayName(displayName);
                    displayFieldList.add(displayField);
                }
            }
        } else {
            //如果是其他类型 显示名称（国际化）
            DisplayField displayField = new DisplayField();
            displayField.setNumber(fieldNumber);
            displayField.setName(fieldName);
            //针对导出模板 显示名称直接拼接就可以
            if (map != null) {
                // All values of the saved map are joined with no separator, so values "A" and "B"
                // become "AB".
                displayField.setDisplayName(String.join("", map.values()));

            }
            displayFieldList.add(displayField);
        }

        return displayFieldList;
    }


    /**
     * Fills an import attribute column for one row from a per-field format config. A value already
     * in the temp column wins over the config's default "val".
     */
    private void updateImptExptAttr(String type, String typeTemp, int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber) {
        IDataModel model = this.getModel();
        // 更新导入属性
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        // Fields with no config entry are left unchanged.
        if (formatConfigI != null) {
            String oldValue = (String) model.getValue(typeTemp, row);
            String newVal = (String) formatConfigI.get("val");
            LOGGER.info("updateImptExptAttr_oldValue=" + oldValue + ",newVal=" + newVal);
            // Example: oldValue "" and config val "number" give "number". oldValue "name" keeps
            // "name".
            String val = StringUtils.isNotEmpty(oldValue) ? oldValue : newVal;
            model.setValue(type, val, row);
            //配置为可编辑时,由用户选择
            if (formatConfigI.get("canEdit") == Boolean.TRUE) {
                this.getView().setEnable(Boolean.TRUE, row, type);
            }
            TemplateFormCommonUtil.updateParentEntry(getView(), row, type, val);
            // The sheet flag is reset to "0" and its cell enabled whenever a config entry exists.
            model.setValue("issheet", "0", row);
            this.getView().setEnable(Boolean.TRUE, row, "issheet");
        }
    }

    /**
     * Fills an export attribute for one row. The temp column keeps the raw comma-separated keys,
     * the visible column gets their display names, and the parent gets the raw keys.
     */
    private void updateExptExptAttr(String entityId, String type, String typeTemp, int row, Map<String, Map<String,
            Object>> f7BdFormatConfig, String fieldnumber) {
        IDataModel model = this.getModel();
        List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityId, fieldnumber, this.getView().getParentView());
        // 更新导出属性
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        // A config whose "val" is empty is ignored, unlike the import version, which accepts any
        // config entry.
        if (formatConfigI != null && !ObjectUtils.isEmpty(formatConfigI.get("val"))) {
            String oldValue = (String) model.getValue(typeTemp, row);
            String newVal = (String) formatConfigI.get("val");
            LOGGER.info("updateImptExptAttr_oldValue=" + oldValue + ",newVal=" + newVal);
            String val = StringUtils.isNotEmpty(oldValue) ? oldValue : newVal;

            // Example: val "number,name" becomes ["number","name"], and those keys are turned into
            // the display text written to the visible column.
            List<String> lists = Arrays.asList(StringUtils.split(val, ","));
            String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityId, this.getView(), lists, row);
            model.setValue(type, displayName, row);
            model.setValue(typeTemp, val, row);

            //如果有多个可选值,需要设置为可编辑,由用户选择
            if (CollectionUtils.isNotEmpty(refProps) && refProps.size() > 1) {
                this.getView().setEnable(Boolean.TRUE, row, type);
            }
            TemplateFormCommonUtil.updateParentEntry(getView(), row, type, val);
        }
    }

}

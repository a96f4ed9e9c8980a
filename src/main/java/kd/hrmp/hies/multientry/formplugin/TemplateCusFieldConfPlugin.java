/*
 * Drives a grid of custom-field rows ("cusfieldentryentity"), where each row names one entity
 * field and an optional default value. Clicking the name or default-value text edit opens a modal
 * form. Its close callback carries an action id that encodes the row index, and closedCallBack
 * parses that id back to write the field number, display name or default into the row. Every
 * default written or cleared here is also pushed to the parent entry through
 * TemplateFormCommonUtil.updateParentEntry, keyed by field number. Type "2" defaults get the
 * "$dynamicFlag_" prefix, and fields they reference are checked and disabled in the tree view
 * built from the page-cached "rootNode".
 */
package kd.hrmp.hies.multientry.formplugin;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.util.EntityTreeServiceHelper;
import kd.hrmp.hies.multientry.common.util.TemplateEntityFieldUtil;
import kd.hrmp.hies.multientry.common.util.TemplateFormCommonUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 模板自定字段配置界面
 */
@ExcludeFromJacocoGeneratedReport
public final class TemplateCusFieldConfPlugin extends HRDynamicFormBasePlugin {

    /**
     * The constant logger.
     */
    private static final Log LOGGER = LogFactory.getLog(TemplateCusFieldConfPlugin.class);

    /**
     * 查看状态
     */
    private static final String STATUS_VIEW = "VIEW";
    /**
     * 回调actionId
     */
    private static final String CALLBACK_SELECTREFPROPS = "selectrefprops";
    /**
     * 字段名称
     */
    private static final String FIELD_DEFFIELDNAME = "deffieldname";
    /**
     * 字段编号
     */
    private static final String FIELD_DEFFIELDNUMBER = "deffieldnumber";
    /**
     * 字段默认值名称
     */
    private static final String FIELD_DEFFIELDVALNAME = "deffieldvalname";
    /**
     * 字段默认值属性
     */
    private static final String FIELD_DEFFIELDVALPROP = "deffieldvalprop";
    /**
     * 字段默认值返回actionId
     */
    private static final String FIELD_DEFFIELDVALNAME_CALLBACK = "deffieldvalname_callback";
    /**
     * 选择字段弹出界面
     */
    private static final String FIELD_SELECT_FORM = "hies_subentityfieldf7";

    /**
     * Registers this plugin as click listener on both text edits; without it, click never receives
     * their events and neither popup can open.
     */
    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
        TextEdit fieldNameText = getView().getControl(FIELD_DEFFIELDNAME);
        TextEdit fieldValNameText = getView().getControl(FIELD_DEFFIELDVALNAME);
        fieldNameText.addClickListener(this);
        fieldValNameText.addClickListener(this);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // Only text-edit sources are handled, and only those bound to the custom-field entry, with
        // a selected row, while the form is not in view status.
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit)evt.getSource();
            String entryKey = source.getEntryKey();
            if (source.getView().getFormShowParameter().getStatus().name().equalsIgnoreCase(STATUS_VIEW)) {
                return;
            }
            if ("cusfieldentryentity".equals(entryKey)) {
                EntryGrid entryGrid = this.getView().getControl("cusfieldentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // With no selected row there is no target row for the callback, so the click does
                // nothing.
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                // Only the first selected row is used; its index is baked into the callback action
                // id of the popup opened next.
                int rowNum = selectRows[0];
                String fieldKey = source.getKey();
                if (HRStringUtils.equals(FIELD_DEFFIELDNAME, fieldKey)) {
                    openUnSelectedFieldForm(rowNum);
                } else if (HRStringUtils.equals("exptattr", fieldKey)) {
                    TemplateExportAttrUtil.showSelectExportPropForm(this.getView(), this);
                } else if (HRStringUtils.equals(FIELD_DEFFIELDVALNAME, fieldKey)) {
                    // 字段默认值
                    this.showDefValForm(rowNum);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Both branches reset the edited row's default so that a stale default never outlives the
        // field or value it belonged to.
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        if (FIELD_DEFFIELDNAME.equals(propName)) {
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
            // Only the first entry of the change set is read, so a batch change affecting several
            // rows resets just the first row.
            int row = args.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cusfieldentryentity");
            DynamicObject dynamicObject = entryEntity.get(row);
            // clearDefVal runs before number and name are blanked, as it keys the parent-entry
            // update by the row's field number.
            clearDefVal(dynamicObject);
            dynamicObject.set(FIELD_DEFFIELDNUMBER, "");
            dynamicObject.set(FIELD_DEFFIELDNAME, "");
            this.getView().updateView("cusfieldentryentity");

        } else if (FIELD_DEFFIELDVALNAME.equals(propName)) {
            // 默认值变更时，启用被原公式关联的字段
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
            int rowNum = args.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cusfieldentryentity");
            DynamicObject dynamicObject = entryEntity.get(rowNum);
            // Must run before clearDefVal: it reads the row's old deffieldvalprop to find the
            // formula's referenced fields, which would be empty after clearing.
            dealFormulaClear(entityNumber, (String)dynamicObject.get(FIELD_DEFFIELDVALPROP));
            // 清空默认值
            clearDefVal(dynamicObject);
            this.getView().updateView("cusfieldentryentity");
        }
    }

    /**
     * Blanks both default columns on the given row and the parent entry's "defvalprop" for the
     * row's current field number; it does not refresh the view, so callers call updateView
     * afterwards.
     */
    private void clearDefVal(DynamicObject dynamicObject) {
        dynamicObject.set(FIELD_DEFFIELDVALNAME, "");
        dynamicObject.set(FIELD_DEFFIELDVALPROP, "");
        TemplateFormCommonUtil.updateParentEntry(getView(), dynamicObject.getString(FIELD_DEFFIELDNUMBER), "defvalprop", "");
    }

    /**
     * 点击默认值时，弹出字段默认值配置界面
     *
     * @param rowNum
     */
    private void showDefValForm(int rowNum) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        DynamicObject entity = this.getModel().getEntryRowEntity("cusfieldentryentity", rowNum);
        String fieldNumber = entity.getString(FIELD_DEFFIELDNUMBER);
        // A default can only be configured once the row has a field number, because the popup is
        // opened for that specific field.
        if (StringUtils.isBlank(fieldNumber)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择字段", HiesEntryRes.TemplateCusFieldConfPlugin_1.resId(), "hrmp-hies-multientry"));
            return;
        }
        String fieldName = TemplateFormCommonUtil.getDisplayName(entityNumber, fieldNumber);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("%s字段默认值配置", HiesEntryRes.TemplateCusFieldConfPlugin_2.resId(), "hrmp-hies-multientry", fieldName));
        showParameter.setFormId("hies_fielddefaultval");
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("childentity", entityNumber);
        customParams.put("fieldnumber", fieldNumber);
        // 默认值属性
        if (StringUtils.isNotBlank(entity.getString(FIELD_DEFFIELDVALPROP))&&entity.getString(FIELD_DEFFIELDVALPROP).contains("$dynamicFlag_")) {
            customParams.put("defvalprop", "$dynamicFlag_" + entity.getString(FIELD_DEFFIELDVALNAME));
        } else {
            customParams.put("defvalprop", entity.getString(FIELD_DEFFIELDVALPROP));
        }
        // 传入checkedNode
        customParams.put("checkedNode", this.getPageCache().get("checkedNode"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1000");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The action id becomes e.g. "deffieldvalname_callback#3" for row 3; closedCallBack splits
        // on '#' and parses the part after it as the row index.
        showParameter.setCloseCallBack(new CloseCallBack(this, FIELD_DEFFIELDVALNAME_CALLBACK + '#' + rowNum));
        this.getView().showForm(showParameter);
    }

    /**
     * Show非选择性字段的实体字段TreeNode
     *
     * @param rowNum the row num
     */
    private void openUnSelectedFieldForm(final int rowNum) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryId");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        String entityName = mainType.getName();
        String caption = ResManager.loadKDString("实体字段选择", HiesEntryRes.TemplateCusFieldConfPlugin_3.resId(), "hrmp-hies-multientry");
        showFieldForm(buildTreeNodesByEntityType(entityNumber, "", this.getFieldFilter()), entityNumber, entityName, FIELD_DEFFIELDNAME + "_" + rowNum, caption);
    }

    /**
     * Show form.
     *
     * @param entityFieldTreeNode the entity field tree node
     * @param entityNumber        the entity number
     * @param entityAlias         the entity alias
     * @param actionId            the action id
     * @param caption             the caption
     */
    private void showFieldForm(TreeNode entityFieldTreeNode, String entityNumber, String entityAlias, String actionId, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FIELD_SELECT_FORM);

        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entityalias", entityAlias);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        // 无需rowIndex
        showParameter.getCustomParams().put("rowindex", 0);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    /**
     * 仅过滤左侧选中字段
     *
     * @return
     */
    private List<String> getFieldFilter() {
        // 从treeview获取选中的字段Id
        Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
        List<String> fieldList = Lists.newArrayListWithExpectedSize(checkedNode.size());
        for (TreeNode treeNode : checkedNode) {
            if (Objects.nonNull(treeNode)) {
                fieldList.add(treeNode.getId());
            }
        }
        // 过滤掉已选中的字段
        Set<String> fieldNumberList = TemplateFormCommonUtil.getAllListIdSet(this.getModel(), "cusfieldentryentity", FIELD_DEFFIELDNUMBER);
        fieldList.addAll(fieldNumberList);
        return fieldList;
    }

    /**
     * 根据实体编号生成树结构字段TreeNode节点
     */
    private TreeNode buildTreeNodesByEntityType(final String entityNumber, String parentId, List<String> filter) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(false);
        TreeNode childNode = TemplateEntityFieldUtil.buildBillTreeNodes(this.getView(), parameter, false, "", true, filter);
        childNode.setParentid(parentId);
        return childNode;
    }

    /**
     * 处理字段回调接口
     *
     * @param closedCallBackEvent the closed call back event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.contains(FIELD_DEFFIELDNAME)) {
            // "deffieldname" has no underscore, so keys[1] is exactly the row index; e.g.
            // "deffieldname_2" yields row 2.
            String[] keys = actionId.split("_");
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("cusfieldentryentity");
            int selectRowIndex = Integer.parseInt(keys[1]);
            DynamicObject dynObject = dynColl.get(selectRowIndex);
            Map returnData = (Map)closedCallBackEvent.getReturnData();
            // An empty result, such as the picker closing without a choice, leaves the row
            // untouched.
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            String currNodeId = (String)returnData.get("currNodeId");
            String fieldNumber = TemplateFormCommonUtil.getFieldNumber(currNodeId);
            String fieldName = TemplateFormCommonUtil.getDisplayName(currNodeId);
            // The shown name is the localized "%1$s(%2$s)" pattern; e.g. name "Age" and number
            // "age" give "Age(age)".
            String displayName = String
                    .format(Locale.ROOT, ResManager.loadKDString("%1$s(%2$s)", HiesEntryRes.TemplateCusFieldConfPlugin_0.resId(), "hrmp-hies-multientry"), fieldName,
                            fieldNumber);
            // 清空默认值
            clearDefVal(dynObject);
            dynObject.set(FIELD_DEFFIELDNUMBER, fieldNumber);
            dynObject.set(FIELD_DEFFIELDNAME, displayName);
            this.getView().updateView("cusfieldentryentity", selectRowIndex);
        } else if (CALLBACK_SELECTREFPROPS.equals(actionId)) {
            List<String> retdata = (List<String>)closedCallBackEvent.getReturnData();
            if (retdata != null) {
                IDataModel model = this.getModel();
                // The entity number is taken from the first tree row, while the export props are
                // written to the current tree row index.
                String entityNumber = (String)model.getEntryRowEntity("treeentryentity", 0).get("childentity");
                TemplateExportAttrUtil.setExportProps(entityNumber, getView(), retdata, model.getEntryCurrentRowIndex("treeentryentity"));
                TemplateFormCommonUtil.updateParentEntry(getView(), model.getEntryCurrentRowIndex("treeentryentity"), "exptattr", String.join(",", retdata));
            }
        } else if (actionId.contains(FIELD_DEFFIELDVALNAME_CALLBACK)) {
            Map returnData = (Map)closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            Object defValProp = returnData.get("defvalprop");
            // A result without defvalprop is ignored, so the row keeps its previous default.
            if (ObjectUtils.isEmpty(defValProp)) {
                return;
            }
            String[] keys = actionId.split("#");
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("cusfieldentryentity");
            int selectRowIndex = Integer.parseInt(keys[1]);
            DynamicObject dynamicObject = dynColl.get(selectRowIndex);
            String entityNumber = (String)returnData.get("childentity");
            String fieldNumber = (String)returnData.get("fieldnumber");
            String type = (String)returnData.get("type");
            // On the type "2" path the raw value is stored with the "$dynamicFlag_" prefix and the
            // returned defvalname is shown. dealFormula then receives the unprefixed value to lock
            // the fields it references.
            if ("2".equals(type)) {
                String displayName = (String)returnData.get("defvalname");
                String defvalprop = (String)defValProp;
                String hideValue = "$dynamicFlag_" + defvalprop;
                dynamicObject.set(FIELD_DEFFIELDVALNAME, displayName);
                dynamicObject.set(FIELD_DEFFIELDVALPROP, hideValue);
                TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", hideValue);
                this.getView().updateView("cusfieldentryentity", selectRowIndex);
                dealFormula(entityNumber, defvalprop);
                return;
            }
            // Every other result is converted according to the field's metadata type.
            handleReturnDefValue(returnData, entityNumber, fieldNumber, selectRowIndex, dynamicObject);
        }
    }

    /**
     * 禁用被公式关联的字段
     */
    private void dealFormula(String entityNumber, String defvalprop) {
        Set<String> relFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(entityNumber, defvalprop);
        DynamicObjectCollection treeEntryEntityColl =
                this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
        // With no tree rows in the parent, nothing is checked and the checked-node cache is not
        // rewritten.
        if (!ObjectUtils.isEmpty(treeEntryEntityColl)) {
            TreeView treeView = this.getView().getControl("treeviewap");
            TreeNode rootNode =
                    SerializationUtils.fromJsonString((String)this.getView().getPageCache().get("rootNode"), TreeNode.class);
            // 被公式关联的字段自动勾选
            Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
            for (int i = 0; i < treeEntryEntityColl.size(); i++) {
                DynamicObject dyn = (DynamicObject)treeEntryEntityColl.get(i);
                String relFieldNumber = (String)dyn.get("fieldnumber");
                if (relFieldNumbers.contains(relFieldNumber)) {
                    List<TreeNode> nodes = new ArrayList<>();
                    search(rootNode, relFieldNumber, nodes);
                    // Expects the field to exist as a leaf under the cached root; only the first
                    // match is used.
                    TreeNode treeNode = nodes.get(0);
                    treeView.checkNode(treeNode);
                    TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, this.getView(), relFieldNumber, true);
                    treeNode.setDisabled(true);
                    treeView.updateNode(treeNode);
                }
            }
            // The checked-node set is written back to the cache only after all referenced fields
            // have been processed.
            EntityTreeServiceHelper.putCheckedNodeToCache(this.getView(), checkedNode);
            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
        }
    }


    /**
     * 启用被公式关联的字段
     */
    private void dealFormulaClear(String entityNumber, String defvalprop) {
        Set<String> relFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(entityNumber, defvalprop);
        DynamicObjectCollection treeEntryEntityColl =
                this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
        if (!ObjectUtils.isEmpty(treeEntryEntityColl)) {
            TreeView treeView = this.getView().getControl("treeviewap");
            TreeNode rootNode =
                    SerializationUtils.fromJsonString((String)this.getView().getPageCache().get("rootNode"), TreeNode.class);
            for (int i = 0; i < treeEntryEntityColl.size(); i++) {
                DynamicObject dyn = (DynamicObject)treeEntryEntityColl.get(i);
                String relFieldNumber = (String)dyn.get("fieldnumber");
                if (relFieldNumbers.contains(relFieldNumber)) {
                    List<TreeNode> nodes = new ArrayList<>();
                    search(rootNode, relFieldNumber, nodes);
                    TreeNode treeNode = nodes.get(0);
                    treeNode.setDisabled(false);
                    treeView.updateNode(treeNode);
                }
            }
            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
        }
    }

    /**
     * 根据节点Id查找TreeNode。（递归思路）
     * @param treeNode 父节点
     * @param targetNodeId 目标节点Id
     * @param targetNode 目标节点
     */
    public void search(TreeNode treeNode, String targetNodeId, List<TreeNode> targetNode) {
        for (TreeNode node : treeNode.getChildren()) {
            if (node.getChildren() != null) {
                search(node, targetNodeId, targetNode);
            } else {
                if (node.getId().equals(targetNodeId)) {
                    targetNode.add(node);
                }
            }
        }
    }


    /**
     * Converts the popup's defvalprop into a display text and a stored value, chosen by the
     * metadata type of fieldNumber. The stored value is written to the row and to the parent
     * entry. The branches are checked top to bottom, so the first matching instanceof decides.
     */
    private void handleReturnDefValue(Map returnData, String entityNumber, String fieldNumber, Integer selectRowIndex,
            DynamicObject dynamicObject) {
        // 处理fielddefaultvalform返回的默认值对象
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = (IDataEntityProperty)mainType.getAllFields().get(fieldNumber);
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection mulSelObjs = (MulBasedataDynamicObjectCollection)returnData.get("defvalprop");
            Pair<String, String> mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, (MulBasedataProp)property);
            if (Objects.nonNull(mulBasedataPropValue)) {
                // The comma-joined id string may hold at most 2000 characters; a longer one shows
                // an error and leaves the row unchanged.
                if (mulBasedataPropValue.getLeft().length() > 2000) {
                    String message = String.format(Locale.ROOT, ResManager.loadKDString("“字段默认值配置”中字段“%s”输入长度超出限定范围[0,2000]。",
                            HiesEntryRes.TemplateCusFieldConfPlugin_4.resId(), "hrmp-hies-multientry"), property.getDisplayName());

                    this.getView().showErrorNotification(message);
                    return;
                }
                dynamicObject.set(FIELD_DEFFIELDVALNAME, mulBasedataPropValue.getRight());
                dynamicObject.set(FIELD_DEFFIELDVALPROP, mulBasedataPropValue.getLeft());
                TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", mulBasedataPropValue.getLeft());
            }
        } else if (property instanceof BasedataProp) {
            // Query-prop values take their name field from HRPersonUtil's main-prop map; other
            // basedata take it from MethodUtil.getBdMainProp. Both store the primary key as the
            // value.
            if (property instanceof QueryProp) {
                DynamicObject dyn = (DynamicObject)returnData.get("defvalprop");
                if (!ObjectUtils.isEmpty(dyn)) {
                    Map<String, Object> hrPersonMainProp = HRPersonUtil.getHRPersonMainProp(((BasedataProp)property).getBaseEntityId());
                    String nameField = (String)hrPersonMainProp.get("name");
                    dynamicObject.set(FIELD_DEFFIELDVALNAME, dyn.getString(nameField));
                    dynamicObject.set(FIELD_DEFFIELDVALPROP, dyn.getPkValue());
                    TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", dyn.getPkValue());
                }

            } else {
                DynamicObject dyn = (DynamicObject)returnData.get("defvalprop");
                if (!ObjectUtils.isEmpty(dyn)) {
                    Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp)property).getBaseEntityId());
                    String name = dyn.getString((String)bdMainProp.get("name"));
                    dynamicObject.set(FIELD_DEFFIELDVALNAME, name);
                    dynamicObject.set(FIELD_DEFFIELDVALPROP, dyn.getPkValue());
                    TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", dyn.getPkValue());
                }
            }

        } else if (property instanceof RefBillProp) {
            // Referenced bills show the field named "number" in the bill's main-prop map, not its
            // name.
            DynamicObject dyn = (DynamicObject)returnData.get("defvalprop");
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((RefBillProp)property).getBillEntityId());
            if (!ObjectUtils.isEmpty(dyn)) {
                String name = dyn.getString((String)bdMainProp.get("number"));
                dynamicObject.set(FIELD_DEFFIELDVALNAME, name);
                dynamicObject.set(FIELD_DEFFIELDVALPROP, dyn.getPkValue());
                TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", dyn.getPkValue());
            }
        } else if (property instanceof ComboProp) {
            String comboItems = (String)returnData.get("defvalprop");
            ComboProp comboProp = (ComboProp)mainType.getAllFields().get(fieldNumber);
            // Splits the comma list, trimming it and dropping empty parts, and maps each value
            // through getItemByName. Null lookups are skipped when joining with ';', e.g. "a, ,b"
            // maps "a" and "b".
            List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems)
                    .map(comboProp::getItemByName).collect(Collectors.toList());
            dynamicObject.set(FIELD_DEFFIELDVALNAME, Joiner.on(";").skipNulls().join(comboItem));
            dynamicObject.set(FIELD_DEFFIELDVALPROP, comboItems);
            TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", comboItems);
        } else if (property instanceof BooleanProp) {
            String comboItems = (String)returnData.get("defvalprop");
            List<String> itemList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(comboItems);
            StringBuilder sb = new StringBuilder();
            //布尔类型
            for (String item : itemList) {
                if ("1".equals(item)) {
                    sb.append(ResManager.loadKDString("是", HiesEntryRes.TemplateCusFieldConfPlugin_5.resId(), "hrmp-hies-multientry"));
                } else {
                    sb.append(ResManager.loadKDString("否", HiesEntryRes.TemplateCusFieldConfPlugin_6.resId(), "hrmp-hies-multientry"));
                }
            }
            dynamicObject.set(FIELD_DEFFIELDVALNAME, sb.toString());
            dynamicObject.set(FIELD_DEFFIELDVALPROP, comboItems);
            TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", comboItems);
        } else if (property instanceof DateProp) {
            //日期类型
            Date date = (Date)returnData.get("defvalprop");
            // The date shows without minutes but is stored as epoch milliseconds, so the parent
            // entry gets a number, not a Date.
            dynamicObject.set(FIELD_DEFFIELDVALNAME, HRDateTimeUtils.getDateStrWithoutMin(date));
            dynamicObject.set(FIELD_DEFFIELDVALPROP, date.getTime());
            TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", date.getTime());
        } else if (property instanceof TimeProp) {
            //时间类型
            if (!(returnData.get("defvalprop") instanceof Integer)) {
                return;
            }
            Integer time = (Integer)returnData.get("defvalprop");
            dynamicObject.set(FIELD_DEFFIELDVALNAME, MethodUtil.formatTimeStr(time));
            dynamicObject.set(FIELD_DEFFIELDVALPROP, time);
            TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", time);
        } else if (property instanceof IntegerProp) {
            //整数类型
            Integer integer = (Integer)returnData.get("defvalprop");
            dynamicObject.set(FIELD_DEFFIELDVALNAME, integer);
            dynamicObject.set(FIELD_DEFFIELDVALPROP, integer);
            TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", integer);
        } else if (property instanceof DecimalProp) {
            //浮点类型
            BigDecimal decimal = (BigDecimal)returnData.get("defvalprop");
            dynamicObject.set(FIELD_DEFFIELDVALNAME, decimal);
            dynamicObject.set(FIELD_DEFFIELDVALPROP, decimal);
            TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", decimal);
        } else if (property instanceof MuliLangTextProp) {
            //多语言
            ILocaleString localeValue = (ILocaleString)returnData.get("defvalprop");
            String jsonString = SerializationUtils.toJsonString(localeValue);
            // The name column keeps the ILocaleString object, while the stored value and the
            // parent entry get its JSON form.
            dynamicObject.set(FIELD_DEFFIELDVALNAME, localeValue);
            dynamicObject.set(FIELD_DEFFIELDVALPROP, jsonString);
            TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", jsonString);
        } else if (property instanceof DateTimeProp) {
            // 日期+时间类型
            Date date = (Date)returnData.get("defvalprop");
            // A date-time shows in the YYYY_MM_DD_HH_MM_SS pattern and is stored, like a plain
            // date, as epoch milliseconds.
            dynamicObject.set(FIELD_DEFFIELDVALNAME, DateUtils.dateToString(date, DatePattern.YYYY_MM_DD_HH_MM_SS));
            dynamicObject.set(FIELD_DEFFIELDVALPROP, date.getTime());
            TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", date.getTime());
        } else {
            //文本类型
            String text = (String)returnData.get("defvalprop");
            dynamicObject.set(FIELD_DEFFIELDVALNAME, text);
            dynamicObject.set(FIELD_DEFFIELDVALPROP, text);
            TemplateFormCommonUtil.updateParentEntry(getView(), fieldNumber, "defvalprop", text);
        }
        // Refreshes only the edited row; the early returns above skip this refresh.
        this.getView().updateView("cusfieldentryentity", selectRowIndex);
    }

    /**
     * 删除分录时，清空父页面中对应字段的默认值
     *
     * @param args the args
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // On "deleteentry" the parent defaults must be cleared before the rows are removed, while
        // each selected row's field number can still be read.
        AbstractOperate op = (AbstractOperate)args.getSource();
        Object itemKey = op.getOperateKey();
        if (HRStringUtils.equals((String)itemKey, "deleteentry")) {
            EntryGrid entryentity = (EntryGrid)this.getControl("cusfieldentryentity");
            int[] selectRows = entryentity.getSelectRows();
            // With no selection there are no rows to delete, so the parent entry is left as it is.
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            for (int rowNum : selectRows) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("cusfieldentryentity", rowNum);
                TemplateFormCommonUtil.updateParentEntry(getView(), dynamicObject.getString(FIELD_DEFFIELDNUMBER), "defvalprop", "");
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        String operationStatus = (String)this.getView().getFormShowParameter().getCustomParam("operationStatus");
        // This status comes from the "operationStatus" custom parameter, unlike click, which reads
        // the form's own status.
        if (OperationStatus.VIEW.toString().equals(operationStatus)) {
            return;
        }
        if ("cusnewentry".equals(args.getOperateKey())) {
            EntryGrid entryGrid = this.getControl("cusfieldentryentity");
            // Selects rows 0 and 1 with focus on row 0, then clears the selection while keeping
            // focus row 0.
            entryGrid.selectRows(new int[] {0, 1}, 0);
            entryGrid.selectRows(new int[] {}, 0);
        }
    }

    /**
     * Builds a pair of comma-joined primary keys (left) and display values (right) from a
     * multi-basedata selection; e.g. two items give ("1001,1002", "A,B"). Returns null for a null
     * or empty collection or a null property, and the caller then leaves the row unchanged.
     */
    private Pair<String, String> getMulBasedataPropValue(DynamicObjectCollection mulSelObjs, MulBasedataProp mulbdProp) {
        if (mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null) {
            return null;
        }
        StringBuilder nameSb = new StringBuilder();
        StringBuilder idSb = new StringBuilder();
        for (DynamicObject mulSelObj : mulSelObjs) {
            IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
            DynamicObject refBaseObj = (DynamicObject)refBaseProp.getValue(mulSelObj);
            Object displayPropObj = refBaseObj.get(mulbdProp.getDisplayProp());
            // Entries without a display value are skipped entirely, so neither their id nor their
            // name is added.
            if (displayPropObj == null) {
                continue;
            }
            // The id comes from the entry's "fbasedataid" object, while the name comes from the
            // object returned by getRefBaseProp.
            String value = String.valueOf(((DynamicObject)mulSelObj.get("fbasedataid")).getPkValue());
            String nameValue = displayPropObj.toString();
            // Blank ids and blank names are skipped independently, so the two lists can differ in
            // length.
            if (!StringUtils.isBlank(value)) {
                if (idSb.length() > 0) {
                    idSb.append(",");
                }
                idSb.append(value);
            }
            if (!StringUtils.isBlank(nameValue)) {
                if (nameSb.length() > 0) {
                    nameSb.append(",");
                }
                nameSb.append(nameValue);
            }
        }
        return Pair.of(idSb.toString(), nameSb.toString());
    }
}

/*
 * Builds and maintains the tab pages of a multi-entry import/export template form. Each tab is
 * created inside the "objtabap" tab control and hosts the field configuration form
 * "hies_mentrytplfieldconf". The tab metadata and the child page ids are kept as JSON maps in the
 * parent page cache under "tabPage" and "tabPageId", both keyed by the tab page key. Later calls
 * use that cache to find a child view, change flags and cell enablement on its "treeentryentity"
 * grid, and copy the changes into the parent's "tpltreeentryentity" rows, matched by field number.
 * Rows removed from the child grid are serialized into the "disableEntry" cache so they can be
 * rebuilt when their tree node is checked again.
 */
package kd.hrmp.hies.multientry.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.CustomTabPageId;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.hies.common.util.TemplateUtil;
import kd.hrmp.hies.multientry.common.EntryConstant;
import kd.hrmp.hies.multientry.common.HiesEntryRes;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 多分录模板表单通用工具类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateFormCommonUtil implements TemplateConfConst, EntryConstant {


    /**
     * Appended to a tab page key to form the key and id of the flex panel inside that tab, so tab
     * "x" gets panel "xpanel".
     */
    private static final String KEY_PANEL_SUFFIX = "panel";

    /**
     * Loads the localized text under the resource id, with the Chinese literal as the default
     * text. The export tip below works the same way.
     */
    public static String getResIfImportTip() {
        return ResManager.loadKDString("是否导入", HiesEntryRes.TemplateFormCommonUtil_0.resId(), "hrmp-hies-multientry");
    }

    public static String getResIfExportTip() {
        return ResManager.loadKDString("是否导出", HiesEntryRes.TemplateFormCommonUtil_1.resId(), "hrmp-hies-multientry");
    }



    /**
     * 获取所有entryId，去重
     *
     * @param dataModel
     * @param listKey
     * @param idPropertyName
     * @return
     */
    public static Set<String> getAllListIdSet(IDataModel dataModel, String listKey, String idPropertyName) {
        // A HashSet, so duplicate ids across rows collapse to one entry and row order is not kept.
        Set<String> idSet = new HashSet<>();
        // The loop runs to the model's row count for listKey and reads the rows from that same
        // entry collection.
        int listRowCount = dataModel.getEntryRowCount(listKey);
        String id = null;

        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(listKey);
        for (int index = 0; index < listRowCount; ++index) {
            // The id property may hold a plain string, a referenced DynamicObject (its primary key
            // is used) or a Long. Only these three types are converted to text.
            Object value = ((DynamicObject) entryEntity.get(index)).get(idPropertyName);
            if (value instanceof String) {
                id = (String) value;
            } else if (value instanceof DynamicObject) {
                id = ((DynamicObject) value).getPkValue().toString();
            } else if (value instanceof Long) {
                id = value.toString();
            }

            // Empty ids are skipped, so a row with no value adds nothing to the set.
            if (!StringUtils.isEmpty(id)) {
                idSet.add(id);
            }
        }
        return idSet;
    }


    /**
     * 新增页签
     *
     * @param formView
     * @param tabPage
     */
    public static void addTabPage(IFormView formView, CustomTabPage tabPage, String entityId,
                                  boolean isImport, boolean isDownloadCond, Boolean isOpen, Boolean isClear,
                                  Boolean canEdit, Boolean baseCanEdit, String uniqueval,
                                  Map<String,LinkedHashMap<String,Object>> dataMap, OperationStatus operationStatus) {
        // Builds tab metadata at run time: a TabPageAp keyed by the tab page key, holding a
        // FlexPanelAp keyed key + "panel". The created control is added to "objtabap". The child
        // form is later shown into the tab page key itself, not into the panel.
        Container container = formView.getControl("objtabap");
        String tabPageKey = tabPage.getTabPageKey();
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setId(tabPageKey);
        tabPageAp.setKey(tabPageKey);
        tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(tabPageKey + KEY_PANEL_SUFFIX);
        flexPanelAp.setId(tabPageKey + KEY_PANEL_SUFFIX);
        flexPanelAp.createControl();
        tabPageAp.getItems().add(flexPanelAp);
        // Refreshing "objtabap" after addControls sends the new tab to the client before a form is
        // shown into it.
        container.addControls(Lists.newArrayList(tabPageAp.createControl()));
        formView.updateView("objtabap");

        // These become the child form's custom parameters. The data map is sent as a fastjson
        // string, and the entry id is the tab page key, so the child can work out which entry it
        // configures.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
        customParams.put("entityId", entityId);
        customParams.put("entryId", tabPageKey);
        customParams.put("isImport", isImport);
        customParams.put("isOpen", isOpen);
        customParams.put("isClear", isClear);
        customParams.put("canEdit", canEdit);
        customParams.put("baseCanEdit", baseCanEdit);
        customParams.put("isDownloadCond", isDownloadCond);
        customParams.put("mainentityuniqueval",uniqueval);
        customParams.put("datamap",JSON.toJSONString(dataMap));
        customParams.put("operationStatus", operationStatus);
        // The tab is cached before the form is shown. showFormInContainer then caches the child
        // page id under the same key, so both caches share tabPageKey as their key.
        putTabPageToCache(formView, tabPage);
        showFormInContainer(formView, tabPageKey, customParams);
    }

    public static void refreshTabPage(IFormView parentView, String tabPageKey, String mustInputField,
                                      String cancelUnique, Boolean isEnable){
        // Returns null when this tab never had a form shown, and the whole method then does
        // nothing.
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        // An import template is one whose "tmpltype" equals "IMPT" in any letter case. The
        // must-input handling in the loop only runs for import templates.
        String value = (String) parentModel.getValue("tmpltype");
        boolean isImport = "IMPT".equalsIgnoreCase(value);
        String importType = (String) parentModel.getValue("importtype");


        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");

            // OprCategory.isUpdate decides whether the import type is an update kind. For update
            // imports, unique fields also get their must-input and import checkboxes locked.
            boolean isUpdateType = OprCategory.isUpdate(importType);

            // All row edits on the child model happen between beginInit and endInit. The grid is
            // refreshed once afterwards with updateView.
            childModel.beginInit();


            for(int row = 0; row < dynColl.size(); ++row) {
                DynamicObject dyn = (DynamicObject)dynColl.get(row);
                String fieldNumber = (String)dyn.get("fieldnumber");
                String fieldName = dyn.getString("fieldname");
                // Rows without a field name get their description, display name and attribute
                // columns locked.
                if (StringUtils.isBlank(fieldName)) {
                    childView.setEnable(Boolean.FALSE, row, new String[] { "entitydescription", "displayname", "fieldimportdesc", "imptattr", "exptattr", "issheet", "sheetbdfieldnames" });
                }

                // Example: mustInputField "a,b" and row field "b" makes the row must-input, and
                // with an update import its checkboxes are disabled. If "b" is also in
                // cancelUnique, the next block clears must-input and import and enables both
                // checkboxes again, so cancel takes effect last.
                if (dyn.getBoolean("isfield") && isImport) {
                    if (isUniqueval(mustInputField, fieldNumber)) {
                        TemplateUtil.setIsMustInputTrue(childModel, row);
                        //更新类型时，必填必导禁用。
                        if(isUpdateType){
                            childView.setEnable(Boolean.FALSE, row, new String[] { "ismustinput", "isimport" });
                        }
                    }
                    if (isCancelUnique(cancelUnique, fieldNumber)) {
                        TemplateUtil.setIsMustInputFalse(childModel, row);
                        TemplateUtil.setIsImportFalse(childModel, row);
                        childView.setEnable(Boolean.TRUE, row, new String[] { "ismustinput", "isimport" });
                    }
                }
            }

            // Recomputes attribute and name column enablement for every row, after the flags above
            // are set and before init mode ends.
            refreshChildEntryFieldDisplay(childView);
            childModel.endInit();
            childView.updateView("treeentryentity");
            // The edits were made on the child view while handling the parent, so the child's
            // queued client actions are sent through parentView.
            parentView.sendFormAction(childView);

        }
    }

    /**
     * Works like refreshTabPage, with three differences: it does not check the template type, it
     * only touches the ismustinput column, and a cancelled field is only enabled again without its
     * flags being cleared.
     */
    public static void refreshTabPage4UniqueVal(IFormView parentView, String tabPageKey, String checkUniqueVal,
                                                String cancelUniqueVal){
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        String importType = (String) parentModel.getValue("importtype");


        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");

            boolean isUpdateType = OprCategory.isUpdate(importType);
            // Both lists come from comma splits with no trimming. For example, "a,b" gives
            // ["a","b"], so a field matches only when its number is exactly one of the parts.
            List<String> checkFields = Arrays.stream(checkUniqueVal.split(",")).collect(Collectors.toList());
            List<String> cancelFields = Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());

            childModel.beginInit();


            for(int row = 0; row < dynColl.size(); ++row) {
                DynamicObject dyn = (DynamicObject)dynColl.get(row);
                String fieldNumber = (String)dyn.get("fieldnumber");
                String fieldName = dyn.getString("fieldname");
                if (StringUtils.isBlank(fieldName)) {
                    childView.setEnable(Boolean.FALSE, row, new String[] { "entitydescription", "displayname", "fieldimportdesc", "imptattr", "exptattr", "issheet", "sheetbdfieldnames" });
                }

                if (dyn.getBoolean("isfield")) {
                    // Unique fields are set to must-input. For update imports the checkbox is also
                    // disabled, so the user cannot untick it.
                    if (checkFields.contains(fieldNumber)) {
                        TemplateUtil.setIsMustInputTrue(childModel, row);
                        //更新类型时，必填禁用。
                        if(isUpdateType){
                            childView.setEnable(Boolean.FALSE, row, new String[] { "ismustinput"});
                        }
                    }
                    // Cancelled fields only get the checkbox enabled again. Their current
                    // must-input value is kept.
                    if (cancelFields.contains(fieldNumber)) {
                        childView.setEnable(Boolean.TRUE, row, new String[] { "ismustinput"});
                    }
                }
            }

            refreshChildEntryFieldDisplay(childView);
            childModel.endInit();
            childView.updateView("treeentryentity");
            parentView.sendFormAction(childView);

        }
    }

    /**
     * 校验是否为唯一性校验
     * @param mainentityuniqueval
     * @param fieldNumber
     * @return
     */
    private static boolean isUniqueval(String mainentityuniqueval, String fieldNumber){
        // Exact membership test on a comma list. For example, "a,b,c" with "b" gives true, while
        // "a, b" with "b" gives false because of the space. A blank list always gives false.
        boolean isUniqueval = false;
        if(StringUtils.isNotBlank(mainentityuniqueval)){
            String[] split = mainentityuniqueval.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if(uniquevalList.contains(fieldNumber)){
                isUniqueval = true;
            }

        }
        return isUniqueval;
    }

    /**
     * 校验是否为取消唯一校验
     * @param cancelUnique
     * @param fieldNumber
     * @return
     */
    private static boolean isCancelUnique(String cancelUnique, String fieldNumber){
        // Same membership test as isUniqueval, applied to the list of fields whose uniqueness is
        // being cancelled.
        boolean isCancelUnique = false;
        if(StringUtils.isNotBlank(cancelUnique)){
            String[] split = cancelUnique.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if(uniquevalList.contains(fieldNumber)){
                isCancelUnique = true;
            }

        }
        return isCancelUnique;
    }






    /**
     * 在容器中展示表单
     *
     * @param formView
     * @param containerKey
     */
    public static void showFormInContainer(IFormView formView, String containerKey, Map<String, Object> customParams) {
        // The embedded form is always "hies_mentrytplfieldconf". Only the target container changes
        // from call to call.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        param.put("formId", "hies_mentrytplfieldconf");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        // Custom parameters are applied only when there are some. "entryEntityKey" is added in
        // either case from the parent's "entrytype" value.
        if (!CollectionUtils.isEmpty(customParams)) {
            showParameter.setCustomParams(customParams);
        }
        // 入口实体id
        showParameter.setCustomParam("entryEntityKey", formView.getModel().getValue("entrytype"));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(containerKey);
        // The page id is read after showForm and cached under containerKey. The refresh methods
        // later use it to get the child view through parentView.getView(pageId).
        formView.showForm(showParameter);
        putTabPageIdToCache(formView, new CustomTabPageId(containerKey, showParameter.getPageId()));
    }


    /**
     * 删除页签
     *
     * @param view
     * @param tabPageKey
     */
    public static void removeTabPage(IFormView view, String tabPageKey){
        // Deletes the tab control and its "tabPage" cache entry, then switches to the main entity
        // tab, so the active tab is never the one just removed.
        Tab tab = view.getControl("objtabap");
        tab.deleteControls(tabPageKey);
        removeTabPageCache(view, tabPageKey);
        TemplateFormCommonUtil.activeMainEntityTabPage(view);
    }

    /**
     * Same steps as removeTabPage, and also removes the parent tree rows that belong to the tab.
     */
    public static void removeTabPageAndEntry(IFormView view, String tabPageKey){

        Tab tab = view.getControl("objtabap");
        tab.deleteControls(tabPageKey);
        removeTabPageCache(view, tabPageKey);
        TemplateFormCommonUtil.activeMainEntityTabPage(view);

        IDataModel model = view.getModel();
        int rows = model.getEntryRowCount("tpltreeentryentity");
        // Runs backwards so that deleting a row does not shift the rows still to be visited. For
        // example, if rows 2 and 3 both match, deleting 3 and then 2 works, while a forward loop
        // would skip the second match.
        for (int i = rows-1; i >= 0; i--) {
            // Every row must have a non-null "entrykey", because toString is called on it
            // directly. A row is removed when its entry key equals the tab page key.
            String id = model.getValue("entrykey", i).toString();
            if(id.equals(tabPageKey)){
                model.deleteEntryRow("tpltreeentryentity", i);
            }
        }
    }

    /**
     * 删除全部页签
     * @param formView
     */
    public static void removeAllTabPage(IFormView formView){
        IDataModel model = formView.getModel();
        // The map is parsed once. removeTabPage rewrites the cache on each call, but the loop
        // walks this earlier copy, so every cached tab is visited.
        LinkedHashMap<String, CustomTabPage> tabPageCache = TemplateFormCommonUtil.getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
        // After all tabs are removed, the whole "tpltreeentryentity" is emptied in one step inside
        // init mode.
        model.beginInit();
        model.deleteEntryData("tpltreeentryentity");
        model.endInit();
    }

    /**
     * 删除全部页签，保留分录数据
     * @param formView
     */
    public static void removeAllTabPageExEntity(IFormView formView){
        // Same tab removal as removeAllTabPage, but the parent's tree entry rows are left in
        // place.
        LinkedHashMap<String, CustomTabPage> tabPageCache = TemplateFormCommonUtil.getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
    }

    /**
     * 删除缓存中的全部页签
     * @param formView
     */
    public static void removeTabPage(IFormView formView){
        // Same effect as removeAllTabPageExEntity: every tab in the "tabPage" cache is removed,
        // and entry data is kept.
        LinkedHashMap<String, CustomTabPage> tabPageCache = TemplateFormCommonUtil.getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
    }

    /**
     * 获取所有实体集合
     *
     * @param formView
     * @return
     */
    public static LinkedHashMap<String, String> getAllEntity(IFormView formView) {
        // Keys have the form "<main entity number>:<entry number>", mapped to the entry name, in
        // entrylist row order. For example, main entity "m" with entry "e" gives key "m:e". Rows
        // without an entry number are skipped. The "entity" value must be set whenever such rows
        // exist, because its number is read for every key.
        LinkedHashMap<String, String> objectMap = new LinkedHashMap<>(16);
        DynamicObject mainDyObj = (DynamicObject) formView.getModel().getValue("entity");
        DynamicObjectCollection entryDyns = formView.getModel().getEntryEntity("entrylist");
        if (HRCollUtil.isNotEmpty(entryDyns)) {
            entryDyns.stream()
                    .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("entrynumber")))
                    .forEach(entityDynamicObject ->
                    objectMap.put(mainDyObj.getString("number") + ":" + entityDynamicObject.get("entrynumber"),
                            entityDynamicObject.getString("entryname")));
        }
        return objectMap;
    }



    /**
     * 缓存页签信息
     *
     * @param formView
     * @param tabPage
     */
    public static void putTabPageToCache(IFormView formView, CustomTabPage tabPage) {
        // Read-modify-write of the JSON map under "tabPage". LinkedHashMap keeps tabs in creation
        // order, and putting an existing key replaces the value but keeps its place in that order.
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
            tabPageMap.put(tabPage.getTabPageKey(), tabPage);
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {});
            tabPageMap.put(tabPage.getTabPageKey(), tabPage);
        }
        formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
    }


    /**
     * 缓存页签页面id信息
     * @param formView
     * @param tabPageId
     */
    public static void putTabPageIdToCache(IFormView formView, CustomTabPageId tabPageId) {
        // The same read-modify-write as putTabPageToCache, for the child page ids under
        // "tabPageId", keyed by tab page key.
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
            tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {});
            tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
        }
        formView.getPageCache().put("tabPageId", JSON.toJSONString(tabPageMap));
    }

    /**
     * 获取页签信息缓存
     *
     * @param formView
     * @return
     */
    public static LinkedHashMap<String, CustomTabPage> getTabPageCache(IFormView formView) {
        // Returns a fresh copy parsed from the cache, or an empty map. Changes to the returned map
        // are not saved unless they are written back with putTabPageToCache.
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
            });
        }
        return tabPageMap;
    }

    /**
     * Returns every tab key to child page id entry as a fresh parsed copy, in insertion order.
     * Gives an empty map when nothing is cached.
     */
    public static LinkedHashMap<String, CustomTabPageId> getTabPageIdCache(IFormView formView) {
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
            });
        }
        return tabPageMap;
    }

    /**
     * Returns null when the cache is empty or has no entry for the key. Callers check this with
     * ObjectUtils before using the child view.
     */
    public static CustomTabPageId getTabPageIdCache(IFormView formView, String tabPageIdKey) {
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
            });
        }
        return tabPageMap.get(tabPageIdKey);
    }

    /**
     * 删除页签缓存
     *
     * @param formView
     * @param tabPageKey
     */
    public static void removeTabPageCache(IFormView formView, String tabPageKey) {
        // Writes the map back even when the cache was blank, so after this call "tabPage" always
        // holds at least an empty JSON map.
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {});
            tabPageMap.remove(tabPageKey);
        }
        formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
    }

    /**
     * Makes the tab with the given key the active page of "objtabap".
     */
    public static void activeTabPage(IFormView formView, String tabPageKey){
        Tab tab = formView.getControl("objtabap");
        tab.activeTab(tabPageKey);
    }

    /**
     * The main entity's tab is found by the primary key string of the "entity" value. When no main
     * entity is chosen, the active tab stays unchanged.
     */
    public static void activeMainEntityTabPage(IFormView formView){
        Tab tab = formView.getControl("objtabap");
        IDataModel model = formView.getModel();
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            tab.activeTab(mainDyObj.getPkValue().toString());
        }
    }


    /**
     * 获取实体下必填字段
     *
     * @param model
     * @return
     */
    public static String getEntityMustInputField(IDataModel model, String entryNumber) {
        // Returns the configured unique value list for that entry number. It returns "" when no
        // entrylist row has that number, because getAllEntityUnique stores "" for blank values.
        Map<String, Map<String, Object>> uniqueMap = getAllEntityUnique(model);
        Map<String, Object> uniqueDataMap = uniqueMap.get(entryNumber);
        return ObjectUtils.isEmpty(uniqueDataMap) ? "" : (String) uniqueDataMap.get("uniqueVal");
    }

    /**
     * 获取元模型中的唯一性校验
     * @param model
     * @param entityNumber
     * @return
     */
    public static String getEntityMetaMustInputField(IDataModel model, String entityNumber){

        // Collects the field numbers of rows under the given child entity whose field name
        // contains "*". The result is comma-separated with a trailing comma, for example "a,b,".
        // Java's split drops the trailing empty part, so splitting it gives ["a","b"].
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");

        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyn : dynColl) {
            String fieldNumber = (String)dyn.get("fieldnumber");
            String fieldName = dyn.getString("fieldname");
            String childEntityNumber = (String)dyn.get("childentity");
            if(HRStringUtils.equals(childEntityNumber, entityNumber)) {
                boolean isMustInput = StringUtils.isNotBlank(fieldNumber) && StringUtils.isNotBlank(fieldName) && fieldName.contains("*");
                if (isMustInput) {
                    sb.append(fieldNumber).append(",");
                }
            }
        }
        return sb.toString();
    }




    /**
     * 获取表单上所有实体唯一性校验设置的值
     *
     * @param model
     * @return
     */
    public static Map<String, Map<String, Object>> getAllEntityUnique(IDataModel model) {
        // Keyed by entry number in entrylist order. Each value holds "uniqueVal", which is never
        // null, and an empty "cancelUnique" list. If two rows share an entry number, the later row
        // overwrites the earlier one.
        Map<String, Map<String, Object>> uniqueMap = new LinkedHashMap<>(16);
        DynamicObjectCollection entryDyns = model.getEntryEntity("entrylist");
        if (HRCollUtil.isNotEmpty(entryDyns)) {
            entryDyns.stream()
                    .filter(entryDynamicObject -> Objects.nonNull(entryDynamicObject.get("entrynumber")))
                    .forEach(entryDynamicObject -> {
                        Map<String, Object> data = new HashMap<>(2);
                        String entityUnique = entryDynamicObject.getString("entryuniqueval");

                        data.put("uniqueVal", HRStringUtils.isBlank(entityUnique) ? "" : entityUnique);
                        data.put("cancelUnique", new ArrayList<>(0));
                        uniqueMap.put(entryDynamicObject.getString("entrynumber"), data);
                    });
        }
        return uniqueMap;
    }

    /**
     * 回显选中后更新mainEntry或者entry中的相应字段
     *
     * @param view
     * @param rowIndex
     * @param propertyName
     * @param newValue
     */
    public static void updateParentEntry(IFormView view, int rowIndex, String propertyName, Object newValue) {
        // Finds the child row's field number, then updates the first parent row with the same
        // field number. Nothing happens if no parent row matches.
        DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        String fieldNumber = rowEntity.getString("fieldnumber");
        IFormView parentView = view.getParentView();
        IDataModel parentDataModel = parentView.getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        int rowNum = 0;
        while (rowNum < collection.size()) {
            DynamicObject dynamicObject = collection.get(rowNum);
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (!isFieldNumber) {
                rowNum++;
                continue;
            }
            // When the parent property is multilingual (OrmLocaleValue), the child's whole locale
            // string is copied, so every language carries over. Otherwise the plain newValue is
            // set.
            Object obj = dynamicObject.get(propertyName);
            parentDataModel.beginInit();
            if (obj instanceof OrmLocaleValue) {
                ILocaleString localeString = rowEntity.getLocaleString(propertyName);
                dynamicObject.set(propertyName, localeString);
            }else {
                dynamicObject.set(propertyName, newValue);
            }
            parentDataModel.endInit();
            parentView.updateView("tpltreeentryentity", rowNum);
            // This runs from the child view, so the parent's queued updates are sent through it.
            view.sendFormAction(parentView);
            break;
        }
    }

    /**
     * 更新右侧字段为必填必导
     * @param parentView
     * @param tabPageKey
     * @param newAddUniqueVal
     */
    public static void updateParentEntry4UniqueVal(IFormView parentView, String tabPageKey, String newAddUniqueVal){
        IDataModel parentModel = parentView.getModel();
        // Every parent row whose field number is in the list becomes must-input and import.
        // Matching uses the field number only, across all entities in the parent tree.
        List<String> checkFields = Arrays.stream(newAddUniqueVal.split(",")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(checkFields)){
            return;
        }
        DynamicObjectCollection collection = parentModel.getEntryEntity("tpltreeentryentity");
        parentModel.beginInit();
        for (DynamicObject dynamicObject : collection) {
            String fieldNumber = dynamicObject.getString("fieldnumber");
            if(checkFields.contains(fieldNumber)){
                dynamicObject.set("ismustinput", Boolean.TRUE);
                dynamicObject.set("isimport", Boolean.TRUE);
            }
        }
        parentModel.endInit();
        parentView.updateView("tpltreeentryentity");
    }

    /**
     * 锁定更新必填必导校验项,必填必导禁用。
     * @param parentView
     * @param tabPageKey
     * @param mustInputField
     */
    public static void lockShowField4UniqueVal(IFormView parentView, String tabPageKey, String mustInputField){
        // Returns early when the tab has no child page, the child grid is empty, or the import
        // type is not an update kind. Only then are rows locked.
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
        if(ObjectUtils.isEmpty(customTabPageId)){
            return;
        }
        IFormView childView = parentView.getView(customTabPageId.getTabPageId());
        IDataModel childModel = childView.getModel();
        DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
        if(ObjectUtils.isEmpty(dynColl)){
            return;
        }
        String importType = (String) parentView.getModel().getValue("importtype");
        boolean isUpdateType = OprCategory.isUpdate(importType);
        if(!isUpdateType){
            return;
        }
        // Splits the comma list with no trimming, so each part must equal a row's field number
        // exactly.
        List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(checkFields)){
            return;
        }

        for(int rowNum = 0; rowNum < dynColl.size(); ++rowNum) {
            DynamicObject dyn = dynColl.get(rowNum);
            String fieldNumber = (String) dyn.get("fieldnumber");
            if(checkFields.contains(fieldNumber)){
                // Only disables the must-input checkbox. Its value is left as it is and the grid
                // is not refreshed here.
                childView.setEnable(Boolean.FALSE, rowNum, new String[] { "ismustinput"});
            }
        }
        parentView.sendFormAction(childView);

    }


    /**
     * Handles checking or unchecking a tree node in the child view. The matching child row gets
     * ischecked and isimport set to newValue, and both values are copied to the parent. A check
     * then adds the row back from cache; an uncheck removes it.
     */
    public static void updateEntryField(Set<TreeNode> checkedNode, TreeNode treeNode, IFormView view,
                                        String fieldNumber, Boolean newValue) {
        IDataModel model = view.getModel();
        DynamicObjectCollection collection = model.getEntryEntity("treeentryentity");
        Iterator<DynamicObject> iterator = collection.iterator();
        int rowNum = 0;
        int targetIndex = 0;
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (!isFieldNumber) {
                rowNum++;
                continue;
            }
            // targetIndex stays 0 when no row matches and also when the match is row 0. The
            // uncheck branch treats 0 as nothing to remove, so row 0 is never deleted by this
            // path.
            targetIndex = rowNum;
            dynamicObject.set("ischecked", newValue);
            dynamicObject.set("isimport", newValue);

            updateParentEntry(view, fieldNumber, "ischecked", newValue);
            updateParentEntry(view, fieldNumber, "isimport", newValue);
            break;
        }

        // newValue is unboxed here, so it must not be null.
        if (newValue) {
            // If the node is already in the checked set, the method returns before the cache and
            // grid are refreshed.
            for (TreeNode node : checkedNode) {
                if (Objects.nonNull(node) && node.getId().equals(treeNode.getId())) {
                    return;
                }
            }
            // The row is rebuilt from the "disableEntry" cache, keyed by the tree node id. It must
            // have been cached earlier by cacheDisableEntry under that same id.
            DynamicObject dynamicObject = getEntryFromCache(view, treeNode.getId());
            createParentNode(view, dynamicObject);
            // The parent rows must exist before the field row is added, so createParentNode runs
            // first.
            creteNode(view, dynamicObject);
            checkedNode.add(treeNode);
            EntityTreeServiceHelper.putCheckedNodeToCache(view, checkedNode);
            updateParentEntry(view, fieldNumber, "ischecked", true);
            updateParentEntry(view, fieldNumber, "isimport", true);
        } else {
            if (targetIndex != 0) {
                // The tree node id is passed both as the node to drop from the checked set and as
                // the cache key for the removed row.
                unchecked(checkedNode, treeNode.getId(), view, treeNode.getId(), targetIndex);
            }
        }
        // The entry cache is updated from the changed collection before the grid is refreshed, so
        // the client sees the added or removed rows.
        view.getModel().updateEntryCache(model.getEntryEntity("treeentryentity"));
        view.updateView("treeentryentity");
    }

    private static  void creteNode(IFormView view, DynamicObject dynamicObject) {

        // A copy is made only to read the field name. Every other value is read straight from the
        // source object.
        DynamicObject toObje = new DynamicObject(dynamicObject.getDynamicObjectType());
        HRDynamicObjectUtils.copy(dynamicObject, toObje);
        Object fieldName = toObje.get("fieldname");
        String fieldNumber = dynamicObject.getString("fieldnumber");
        Object entitydescription = dynamicObject.get("entitydescription");
        Object displayname = dynamicObject.get("displayname");
        Object defvalprop = dynamicObject.get("defvalprop");
        Object defvalname = dynamicObject.get("defvalname");
        //选中必填必导。
        Object isimport = true;
        Object ismustinput = dynamicObject.get("ismustinput");
        Object ischecked = true;
        Object isfield = dynamicObject.get("isfield");
        Object isdownloadcond = dynamicObject.get("isdownloadcond");
        Object imptAttr = dynamicObject.get("imptattr");
        Object exptAttr = dynamicObject.get("exptattr");
        Object iscondgetdata = dynamicObject.get("iscondgetdata");
        Object fieldimportdesc = dynamicObject.get("fieldimportdesc");
        boolean isCusField = dynamicObject.getBoolean("iscusfield");
        int newEntryRow;
        // Rows without a field number (entity or root rows) and field rows are created through
        // different createNewEntryRow overloads. The new row's index is used to fetch it for the
        // copy below.
        if(StringUtils.isBlank(fieldNumber)){
            newEntryRow = view.getModel().createNewEntryRow("treeentryentity",1, dynamicObject);
        }else{
            newEntryRow = view.getModel().createNewEntryRow("treeentryentity", dynamicObject);
        }

        DynamicObject newObject = (DynamicObject)view.getModel().getEntryEntity("treeentryentity").get(newEntryRow);
        newObject.set("fieldname", fieldName);
        newObject.set("entitydescription", entitydescription);
        newObject.set("displayname", displayname);
        newObject.set("defvalprop", defvalprop);
        newObject.set("defvalname", defvalname);
        newObject.set("isimport", isimport);
        newObject.set("ischecked", ischecked);
        newObject.set("isfield", isfield);
        newObject.set("ismustinput", ismustinput);
        newObject.set("isdownloadcond", isdownloadcond);
        newObject.set("iscondgetdata", iscondgetdata);
        newObject.set("fieldimportdesc", fieldimportdesc);
        newObject.set("iscusfield", isCusField);
        newObject.set("imptattr", imptAttr);
        newObject.set("exptattr", exptAttr);
    }

    private static void createParentNode(IFormView view, DynamicObject dynamicObject) {

        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        // On an empty grid, the root row cached under key "0" is rebuilt first and the tree grid
        // is expanded.
        if (CollectionUtils.isEmpty(entryEntity)) {
            DynamicObject rootEntry = getEntryFromCache(view, "0");
            creteNode(view, rootEntry);
            TreeEntryGrid entryGrid = view.getControl("treeentryentity");
            entryGrid.setCollapse(false);
        }

        // Only the direct parent is rebuilt from the cache, under the pid as text. Higher
        // ancestors are not checked here.
        if(Objects.isNull(getParentNode(view, dynamicObject))){
            Long pid = dynamicObject.getLong("pid");
            DynamicObject entryFromCache = getEntryFromCache(view, String.valueOf(pid));
            creteNode(view, entryFromCache);
            TreeEntryGrid entryGrid = view.getControl("treeentryentity");
            entryGrid.setCollapse(false);
        }

    }


    /**
     * Linear scan for the row whose id equals this row's pid. The last match wins, and the result
     * is null when none is found.
     */
    private static DynamicObject getParentNode(IFormView view, DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        DynamicObject parentObj = null;
        long pid = dynamicObject.getLong("pid");
        for (DynamicObject dyn : entryEntity) {
            long id = (long) dyn.getLong("id");
            if (pid == id) {
                parentObj = dyn;
            }
        }
        return parentObj;
    }

    /**
     * Acts only on rows marked for import. The entity number comes from row 0's "childentity", so
     * every row is read against the first row's entity.
     */
    private static void dealBDDisplay(IFormView fieldView, boolean isimport, int row, boolean isImportTpl, String isSheet) {
        IDataModel model = fieldView.getModel();
        if (isimport) {
            String fieldnumber = (String)model.getValue("fieldnumber", row);
            String entityNumber = (String)model.getEntryRowEntity("treeentryentity", 0).get("childentity");
            if (isImportTpl) {
                // Import templates use the import F7 format config. A field with a config entry
                // gets "issheet" enabled, and also "sheetbdfieldnames" when isSheet is "1".
                Map<String, Map<String, Object>> importF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
                Map<String, Object> formatConfigI = (Map)importF7BdFormatConfig.get(fieldnumber);
                if (formatConfigI != null) {
                    fieldView.setEnable(Boolean.TRUE, row, new String[]{"issheet"});
                    if("1".equals(isSheet)){
                        fieldView.setEnable(Boolean.TRUE, row, new String[]{"sheetbdfieldnames"});
                    }
                    // Identity comparison: imptattr is enabled only when the stored value is the
                    // Boolean.TRUE instance. Any other value, including none, disables it.
                    if (formatConfigI.get("canEdit") == Boolean.TRUE) {
                        fieldView.setEnable(Boolean.TRUE, row, new String[]{"imptattr"});
                    } else {
                        fieldView.setEnable(Boolean.FALSE, row, new String[]{"imptattr"});
                    }
                }

            } else {
                Map<String, Map<String, Object>> exportF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getExportF7BdFormatConfig(entityNumber);
                List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityNumber, fieldnumber, fieldView.getParentView());

                Map<String, Object> formatConfigI = (Map)exportF7BdFormatConfig.get(fieldnumber);
                if (formatConfigI != null) {
                    if (!ObjectUtils.isEmpty(formatConfigI.get("val"))) {
                        // For export templates, exptattr can be edited only when the config has a
                        // default value and the field offers more than one referable property to
                        // choose from.
                        if (!CollectionUtils.isEmpty(refProps) && refProps.size() > 1) {
                            fieldView.setEnable(Boolean.TRUE, row, new String[]{"exptattr"});
                        } else {
                            fieldView.setEnable(Boolean.FALSE, row, new String[]{"exptattr"});
                        }
                    }
                }
            }
        }
    }

    private static void changeImportBtn(IFormView view, boolean val, int row, String tmpltype, String oldVal, String isSheet) {
        // Picks the import or export attribute column from the template type. Nothing is written
        // unless val is true.
        String type = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattr" : "exptattr";
        String typeTemp = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattrtemp" : "exptattrtemp";
        IDataModel model = view.getModel();
        if (val) {
            String fieldnumber = (String)model.getValue("fieldnumber", row);
            String entityNumber = (String)model.getEntryRowEntity("treeentryentity", 0).get("childentity");
            if ("IMPT".equalsIgnoreCase(tmpltype)) {
                Map<String, Map<String, Object>> importF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
                updateImptExptAttr(view, type, typeTemp, row, importF7BdFormatConfig, fieldnumber, oldVal, isSheet);
            } else {
                Map<String, Map<String, Object>> exportF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getExportF7BdFormatConfig(entityNumber);
                updateExptExptAttr(view, entityNumber, type, typeTemp, row, exportF7BdFormatConfig, fieldnumber);
            }
        }

    }

    /**
     * Writes the import attribute for one row. The stored value is oldVal when it is non-empty,
     * otherwise the config default. For example, oldVal "" with default "x" writes "x". issheet
     * defaults to "0".
     */
    private static void updateImptExptAttr(IFormView view, String type, String typeTemp, int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber, String oldVal, String isSheet) {
        IDataModel model = view.getModel();
        Map<String, Object> formatConfigI = (Map)f7BdFormatConfig.get(fieldnumber);
        if (formatConfigI != null) {
            String oldValue = oldVal;
            String newVal = (String)formatConfigI.get("val");
            String val = StringUtils.isNotEmpty(oldValue) ? oldValue : newVal;
            String newIsSheet = StringUtils.isNotEmpty(isSheet) ? isSheet : "0";
            model.setValue(type, val, row);
            model.setValue("issheet", newIsSheet, row);
            if("1".equals(newIsSheet)){
                view.setEnable(Boolean.TRUE, row, new String[]{"sheetbdfieldnames"});
            }
            view.updateView("treeentryentity", row);
            // The attribute column is enabled only when the config's "canEdit" is the Boolean.TRUE
            // instance. The chosen value is then copied to the parent row.
            if (formatConfigI.get("canEdit") == Boolean.TRUE) {

                view.setEnable(Boolean.TRUE, row, new String[]{type});
            } else {
                view.setEnable(Boolean.FALSE, row, new String[]{type});
            }
            updateParentEntry(view, row, type, val);
            view.setEnable(Boolean.TRUE, row, new String[]{"issheet"});
        }
    }

    /**
     * Writes the export attribute for one row. It reuses the exptattr already stored on the parent
     * row for the same entity and field, and falls back to the config default when that is empty.
     */
    private static void updateExptExptAttr(IFormView view, String entityId, String type, String typeTemp, int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber) {
        IDataModel model = view.getModel();
        IDataModel parentModel = view.getParentView().getModel();
        DynamicObjectCollection entryEntity = parentModel.getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        String exptAttr = "";
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            String entityNumber = next.getString("childentity");
            String field = next.getString("fieldnumber");

            if (HRStringUtils.equals(entityNumber, entityId) && HRStringUtils.equals(field, fieldnumber)) {
                exptAttr = next.getString("exptattr");
                break;
            }
        }
        List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityId, fieldnumber, view.getParentView());
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        if (formatConfigI != null) {
            // Fields whose config has no default value are left untouched.
            if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(formatConfigI.get("val"))) {
                return;
            }
            String oldValue = exptAttr;
            String newVal = (String)formatConfigI.get("val");
            String val = StringUtils.isNotEmpty(oldValue) ? oldValue : newVal;
            // The comma list is turned into display names. For example, "a,b" gives two props. The
            // readable text goes to exptattr, the raw "a,b" goes to exptattrtemp, and the parent
            // gets the raw value.
            List<String> lists = Arrays.asList(StringUtils.split(val, ","));
            String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityId, view, lists, row);

            model.setValue(type, displayName, row);
            model.setValue("exptattrtemp", val, row);
            view.updateView("treeentryentity", row);
            // The column is editable only when there is more than one referable property to choose
            // from.
            if (kd.bos.util.CollectionUtils.isNotEmpty(refProps) && refProps.size() > 1) {
                view.setEnable(Boolean.TRUE, row, new String[]{type});
            } else {
                view.setEnable(Boolean.FALSE, row, new String[]{type});
            }
            updateParentEntry(view, row, type, val);
        }
    }

    private static void unchecked(Set<TreeNode> checkedNode, String nodeId, IFormView view, String fieldNumber, int targetIndex) {

        // The row must be cached before deletion, because cacheDisableEntry reads the row at
        // targetIndex. After the delete, that index would point at another row.
        cacheDisableEntry(view, fieldNumber, targetIndex);
        //从右侧删除
        view.getModel().deleteEntryRow("treeentryentity", targetIndex);
        checkedNode.removeIf(e -> Objects.nonNull(e) && e.getId().equals(nodeId));
    }


    /**
     * The cache maps a key to one serialized row. It is read back with the current
     * "treeentryentity" type, and the first deserialized object is returned.
     */
    private static DynamicObject getEntryFromCache(IFormView  view, String fieldNumber){
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        Object[] cacheObject = DynamicObjectSerializeUtil.deserialize(disableEntryMap.get(fieldNumber), dynamicObjectType);
        return (DynamicObject)cacheObject[0];
    }

    /**
     * Serializes the row at targetIndex and stores it under fieldNumber. Any row already cached
     * under that key is replaced.
     */
    public static void cacheDisableEntry( IFormView view, String fieldNumber, int targetIndex){
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject}, dynamicObjectType);
        disableEntryMap.put(fieldNumber, objectSerialization);
        view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    /**
     * 更新父页面分录中对应字段的值
     * @param view
     * @param fieldNumber
     * @param propertyName
     * @param newValue
     */
    public static void updateParentEntry(IFormView view, String fieldNumber, String propertyName, Object newValue) {
        // Variant of updateParentEntry keyed by field number. It sets newValue directly with no
        // multilingual handling and updates only the first matching parent row.
        IFormView parentView = view.getParentView();
        IDataModel parentDataModel = parentView.getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        int rowNum = 0;
        while (rowNum < collection.size()) {
            DynamicObject dynamicObject = collection.get(rowNum);
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (!isFieldNumber) {
                rowNum++;
                continue;
            }
            parentDataModel.beginInit();
            dynamicObject.set(propertyName, newValue);
            parentDataModel.endInit();
            parentView.updateView("tpltreeentryentity", rowNum);
            view.sendFormAction(parentView);
            break;
        }
    }

    /**
     * Recomputes column enablement for every child row. The attribute columns are disabled first,
     * and dealBDDisplay then enables them again where the field config allows, so the blanket
     * disable must come before it.
     */
    public static void refreshChildEntryFieldDisplay(IFormView fieldView) {
        IDataModel fieldModel = fieldView.getModel();
        DynamicObjectCollection dynColl = fieldModel.getEntryEntity("treeentryentity");
        if (CollectionUtils.isEmpty(dynColl)) {
            return;
        }
        String tmpltype = (String)fieldView.getParentView().getModel().getValue("tmpltype");
        // A case-sensitive check, unlike the equalsIgnoreCase checks elsewhere in this class.
        boolean isImportTpl = "IMPT".equals(tmpltype);
        AbstractGrid entryGrid = fieldView.getControl("treeentryentity");
        List<CellStyle> csList = new ArrayList<>(8);
        // A template style with green text on "tplentityname". It is deep-cloned for each
        // custom-field row so that each style carries its own row index.
        CellStyle cs = new CellStyle();
        cs.setForeColor("#1BA854");
        cs.setFieldKey("tplentityname");

        for(int rowNum = 0; rowNum < dynColl.size(); ++rowNum) {
            DynamicObject dy = dynColl.get(rowNum);
            String isSheet = dy.getString("issheet");
            boolean isCusField = dy.getBoolean("iscusfield");
            boolean isfield = dy.getBoolean("isfield");
            fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"imptattr", "exptattr", "issheet", "sheetbdfieldnames"});

            boolean isimport = dy.getBoolean("isimport");
            dealBDDisplay(fieldView, isimport, rowNum, isImportTpl, isSheet);
            // Rows that are neither fields nor custom fields get their descriptive columns locked
            // and the delete operation hidden.
            if (!isfield && !isCusField) {
                fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"entitydescription", "displayname",
                        "fieldimportdesc", "imptattr", "exptattr"});
                entryGrid.hideOperateItems("operationcolumnap", rowNum, Lists.newArrayList("delete"));
            }

            if (isCusField) {


                fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"displayname", "issheet", "sheetbdfieldnames","imptattr","exptattr"});
                CellStyle csClone = org.apache.commons.lang3.SerializationUtils.clone(cs);
                csClone.setRow(rowNum);
                csList.add(csClone);
                // csList keeps growing, and the whole list is applied each time, so every custom
                // row so far keeps its style.
                entryGrid.setCellStyle(csList);
            } else {
                String entryNumber = (String)fieldView.getFormShowParameter().getCustomParam("entryId");
                if (StringUtils.isNotBlank(entryNumber)) {
                    // The entry's own id field keeps a fixed display name. For example, with
                    // entryId "e", the row "e.id" has displayname locked, while other rows follow
                    // isfield.
                    if (entryNumber.concat(".id").equals(dy.getString("fieldnumber"))) {
                        fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"displayname"});
                    } else {
                        fieldView.setEnable(isfield, rowNum, new String[]{"displayname", "fieldimportdesc"});
                    }
                } else {
                    fieldView.setEnable(isfield, rowNum, new String[]{"displayname", "fieldimportdesc"});
                }
            }

            // Field number and field name can be edited only on custom-field rows.
            fieldView.setEnable(isCusField, rowNum, new String[]{"fieldnumber", "fieldname"});
        }



    }

    public static String getDisplayName(String entityNumber, String prop){
        // Looks up the property among all fields of the entity's metadata. Returns its display
        // name, or "" when the entity has no such property.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        IDataEntityProperty dataEntityProperty = allFields.get(prop);
        if (Objects.nonNull(dataEntityProperty)) {
            return dataEntityProperty.getDisplayName().toString();
        }
        return "";
    }




    public static String getDisplayName(String rightProp){
        String mainEntityNumber = "";
        String propName = "";
        String baseData = "";
        String subData = "";
        // Path forms: "m.p", "m.b.p" or "m.b.s.p", where m is the main entity. A single segment,
        // or a last segment of "billhead", returns "".
        String[] split = rightProp.split("\\.");
        if(split.length == 1){
            mainEntityNumber = rightProp;
            return "";
        }else if(split.length == 2){
            mainEntityNumber = split[0];
            propName = split[1];
        }else if(split.length == 3){
            mainEntityNumber = split[0];
            baseData = split[1];
            propName = split[2];
        }else if(split.length == 4){
            mainEntityNumber = split[0];
            baseData = split[1];
            subData = split[2];
            propName = split[3];
        }
        if("billhead".equals(propName)){
            return "";
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        DataEntityPropertyCollection mainEntityProperties = mainEntityType.getProperties();
        String displayName = null;
        // For four segments the result is "B.S.P", built from the display names of the basedata
        // property, its sub basedata property and the final property. A missing display name falls
        // back to the property name.
        if(StringUtils.isNotBlank(subData)){
            DataEntityPropertyCollection baseProperties = ((BasedataProp) mainEntityProperties.get(baseData)).getComplexType().getProperties();
            BasedataProp subEntityProperty = (BasedataProp)baseProperties.get(subData);
            subEntityProperty.getBaseEntityId();
            DataEntityPropertyCollection properties = subEntityProperty.getComplexType().getProperties();
            propName = ((IDataEntityProperty) properties.get(propName)).getDisplayName()==null?((IDataEntityProperty) properties.get(propName)).getName():((IDataEntityProperty) properties.get(propName)).getDisplayName().getLocaleValue();
            baseData = ((IDataEntityProperty) mainEntityProperties.get(baseData)).getDisplayName() == null?((IDataEntityProperty) mainEntityProperties.get(baseData)).getName():((IDataEntityProperty) mainEntityProperties.get(baseData)).getDisplayName().getLocaleValue();
            subData = ((IDataEntityProperty) baseProperties.get(subData)).getDisplayName() == null?((IDataEntityProperty) baseProperties.get(subData)).getName():((IDataEntityProperty) baseProperties.get(subData)).getDisplayName().getLocaleValue();
            displayName = baseData + "." + subData + "." + propName;
        }else if(StringUtils.isNotBlank(baseData)){
            IDataEntityProperty dataEntityProperty = (IDataEntityProperty)mainEntityProperties.get(baseData);
            // With three segments, a basedata b gives "B.P". An entry b gives only P's display
            // name, taken from all fields of the main entity. If b is neither, the method returns
            // null.
            if(dataEntityProperty instanceof BasedataProp){
                DataEntityPropertyCollection baseProperties = ((BasedataProp) mainEntityProperties.get(baseData)).getComplexType().getProperties();
                propName = ((IDataEntityProperty) baseProperties.get(propName)).getDisplayName()==null?((IDataEntityProperty) baseProperties.get(propName)).getName():((IDataEntityProperty) baseProperties.get(propName)).getDisplayName().getLocaleValue();
                baseData = ((IDataEntityProperty) mainEntityProperties.get(baseData)).getDisplayName() == null?((IDataEntityProperty) mainEntityProperties.get(baseData)).getName():((IDataEntityProperty) mainEntityProperties.get(baseData)).getDisplayName().getLocaleValue();
                displayName = baseData +"."+propName;
            }else if(dataEntityProperty instanceof EntryProp){
                Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
                propName = allFields.get(propName).getDisplayName()==null?allFields.get(propName).getName():allFields.get(propName).getDisplayName().getLocaleValue();
                displayName = propName;
            }
        }else{
            // With two segments, the result is the display name of the main entity property, or
            // its name when it has no display name.
            propName = ((IDataEntityProperty) mainEntityProperties.get(propName)).getDisplayName()==null?((IDataEntityProperty) mainEntityProperties.get(propName)).getName():((IDataEntityProperty) mainEntityProperties.get(propName)).getDisplayName().getLocaleValue();
            displayName = propName;
        }

        return displayName;
    }

    /**
     * Returns the last segment of a 2 to 4 segment dotted path. For example, "m.b.p" gives "p". A
     * single segment, or a last segment of "billhead", gives "".
     */
    public static String getFieldNumber(String prop){
        String mainEntityNumber = "";
        String propName = "";
        String baseData = "";
        String subData = "";
        String[] split = prop.split("\\.");
        if(split.length == 1){
            mainEntityNumber = prop;
            return "";
        }else if(split.length == 2){
            mainEntityNumber = split[0];
            propName = split[1];
        }else if(split.length == 3){
            mainEntityNumber = split[0];
            baseData = split[1];
            propName = split[2];
        }else if(split.length == 4){
            mainEntityNumber = split[0];
            baseData = split[1];
            subData = split[2];
            propName = split[3];
        }
        if("billhead".equals(propName)){
            return "";
        }
        return propName;
    }

    /**
     * Syncs the child's field tree with the unique field lists. It does nothing when the tab has
     * no child page or the child has no cached "rootNode".
     */
    public static void refreshTree4UniqueVal(IFormView parentView, String tabPageKey, String mustInputField,
                                             String cancelUniqueVal) {
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView view = parentView.getView(customTabPageId.getTabPageId());
            List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
            List<String> uncheckFields = Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());
            TreeView treeView = view.getControl("treeviewap");
            String rootNodeStr = view.getPageCache().get("rootNode");
            if (StringUtils.isBlank(rootNodeStr)) {
                return;
            }

            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            Set<TreeNode> unCheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            List<TreeNode> children = rootNode.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                // checkNodes collects, from the root's children, the nodes matching each field
                // list into the two sets.
                EntityTreeServiceHelper.checkNodes(children, checkFields, checkedTreeNode);
            }

            if (!CollectionUtils.isEmpty(children)) {
                EntityTreeServiceHelper.checkNodes(children, uncheckFields, unCheckedTreeNode);
            }

            // Unique field nodes are checked, a check event is raised for each, and the node is
            // disabled so it cannot be unticked.
            for (TreeNode treeNode : checkedTreeNode) {
                treeView.checkNode(treeNode);
                treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
                treeNode.setDisabled(true);
                treeView.updateNode(treeNode);
            }

            // Cancelled fields only become enabled again. Their check state is left unchanged.
            for (TreeNode treeNode : unCheckedTreeNode) {
                treeNode.setDisabled(false);
                treeView.updateNode(treeNode);
            }

            view.updateView("treeviewap");
            parentView.sendFormAction(view);
        }

    }


    /**
     * 删除没有子节点的实体节点，只剩一行时连同根节点一起删除
     * @param view
     */
    public static void deleteParentNode(IFormView view){

        // The root is the first row whose pid is empty or 0.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        Long rootId = null;
        for (DynamicObject dynamicObject : entryEntity) {
            Long pid = dynamicObject.getLong("pid");
            if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(pid) || pid == 0L) {
                rootId = dynamicObject.getLong("id");
                break;
            }
        }

        // Entity rows are the direct children of the root. Each one with no child rows is cached
        // and then removed.
        List<DynamicObject> entryNodeList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dynamicObject : entryEntity) {
            Long pid = dynamicObject.getLong("pid");
            if(pid.equals(rootId)){
                entryNodeList.add(dynamicObject);
            }
        }
        for (DynamicObject dynamicObject : entryNodeList) {
            Long id = dynamicObject.getLong("id");

            //获取子节点
            List<DynamicObject> children = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject dy : entryEntity) {
                Long pid = dy.getLong("pid");
                if (pid.equals(id)) {
                    // The list is used only to test whether any row has this id as its pid.
                    children.add(dynamicObject);
                }
            }
            if(CollectionUtils.isEmpty(children)){
                int targetIndex = 0;
                int i = 0;

                DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
                for (DynamicObject object : collection) {
                    boolean isId = id.equals(object.getLong("id"));
                    if(isId){
                        targetIndex = i;
                        break;
                    }
                    i++;
                }

                // 将父节点加入缓存后删除，左侧再选中时从缓存加载。
                cacheDisableEntry(view, String.valueOf(id), targetIndex);
                view.getModel().deleteEntryRow("treeentryentity", targetIndex);
            }


        }
        DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
        // If only one row remains, it is cached under its own id and under "0", then deleted.
        // createParentNode reads the root back from key "0".
        if(collection.size() == 1){
            DynamicObject dynamicObject = collection.get(0);
            cacheDisableEntry(view, String.valueOf(dynamicObject.getLong("id")), 0);
            //ROOT
            cacheDisableEntry(view, "0", 0);
            view.getModel().deleteEntryRow("treeentryentity", 0);
        }


    }

    /**
     * 根据主实体控制入职人员标识id列是否显示
     * @param view
     */
    public static void displayEnablePersonIdImport(IFormView view){
        // The column is hidden first and shown only when needLoadHRPersonplugin returns true for
        // the main entity id. Without a main entity it stays hidden.
        view.setVisible(false, new String[]{ "enablepersonid"});
        DynamicObject mianEntity = (DynamicObject) view.getModel().getValue("entity");
        if(mianEntity == null) return;
        String mianEntityId = mianEntity.getString("id");
        boolean needDisplayEnablepersonid = kd.hr.hies.common.util.TemplateFormCommonUtil.needLoadHRPersonplugin(Lists.newArrayList(mianEntityId));
        view.setVisible(needDisplayEnablepersonid, new String[]{ "enablepersonid"});
    }

}

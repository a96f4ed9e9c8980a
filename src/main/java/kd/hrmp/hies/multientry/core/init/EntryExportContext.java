/*
 * Holds the state of one export: the request context, the page params the dialog sent, the entity,
 * entry, form view, app ids, task id, file and sheet names, the template with its field config and
 * type, the system parameter row, the user plugin instances and the base-data display options.
 * tplType starts as "current" and defaultBaseinfoformat as "number_name", the import dialog's
 * default; customParams and extOption are never null.
 */
package kd.hrmp.hies.multientry.core.init;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.plugin.expt.HREntryExportPlugin;

/**
 * 导出上下文
 */
public class EntryExportContext {

    /**
     * Every field marked with both annotations here (rc, formView, customParams, tpl,
     * tplFieldConfig, sysParam, userPluginInstances) is skipped by Jackson and by fastjson. A
     * serialized copy of the context therefore keeps only the plain values: ids, names, page
     * params, extOption, the display options and the like.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private RequestContext rc;
    /**
     * The raw custom params of the dialog, held as given. The setter stores the caller's map
     * itself, so later changes to that map show here.
     */
    private Map<String, Object> pageParams;
    private String entityId;
    private String entryKey;
    //导出界面view
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;
    private String appId;
    /**
     * serviceAppId, sheetName and tplPkid have setters but no getters in this class. Code outside
     * the class can write them but cannot read them back through it.
     */
    private String serviceAppId;
    @JsonIgnore
    @JSONField(serialize = false)
    private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>(16);
    /**
     * A plain HashMap with a getter and no setter. Callers fill it through the getter, and unlike
     * customParams it is part of a serialized copy.
     */
    private Map<String, Object> extOption = new HashMap<>(4);
    private String taskId;
    private String sheetName;
    private String downLoadFileName;
    private Long tplPkid;
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject tpl;
    // 模板分录-Map<字段number, 模板字段配置>
    @JsonIgnore
    @JSONField(serialize = false)
    private Map<String, Map<String, DynamicObject>> tplFieldConfig;
    /**
     * The setter replaces the default outright. It can also set null, which getTplType then
     * returns.
     */
    private String tplType = "current";
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject sysParam;
    @JsonIgnore
    @JSONField(serialize = false)
    private List<HREntryExportPlugin> userPluginInstances;
    /**
     * Stays null until set, unlike f7formatCfg, so readers must check it before use.
     */
    private Set<String> displayBdSheets;
    /**
     * Starts as an empty map, but setF7formatCfg swaps in the caller's map, or null, in place of
     * it.
     */
    private Map<String, String> f7formatCfg = new HashMap<>(6);
    /**
     * No method here changes this field, so getDefaultBaseinfoformat always returns "number_name".
     */
    private String defaultBaseinfoformat = "number_name";// 基础资料导出格式方案

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public Map<String, Object> getPageParams() {
        return pageParams;
    }

    public void setPageParams(Map<String, Object> pageParams) {
        this.pageParams = pageParams;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    /**
     * Returns the live map, not a copy. An entry one holder adds is seen by every other holder of
     * the same context.
     */
    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * Also the live map. Being a HashMap, it is not built for writes from several threads at once
     * the way customParams is.
     */
    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getDownLoadFileName() {
        return downLoadFileName;
    }

    public void setDownLoadFileName(String downLoadFileName) {
        this.downLoadFileName = downLoadFileName;
    }

    public void setTplPkid(Long tplPkid) {
        this.tplPkid = tplPkid;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
        return tplFieldConfig;
    }

    public void setTplFieldConfig(Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        this.tplFieldConfig = tplFieldConfig;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    public DynamicObject getSysParam() {
        return sysParam;
    }

    public void setSysParam(DynamicObject sysParam) {
        this.sysParam = sysParam;
    }

    /**
     * Null until setUserPluginInstances is called. Callers that loop over the plug-ins must allow
     * for that.
     */
    public List<HREntryExportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HREntryExportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        this.displayBdSheets = displayBdSheets;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    public String getDefaultBaseinfoformat() {
        return defaultBaseinfoformat;
    }
}

/*
 * Carries the running state of one import: the request context, the template file's location,
 * size, type and name, the task and log handles, the target entity, app, form and page ids, and
 * progress counters for rows parsed, records imported, bills built and bills succeeded. Counters
 * are advanced through add methods, and the bill and row totals have no setter. Fields marked with
 * both @JsonIgnore and @JSONField(serialize = false) are left out when the context is written by
 * Jackson or fastjson. These are the request context, log, task, thread, template object, form
 * view, sheet names, custom params and base-data container.
 */
package kd.hrmp.hies.multientry.common.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * 导入上下文
 */
public abstract class EntryBaseImportContext {

    @JsonIgnore
    @JSONField(serialize = false)
    private RequestContext rc; // RequestContext
    private Long fileSize; //导入模板大小
    private String filePath; //导入模板网盘路径
    private String fileLocalPath; //导入模板本地路径
    private String fileType; //文件类型
    //文件名称
    private String fileName;
    @JsonIgnore
    @JSONField(serialize = false)
    private ImportLog importLog;
    @JsonIgnore
    @JSONField(serialize = false)
    private AbstractTask task;
    /**
     * Written only by setTotalRowCount, so it is set as a whole rather than accumulated like
     * totalBillCount.
     */
    private int totalRowCount; //总数据行数 多个sheet下 单个sheet作为读取单元 汇总后即为总数据
    /**
     * Has no setter; it starts at 0 and grows by one per addParserCount call.
     */
    private int finishedRowCount; //已经转换的数据行数
    /**
     * A plain int, changed by a read-then-write in addImportCount or replaced outright by
     * setFinishedImportCount.
     */
    private int finishedImportCount;
    /**
     * Has no setter; it starts at 0 and changes only through addTotalBillCount.
     */
    private int totalBillCount; //总的生成对象数 多个sheet下 单个sheet作为读取单元 汇总后即为总数据
    private volatile AtomicInteger finishedBillCount = new AtomicInteger(0);; //已经生成的对象数
    private volatile AtomicInteger successBillCount = new AtomicInteger(0);;
    private String taskid;
    /**
     * Declared volatile, so a Thread stored by setMainTread on one thread is seen by getMainTread
     * on another.
     */
    private  @JsonIgnore @JSONField(serialize = false)  volatile Thread mainTread;
    private Long tplPkid;
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject tpl;

    private Map<String, Object> extOption;

    private String appId;//appid
    private String serviceAppId;//serviceAppId
    //导入界面view
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;
    private String formId;//formId
    @JsonIgnore
    @JSONField(serialize = false)
    private List<String> effectSheetNames;//需要导入的sheetNames
    private String pageId;
    private MainEntityType entityType;//使用实体
    /**
     * ConcurrentHashMap rejects null keys and null values with NullPointerException, so callers
     * cannot store null entries here.
     */
    private  @JsonIgnore @JSONField(serialize = false)   ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>(16);
    private String setNullIdentify; //NULL标识符

    private String defaultBaseinfoformat;// 基础资料导出格式方案
    private Map<String, Object> orgMap;

    @JsonIgnore
    @JSONField(serialize = false)
    private BaseDataContainer baseDataContainer;

    // 导出错误数据文件的id
    private String errorFileForErrorData;

    public Thread getMainTread() {
		return mainTread;
	}

	public void setMainTread(Thread mainTread) {
		this.mainTread = mainTread;
	}

	public void addImportCount() {
        this.finishedImportCount = finishedImportCount + 1;;
    }

    public int getFinishedImportCount() {
        return finishedImportCount;
    }

    public void setFinishedImportCount(int finishedImportCount) {
        this.finishedImportCount = finishedImportCount;
    }
    /**
     * Returns the live map, so entries put through it are visible to every other holder of this
     * context.
     */
    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    public String getSetNullIdentify() {
        return setNullIdentify;
    }

    public void setSetNullIdentify(String setNullIdentify) {
        this.setNullIdentify = setNullIdentify;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    /**
     * The parameter is named filePathLocal but is stored in fileLocalPath.
     */
    public void setFileLocalPath(String filePathLocal) {
        this.fileLocalPath = filePathLocal;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    public void setTask(AbstractTask task) {
        this.task = task;
    }

    public AbstractTask getTask() {
        return task;
    }

    public int getTotalBillCount() {
        return totalBillCount;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    public AtomicInteger getFinishedBillCount() {
        return finishedBillCount;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<String> getEffectSheetNames() {
        return effectSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Accumulates rather than replaces: sheets adding 3 and then 5 bills leave the total at 8, and
     * int arithmetic wraps past Integer.MAX_VALUE.
     */
    public void addTotalBillCount(int size) {
        this.totalBillCount =totalBillCount + size;
    }

    /**
     * Uses getAndAdd on the shared AtomicInteger, so each concurrent call is counted once; a
     * negative billcount lowers the total.
     */
    public void addFinishedBillCount(int billcount) {
        finishedBillCount.getAndAdd(billcount);
    }
    /**
     * Advances finishedRowCount by one per call, even though the method name differs from the
     * field it changes.
     */
    public void addParserCount(){
        this.finishedRowCount = finishedRowCount+1;
    }

    public Map<String, Object> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Object> orgMap) {
        this.orgMap = orgMap;
    }

    public String getDefaultBaseinfoformat() {
        return defaultBaseinfoformat;
    }

    public void setDefaultBaseinfoformat(String defaultBaseinfoformat) {
        this.defaultBaseinfoformat = defaultBaseinfoformat;
    }

    public String getErrorFileForErrorData() {
        return errorFileForErrorData;
    }

    public void setErrorFileForErrorData(String errorFileForErrorData) {
        this.errorFileForErrorData = errorFileForErrorData;
    }

    public AtomicInteger getSuccessBillCount() {
        return successBillCount;
    }

    /**
     * Replaces the counter object itself, so references obtained earlier from getSuccessBillCount
     * keep pointing at the old counter and miss later increments.
     */
    public void setSuccessBillCount(AtomicInteger successBillCount) {
        this.successBillCount = successBillCount;
    }

    public Long getTplPkid() {
        return tplPkid;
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
}

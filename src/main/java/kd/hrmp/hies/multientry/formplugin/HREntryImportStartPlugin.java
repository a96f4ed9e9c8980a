package kd.hrmp.hies.multientry.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.exception.HRException;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.common.bo.MultiLevelHeaderBO;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportTaskClick;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.init.EntryExcelImportTask;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryService;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryTemplateService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin for the import dialog; one instance handles button clicks, file uploads from both
 * the attachment panel and the re-upload button, and progress bar polling, so every handler shares
 * the same model and page cache.
 */
public final class HREntryImportStartPlugin extends HRDataBaseEdit
    implements UploadListener, ProgresssListener, HyperLinkClickListener {
  private static final Log LOGGER = LogFactory.getLog(HREntryImportStartPlugin.class);
  /**
   * Control keys of the two progress bars; both get listeners, but onProgress only acts on
   * PROGRESSBARAP.
   */
  private static final String PROGRESSBARAP = "progressbarap";
  private static final String PROGRESSBARAPVALI = "progressbarapvali";
  /**
   * Used both as the model field for the uploaded file's server address and as the key read from
   * the map returned by ImportFileUtil.uploadFile.
   */
  private static final String FILE_SERVER_URL = "serverUrl";
  /**
   * Callback id given to the template-check failure message box and matched in confirmCallBack to
   * clear the attachment.
   */
  private static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack";
  private static final String CONCURRENT = "concurrent";
  /**
   * Page cache key under which statusControlDisplay records the current status; displayInfo reads
   * it to avoid re-entering INSTORE on every poll.
   */
  private static final String CURRENT_STATUS = "currentStatus";
  /**
   * Status names passed to statusControlDisplay; each selects a fixed set of panels to show and
   * hide.
   */
  private static final String INIT = "init";
  private static final String UPLOAD = "upload";
  private static final String SELECT_MODLE = "selectModle";
  private static final String VALIDATE = "validate";
  private static final String VALIDATE_FAILED = "validateFailed";
  private static final String INSTORE = "instore";
  private static final String FINISHED = "finished";
  private static final String TERMINATOR = "terminator";

  /*
   * 注册按钮点击、附件上传和进度条监听
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // The filename labels are clickable so the uploaded file can be downloaded again by its
    // uploadId.
    addClickListeners(
        "btndowntpl",
        "btnstart",
        "btnreupload",
        "btndownerror",
        "btnstop",
        "lblfilename1",
        "lblfilename3",
        "lblfilename5",
        "lblfilename6");
    // The attachment panel and the re-upload button both deliver their upload events to upload(),
    // so either path ends in the same validation flow.
    AttachmentPanel attachmentPanel = getView().getControl("fileupload");
    attachmentPanel.addUploadListener(this);
    Button btnreupload = getView().getControl("btnreupload");
    btnreupload.addUploadListener(this);

    // Both bars are registered, but only PROGRESSBARAP drives polling of the task cache.
    ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
    bar.addProgressListener(this);
    ProgressBar barvali = this.getView().getControl(PROGRESSBARAPVALI);
    barvali.addProgressListener(this);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // Entering INIT before binding resets labels, clears serverUrl and removes any attachment, so
    // the dialog always opens at the upload step.
    statusControlDisplay(INIT);
  }

  @Override
  public void click(EventObject evt) {
    // Dispatches on the clicked control's key; unknown keys fall through to the default branch and
    // do nothing.
    String key = ((Control) evt.getSource()).getKey();
    switch (key) {
      case "btndowntpl":
        // 下载模板
        IFormView currView = getView();
        // 获取自定义参数
        Map<String, Object> customParams = currView.getFormShowParameter().getCustomParams();
        LOGGER.info("HREntryImportStartPlugin customParams:{}", customParams);
        // A non-blank hr_entryKey means the download targets one known entry; without it the user
        // always picks from the template selection list.
        String entryKey = (String) customParams.get("hr_entryKey");
        if (StringUtils.isNotBlank(entryKey)) {
          // 有子单据标识
          Set<Long> ids =
              EntryTemplateConfService.getSingleEntryTpl((String) customParams.get("formId"), entryKey);
          // When custom templates are configured for this form and entry, the user chooses one
          // from the list instead of getting a generated template.
          if (ObjectUtils.isNotEmpty(ids)) {
            // 自定义了导入导出模板
            openSelectTplList();
            return;
          }
          String formId = (String) customParams.get("formId");
          // Base data start row of 4; deeper headers push it down by one row per extra level.
          int startRowNum = 4;
          Pair<Map<String, MultiLevelHeaderBO>, Integer> multiLevelHeaderBOPair =
              MethodUtil.parseTableLayout(formId, entryKey, null);
          Integer tableLayoutLevel = multiLevelHeaderBOPair.getRight();
          // More than three header levels cannot be exported, so the tip is shown on the parent
          // view and this dialog is closed.
          if (tableLayoutLevel > 3) {
            getView()
                .getParentView()
                .showTipNotification(
                    ResManager.loadKDString(
                        "系统不支持三级以上表头导入导出。",
                        HiesEntryRes.HREntryImportStartPlugin_3.resId(),
                        "hrmp-hies-multientry",
                        new Object[] {}));
            getView().close();
            return;
          }
          // Worked values: level 1 keeps 4, level 2 gives 4 + 2 - 1 = 5, level 3 gives 6.
          startRowNum = tableLayoutLevel > 1 ? startRowNum + tableLayoutLevel - 1 : startRowNum;
          // These values go to the downLoadCurrentTemplate service together with the caller's
          // custom parameters.
          customParams.put("startRowNum", startRowNum);
          customParams.put("entryKey", entryKey);
          customParams.put("extParam", getModel().getValue("extparam"));
          customParams.put("defaultBaseinfoFormat", getDefaultBaseinfoformat());
          customParams.put("appId", currView.getFormShowParameter().getAppId());
          // The route app id derived from the service app id selects where the remote service call
          // is dispatched.
          String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
          Result result =
              (Result)
                  DispatchServiceHelper.invokeService(
                      "kd.hrmp.hies.multientry.servicehelper",
                      routeAppId,
                      IMultiEntryService.class.getSimpleName(),
                      "downLoadCurrentTemplate",
                      new Object[] {customParams});
          // On failure the service message is shown; on success the data is a download address
          // handed straight to the view.
          if (!result.isSuccess()) {
            getView().showErrorNotification(result.getMsg());
            return;
          }
          getView().download((String) result.getData());
          return;
        }

        // No entry key: the template selection list handles the download.
        openSelectTplList();
        break;
      case "btnstart":
        AttachmentPanel attachmentPanel = getView().getControl("fileupload");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // Starting without an uploaded attachment is refused before any task is created.
        if (CollectionUtils.isEmpty(attachmentData)) {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "请上传数据文件后操作。",
                      HiesEntryRes.HREntryImportStartPlugin_4.resId(),
                      "hrmp-hies-multientry",
                      new Object[] {}));
          return;
        }
        // 记录当前时间作为开始时间
        Date starttime = new Date();
        // Start time is stored in milliseconds; constructCustomParams passes it as userStartTime,
        // and displayResultData later subtracts it from the task's end time to show the elapsed
        // time.
        getModel().setValue("starttime", starttime.getTime());
        // 启动异步导入任务并开启导入进度条
        startImportTask();
        statusControlDisplay(INSTORE);
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.start();
        bar.setPercent(0);
        Label lblprogress = getControl("lblprogress");
        lblprogress.setText("0%");
        break;
      case "lblreupload":
      case "btnreupload":
        reUpload();
        break;
      case "btnstop":
        LOGGER.info("EntryImportUtil_btnstop");
        // Only signals termination for the current task id; the outcome appears later when
        // dealOnProgress reads userHasTerminator from the result cache.
        EntryImportUtil.triggerTerminate(getTaskId());
        getView()
            .showSuccessNotification(
                ResManager.loadKDString(
                    "已通知系统终止导入。",
                    HiesEntryRes.HREntryImportStartPlugin_5.resId(),
                    "hrmp-hies-multientry",
                    new Object[] {}));
        break;
      case "btndownloadallreport":
        // uploadId was put in the page cache by upload() and identifies the uploaded data file.
        String url = getDownloadUrl((String) getPageCache().get("uploadId"));
        getView().download(url);

        break;
      case "btndownerror":
        downErrorFile();
        break;
      case "lblfilename1":
      case "lblfilename3":
      case "lblfilename5":
      case "lblfilename6":
        // Each filename label downloads the same uploaded file by its uploadId.
        String url2 = getDownloadUrl((String) getPageCache().get("uploadId"));
        getView().download(url2);
        break;
      default:
        break;
    }
  }

  /**
   * Reads the result report addresses the background task writes under the task's "urls" cache
   * path and downloads the error file.
   */
  private void downErrorFile() {
    IHRAppCache cache = HRAppCache.get("hies");
    Map<String, String> customData =
        cache.get(
            MethodUtil.getTaskCachePath(getTaskId(), ImportCacheKeyType.IMPORT, "urls"),
            Map.class);
    // A missing map or a blank errorFileData both mean the report is not ready yet, so the same
    // retry tip is shown in both cases.
    if (customData == null) {
      getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "正在生成结果报告数据，请稍后重试。",
                  HiesEntryRes.HREntryImportStartPlugin_6.resId(),
                  "hrmp-hies-multientry",
                  new Object[] {}));
      return;
    }

    if (StringUtils.isBlank(customData.get("errorFileData"))) {
      getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "正在生成结果报告数据，请稍后重试。",
                  HiesEntryRes.HREntryImportStartPlugin_6.resId(),
                  "hrmp-hies-multientry",
                  new Object[] {}));
      return;
    }
    String url = getDownloadUrl(customData.get("errorFileData"));
    getView().download(url);
  }

  /*
   * 返回启动后的导入任务的taskID
   */
  private String getTaskPKId() {
    return getPageCache().get("import_taskPKid");
  }

  private String getTaskId() {
    // A task id passed in the form's custom parameters wins over the one this page stored;
    // getTaskId serves termination, error-file download and cache cleanup on close.
    if (getView()
        .getFormShowParameter()
        .getCustomParams()
        .containsKey("import_taskPKid")) {
      return (String) getView().getFormShowParameter().getCustomParam("import_taskPKid");
    }
    return getPageCache().get("import_taskPKid");
  }

  /**
   * Builds the job parameters, dispatches a realtime job running EntryExcelImportTask, stores the
   * returned task id and records job form information so the task can move to the background or be
   * stopped.
   */
  private void startImportTask() {
    FormShowParameter showParameter = getView().getFormShowParameter();
    Map<String, Object> params = showParameter.getCustomParams();
    // 启动异步导入任务
    String routeAppId = MethodUtil.getRouteAppId(showParameter.getServiceAppId());
    // Fills params with the file, template and timing values gathered by the upload and start
    // steps before the job is built.
    constructCustomParams(showParameter.getAppId(), params);
    // 存在自定义模板时，无需重新解析起始行
    Object tplpkid = getModel().getValue("tplpkid");
    int startRowNum = 5;
    // tplpkid comes from checkTemplate; only when it is empty is the entry's header depth parsed
    // here.
    if (ObjectUtils.isEmpty(tplpkid)) {
      String formId = (String) params.get("formId");
      String entryKey = (String) params.get("hr_entryKey");
      if (HRStringUtils.isBlank(entryKey)) {
        // 从pageCache中获取缓存的sheetEntryMap，
        // entryKey取sheetEntryMap中第一个子单据标识
        String sheetEntry = getPageCache().get("sheetEntryMap");
        LinkedHashMap sheetEntryMap =
            JSONObject.parseObject(sheetEntry, new TypeReference<LinkedHashMap>() {}, new Feature[0]);
        entryKey = (String) sheetEntryMap.values().stream().findFirst().get();
      }
      Pair<Map<String, MultiLevelHeaderBO>, Integer> multiLevelHeaderBOPair =
          MethodUtil.parseTableLayout(formId, entryKey, null);
      Integer tableLayoutLevel = multiLevelHeaderBOPair.getRight();
      // More than three header levels aborts: the tip goes to the parent view, the dialog closes
      // and no job is dispatched.
      if (tableLayoutLevel > 3) {
        getView()
            .getParentView()
            .showTipNotification(
                ResManager.loadKDString(
                    "系统不支持三级以上表头导入导出。",
                    HiesEntryRes.HREntryImportStartPlugin_3.resId(),
                    "hrmp-hies-multientry",
                    new Object[] {}));
        getView().close();
        return;
      }
      startRowNum = tableLayoutLevel > 1 ? startRowNum + tableLayoutLevel - 1 : startRowNum;
    }
    // The per-sheet start rows from template validation are passed through as the cached string.
    String sheetStartRowNum = getPageCache().get("sheetStartRowNumMap");
    params.put("sheetStartRowNumMap", sheetStartRowNum);
    JobInfo job = new JobInfo();
    job.setAppId(routeAppId);
    job.setJobType(JobType.REALTIME);
    job.setName((String) getModel().getValue("filename"));
    // The job id is made unique per dispatch from the current millisecond time; the job runs as
    // the current user and in the current language.
    job.setId("hr_entry_import_" + System.currentTimeMillis());
    job.setRunByUserId(RequestContext.get().getCurrUserId());
    job.setTaskClassname(EntryExcelImportTask.class.getName());
    job.setParams(params);
    job.setRunByLang(Lang.get());
    // The dispatched task id is written into the job params, the import params and the page cache
    // under import_taskPKid, where getTaskPKId and getTaskId read it back.
    String taskId = ScheduleServiceHelper.dispatch(job);
    job.getParams().put("taskPkId", taskId);
    params.put("taskid", taskId);
    params.put("taskPkId", taskId);
    getPageCache().put("import_taskPKid", taskId);
    // 异步任务提交成功，记录任务表单信息
    if (HRStringUtils.isNotEmpty(taskId)) {
      JobFormInfo jobFormInfo = new JobFormInfo(job);
      jobFormInfo.setCanBackground(true);
      jobFormInfo.setCanStop(true);
      jobFormInfo.setParentPageId(getView().getFormShowParameter().getParentPageId());
      jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
      jobFormInfo.getParams().putAll(getView().getFormShowParameter().getCustomParams());
      // The caller's close callback is reused when present; otherwise a default callback with
      // action id background_actionid is set.
      if (getView().getFormShowParameter().getCloseCallBack() != null) {
        jobFormInfo.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
      } else {
        CloseCallBack closeCallBack =
            new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack", "background_actionid");
        jobFormInfo.setCloseCallBack(closeCallBack);
      }
      jobFormInfo.setClickClassName(ImportTaskClick.class.getName());
      // Stored serialized in the page cache under import_jobforminfo.
      putJobFormInfo(jobFormInfo);
    }
  }

  /**
   * Copies everything the import task needs into params; all values are read at call time, so it
   * must run after upload and template validation have filled the model.
   */
  private void constructCustomParams(String appId, Map<String, Object> params) {
    params.put("appId", appId);
    params.put("taskClassname", EntryExcelImportTask.class.getName());
    params.put("oprtype", OprType.IMPORT.getValue());
    params.put("tplpkid", getModel().getValue("tplpkid"));
    params.put("totalRow", getModel().getValue("totalrow"));
    params.put("fileUrl", getModel().getValue(FILE_SERVER_URL));
    params.put("fileuploadid", getModel().getValue("fileuploadid"));
    params.put("fileLocalUrl", getModel().getValue("filelocalpath"));
    params.put("fileName", getModel().getValue("filename"));
    // 取得引入文件大小
    params.put("fileSize", getModel().getValue("filesize"));
    // The request context and local IP travel with the job params.
    params.put("requestContext", RequestContext.get());
    params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
    String extparam = (String) getModel().getValue("extparam");
    // A blank extparam is sent as null.
    params.put("extParam", kd.bos.dataentity.utils.StringUtils.isBlank(extparam) ? null : extparam);
    // userStartTime is the click time stored in the model, while userRealStartTime is taken now,
    // just before dispatch.
    params.put("userStartTime", getModel().getValue("starttime"));
    params.put("userRealStartTime", System.currentTimeMillis());
    // Thread pool information for the realtime executor is passed along with the job.
    Map<String, Integer> threadPoolKeyInfo = MethodUtil.getThreadPoolKeyInfo("RealtimeExecutor");
    params.put("RealtimeExecutor", threadPoolKeyInfo);
    params.put("effectSheetNames", getPageCache().get("effectSheetNames"));
    params.put("sheetEntryMap", getPageCache().get("sheetEntryMap"));
    // Organisation values are read from the parent view's model, so this needs a parent view.
    IDataModel model = getView().getParentView().getModel();
    // Builds a map from each organisation property name of the formId entity to the selected
    // organisation's id; an unset value maps to 0, and on duplicate names the later entry wins.
    Map<String, Long> orgMap =
        EntityMetadataCache.getDataEntityType((String) params.get("formId"))
            .getProperties().stream()
            .filter(property -> property instanceof OrgProp)
            .collect(
                Collectors.toMap(
                    IMetadata::getName,
                    key -> {
                      Object value = model.getValue(key.getName());
                      if (Objects.isNull(value)) {
                        return 0L;
                      }
                      String id = ((DynamicObject) value).getString("id");
                      return Long.parseLong(id);
                    },
                    (oldValue, newValue) -> newValue));
    params.put("orgMap", orgMap);
    String parentPageId = (String) params.get("pageId");
    params.put("defaultBaseinfoFormat", getDefaultBaseinfoformat());
  }

  /**
   * A null argument removes the cached job form information; otherwise it is stored as JSON.
   */
  private void putJobFormInfo(JobFormInfo jobFormInfo) {
    if (jobFormInfo == null) {
      this.getPageCache().remove("import_jobforminfo");
    } else {
      String str = SerializationUtils.toJsonString(jobFormInfo);
      this.getPageCache().put("import_jobforminfo", str);
    }
  }

  /**
   * Removes every attachment, clears the file fields set by upload() and returns to INIT, so the
   * next upload starts from empty state.
   */
  private void reUpload() {
    AttachmentPanel attachmentPanel1 = getView().getControl("fileupload");
    List<Map<String, Object>> attachmentDataList = attachmentPanel1.getAttachmentData();
    if (CollectionUtils.isNotEmpty(attachmentDataList)) {
      for (Map<String, Object> map : attachmentDataList) {
        attachmentPanel1.remove(map);
      }
    }
    IDataModel model = getModel();
    model.setValue("filename", "");
    model.setValue("filesize", 0);
    model.setValue("filelocalpath", "");
    model.setValue(FILE_SERVER_URL, "");
    model.setValue("fileuploadid", "");
    model.setValue("clientUrl", "");

    statusControlDisplay(INIT);
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    hyperLinkClickEvent.getFieldName();

    statusControlDisplay(INIT);
  }

  /**
   * Handles a finished upload: makes a local copy of the file, checks its size, uploads it to the
   * file service, lets the remote afterUploadFileEvent replace it, deletes the local copy, then
   * validates it against the template and moves to UPLOAD. Only the first url is used; an empty
   * array does nothing.
   */
  @Override
  public void upload(UploadEvent evt) {
    Object[] urls = evt.getUrls();
    if (urls.length > 0) {
      String filename = "";
      String filesize;
      String url;
      String localPath;
      try {
        // A map entry carries url, name and size; any other value is treated as a plain address
        // string.
        if (urls[0] instanceof Map) {
          Map map = (Map) urls[0];
          url = (String) map.get("url");
          filename = (String) map.get("name");
          filesize = String.valueOf(map.get("size"));
          // size 10M
          long mb = Integer.parseInt(filesize) / (1024 * 1024);
          if (mb >= 10) {
            String msg =
                ResManager.loadKDString(
                    "文件%1$s上传失败，请选择10MB以下的文件上传。",
                    HiesEntryRes.HREntryImportStartPlugin_7.resId(),
                    "hrmp-hies-multientry",
                    new Object[] {});
            getView().showErrorNotification(String.format(Locale.ROOT, msg, filename));
            return;
          }
          try {
            // The file is downloaded to a local temporary path; a failure here shows a retry
            // message and stops the upload.
            localPath = ImportFileUtil.downloadTempFile(url);
          } catch (Exception e) {
            LOGGER.error(e);
            getView()
                .showErrorNotification(
                    ResManager.loadKDString(
                        "系统不稳定导致临时文件下载异常，请稍后再试。",
                        "HRImportStartPlugin_11",
                        "hrmp-hies-import",
                        new Object[] {}));
            return;
          }
        } else {
          url = String.valueOf(urls[0]);
          // The file name is the text after the last slash; with no slash it stays empty.
          if (url.lastIndexOf("/") != -1) {
            filename = url.substring(url.lastIndexOf("/") + 1);
          }
          localPath = ImportFileUtil.downloadFile(url);
          File file = new File(localPath);
          // For a plain address the size comes from the downloaded local file.
          filesize = String.valueOf(file.length());
        }

      } catch (IOException ioException) {
        LOGGER.error(ioException);
        getView().showErrorNotification(ioException.getMessage());
        return;
      }

      // 上传到控件保存的地址供后续重传导入
      IDataModel model = getModel();
      // Storing the local path here is what lets deleteLocalFile and beforeClosed find the
      // temporary file later.
      model.setValue("filename", filename);
      model.setValue("filesize", filesize);
      model.setValue("filelocalpath", localPath);
      displayFilename(filename);

      try {
        // 上传bos平台
        Map<String, String> ret = ImportFileUtil.uploadFile(filename, localPath);
        model.setValue(FILE_SERVER_URL, ret.get(FILE_SERVER_URL));
        model.setValue("fileuploadid", ret.get("uploadId"));
        model.setValue("clientUrl", ret.get("clientUrl"));
        getView().getPageCache().put("uploadId", ret.get("uploadId"));

        // 导入文件后的扩展处理
        String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("extParam", getModel().getValue("extparam"));
        customParams.put("serverUrl", ret.get(FILE_SERVER_URL));
        customParams.put("filename", filename);
        Result result =
            (Result)
                DispatchServiceHelper.invokeService(
                    "kd.hrmp.hies.multientry.servicehelper",
                    routeAppId,
                    IMultiEntryService.class.getSimpleName(),
                    "afterUploadFileEvent",
                    new Object[] {customParams});
        Map<String, String> newFileInfo = null;
        // When the extension service returns a non-empty serverUrl, it replaces the stored file:
        // server address, upload id and client address are all overwritten.
        if (result.isSuccess() && ObjectUtils.isNotEmpty(result.getData())) {
          newFileInfo = (Map<String, String>) result.getData();
          String serverUrl = newFileInfo.get("serverUrl");
          if (StringUtils.isNotEmpty(serverUrl)) {
            model.setValue(FILE_SERVER_URL, serverUrl);
            model.setValue("fileuploadid", newFileInfo.get("uploadId"));
            model.setValue("clientUrl", newFileInfo.get("clientUrl"));
            getView().getPageCache().put("uploadId", newFileInfo.get("uploadId"));
          }
        }
      } catch (Throwable e) {
        LOGGER.error("", e);
        getView().showErrorNotification(e.getMessage());
        return;
      } finally {
        // The local copy is deleted whether the upload succeeded or failed; later steps use only
        // the server address.
        deleteLocalFile();
      }
      try {
        // Template validation reads serverUrl from the model, so it must run after the
        // file-service upload above.
        checkTemplate();
      } catch (Throwable exception) {
        LOGGER.error(exception);
        // 解析发生异常，清理本地临时文件
        deleteLocalFile();
        // The message box callback clears the attachment in confirmCallBack, and the page returns
        // to INIT.
        HIESUtil.showMessage(
            getView(),
            ResManager.loadKDString(
                "数据模板校验异常。",
                HiesEntryRes.HREntryImportStartPlugin_0.resId(),
                "hrmp-hies-multientry",
                new Object[] {}),
            exception.getMessage(),
            new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));

        statusControlDisplay(INIT);
        return;
      }
      // Only a validated file reaches UPLOAD, which shows the start button.
      statusControlDisplay(UPLOAD);
    }
  }

  /**
   * Deletes the temporary file at the model's filelocalpath and never throws: a file system
   * refusal is logged at info level, anything else at error level.
   */
  private void deleteLocalFile() {
    try {
      ImportFileUtil.deleteLocalTempFile((String) getModel().getValue("filelocalpath"));
    } catch (FileSystemException e) {
      LOGGER.info("file can't delete.");
    } catch (Throwable e) {
      LOGGER.error(e);
    }
  }

  /**
   * All six filename labels on the different step panels show the same name, so each step displays
   * the current file.
   */
  private void displayFilename(String filename) {
    Label lblfilename1 = getControl("lblfilename1");
    Label lblfilename3 = getControl("lblfilename3");
    Label lblfilename4 = getControl("lblfilename4");
    Label lblfilename5 = getControl("lblfilename5");
    Label lblfilename6 = getControl("lblfilename6");
    Label lblfilename7 = getControl("lblfilename7");

    lblfilename1.setText(filename);
    lblfilename3.setText(filename);
    lblfilename4.setText(filename);
    lblfilename5.setText(filename);
    lblfilename6.setText(filename);
    lblfilename7.setText(filename);
  }

  /**
   * Called on each poll of the import bar. A "result" entry in the task cache means the task
   * finished; otherwise the "processing" entry supplies the current progress.
   */
  private void dealOnProgress(ProgressEvent evt) {
    IHRAppCache cache = HRAppCache.get("hies");
    Map<String, Object> result =
        cache.get(
            MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"),
            Map.class);
    if (result != null) {
      // A system termination shows an error notification, but the finished-state display below
      // still runs.
      Boolean sysTerminator = (Boolean) result.get("sysTerminator");
      if (Boolean.TRUE.equals(sysTerminator)) {
        getView()
            .showErrorNotification(
                ResManager.loadKDString(
                    "导入过程处理异常，请联系管理员。",
                    HiesEntryRes.HREntryImportStartPlugin_1.resId(),
                    "hrmp-hies-multientry",
                    new Object[] {}));
      }
      // 任务处理完成
      evt.setProgress(99);
      String userHasTerminator = (String) result.get("userHasTerminator");

      LOGGER.info("dealOnProgress.result != null");

      // Polling stops, then the status is chosen from userHasTerminator, compared as the string
      // "true".
      stopProcesser(INSTORE);
      // 若上传文件已被终止导入
      if ("true".equals(userHasTerminator)) {
        statusControlDisplay(TERMINATOR);
      } else {
        // 用户未手动中断
        statusControlDisplay(FINISHED);
      }
      displayResultData(result);
      Object needReport = result.get("needReport");
      // needReport is read through its string form, so a Boolean true or the string "true" both
      // show the error-report download.
      if (Boolean.parseBoolean(String.valueOf(needReport))) {
        getView().setVisible(Boolean.TRUE, "btndownerror", "flefail2");
      } else {
        getView().setVisible(Boolean.FALSE, "flefail2");
      }

    } else {
      Map<String, Object> data =
          cache.get(
              MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"),
              Map.class);
      // No processing entry yet means nothing changes on this poll.
      if (data == null) {
        return;
      }
      // A missing progress counts as 0, and 100 or more is capped at 99, so only the result branch
      // ends the import.
      Integer progress = (Integer) data.get("progress");
      if (progress == null) {
        progress = 0;
      }
      if (progress >= 100) {
        progress = 99;
      }
      evt.setProgress(progress);
      displayInfo(data);
    }
  }

  @Override
  public void onProgress(ProgressEvent evt) {
    // Only PROGRESSBARAP is handled; the first condition adds nothing once the key matches
    // PROGRESSBARAP.
    ProgressBar source = (ProgressBar) evt.getSource();

    try {
      if (!PROGRESSBARAPVALI.equalsIgnoreCase(source.getKey())
          && PROGRESSBARAP.equalsIgnoreCase(source.getKey())) {
        dealOnProgress(evt);
      }
    } catch (Throwable e) {
      LOGGER.error("dealOnProgress_exception.", e);
      getView()
          .showErrorNotification(
              ResManager.loadKDString(
                  "任务处理异常。请联系管理员。",
                  HiesEntryRes.HREntryImportStartPlugin_2.resId(),
                  "hrmp-hies-multientry",
                  new Object[] {}));
    }
  }

  /**
   * Updates the running display from the processing cache entry: percentage, imported count and
   * remaining time.
   */
  private void displayInfo(Map<String, Object> data) {

    Integer progress = (Integer) data.get("progress");
    Label lblprogress = getControl("lblprogress");
    lblprogress.setText(progress + "%");

    String finishedBillCount = (String) data.get("finishedBillCount");
    String totalBillCount = (String) data.get("totalRowCount"); // 用户实际导入的数据报文行数

    // 当前数据条数大于0，标志着进入数据导入阶段。
    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(finishedBillCount)
        && Integer.parseInt(finishedBillCount) > 0) {
      String sta = (String) getPageCache().get(CURRENT_STATUS);
      if (!INSTORE.equalsIgnoreCase(sta)) {
        statusControlDisplay(INSTORE);
      }
      Label lblinstorevalue = getControl("lblinstorevalue");
      // Shown as "(finished/total)", for example "(30/120)".
      lblinstorevalue.setText(
          "(" + finishedBillCount.concat("/").concat(totalBillCount) + ")");
    }
    // 剩余时间控制
    Label lblremainingm = getControl("lblremainingm");
    Label lblremainings = getControl("lblremainings");
    Integer timeRemaining = (Integer) data.get("timeRemaining");
    // Remaining seconds split into minutes and seconds, e.g. 125 gives 2 and 5; under a minute the
    // minute panel is hidden.
    if (timeRemaining != null && timeRemaining > 0) {
      statusControlDisplay("hasTimeRemaining");
      String minite = String.valueOf(timeRemaining / 60);
      String second = String.valueOf(timeRemaining % 60);
      lblremainingm.setText(minite);
      lblremainings.setText(second);
      if ("0".equalsIgnoreCase(minite)) {
        getView().setVisible(Boolean.FALSE, new String[] {"flexmini"});
        if ("0".equals(second)) {
          lblremainings.setText("1");
        }
      }
    }
    // Keeps the latest total in the page cache.
    getView().getPageCache().put("totalBillCount", totalBillCount);
  }

  /**
   * Removes only the first attachment; the INIT status and confirmCallBack rely on this to clear
   * an uploaded file.
   */
  private void removeAttachmentPanel(IFormView view) {
    // 清除附件
    AttachmentPanel attachmentPanel = view.getControl("fileupload");
    List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
    if (attachmentData.size() > 0) {
      attachmentPanel.remove(attachmentData.get(0));
    }
  }

  /**
   * Fills the result panels from the task result: elapsed time, success, failure and total counts,
   * and, after a user stop, the counts of failed and never-imported rows.
   */
  private void displayResultData(Map<String, Object> result) {
    // 1,用时
    Label lblespense2 = getControl("lblespensem2");
    Label lblespense3 = getControl("lblespenses2");
    Label lblespensem = getControl("lblespensem1");
    Label lblespenses = getControl("lblespenses1");

    String userEndTime = (String) result.get("userEndTime");
    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(userEndTime)) {
      // userEndTime is epoch milliseconds as a string; elapsed time is measured from the starttime
      // set when the import was started.
      Date endTime = new Date(Long.parseLong(userEndTime));
      Label lblendtime1 = getControl("lblendtime1");
      lblendtime1.setText(HRDateTimeUtils.defaultDateString(endTime));
      Long starttime = (Long) getModel().getValue("starttime");
      long expense = endTime.getTime() - starttime;
      if (kd.bos.dataentity.utils.StringUtils.isNotBlank(expense)) {
        // Worked example: 125,400 ms becomes 125 s, shown as 2 minutes and 5 seconds; with 0
        // minutes the minute panels are hidden.
        expense /= 1000;
        String minite = String.valueOf(expense / 60);
        String second = String.valueOf(expense % 60);
        if (HRStringUtils.equals("0", minite)) {
          getView().setVisible(Boolean.FALSE, "flexmini3", "lblresultstatics56");
        }
        lblespense2.setText(minite);
        lblespensem.setText(minite);
        // A zero second remainder is shown as 1, e.g. 800 ms gives 0 s and the label reads 1.
        if (HRStringUtils.equals("0", second)) {
          lblespenses.setText("1");
          lblespense3.setText("1");
        } else {
          lblespenses.setText(second);
          lblespense3.setText(second);
        }
      }
    }

    // 2,导入成功数量
    String successedBillCount = String.valueOf(result.get("successedBillCount"));
    String totalBillCount = String.valueOf(result.get("totalBillCount"));
    // Failures are total minus successes, e.g. 120 total and 100 successes give 20.
    int lostCount =
        Integer.parseInt(totalBillCount)
            - Integer.parseInt(successedBillCount == null ? "0" : successedBillCount);

    Label lblsuccesscount = getControl("lblsuccesscount2");
    Label lblfailcount = getControl("lblfailcount2");
    Label lbtotalcount = getControl("lbtotalcount2");

    if (HRStringUtils.isNotEmpty(successedBillCount) && HRStringUtils.isNotEmpty(totalBillCount)) {
      lblsuccesscount.setText(successedBillCount);
      lblfailcount.setText(String.valueOf(lostCount));
      lbtotalcount.setText(totalBillCount);
    }

    // 3,若用户手动终止导入，需要提示终止导入数量
    String finishedBillCount = String.valueOf(result.get("finishedBillCount"));
    String userHasTerminator = (String) result.get("userHasTerminator");
    // After a user stop, failures count only the rows processed, and the rest are reported as not
    // imported.
    if ("true".equals(userHasTerminator)) {
      statusControlDisplay(TERMINATOR);
      // 成功数量为0，只显示剩余未导入避免显示0
      if (HRStringUtils.isNotEmpty(successedBillCount) && HRStringUtils.equals(successedBillCount, "0")) {
        getView().setVisible(false, "flexpanelap161");
      }
      successedBillCount = Optional.ofNullable(successedBillCount).orElse("0");
      // Worked example: 120 total, 50 finished, 45 successes give 5 failed and 70 not imported.
      int errorCount =
          Integer.parseInt(finishedBillCount) - Integer.parseInt(successedBillCount);
      // 成功记录数和导入记录数一致，不显示失败记录数
      if (errorCount == 0) {
        getView().setVisible(false, "flexpanelap1611");
      } else {
        lblfailcount.setText(String.valueOf(errorCount));
      }
      Label lblterminatorcount = getControl("lblterminatorcount");
      Label total = getControl("lbtotalcount1");
      total.setText(totalBillCount);
      int count = Integer.parseInt(totalBillCount) - Integer.parseInt(finishedBillCount);
      lblterminatorcount.setText(String.valueOf(count));
    }
  }

  /**
   * On close, clears this task's import cache keys and deletes the local temporary file; deletion
   * errors are logged and never block closing.
   */
  public void beforeClosed(BeforeClosedEvent event) {
    HIESUtil.removeTaskKey(getTaskId(), ImportCacheKeyType.IMPORT);
    try {
      ImportFileUtil.deleteLocalTempFile((String) getModel().getValue("filelocalpath"));
    } catch (Throwable e) {
      LOGGER.error(e);
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
    super.confirmCallBack(messageboxclosedevent);
    // Only the template-check failure box clears the attachment.
    if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
      removeAttachmentPanel(getView());
    }
  }

  /**
   * Stops the bar for INSTORE or VALIDATE; other types do nothing.
   */
  private void stopProcesser(String type) {
    if (INSTORE.equals(type)) {
      ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
      bar.stop();
    } else if (VALIDATE.equals(type)) {
      ProgressBar bar = this.getView().getControl(PROGRESSBARAPVALI);
      bar.stop();
    }
  }

  /**
   * 页面按钮显示控制
   */
  private void statusControlDisplay(String type) {
    LOGGER.info("statusControlDisplay=" + type);
    switch (type) {
      // INIT also resets progress labels, re-enables the mode choice with "concurrent" selected,
      // clears serverUrl and removes the attachment, so it undoes the upload step.
      case INIT:
        // 进度条显示初始化
        Label lblprogress = getControl("lblprogress");
        lblprogress.setText("0%");

        Label lblinstorevalue = getControl("lblinstorevalue");
        lblinstorevalue.setText("");
        Label lblvalidateprocess1 = getControl("lblvalidateprocess1");
        lblvalidateprocess1.setText("");
        Label lblvalidateprocess2 = getControl("lblvalidateprocess2");
        lblvalidateprocess2.setText("0%");
        // 显示字段
        getView()
            .setVisible(
                Boolean.TRUE,
                "flefleupload",
                "lblremainingtip",
                "lblremainingtip1",
                "flexmini",
                "flexmini2",
                "flexmini3",
                "flexmini4",
                "flefail1",
                "flefail2",
                "flefailed",
                "flefail3",
                "flesuccess1",
                "flesuccess2",
                "flesuccess3");

        // 隐藏字段
        getView()
            .setVisible(
                Boolean.FALSE,
                "flestate",
                "fleremaintime",
                "lblinstorevalue",
                "fleremaintime1");
        // 清空数据
        getView().setEnable(Boolean.TRUE, "radserial", "radconcurrent");
        getModel().setValue("model", "concurrent");
        // 恢复初始值
        getModel().setValue(FILE_SERVER_URL, "");
        removeAttachmentPanel(getView());
        getPageCache().put(CURRENT_STATUS, INIT);
        break;
      case UPLOAD:
        getView()
            .setVisible(
                Boolean.TRUE, "flestate", "flefinishedupload", "btndownstep", "btnreupload", "btnstart");
        getView()
            .setVisible(
                Boolean.FALSE,
                "flefleupload",
                "fleselectmodel",
                "flevalidata",
                "flevalidata2",
                "fleinstore",
                "flestop",
                "flefinished",
                "btnupstep",
                "btnstop",
                "btnbackground",
                "btndownerror",
                "btndownall",
                "flevalidatefail");
        getPageCache().put(CURRENT_STATUS, UPLOAD);
        break;
      case SELECT_MODLE:
        getView()
            .setVisible(
                Boolean.TRUE, "flestate", "fleselectmodel", "btnupstep", "btnstart");
        getView()
            .setVisible(
                Boolean.FALSE,
                "flefleupload",
                "flefinishedupload",
                "flevalidata",
                "flevalidata2",
                "fleinstore",
                "flestop",
                "flefinished",
                "btndownstep",
                "btnstop",
                "btnbackground",
                "flevalidatefail",
                "btndownerror",
                "btndownall",
                "btnreupload");
        getPageCache().put(CURRENT_STATUS, SELECT_MODLE);
        // When needRelationInStore is "true", serial mode is forced and the mode choice is locked.
        String needRelationInStore = (String) getPageCache().get("needRelationInStore");
        if ("true".equals(needRelationInStore)) {
          getView().setEnable(false, "radserial", "radconcurrent");
          getModel().setValue("model", "serial");
        }
        break;
      case VALIDATE:
        // The concurrent mode shows one validation panel and serial mode the other; only serial
        // mode starts the bar here.
        String model = (String) getModel().getValue("model");
        String canSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata" : "flevalidata2";
        String canNotSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata2" : "flevalidata";
        getView()
            .setVisible(
                Boolean.TRUE,
                "flestate",
                canSee,
                "btnstop",
                "btnbackground");
        getView()
            .setVisible(
                Boolean.FALSE,
                "flefleupload",
                "flefinishedupload",
                "fleselectmodel",
                "fleinstore",
                canNotSee,
                "flestop",
                "flefinished",
                "btndownstep",
                "btnupstep",
                "btnstart",
                "flevalidatefail",
                "btndownerror",
                "btndownall",
                "btnreupload");
        getPageCache().put(CURRENT_STATUS, VALIDATE);
        if (!CONCURRENT.equalsIgnoreCase(model)) {
          startProcesser();
        }
        break;
      case INSTORE:
        getView()
            .setVisible(
                Boolean.TRUE,
                "flestate",
                "fleinstore",
                "btnstop",
                "btnbackground",
                "lblinstorevalue");
        getView()
            .setVisible(
                Boolean.FALSE,
                "flefleupload",
                "flefinishedupload",
                "fleselectmodel",
                "flevalidata",
                "flevalidata2",
                "flestop",
                "flefinished",
                "btndownstep",
                "btnupstep",
                "btnstart",
                "flevalidatefail",
                "btndownerror",
                "btndownall",
                "btnreupload");
        getPageCache().put(CURRENT_STATUS, INSTORE);
        break;
      case FINISHED:
        // Both bars are stopped before showing final results, so no further polls run.
        stopProcesser(VALIDATE);
        stopProcesser(INSTORE);
        getView().setVisible(Boolean.TRUE, "flestate", "flefinished", "btndownall", "btnreupload", "flefinished2");
        getView()
            .setVisible(
                Boolean.FALSE,
                "flefleupload",
                "flefinishedupload",
                "fleselectmodel",
                "flevalidata",
                "flevalidata2",
                "flestop",
                "fleinstore",
                "btndownstep",
                "btnupstep",
                "btnstart",
                "flevalidatefail",
                "btnstop",
                "btnbackground",
                "flefailed");
        getPageCache().put(CURRENT_STATUS, FINISHED);
        break;
      case TERMINATOR:
        // Same as FINISHED for the bars; the stop panel replaces the finished panel and the error
        // download is hidden.
        stopProcesser(VALIDATE);
        stopProcesser(INSTORE);
        getView().setVisible(Boolean.TRUE, "flestate", "flestop", "btnreupload", "btndownall");
        getView()
            .setVisible(
                Boolean.FALSE,
                "flefleupload",
                "flefinishedupload",
                "fleselectmodel",
                "flevalidata",
                "flevalidata2",
                "flefinished",
                "fleinstore",
                "btndownstep",
                "btnupstep",
                "btnstart",
                "flevalidatefail",
                "btnstop",
                "btnbackground",
                "btndownerror");
        getPageCache().put(CURRENT_STATUS, TERMINATOR);
        break;
      case VALIDATE_FAILED:
        getView()
            .setVisible(
                Boolean.TRUE,
                "flestate",
                "btndownerror",
                "btndownall",
                "btnreupload",
                "flevalidatefail");
        getView()
            .setVisible(
                Boolean.FALSE,
                "flefleupload",
                "flefinishedupload",
                "fleselectmodel",
                "flevalidata",
                "flevalidata2",
                "flestop",
                "fleinstore",
                "btndownstep",
                "btnupstep",
                "btnstart",
                "flefinished2",
                "btnstop",
                "btnbackground",
                "flefailed",
                "flefinished");
        getPageCache().put(CURRENT_STATUS, VALIDATE_FAILED);
        break;
      case "noSuccessBill":
        // Shows only the failure panels when nothing succeeded.
        getView()
            .setVisible(Boolean.TRUE, "flefail1", "flefail2", "flefailed", "flefail3");
        getView()
            .setVisible(Boolean.FALSE, "flesuccess1", "flesuccess2", "btndownall", "flefinished2", "flesuccess3");
        break;
      case "nofailBill":
        // Shows only the success panels and hides both download buttons when nothing failed.
        getView()
            .setVisible(Boolean.TRUE, "flesuccess1", "flesuccess2", "flesuccess3");
        getView()
            .setVisible(
                Boolean.FALSE, "flefail1", "flefail2", "flefail3", "btndownerror", "btndownall");
        break;
      case "hasTimeRemaining":
        getView().setVisible(Boolean.TRUE, "fleremaintime");
        getView().setVisible(Boolean.FALSE, "lblremainingtip");
        break;
      case "hasValidateTimeRemaining":
        getView().setVisible(Boolean.TRUE, "fleremaintime1");
        getView().setVisible(Boolean.FALSE, "lblremainingtip1");
        break;
      default:
        break;
    }
  }

  /**
   * Resets the import bar to 0 and starts it.
   */
  private void startProcesser() {

    ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
    bar.setPercent(0);
    bar.start();
  }

  /**
   * Validates the uploaded file against the form's import templates through the templateValidate
   * service; a failed result becomes an HRException, which upload() catches.
   */
  private void checkTemplate() throws HRException {
    FormShowParameter showParameter = getView().getFormShowParameter();
    Map<String, Object> customParams = showParameter.getCustomParams();
    String formId = (String) customParams.get("formId");
    String importPlugin = (String) showParameter.getCustomParam("importPlugin");
    String extParam = (String) getModel().getValue("extparam");
    String pageId = (String) showParameter.getCustomParam("pageId");
    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
    params.put("pageId", pageId);
    params.put("extParam", extParam);
    params.put("importPlugin", importPlugin);
    params.put("formId", formId);
    // The file is identified by the server address stored after the file-service upload.
    params.put("serverPath", getModel().getValue(FILE_SERVER_URL));
    params.put("defautBaseinfoformat", getDefaultBaseinfoformat());
    String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
    Result result =
        (Result)
            DispatchServiceHelper.invokeService(
                "kd.hrmp.hies.multientry.servicehelper",
                routeAppId,
                IMultiEntryTemplateService.class.getSimpleName(),
                "templateValidate",
                new Object[] {params});
    if (!result.isSuccess()) {
      throw new HRException(result.getMsg());
    }
    Map<String, Object> ret = (Map<String, Object>) result.getData();
    // 单据的导入模板ID
    Object tplpkid = ret.get("tplpkid");
    getModel().setValue("totalrow", ret.get("totalrow"));
    getModel().setValue("tplpkid", tplpkid);
    // 将sheetEntryMap缓存到pageCache中
    getPageCache().put("sheetEntryMap", (String) ret.get("sheetEntryMap"));
    getPageCache().put("effectSheetNames", (String) ret.get("effectSheetNames"));
    getPageCache().put("sheetStartRowNumMap", (String) ret.get("sheetStartRowNumMap"));
  }

  /** 默认基础资料格式 */
  private String getDefaultBaseinfoformat() {
    return "number_name";
  }

  /**
   * Opens the template selection list as a modal, single-select lookup, forwarding form, entry,
   * list, plugin, extension and page parameters. The beforeShowImptTplSelectListEvent service may
   * supply extra filters; a failed call shows its message and no list is opened.
   */
  private void openSelectTplList() {
    ListShowParameter lsp = new ListShowParameter();
    lsp.getOpenStyle().setShowType(ShowType.Modal);
    lsp.setFormId("hies_multientrytplselect"); // 列表标识
    lsp.setBillFormId("hies_muentrytplselectenti"); // 选中数据后跳转的单据标识
    lsp.setShowTitle(false);
    lsp.setHasRight(true);
    lsp.setLookUp(true);
    lsp.setMultiSelect(false);
    FormShowParameter showParameter = getView().getFormShowParameter();
    // 代表是哪个实体打开的
    lsp.setCustomParam("formId", showParameter.getCustomParam("formId"));
    lsp.setCustomParam("hr_entryKey", showParameter.getCustomParam("hr_entryKey"));
    // 赋值当前导入列表标识
    lsp.setCustomParam("ListName", showParameter.getCustomParam("ListName"));
    // 导入主插件
    lsp.setCustomParam("importPlugin", showParameter.getCustomParam("importPlugin"));
    lsp.setCustomParam("extParam", getModel().getValue("extparam"));
    lsp.setCustomParam("ServiceAppId", showParameter.getServiceAppId());
    lsp.setCustomParam("pageId", getView().getPageId());
    Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
    params.put("showFormId", lsp.getFormId());
    params.put("showBillFormId", lsp.getBillFormId());
    params.put("formId", showParameter.getCustomParam("formId"));
    params.put("entryKey", showParameter.getCustomParams().get("hr_entryKey"));
    params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
    params.put("pageId", getView().getPageId());
    String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
    Result result =
        (Result)
            DispatchServiceHelper.invokeService(
                "kd.hrmp.hies.multientry.servicehelper",
                routeAppId,
                IMultiEntryTemplateService.class.getSimpleName(),
                "beforeShowImptTplSelectListEvent",
                new Object[] {params});
    if (result.isSuccess()) {
      BeforeShowTemplateSelectListEventArgs args =
              (BeforeShowTemplateSelectListEventArgs) result.getData();
      // Filters come back as serialized strings and are rebuilt into QFilter objects in their
      // original order before being applied to the list.
      if (args.getqFilterListStr() != null) {
        List<QFilter> qFilterList = new LinkedList<>();
        args.getqFilterListStr()
                .forEach(
                        item -> {
                          qFilterList.add(QFilter.fromSerializedString(item));
                        });
        args.setqFilterList(qFilterList);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setQFilters(args.getqFilterList());
        lsp.setListFilterParameter(listFilterParameter);
      }
      getView().showForm(lsp);
    } else {
      getView().showErrorNotification(result.getMsg());
    }
  }

  /**
   * 导入结果报告地址同导入导出任务详情地址都需要
   */
  private String getDownloadUrl(String surl) {
    return ExcelUtil.getDownloadUrl(surl, getView().getEntityId(), "4730fc9f000003ae");
  }
}

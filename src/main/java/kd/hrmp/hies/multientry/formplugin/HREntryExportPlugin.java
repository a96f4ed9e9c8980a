/*
 * Runs the modal progress page for exporting entry data. After binding, it either opens a
 * template-selection list or starts the export at once. Choosing a template stores its id and
 * starts the same task. startTask saves this page's id as the task id, starts the progress bar and
 * calls the remote startExportExcel service on a background thread. Each progress tick then reads
 * the "stop", finished-result and in-progress entries from the shared "hies" app cache, under
 * paths built from that task id. Cancel writes "stop" under the same path, and closing the page
 * removes the task's keys.
 */
package kd.hrmp.hies.multientry.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.bo.MultiLevelHeaderBO;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.business.ExportEntryDataHelper;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.multientry.common.util.EntryExportUtil;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryService;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryTemplateService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 导出多分录   实体list 列表 导出多分录， 页面只有一个分录，直接传递分录号返回，然后后续流程根据分录号处理
 */
public final class HREntryExportPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(HREntryExportPlugin.class);
    private static final String KEY_PROGRESSBAR = "progressbarap";

    /**
     * Page-cache key that holds the task id. Every cache lookup reads it, but only startTask
     * writes it, so cache paths before the task starts are built from whatever the page cache
     * returns for it.
     */
    private final String HR_EXP_ENTRY_TASKID = "hr_exp_entry_taskId";

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        dealOnProgress(progressEvent);
    }

    /**
     * Called on every progress-bar tick. It checks three things in a fixed order: a forced stop
     * closes the page, a result map means the export has finished, and otherwise the processing
     * map supplies the interim percentage.
     */
    private void dealOnProgress(ProgressEvent evt) {
        IHRAppCache cache = HRAppCache.get("hies");
        // The background service writes this map only when the export has finished. It carries
        // total, url, timeRemaining and, optionally, sysTerminator.
        Map<String, Object> result = (Map<String, Object>) cache.get(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "result"), Map.class);
        String status = cache.get(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "status"), String.class);
        //在强制中断的情况下直接关闭当前页面，避免弹出提示信息
        if ("stop".equals(status)) {
            getView().close();
            return;
        }
        if (result != null) {
            // Progress is held at 99 here and reaches 100 only if a positive elapsed time is
            // reported below. Without timeRemaining, or with a negative value, the bar stays at 99
            // even though the label later reads 100%.
            evt.setProgress(99);
            stopBar();
            String msg = String.format(ResManager.loadKDString("导出成功，总计%1$s条数据", HiesEntryRes.HREntryExportPlugin_1.resId(), "hrmp-hies-multientry"), result.get("total"));
            if (result.get("timeRemaining") != null) {
                // Elapsed seconds. Zero becomes 1 so that a sub-second export still shows "1
                // second". For example, 125 gives minute 2 and second 5, so both parts are shown.
                // For 120, second is 0 and only "2 minutes" is appended.
                int timeRemaining = Integer.parseInt(String.valueOf(result.get("timeRemaining")));
                if (timeRemaining == 0) {
                    timeRemaining = 1;
                }
                if (timeRemaining > 0) {
                    int minute = timeRemaining / 60;
                    int second = timeRemaining % 60;
                    StringBuilder sb = new StringBuilder();
                    sb.append(ResManager.loadKDString("共耗时：", HiesEntryRes.HREntryExportPlugin_4.resId(), "hrmp-hies-multientry"));
                    if (minute > 0) {
                        sb.append(minute).append(ResManager.loadKDString("分", HiesEntryRes.HREntryExportPlugin_3.resId(), "hrmp-hies-multientry"));
                    }
                    if (second > 0) {
                        sb.append(second).append(ResManager.loadKDString("秒", HiesEntryRes.HREntryExportPlugin_5.resId(), "hrmp-hies-multientry"));
                    }
                    Label time = this.getView().getControl("remainingtime");
                    time.setText(sb.toString());
                    evt.setProgress(100);
                }
            }

            Label mainTitle = this.getView().getControl("maintitle");
            mainTitle.setText(msg);

            // The task is over, so cancel is hidden and close is shown in its place.
            this.getView().setVisible(Boolean.TRUE, "close");
            this.getView().setVisible(Boolean.FALSE, "btncancel");

            String surl = String.valueOf(result.get("url"));

            // The raw url is kept in the model so that a later click on the file-name link can
            // rebuild the download link.
            this.getModel().setValue("exportfilenameurl", surl);

            String url = getDownloadUrl(surl);

            initDownLoadFileText();

            // The file is downloaded automatically only when the built link is non-empty. The
            // file-name link is enabled either way.
            if (HRStringUtils.isNotEmpty(url)) {
                this.getView().download(url);
            }

            Label progressLab = this.getView().getControl("progress");
            progressLab.setText("100%");

            // sysTerminator marks a task that ended abnormally. The file link is still shown, but
            // an error naming the trace id saved in startTask is added.
            if ((Boolean) result.getOrDefault("sysTerminator", false)) {
                String tip = String.format(Locale.ROOT, ResManager.loadKDString("任务处理异常！traceId:%s 请联系管理员。", "HREntryExportPlugin_7", "hrmp-hies-multientry", new Object[0]), getPageCache().get("taskTraceId"));
                this.getView().showErrorNotification(tip);
            }

        } else {
            // Not finished yet. The progress value must be stored as an Integer for the cast to
            // work. If the map is absent, this tick changes nothing.
            Map<String, Object> data = (Map<String, Object>) cache.get(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "processing"), Map.class);
            if (null != data) {
                int progress = (int) data.get("progress");
                Label progressLab = this.getView().getControl("progress");
                progressLab.setText(progress + "%");

                evt.setProgress(progress);
            }
        }
    }

    /**
     * Subscribes this plugin to progress-bar ticks and to clicks on the three controls handled in
     * click.
     */
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
        this.addClickListeners("btncancel", "close", "exportfilename");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Task keys are removed on every close, whether the export completed, was cancelled or
        // never started.
        HIESUtil.removeTaskKey(getExpTaskId(), ImportCacheKeyType.EXPORT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView currView = this.getView();
        Map<String, Object> customParams = currView.getFormShowParameter().getCustomParams();
        String formId = (String) customParams.get("formId");
        String entryKey = (String) customParams.get("hr_entryKey");
        // 指定分录时，仅当该分录配置了模板才打开模板选择，否则直接按当前分录导出
        if (HRStringUtils.isNotEmpty(entryKey)) {
            Set<Long> tplIds = EntryTemplateConfService.getSingleEntryTpl(formId, entryKey);
            if (ObjectUtils.isNotEmpty(tplIds)) {
                openSelectTplList();
            } else {
                startTask(false);
            }
        } else {
            // With no entry key, the template list is always shown. Its result arrives in
            // closedCallBack.
            openSelectTplList();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // Cancel only writes "stop" to the cache. The background service has to notice it, and the
        // next progress tick then closes this page.
        if ("btncancel".equals(key)) {
            IHRAppCache cache = HRAppCache.get("hies");
            cache.put(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "status"), "stop");
            String msg = ResManager.loadKDString("终止成功", HiesEntryRes.HREntryExportPlugin_2.resId(), "hrmp-hies-multientry");
            this.getView().showSuccessNotification(msg);
        } else if ("exportfilename".equals(key)) {
            // Rebuilds the link from the url stored when the export finished. The link stays
            // disabled until then.
            String url = getDownloadUrl((String) this.getModel().getValue("exportfilenameurl"));
            this.getView().download(url);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the template list opened with action id "selectTpl" is handled here. A null return
        // means the user cancelled.
        if (HRStringUtils.equals("selectTpl", closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() != null) {
                // 选择模板确定
                Object returnData = closedCallBackEvent.getReturnData();
                // A single-select list returns a row collection, so its first row's primary key is
                // used. Any other return object is stored through String.valueOf.
                if (returnData instanceof ListSelectedRowCollection) {
                    getPageCache().put("tplpkid", String.valueOf(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue()));
                } else {
                    getPageCache().put("tplpkid", String.valueOf(returnData));
                }
                startTask(true);
            } else {
                // 取消，直接关闭
                this.getView().close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    /**
     * isCfgTpl is true when a template was chosen, and false when the current entry's own layout
     * is exported without a template.
     */
    private void startTask(boolean isCfgTpl) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String formId = (String) customParams.get("formId");
        // Data starts on row 4 under a single-level header, and each extra header level pushes it
        // down one row. Level 2 gives row 5 and level 3 gives row 6. Deeper layouts are rejected
        // below.
        int startRowNum = 4;
        String tplpkid = this.getPageCache().get("tplpkid");
        String downLoadFileName;
        if (!isCfgTpl) {
            String entryKey = (String) customParams.get("hr_entryKey");
            Pair<Map<String, MultiLevelHeaderBO>, Integer> multiLevelHeaderBOPair = MethodUtil.parseTableLayout(formId, entryKey, null);
            Integer tableLayoutLevel = multiLevelHeaderBOPair.getRight();
            if (tableLayoutLevel > 3) {
                // The tip goes to the parent view because this page closes right away.
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("系统不支持三级以上表头导入导出。", HiesEntryRes.HREntryExportPlugin_6.resId(), "hrmp-hies-multientry"));
                this.getView().close();
                return;
            }
            startRowNum = tableLayoutLevel > 1 ? startRowNum + (tableLayoutLevel - 1) : startRowNum;
            // The parent page's model supplies the entry display name, used as the sheet name, and
            // the entity display name. Both go into the file name.
            IFormView parentView = MethodUtil.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            String sheetName = ExportEntryDataHelper.getEntryName(entryKey, parentView.getModel());
            String entityName = parentView.getModel().getDataEntityType().getDisplayName().getLocaleValue();
            downLoadFileName = EntryExportUtil.getExptFileName("current", sheetName, entityName, null, tplpkid, false);
        } else {
            downLoadFileName = EntryExportUtil.getExptFileName("config", null, null, null, tplpkid, false);
        }
        // customParams is serialized into params below, so the export service sees this start row.
        customParams.put("startRowNum", startRowNum);

        // 使用pageId作为taskId
        this.setExpTaskId();
        // While the task runs, cancel replaces close and the file-name link stays disabled.
        // dealOnProgress reverses all three when the result arrives.
        this.getView().setVisible(Boolean.FALSE, "close");
        this.getView().setVisible(Boolean.TRUE, "btncancel");
        this.getView().setEnable(Boolean.FALSE, "exportfilename");
        this.startBar();

        Label exportFileName = this.getView().getControl("exportfilename");
        exportFileName.setText(downLoadFileName + ".xlsx");

        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("taskPkId", getExpTaskId());
        params.put("tplpkid", tplpkid);
        params.put("entryKey", customParams.get("hr_entryKey"));
        params.put("downLoadFileName", downLoadFileName);
        params.put("customParams", JSONObject.toJSONString(customParams));
        params.put("pageId", this.getView().getFormShowParameter().getParentPageId());
        // 追加当前请求上下文,传给后台线程使用
        params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
        LOGGER.info("startExportExcel_");

        // 启动任务上下文
        final RequestContext requestContext = RequestContext.get();
        // Saved for the error notification that dealOnProgress shows when the task reports
        // sysTerminator.
        this.getPageCache().put("taskTraceId", requestContext.getTraceId());
        // Resolved on the request thread. The Runnable uses only captured locals and never touches
        // the view.
        String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        // The timestamp suffix keeps each task name distinct.
        ThreadPools.executeOnce("startExportExcel_" + System.currentTimeMillis(), new Runnable() {
            @Override
            public void run() {
                // 将当前上下文复制到后台线程上下文
                MethodUtil.syncRequestTraceId(requestContext);
                try {
                    // Waits one second before invoking the service. An interruption is only
                    // logged, and the call still goes ahead.
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (InterruptedException interruptedException) {
                    LOGGER.warn(interruptedException.getMessage());
                }
                LOGGER.info("before_invokeService_startExportExcel");
                // The return value is ignored. Progress and the result reach this page only
                // through the app cache.
                DispatchServiceHelper.invokeService("kd.hrmp.hies.multientry.servicehelper", routeAppId, IMultiEntryService.class.getSimpleName(), "startExportExcel", new Object[]{params});
            }
        });
    }

    private void initDownLoadFileText() {
        this.getView().setEnable(Boolean.TRUE, "exportfilename");
    }

    private void startBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
    }

    private String getExpTaskId() {
        return getView().getPageCache().get(HR_EXP_ENTRY_TASKID);
    }

    private void setExpTaskId() {
        // The task id is this page's own id, so two open export pages never share cache paths.
        getView().getPageCache().put(HR_EXP_ENTRY_TASKID, getView().getPageId());
    }

    /**
     * 打开导出模板选择列表
     */
    private void openSelectTplList() {
        // Opens a modal, single-select lookup list over the export templates. Its close callback,
        // "selectTpl", routes back to closedCallBack.
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setFormId("hies_multientrtplexptsele");
        lsp.setBillFormId("hies_muentrytplselectenti");
        lsp.setShowTitle(false);
        lsp.setHasRight(true);
        lsp.setLookUp(true);
        lsp.setMultiSelect(false);
        lsp.setCloseCallBack(new CloseCallBack(this, "selectTpl"));
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        lsp.setCustomParam("formId", showParameter.getCustomParam("formId"));
        lsp.setCustomParam("ListName", showParameter.getCustomParam("ListName"));
        lsp.setCustomParam("exportPlugin", showParameter.getCustomParam("exportPlugin"));
        lsp.setCustomParam("ServiceAppId", showParameter.getServiceAppId());
        lsp.setCustomParam("pageId", this.getView().getPageId());
        lsp.setCustomParam("entryKey", showParameter.getCustomParams().get("hr_entryKey"));

        Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
        params.put("formId", showParameter.getCustomParam("formId"));
        params.put("entryKey", showParameter.getCustomParams().get("hr_entryKey"));
        params.put("exportPlugin", showParameter.getCustomParam("exportPlugin"));
        params.put("pageId", this.getView().getPageId());
        String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        // A remote hook may return serialized filters that restrict which templates are listed.
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.multientry.servicehelper", routeAppId, IMultiEntryTemplateService.class.getSimpleName(), "beforeShowExptTplSelectListEvent", new Object[]{params});
        if (result.isSuccess()) {
            BeforeShowTemplateSelectListEventArgs args = (BeforeShowTemplateSelectListEventArgs) result.getData();
            // The serialized filter strings are turned back into QFilters and applied to the list.
            // When the hook fails, only an error is shown, no list opens, and no task is started.
            if (args.getqFilterListStr() != null) {
                List<QFilter> qFilterList = new LinkedList<>();
                args.getqFilterListStr().forEach(item -> qFilterList.add(QFilter.fromSerializedString(item)));
                args.setqFilterList(qFilterList);
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setQFilters(args.getqFilterList());
                lsp.setListFilterParameter(listFilterParameter);
            }
            this.getView().showForm(lsp);
        } else {
            this.getView().showErrorNotification(result.getMsg());
        }
    }

    /**
     * 生成导出文件的下载链接
     */
    private String getDownloadUrl(String surl) {
        // The link is built from the stored file url, this view's entity id and a fixed identifier
        // string.
        return ExcelUtil.getDownloadUrl(surl, this.getView().getEntityId(), "4730fc9f000004ae");
    }
}

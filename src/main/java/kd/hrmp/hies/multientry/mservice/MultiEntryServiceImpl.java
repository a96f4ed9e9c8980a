/*
 * Serves three multi-entry import and export calls. Each reads loosely typed values from a params
 * map and rebuilds the caller's form view from its page id. Each reports through a Result that
 * starts as success and is switched to failure with code "999" and the exception message when
 * something throws. downLoadCurrentTemplate builds header captions, lets import plugins adjust
 * them through two events in a fixed order, and hands them to a template generator that returns a
 * URL. startExportExcel delegates to an EntryExportStarter and always caches its collected result
 * info. afterUploadFileEvent fires one plugin event and returns the file info the plugins leave on
 * the args.
 */
package kd.hrmp.hies.multientry.mservice;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hrmp.hies.multientry.business.ExportEntryDataHelper;
import kd.hrmp.hies.multientry.business.template.EntryExcelCurrentTplGenerator;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.dto.ImptPluginContext;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterUploadFileEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.multientry.common.util.EntryExportUtil;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;
import kd.hrmp.hies.multientry.core.init.EntryExportStarter;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryService;

/**
 * Holds no instance state besides the static logger, so one instance can serve concurrent calls.
 */
public class MultiEntryServiceImpl implements IMultiEntryService {

    private static final Log log = LogFactory.getLog(MultiEntryServiceImpl.class);

    @Override
    public Result downLoadCurrentTemplate(Map<String, Object> params) {
        // Success is preset; only the catch block clears it, so a normal return always reports
        // success.
        Result result = new Result();
        result.setSuccess(true);
        try {
            log.info("downLoadCurrentTemplate_params:" + params);
            String entryKey = (String) params.get("entryKey");
            // A missing or empty entryKey stops the call before any view or plugin work; the catch
            // below turns the localized KDBizException text into the Result message.
            if (StringUtils.isEmpty(entryKey)) {
                throw new KDBizException(
                        ResManager.loadKDString("请先配置操作参数。", HiesEntryRes.EntryServiceImpl_0.resId(), "hrmp-hies-multientry"));
            }
            log.info("downLoadCurrentTemplate_entryKey:{}", entryKey);

            String entityId = (String) params.get("formId");
            String baseinfoformat = (String) params.get("defaultBaseinfoFormat");

            // Everything after this depends on the rebuilt view: its model supplies the entity and
            // entry names, and its show parameter supplies the app id for the plugin context.
            final IFormView parentView = MethodUtil.initFormView((String) params.get("pageId"));
            // One plugin list serves both beforeCreateTemplate and beforeCreateHeaderColumn, so
            // the same plugin instances see both events.
            final List<HREntryImportPlugin> hrTemplatePlugin = UserEntryImportPluginUtil.getHREntryImportPlugin((String) params.get("importPlugin"), null,
                    (String) params.get("extParam"), null, entityId, entryKey, parentView, parentView.getModel(), "current", null);
            final BeforeCreateTemplateEventArgs args = new BeforeCreateTemplateEventArgs((String) params.get("extParam"), entityId, entryKey, parentView, "current");
            // Plugins may fill this F7 format map during beforeCreateTemplate. It is read back
            // afterwards and passed to both getExpHeader and the generator, so the event must fire
            // before the header is built.
            args.setF7formatCfg(Maps.newHashMapWithExpectedSize(6));
            HREntryImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, "beforeCreateTemplate", args);
            List<KeyValue> captions = ExportEntryDataHelper.getExpHeader(params, parentView, baseinfoformat, args.getF7formatCfg());

            // The generator later reads headerWriterFormats.get(entryKey), after
            // beforeCreateHeaderColumn has fired. Plugins can therefore edit or replace this
            // entry's caption list, and the generator uses their version.
            LinkedHashMap<String, List<KeyValue>> headerWriterFormats = new LinkedHashMap<>();
            headerWriterFormats.put(entryKey, captions);

            BeforeCreateHeaderColumnEventArgs eventArgs = new BeforeCreateHeaderColumnEventArgs((String)params.get("extParam"), entityId, entryKey, parentView, "current");
            eventArgs.setHeaderWriterFormats(headerWriterFormats);
            ImptPluginContext imptPluginContext = new ImptPluginContext();
            imptPluginContext.setEnablePersonid(false);
            imptPluginContext.setAppId(parentView.getFormShowParameter().getAppId());
            // 设置上下文信息
            eventArgs.setPluginContext(imptPluginContext);

            HREntryImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, "beforeCreateHeaderColumn", eventArgs);
            // The permitted-org result for the entity under ServiceAppId is only passed on to the
            // generator through setHasPermOrg.
            HasPermOrgResult hasPermOrg = PermissionUtil.getEntityHasPermOrg(entityId, (String) params.get("ServiceAppId"));
            // mapParam gives the generator the same plugin list plus a "preView" source marker.
            Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(3);
            mapParam.put("userPlugins", hrTemplatePlugin);
            mapParam.put("source", "preView");

            String entityName = parentView.getModel().getDataEntityType().getDisplayName().getLocaleValue();
            String entryName = ExportEntryDataHelper.getEntryName(entryKey, parentView.getModel());
            String fileName = EntryExportUtil.getExptFileName("current", entryName, entityName, null, null, true);

            // When absent or empty, startRowNum defaults to 4. Otherwise it is cast straight to
            // Integer, so it must be an Integer when present, or the call fails with code 999.
            Object startRowNum = params.get("startRowNum");
            EntryExcelCurrentTplGenerator exporter = new EntryExcelCurrentTplGenerator(
                    ExportEntryDataHelper.getEntryName(entryKey, parentView.getModel()),
                    headerWriterFormats.get(entryKey),
                    ObjectUtils.isEmpty(startRowNum) ? 4 : (Integer) startRowNum,
                    true, entityId, fileName, parentView,
                    (String) params.get("appId"), false
            );
            // The sheet style is built from the generator's own workbook, so the generator has to
            // exist before this call.
            exporter.setExportSheetStyle(ExcelStyleUtil.getGlobalSheetStyle(Sets.newHashSet(entityId), exporter.getWb()));
            exporter.setEntryKey(entryKey);
            exporter.setMapParam(mapParam);
            exporter.setHasPermOrg(hasPermOrg);
            exporter.setEntryExpStarter(new EntryExportContext());
            // The display base-data sheets and F7 config both come from the beforeCreateTemplate
            // args. The returned URL becomes the Result data.
            String url = exporter.generateEntryImportExcelTemplate(entryKey, params, parentView, null, baseinfoformat, args.getDisplayBdSheets(), args.getF7formatCfg());

            result.setData(url);

        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    @Override
    public Result startExportExcel(final Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        // resultInfo is filled by the starter and is written to the cache in the finally block on
        // every path. On failure the task's result entry carries sysTerminator true.
        final Map<String, Object> resultInfo = Maps.newHashMapWithExpectedSize(16);
        EntryExportContext context = new EntryExportContext();
        EntryExportStarter starter = new EntryExportStarter(context);

        try {
            starter.initContext(params);
            // initContext sets the template type. Any value other than "current" or "config" runs
            // neither branch, returns success and caches an empty map.
            if ("current".equals(context.getTplType())) {
                starter.startCurrentTpl(resultInfo);
            } else if ("config".equals(context.getTplType())) {
                starter.startConfigTpl(resultInfo);
            }
        } catch (Exception e) {
            log.error(e);
            resultInfo.put("sysTerminator", true);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        } finally {
            // Runs whether or not the export threw. The key comes from the context's task id under
            // the EXPORT key type with a "result" suffix.
            IHRAppCache cache = HRAppCache.get("hies");
            String taskCachePath = MethodUtil.getTaskCachePath(context.getTaskId(), ImportCacheKeyType.EXPORT, "result");
            cache.put(taskCachePath, resultInfo);

        }
        return result;
    }

    @Override
    public Result afterUploadFileEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);

        try {
            log.info("afterUploadFileEvent_params:" + params);
            String entryKey = (String) params.get("entryKey");
            String entityId = (String) params.get("formId");
            String extParam = (String) params.get("extParam");

            String filename = (String) params.get("filename");
            String serverUrl = (String) params.get("serverUrl");

            final IFormView parentView = MethodUtil.initFormView((String) params.get("pageId"));

            // The args carry the uploaded file's server URL and name to the plugins. Whatever
            // getNewFileInfo holds after afterUploadFile becomes the Result data.
            AfterUploadFileEventArgs args = new AfterUploadFileEventArgs(extParam, entityId, entryKey, parentView, "current");
            args.setSourceFileServerUrl(serverUrl);
            args.setFilename(filename);
            final List<HREntryImportPlugin> hrTemplatePlugin = UserEntryImportPluginUtil.getHREntryImportPlugin((String) params.get("importPlugin"), null,
                    (String) params.get("extParam"), null, entityId, entryKey, parentView, parentView.getModel(), "current", null);

            HREntryImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, "afterUploadFile", args);
            result.setData(args.getNewFileInfo());
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }
}

/*
 * Builds a multi-entry Excel export for one request and reports the result back through a
 * caller-supplied map. initContext must run first: it restores the request context from the
 * parameter map and fills the shared EntryExportContext with page parameters, form view, optional
 * template configuration, the system parameter record and user plugin instances. Then one of two
 * start methods produces the file. startCurrentTpl derives headers from the current form, fires
 * plugin events along the way, and generates through EntryExcelCurrentTplGenerator. startConfigTpl
 * drives a template-configured streaming workbook. Both put the file url and the elapsed whole
 * seconds into resultInfo.
 */
package kd.hrmp.hies.multientry.core.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hrmp.hies.multientry.business.ExportEntryDataHelper;
import kd.hrmp.hies.multientry.business.template.EntryExcelCfgTplExportHelper;
import kd.hrmp.hies.multientry.business.template.EntryExcelCfgTplGenerator;
import kd.hrmp.hies.multientry.business.template.EntryExcelCurrentTplGenerator;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.common.dto.ExptPluginContext;
import kd.hrmp.hies.multientry.common.plugin.expt.AfterInitContextDto;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.multientry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.expt.UserEntryExportPluginUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 
 * @description 多分录导出Starter类
 */
public class EntryExportStarter {

  private static final Log LOGGER = LogFactory.getLog(EntryExportStarter.class);

  /**
   * Supplied by the constructor and filled by initContext; both start methods read only from it,
   * so calling either before initContext leaves them without page params, form view or template.
   */
  private EntryExportContext entryExportContext;

  public EntryExportStarter(EntryExportContext context) {
    this.entryExportContext = context;
  }

  @SuppressWarnings("unchecked")
  public void initContext(Map<String, Object> params) {

    // The request context is removed before the parameters are logged, so it never appears in the
    // log line. The key is required: when it is absent, sourceRc is null, the else branch calls
    // toString on it and throws.
    Object sourceRc = params.remove("requestContext");
    LOGGER.info("startExportExcel_params:" + params);
    // Accepts either a live RequestContext object or its JSON text, which is parsed back with
    // fastjson.
    if (sourceRc instanceof RequestContext) {
      RequestContext.set((RequestContext) sourceRc);
    } else {
      RequestContext
          .set((RequestContext) JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
    }

    // set RequestContext to entryExportContext
    this.entryExportContext.setRc(RequestContext.get());
    // Runs after RequestContext.set, so the trace id synced is the one just restored.
    MethodUtil.syncRequestTraceId(RequestContext.get());
    IFormView iFormView = MethodUtil.initFormView((String) params.get("pageId"));
    // 构造导出参数上下文并缓存
    entryExportContext.setPageParams((Map<String, Object>) JSONObject
        .parseObject((String) params.get("customParams"), Map.class));

    entryExportContext.setEntityId((String) entryExportContext.getPageParams().get("formId"));
    entryExportContext.setEntryKey((String) params.get("entryKey"));
    entryExportContext.setFormView(iFormView);
    entryExportContext.setAppId(iFormView.getFormShowParameter().getAppId());
    // The service app id comes from getCustomParams, a different accessor from the getPageParams
    // used for formId.
    entryExportContext
        .setServiceAppId((String) entryExportContext.getCustomParams().get("ServiceAppId"));
    entryExportContext.setTaskId((String) params.get("taskPkId"));
    entryExportContext.setSheetName((String) params.get("sheetName"));
    entryExportContext.setDownLoadFileName((String) params.get("downLoadFileName"));

    // 加载模板实体数据和字段配置到上下文
    String tplpkid = (String) params.get("tplpkid");
    String tplPlugins = null;
    // Only a non-empty tplpkid switches to a configured template: it sets the template id, the
    // loaded template, its field config and tplType "config". Without it tpl stays unset and
    // tplPlugins stays null. A non-numeric id throws NumberFormatException from parseLong.
    if (HRStringUtils.isNotEmpty(tplpkid)) {
      long id = Long.parseLong(tplpkid);
      entryExportContext.setTplPkid(id);
      entryExportContext.setTpl(EntryTemplateConfService.load(tplpkid));
      entryExportContext.setTplFieldConfig(EntryTemplateConfService
          .getTplFieldConfig(entryExportContext.getTpl()));
      entryExportContext.setTplType("config");
      // The template's own plugin string is combined below with the page's exportPlugin value.
      tplPlugins = entryExportContext.getTpl().getString("plugin");
    }
    // 获取系统配置并缓存
    QFilter[] qFilters = null;
    // Read later by startCurrentTpl for the usesharedstringstable flag.
    DynamicObject sysparam =
        BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
    entryExportContext.setSysParam(sysparam);

    // Stored on the context so every fireUserPluginEvent call and the generator's mapParam see the
    // same plugin instances.
    List<HREntryExportPlugin> hrEntryExportPlugin = UserEntryExportPluginUtil.getHREntryExportPlugin(
        (String) entryExportContext.getPageParams().get("exportPlugin"),
        tplPlugins,
        entryExportContext,
        entryExportContext.getTpl());
    entryExportContext.setUserPluginInstances(hrEntryExportPlugin);
  }

  @SuppressWarnings("unchecked")
  public void startCurrentTpl(Map<String, Object> resultInfo) throws IOException, ParseException {

    LOGGER.info("expStart_start.");
    // Start of the timing reported as timeRemaining.
    long startTime = System.currentTimeMillis();
    try {
      Map<String, Object> pageParams = entryExportContext.getPageParams();
      IFormView formView = entryExportContext.getFormView();

      // 所有属性加载完毕
      AfterInitContextDto dto = new AfterInitContextDto(entryExportContext);
      // Fired before any header work, so plugins see the fully initialised context and can adjust
      // it first.
      UserEntryExportPluginEngine.fireUserPluginEvent(entryExportContext,
          "afterInitContext",
          dto);

      String entryKey = entryExportContext.getEntryKey();
      // 构建模板前执行插件
      BeforeCreateTemplateEventArgs args0 = new BeforeCreateTemplateEventArgs(entryExportContext);
      args0.setEntryKey(entryKey);
      args0.setDisplayBdSheets(entryExportContext.getDisplayBdSheets());
      args0.setF7formatCfg(entryExportContext.getF7formatCfg());
      UserEntryExportPluginEngine.fireUserPluginEvent(entryExportContext,
          "beforeCreateTemplate",
          args0);
      entryExportContext.setDisplayBdSheets(args0.getDisplayBdSheets());
      entryExportContext.setF7formatCfg(args0.getF7formatCfg());
      List<KeyValue> expHeader =
          ExportEntryDataHelper.getExpHeader(pageParams,
              formView,
              entryExportContext.getDefaultBaseinfoformat(),
              entryExportContext.getF7formatCfg());
      String entityId = (String) pageParams.get("formId");
      // 表头数据组装成格式
      LinkedHashMap<String, List<KeyValue>> fieldCaptions = new LinkedHashMap<>();
      fieldCaptions.put(entryKey, expHeader);

      // 表头列插件事件
      BeforeCreateHeaderColumnEventArgs args =
          new BeforeCreateHeaderColumnEventArgs(entryExportContext);
      args.setFieldCaptions(fieldCaptions);
      args.setEntryKey(entryKey);
      ExptPluginContext exptPluginContext = new ExptPluginContext();
      // Person-id handling is turned off in the plugin context for this export path.
      exptPluginContext.setEnablePersonid(false);
      args.setPluginContext(exptPluginContext);
      UserEntryExportPluginEngine.fireUserPluginEvent(entryExportContext,
          "beforeCreateHeaderColumn",
          args);

      // 获取已分配权限组织范围
      HasPermOrgResult hasPermOrg = PermissionUtil.getEntityHasPermOrg(entityId,
          (String) pageParams.get("ServiceAppId"));

      Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(2);
      mapParam.put("userPlugins", entryExportContext.getUserPluginInstances());
      mapParam.put("source", OprType.EXPORT.getValue());
      // A missing or empty startRowNum falls back to 4. Any other value is cast to Integer, so a
      // value stored as a string throws ClassCastException.
      Object startRowNum = pageParams.get("startRowNum");
      String entryName = ExportEntryDataHelper.getEntryName(entryKey, formView.getModel());
      boolean useSharedStringTable = entryExportContext.getSysParam().getBoolean("usesharedstringstable");
      // 生成导出数据并返回到当前页面
      EntryExcelCurrentTplGenerator exporter = new EntryExcelCurrentTplGenerator(entryName,
          fieldCaptions.get(entryKey),
          ObjectUtils.isEmpty(startRowNum) ? 4 : (Integer) startRowNum,
          true,
          entityId,
          entryExportContext.getDownLoadFileName(),
          formView,
          entryExportContext.getAppId(),
          useSharedStringTable);
      exporter.setEntryExpStarter(entryExportContext);
      // Must follow construction, because the global sheet style is built against the generator's
      // own workbook.
      exporter.setExportSheetStyle(ExcelStyleUtil.getGlobalSheetStyle(Sets.newHashSet(entityId), exporter.getWb()));
      exporter.setEntryKey(entryKey);
      exporter.setMapParam(mapParam);
      exporter.setHasPermOrg(hasPermOrg);
      Map<String, Object> result = exporter.genExportExcel(entryKey, pageParams, formView);
      resultInfo.putAll(result);
      resultInfo.put("url", result.get("url"));
      // Integer division gives whole seconds; for example, 2500 ms elapsed is reported as 2.
      resultInfo.put("timeRemaining", (System.currentTimeMillis() - startTime) / 1000);
    } catch (Throwable exception) {
      LOGGER.error("EntryExport_Exception:", exception);
      throw exception;
    }
  }

  @SuppressWarnings("unchecked")
  public void startConfigTpl(Map<String, Object> resultInfo)
      throws ParseException, IOException {
    LOGGER.info("expStart_start.");
    long startTime = System.currentTimeMillis();
    // Declared outside the try so the finally block can dispose it on both success and failure.
    SXSSFWorkbook wb = null;
    try {
      // One map carries inputs through workbook creation, data writing and upload, and also
      // carries outputs back; totalRow is read from it after those calls.
      Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(16);
      mapParam.put("pageId", entryExportContext.getPageParams().get("pageId"));
      mapParam.put("extParam", "");
      mapParam.put("appId", entryExportContext.getAppId());
      mapParam.put("source", OprType.EXPORT.getValue());
      mapParam.put("exportContext", entryExportContext);
      // Order matters: the workbook is created from the template, rows are written into it, and
      // only then is it saved and uploaded to obtain the url.
      wb = EntryExcelCfgTplGenerator.getSXSSFWorkbook(entryExportContext.getTpl(), mapParam);
      EntryExcelCfgTplExportHelper.writeData(wb, mapParam);
      String url =
          EntryExcelCfgTplGenerator.saveAndUploadFile(wb, entryExportContext.getTpl(), mapParam);
      resultInfo.put("url", url);
      // total is null if none of the calls above stored totalRow.
      resultInfo.put("total", mapParam.get("totalRow"));
      resultInfo.put("timeRemaining", (System.currentTimeMillis() - startTime) / 1000);
    } catch (Throwable exception) {
      LOGGER.error("EntryExport_Exception:", exception);
      throw exception;
    } finally {
      if (wb != null) {
        // dispose removes the temporary files an SXSSFWorkbook uses to stream rows to disk.
        wb.dispose();
      }
    }
  }
}

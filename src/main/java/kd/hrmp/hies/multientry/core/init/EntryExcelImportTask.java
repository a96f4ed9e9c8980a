/*
 * The schedule task the import dialog dispatches. It restores the request context carried in the
 * job params, fills an EntryImportContext from them (file, form and page, sheets, template, entry
 * fields and user plugins) and runs EntryImportStarter, which blocks until the import ends. A
 * failure after the starter exists is cached as a terminated result, so the dialog's polling ends.
 */
package kd.hrmp.hies.multientry.core.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IFieldRuleHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.business.ExportEntryDataHelper;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterInitContextDto;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.impt.UserEntryImportPluginUtil;

/**
 * 多分录导入任务
 */
public class EntryExcelImportTask extends AbstractTask {

  private static final Log LOGGER = LogFactory.getLog(EntryExcelImportTask.class);

  @Override
  public void execute(RequestContext rc, Map<String, Object> params) {
    // Accepts either a live RequestContext object or its JSON text, as the export starter does.
    Object sourceRc = params.remove("requestContext");
    // The requestContext entry is removed before the type check, so it is absent from the params
    // logged below and from those initContext reads.
    if (sourceRc instanceof RequestContext) {
      RequestContext.set((RequestContext) sourceRc);
    } else {
      // Otherwise the value's text is parsed as JSON into a RequestContext.
      RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
    }
    // This runs after the context is set, so it works on the restored context and not on the one
    // the scheduler passed in.
    MethodUtil.syncRequestTraceId(RequestContext.get());
    LOGGER.info("EntryExcelImportTask_params:" + params);

    EntryImportContext importContext = new EntryImportContext();
    importContext.setRc(RequestContext.get());
    importContext.setTask(this);
    // The id dispatch returned is this task's own; taskPkId is put into the params only afterwards.
    importContext.setTaskid(HRStringUtils.isNotEmpty(getTaskId()) ? getTaskId() : (String) params.get("taskPkId"));
    // Each run starts with its own empty ImportLog, which validators such as SalaryLimit write row
    // failures into.
    importContext.setImportLog(new ImportLog());
    // The sheet-to-entry map is parsed into a LinkedHashMap, keeping the sheets in the order the
    // JSON lists them. It is set before the starter is built and before initContext, which reads
    // its entry keys.
    importContext.setSheetEntryMap(JSONObject.parseObject((String) params.get("sheetEntryMap"),
        new TypeReference<LinkedHashMap<String, String>>() {}));
    // The starter is made outside the try, so a failure in initContext can still be written
    // through it in the catch.
    EntryImportStarter starter = new EntryImportStarter(importContext);
    // Order matters: the context is filled first, then afterInitContext lets plugins see or change
    // it, and only then does start run the import.
    try {
      initContext(importContext, params);
      HREntryImpPluginEngine.fireImptPluginEvent(starter, "afterInitContext",
          new AfterInitContextDto(importContext));
      starter.start();
    } catch (Exception exception) {
      LOGGER.error("EntryExcelImportTask_Exception:", exception);
      starter.writeErrorLog(true, true, exception);
    }
  }

  @SuppressWarnings("unchecked")
  private void initContext(EntryImportContext importContext, Map<String, Object> params) {
    String formId = (String) params.get("formId");
    String extParam = (String) params.get("extParam");
    // 文件信息
    importContext.setFilePath((String) params.get("fileUrl"));
    importContext.setFileLocalPath((String) params.get("fileLocalUrl"));
    importContext.setFileName((String) params.get("fileName"));
    // Going through String.valueOf accepts the size whether the params carry it as a number or as
    // text.
    importContext.setFileSize(Long.valueOf(String.valueOf(params.get("fileSize"))));
    // 表单及页面信息，view为调用方单据页面
    IFormView formView = MethodUtil.initFormView((String) params.get("pageId"));
    importContext.setFormId(formId);
    importContext.setPageId((String) params.get("pageId"));
    importContext.setAppId((String) params.get("appId"));
    importContext.setServiceAppId(formView.getFormShowParameter().getServiceAppId());
    importContext.setFormView(formView);
    importContext.setEntityType(EntityMetadataCache.getDataEntityType(formId));
    Map<String, Object> extOption = new HashMap<>(2);
    extOption.put("extParam", extParam);
    importContext.setExtOption(extOption);
    importContext.setOrgMap((Map<String, Object>) params.get("orgMap"));
    importContext.setDefaultBaseinfoformat((String) params.get("defaultBaseinfoFormat"));
    // 数据行及sheet页信息
    importContext.setTotalRowCount(Integer.parseInt(String.valueOf(params.get("totalRow"))));
    importContext.setEffectSheetNames(JSONArray.parseArray((String) params.get("effectSheetNames"), String.class));
    importContext.setSheetStartRowNumMap(JSONObject.parseObject((String) params.get("sheetStartRowNumMap"),
        new TypeReference<LinkedHashMap<String, Integer>>() {}));
    // 模板信息，无模板时按当前表单数据模板导入
    String tplpkid = params.get("tplpkid") == null ? null : String.valueOf(params.get("tplpkid"));
    DynamicObject tpl = null;
    if (HRStringUtils.isNotEmpty(tplpkid)) {
      tpl = EntryTemplateConfService.load(tplpkid);
      importContext.setTplPkid(Long.parseLong(tplpkid));
      importContext.setTpl(tpl);
      importContext.setTplFieldConfig(EntryTemplateConfService.getTplFieldConfig(tpl));
      importContext.setTplType("config");
      // An entry that the template maps to an empty list, such as entryentity → [], is turned into
      // [id] by the merge below, while eduentity → [school] is kept.
      importContext.setUniqueFieldsMap(ExportEntryDataHelper.getUniqueFieldsMap(tpl));
    } else {
      importContext.setTplType("current");
    }
    // 按当前表单模板导入时及模板未指定唯一字段的分录，以分录内码（<entryKey>_id 列）匹配要更新的行
    importContext.getSheetEntryMap().values().forEach(entryKey -> importContext.getUniqueFieldsMap()
        .merge(entryKey, Collections.singletonList("id"), (fields, id) -> fields.isEmpty() ? id : fields));
    // 分录字段信息
    String[] entryKeys = importContext.getSheetEntryMap().values().toArray(new String[0]);
    // The keys keep the sheet order of the LinkedHashMap, so fields and base-data main properties
    // are looked up for exactly the entries the file's sheets map to.
    importContext.setEntryAllFields(ExportEntryDataHelper.getEntryAllField(formView, entryKeys));
    importContext.setBdFieldMainPropName(ExportEntryDataHelper.getEntryBdMainProp(formView, entryKeys));
    // 设置了必录条件的字段，由写入前校验处理
    Set<String> mustInputFieldsWithCondition = importContext.getEntryAllFields().values().stream()
        .flatMap(fields -> fields.values().stream())
        .filter(prop -> prop instanceof IFieldRuleHandle
            && ((IFieldRuleHandle) prop).getMustInputCondition() != null)
        .map(prop -> prop.getName())
        .collect(Collectors.toSet());
    // Collected into a set, a field name shared by two entries appears only once. Below, the
    // plugin lookup receives the dialog's importPlugin param and the template's plugin, with tpl
    // passed as null for the "current" type.
    importContext.setMustInputFieldsWithCondition(mustInputFieldsWithCondition);
    // 用户插件
    importContext.setUserPluginInstances(UserEntryImportPluginUtil.getHREntryImportPlugin(
        (String) params.get("importPlugin"),
        tpl == null ? null : tpl.getString("plugin"),
        extParam,
        importContext.getCustomParams(),
        formId,
        (String) params.get("hr_entryKey"),
        formView,
        formView.getModel(),
        importContext.getTplType(),
        tpl));
  }
}

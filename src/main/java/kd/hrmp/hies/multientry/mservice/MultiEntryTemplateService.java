/*
 * Exposes template services for multi-entry import and export, each returning a Result preset to
 * success and switched to failure with code "999" on error. genPreView and templateValidate
 * delegate straight to a generator and a checker. The three before-show methods rebuild the
 * caller's form view, fire a "config" plugin event, then reshape the event args before returning
 * them as the Result data. That reshaping turns any filter list into serialized strings and nulls
 * the view and model. The returned args therefore carry only plain values set by the plugins.
 */
package kd.hrmp.hies.multientry.mservice;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.business.template.EntryExcelCfgTplGenerator;
import kd.hrmp.hies.multientry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.multientry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.expt.UserEntryExportPluginUtil;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeShowFieldConditionPageEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.multientry.core.validate.util.EntryTemplateUtils;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryTemplateService;

/**
 * Holds no instance state besides the static logger.
 */
public class MultiEntryTemplateService implements IMultiEntryTemplateService {
    private static final Log log = LogFactory.getLog(MultiEntryTemplateService.class);

    @Override
    public Result genPreView(DynamicObject templateData, Map<String, Object> mapParam) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            // The generator builds the preview and returns its URL, which becomes the Result data.
            String url = EntryExcelCfgTplGenerator.genPreView(templateData, mapParam);
            result.setData(url);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    @Override
    public Result templateValidate(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            // Failure is signalled two ways: a thrown exception, or a non-empty "msg" in the
            // returned map. In the second case the full map still goes back as data with code 999.
            Map<String, Object> ret = EntryTemplateUtils.checkTemplate(params);
            result.setData(ret);
            String msg = (String) ret.get("msg");
            if (StringUtils.isNotEmpty(msg)) {
                result.setCode("999");
                result.setSuccess(false);
                result.setMsg(msg);
            }
        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    @Override
    public Result beforeShowImptTplSelectListEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            String extParam = (String) params.get("extParam");
            String entityId = (String) params.get("formId");
            String entryKey = (String) params.get("entryKey");
            final IFormView parentView = MethodUtil.initFormView((String) params.get("pageId"));

            // The event args receive entryKey, but the plugin lookup below passes null in the
            // entry-key position.
            BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs(extParam, entityId, entryKey, parentView, "config");
            args.setShowFormId((String) params.get("showFormId"));
            args.setShowBillFormId((String) params.get("showBillFormId"));
            Object opPlugin = params.get("importPlugin");
            List<HREntryImportPlugin> hrImportPlugin = UserEntryImportPluginUtil.getHREntryImportPlugin((String) opPlugin, null, extParam, null, entityId, null, parentView, parentView.getModel(), "config", null);
            HREntryImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "beforeShowTemplateSelectList", args);

            // Each filter is serialized to a string and stored through the reflective
            // setqFilterListStr call. The original list is then cleared, so only the strings
            // remain in the returned args. When plugins leave no filter list, nothing is set.
            List<String> qfilterstr = new LinkedList<>();
            if (args.getqFilterList() != null) {
                args.getqFilterList().forEach(item -> {
                    qfilterstr.add(item.toSerializedString());
                });
                ReflectUtil.invoke(args, "setqFilterListStr", new Object[]{qfilterstr});
                args.getqFilterList().clear();
            }
            // The view and model are cleared only after the event has fired, because plugins get
            // them through these args. Moving this earlier would hand plugins null.
            args.setFormView(null);
            args.setDataModel(null);

            result.setData(args);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    @Override
    public Result beforeShowFieldConditionPageEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            String extParam = (String) params.get("extParam");
            String entityId = (String) params.get("formId");
            String entryKey = (String) params.get("entryKey");
            final IFormView parentView = MethodUtil.initFormView((String) params.get("pageId"));

            BeforeShowFieldConditionPageEventArgs args = new BeforeShowFieldConditionPageEventArgs(extParam, entityId, entryKey, parentView, "config");
            // The page to be shown is taken from showFormId and set as the args' formId for the
            // plugins.
            args.setFormId((String) params.get("showFormId"));
            Object opPlugin = params.get("importPlugin");
            List<HREntryImportPlugin> hrImportPlugin = UserEntryImportPluginUtil.getHREntryImportPlugin((String) opPlugin, null, extParam, null, entityId, null, parentView, parentView.getModel(), "config", null);
            HREntryImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "beforeShowFieldConditionPage", args);

            // As in the template-list event, the view and model are dropped before the args are
            // returned as data.
            args.setFormView(null);
            args.setDataModel(null);

            result.setData(args);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    @Override
    public Result beforeShowExptTplSelectListEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            String extParam = (String) params.get("extParam");
            String entityId = (String) params.get("formId");
            String entryKey = (String) params.get("entryKey");
            final IFormView parentView = MethodUtil.initFormView((String) params.get("pageId"));

            // Fully qualified because the import-side class of the same simple name is already
            // imported; this is the export-plugin variant.
            kd.hrmp.hies.multientry.common.plugin.expt.BeforeShowTemplateSelectListEventArgs args =
                    new kd.hrmp.hies.multientry.common.plugin.expt.BeforeShowTemplateSelectListEventArgs(extParam, entityId, entryKey, parentView, "config");
            String opPlugins = (String) params.get("exportPlugin");
            // Export plugins come from the "exportPlugin" key and, unlike the import lookups,
            // receive entryKey.
            List<HREntryExportPlugin> exptPlugin = UserEntryExportPluginUtil.getHREntryExportPlugin(opPlugins, extParam, entityId, entryKey, parentView, "config");
            UserEntryExportPluginEngine.fireUserPluginEvent(exptPlugin, "beforeShowTemplateSelectList", args);
            List<String> qfilterstr = new LinkedList<>();
            // Same filter conversion as the import template-list event: serialize, store via
            // reflection, then clear.
            if (args.getqFilterList() != null) {
                args.getqFilterList().forEach(item -> {
                    qfilterstr.add(item.toSerializedString());
                });
                ReflectUtil.invoke(args, "setqFilterListStr", new Object[]{qfilterstr});
                args.getqFilterList().clear();
            }
            args.setFormView(null);
            args.setDataModel(null);
            result.setData(args);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

}

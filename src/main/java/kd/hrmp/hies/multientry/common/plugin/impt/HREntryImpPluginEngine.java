/*
 * Dispatches one named import event to every loaded user plugin of an entry import. A static table
 * maps each event name to a callback that walks the plugin list in order and calls the matching
 * HREntryImportPlugin hook, casting the shared args object to that hook's own argument type. Both
 * public entry points look the name up in that table. They return early when there are no plugins,
 * and they log the dispatch time when it exceeds 100 ms. Only the afterInitContext entry copies
 * values out of the EntryImportContext and writes each plugin's changes back into it.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.multientry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;

public class HREntryImpPluginEngine {

    private static final Log log = LogFactory.getLog(HREntryImpPluginEngine.class);

    /**
     * Keys are the event names callers pass, matched case-sensitively, and two of them begin with
     * an upper-case letter ("AfterQueryRefBd", "AfterF7Matched"), so callers must use exactly that
     * spelling. Each value calls one hook on every plugin in list order and casts the args for
     * each plugin, so args of the wrong subtype throw ClassCastException at the first plugin. The
     * map is filled once in the anonymous subclass's initializer block and is not written
     * afterwards.
     */
    private static final Map<String, BiConsumer<List<HREntryImportPlugin>, EntryAbstractEventArgs>> imptPluginMappings = new HashMap<String, BiConsumer<List<HREntryImportPlugin>, EntryAbstractEventArgs>>() {
        // Needed because the anonymous subclass inherits HashMap's Serializable.
        private static final long serialVersionUID = -2968592180970395648L;

        {
            put("afterLoadUserPlugin", (plugins, params) -> plugins
                    .forEach(userImportPlugin -> userImportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params)));
            put("afterUploadFile", (plugins, params) -> plugins
                    .forEach(userImportPlugin -> userImportPlugin.afterUploadFile((AfterUploadFileEventArgs) params)));
            put("beforeShowTemplateSelectList", (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin
                    .beforeShowTemplateSelectList((BeforeShowTemplateSelectListEventArgs) params)));
            put("beforeShowFieldConditionPage", (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin
                    .beforeShowFieldConditionPage((BeforeShowFieldConditionPageEventArgs) params)));
            // Here the args object is an AfterInitContextDto that only carries the context. For
            // each plugin, a fresh AfterInitContextArgs is filled with the context's current
            // unique-field map, F7 format config and ignore-validate setting, and these are
            // written back after the hook returns. Because the write-back happens inside the loop,
            // each plugin sees the values left by the plugins before it.
            put("afterInitContext", (plugins, params) -> {
                for (HREntryImportPlugin userImportPlugin : plugins) {
                    AfterInitContextDto dto = (AfterInitContextDto) params;
                    EntryImportContext importContext = dto.getImportContext();
                    AfterInitContextArgs args = new AfterInitContextArgs(dto.getImportContext());
                    args.setUniqueFields(importContext.getUniqueFieldsMap());
                    args.setF7formatCfg(importContext.getF7formatCfg());
                    args.setIgnoreValidateField(importContext.getIgnoreValidateField());
                    userImportPlugin.afterInitContext(args);
                    /*--------------赋值进context---*/
                    importContext.setUniqueFieldsMap(args.getUniqueFields());
                    importContext.setF7formatCfg(args.getF7formatCfg());
                    importContext.setIgnoreValidateField(args.getIgnoreValidateField());
                }
            });

            put("beforeTemplateValidate", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeTemplateValidate((BeforeTemplateValidateEventArgs) params)));

            put("afterTemplateValidate", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterTemplateValidate((AfterTemplateValidateEventArgs) params)));

            put("beforeCreateTemplate", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeCreateTemplate((BeforeCreateTemplateEventArgs) params)));

            put("beforeCreateHeaderColumn", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params)));

            put("afterParseBillData", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterParseBillData((AfterParseBillDataEventArgs) params)));

            put("beforeValidate", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeValidate((BeforeValidateEventArgs) params)));

            put("beforeInitValidator", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeInitValidator((BeforeInitValidatorEventArgs) params)));

            put("beforeQueryRefBd", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) params)));

            put("AfterQueryRefBd", (plugins, params) -> {
                for (HREntryImportPlugin userImportPlugin : plugins) {
                    userImportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) params);
                }
            });

            put("AfterF7Matched", (plugins, params) -> {
                for (HREntryImportPlugin userImportPlugin : plugins) {
                    userImportPlugin.afterF7Matched((AfterF7MatchedEventArgs) params);
                }
            });

            put("afterValidate", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterValidate((AfterValidateEventArgs) params)));

            put("beforeBackFillData", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeBackFillData((BeforeBackFillDataEventArgs) params)));

            put("afterBackFillData", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterBackFillData((AfterBackFillDataEventArgs) params)));
        }
    };

    /**
     * Takes the plugin list from the starter's import context. A null or empty list returns before
     * the table lookup, so an unknown event name then passes without effect. With plugins present,
     * a name missing from the table makes get return null and the call throws
     * NullPointerException. The timing covers all plugins together, so three plugins taking 40 ms
     * each log 120.
     */
    public static void fireImptPluginEvent(EntryImportStarter importStart, final String eventMethod, final EntryAbstractEventArgs params) {
        final List<HREntryImportPlugin> userPluginInstances = importStart.getImportContext().getUserPluginInstances();
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        long spense = System.currentTimeMillis() - start;
        if (spense > 100) {
            log.info("fireImptPluginEvent_expense:" + spense);
        }
    }

    /**
     * Same dispatch for a plugin list that is not yet held by an import context;
     * UserEntryImportPluginUtil uses it to fire afterLoadUserPlugin on a copy of the freshly built
     * list.
     */
    public static void fireImptPluginEvent(List<HREntryImportPlugin> userPluginInstances, final String eventMethod, final EntryAbstractEventArgs params) {
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        long spense = System.currentTimeMillis() - start;
        if (spense > 100) {
            log.info("fireImptPluginEvent_expense:" + spense);
        }
    }

}

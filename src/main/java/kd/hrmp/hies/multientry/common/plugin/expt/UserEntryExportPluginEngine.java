/*
 * Dispatches named export events to every loaded export plugin, in list order. A static table maps
 * each event name to a handler that casts the shared EntryAbstractEventArgs to that event's own
 * argument type and calls the matching plugin method, so the name a caller passes and the args
 * object it supplies must agree. One entry point takes the plugins from an EntryExportContext; the
 * other takes a list directly and also times the dispatch.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.multientry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;

/**
 * <p>用户导出插件业务执行引擎类</p>
 *
 */
public class UserEntryExportPluginEngine {
    private static final Log log = LogFactory.getLog(UserEntryExportPluginEngine.class);

    /**
     * Keys are case-sensitive and used exactly as written, including "AfterQueryRefBd" with its
     * capital A. The map is filled once in an instance initializer and shared by every call.
     */
    private static Map<String, BiConsumer<List<HREntryExportPlugin>, EntryAbstractEventArgs>> actionMappings = new HashMap<String, BiConsumer<List<HREntryExportPlugin>, EntryAbstractEventArgs>>() {

        private static final long serialVersionUID = 5376674423517533044L;

        {
            put("afterLoadUserPlugin", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params)));
            put("beforeShowTemplateSelectList", (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeShowTemplateSelectList((BeforeShowTemplateSelectListEventArgs) params)));
            // Unlike the other handlers, this one gives each plugin a fresh AfterInitContextArgs
            // seeded with the context's current download file name. Whatever name the plugin
            // leaves is written back before the next plugin runs, so plugins chain: if the first
            // sets a.xlsx, the second starts from a.xlsx.
            put("afterInitContext", (plugins, params) -> {
                for (Iterator iterator = plugins.iterator(); iterator.hasNext(); ) {
                    HREntryExportPlugin userImportPlugin = (HREntryExportPlugin) iterator.next();
                    AfterInitContextDto dto = (AfterInitContextDto) params;
                    AfterInitContextArgs args = new AfterInitContextArgs(dto.getContext());
                    args.setFileName(dto.getContext().getDownLoadFileName());
                    userImportPlugin.afterInitContext(args);
                    dto.getContext().setDownLoadFileName(args.getFileName());
                }
            });
            put("beforeCreateTemplate", (plugins, params) -> plugins.forEach(userImportPlugin -> userImportPlugin.beforeCreateTemplate((BeforeCreateTemplateEventArgs) params)));
            put("beforeCreateHeaderColumn", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params)));
            put("beforeQueryRefBd", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) params)));
            put("AfterQueryRefBd", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) params)));
            put("beforeWriteData", (plugins, params) -> plugins.forEach(userExportPlugin -> userExportPlugin.beforeWriteData((BeforeWriteDataEventArgs) params)));
        }
    };

    /*
     * 导出中注册的插件的事件触发地方
     * */
    public static void fireUserPluginEvent(EntryExportContext exportStart, String eventMethod, EntryAbstractEventArgs params) {
        List<HREntryExportPlugin> userPluginInstances = exportStart.getUserPluginInstances();
        // An empty or null plugin list returns before the map lookup, so with no plugins the event
        // name is never looked at.
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        actionMappings.get(eventMethod).accept(userPluginInstances, params);
    }

    public static void fireUserPluginEvent(List<HREntryExportPlugin> userPluginInstances, String eventMethod, EntryAbstractEventArgs params) {
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        // 记录耗费多少时间
        long start = System.currentTimeMillis();
        actionMappings.get(eventMethod).accept(userPluginInstances, params);
        // Only slow dispatches are logged: a run of 150 ms writes fireUserPluginEvent_expense:150,
        // while 100 ms or less writes nothing.
        long spense = System.currentTimeMillis() - start;
        if( spense > 100) {
            log.info("fireUserPluginEvent_expense:"+spense);
        }
    }
}

/*
 * Base for export event arguments, built either from an export context or from separate values,
 * with an optional plugin context that is set later.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.dto.ExptPluginContext;
import kd.hrmp.hies.multientry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;

/**
 *    导出插件  事件参数基类
 *
 */
public class EntryExportBaseEventArgs extends EntryAbstractEventArgs  {

    private static final long serialVersionUID = 6052546085098428707L;

    //参数上下文
    private ExptPluginContext pluginContext;

    public EntryExportBaseEventArgs(EntryExportContext context) {
        // Reads extParam from the context's extension options with a String cast and the model
        // from its form view, so the context needs a non-null view and an extParam that is a
        // string or null.
        super((String)context.getExtOption().get("extParam"), context.getCustomParams(), context.getEntityId(), context.getEntryKey(), context.getFormView(), context.getFormView().getModel(),
                context.getTplType());
    }

    public EntryExportBaseEventArgs(String extParams, String entityId, String entryKey, IFormView formView,
                                    String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);

    }

    public ExptPluginContext getPluginContext() {
        return pluginContext;
    }

    public void setPluginContext(ExptPluginContext pluginContext) {
        this.pluginContext = pluginContext;
    }
}

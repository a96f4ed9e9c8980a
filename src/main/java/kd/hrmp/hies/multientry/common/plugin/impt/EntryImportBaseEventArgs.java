/*
 * Base for entry-import event arguments. Every constructor forwards to the parent, and the one
 * that takes a context derives all shared values from that import context. It also adds a plugin
 * context that handlers can read once it has been set.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.dto.ImptPluginContext;
import kd.hrmp.hies.multientry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

/**
 * 分录导入事件参数基类
 */
public class EntryImportBaseEventArgs extends EntryAbstractEventArgs {
    private static final long serialVersionUID = 4100151476462184730L;

    public EntryImportBaseEventArgs(String extParams, String entityId, String entryKey, IFormView formView,String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public EntryImportBaseEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }


    /**
     * Reads the value under the key extParam from the context's ext options and casts it to
     * String, so a value that is not a String fails the cast. The model comes from the context's
     * form view, which must not be null.
     */
    public EntryImportBaseEventArgs(EntryImportContext context, String entryKey) {
        super((String) context.getExtOption().get("extParam"), context.getCustomParams(), context.getFormId(), entryKey, context.getFormView(), context.getFormView().getModel(),context.getTplType());
    }

    /**
     * 插件上下文
     */
    private ImptPluginContext pluginContext;

    public ImptPluginContext getPluginContext() {
        return pluginContext;
    }

    public void setPluginContext(ImptPluginContext pluginContext) {
        this.pluginContext = pluginContext;
    }
}

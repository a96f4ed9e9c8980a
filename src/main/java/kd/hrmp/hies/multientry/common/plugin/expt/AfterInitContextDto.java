/*
 * Carries the same event data as AfterInitContextArgs but also keeps a reference to the whole
 * export context, so a handler can reach more than the copied fields.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import kd.hrmp.hies.multientry.core.init.EntryExportContext;

/***
 *      初始化上下文后事件参数
 *
 */
public class AfterInitContextDto extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = -7295792977324978197L;

    private EntryExportContext context;

    public AfterInitContextDto(EntryExportContext context) {
        super(context);
        this.context = context;
    }

    public EntryExportContext getContext() {
        return context;
    }

    public void setContext(EntryExportContext context) {
        this.context = context;
    }
}

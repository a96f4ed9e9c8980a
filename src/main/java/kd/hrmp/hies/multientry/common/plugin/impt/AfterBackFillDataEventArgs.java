/*
 * Event arguments handed to import plugins after entry data has been back-filled; they add nothing
 * beyond the base import context and entry key.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "分录回填数据后事件参数")
public class AfterBackFillDataEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -3420743111826729527L;

    public AfterBackFillDataEventArgs(EntryImportContext context, String entryKey) {
        super(context, entryKey);
    }
}

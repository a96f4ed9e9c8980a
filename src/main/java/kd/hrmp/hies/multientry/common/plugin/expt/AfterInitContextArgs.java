/*
 * The file name starts null until a handler sets it; every other value is copied from the export
 * context.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import kd.hrmp.hies.multientry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 导出插件-初始化上下文后事件参数
 * 可设置导出文件名
 */
@SdkPublic(scriptName = "初始化上下文后事件参数")
public class AfterInitContextArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = -672650961715806499L;
    private String fileName;


    public AfterInitContextArgs(EntryExportContext context) {
        // The base constructor reads the model from the context's form view, which therefore must
        // not be null.
        super(context);

    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

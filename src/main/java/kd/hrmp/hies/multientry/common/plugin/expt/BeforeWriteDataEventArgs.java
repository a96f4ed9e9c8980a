/*
 * Arguments for the export event before the data rows are written. Each row is a map holding the
 * source object ("obj"), its sheet row ("rowNum") and its cells by field ("cells"), each cell a map
 * of value ("val"), style ("style"), column ("seq") and, for numbers, "isNumber". A plugin may
 * change the rows in place or hand back another list.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.List;
import java.util.Map;

import kd.hrmp.hies.multientry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 写入数据前事件参数
 */
@SdkPublic(scriptName = "写入数据前事件参数")
public class BeforeWriteDataEventArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = 2384659101247539718L;

    // 待写入的数据行
    private List<Map<String, Object>> rows;

    public BeforeWriteDataEventArgs(EntryExportContext context) {
        super(context);
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}

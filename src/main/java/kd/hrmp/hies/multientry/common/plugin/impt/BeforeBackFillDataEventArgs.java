/*
 * Holds the bill rows about to be written back into the entry, so a before-back-fill handler can
 * read, change or replace that list before it is used.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;

import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 分录-导入回填参数
 */
@SdkPublic(scriptName = "分录回填数据前事件参数")
public class BeforeBackFillDataEventArgs extends EntryImportBaseEventArgs{
    private static final long serialVersionUID = -3420743111826729527L;
    /**
     * 待回填的数据
     */
    private List<EntryImptBillData> rowData;
    /**
     * rowData is null until setRowData is called.
     */
    public BeforeBackFillDataEventArgs(EntryImportContext context, String entryKey) {
        super(context, entryKey);
    }

    public List<EntryImptBillData> getRowData() {
        return rowData;
    }

    public void setRowData(List<EntryImptBillData> rowData) {
        this.rowData = rowData;
    }
}

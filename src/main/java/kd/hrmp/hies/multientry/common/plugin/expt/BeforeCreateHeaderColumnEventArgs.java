/*
 * Arguments for the export event before template header columns are created, holding two
 * insertion-ordered maps keyed by field: caption key-value lists and F7 write formats. Both maps
 * start null and are set after construction from the export context.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.LinkedHashMap;
import java.util.List;

import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "创建模板字段列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends EntryExportBaseEventArgs{

    private static final long serialVersionUID = -1122498328874442082L;

    /**
     * LinkedHashMap keeps the insertion order of field keys.
     */
    private LinkedHashMap<String, List<KeyValue>> fieldCaptions;
    //F7字段的写入格式
    private LinkedHashMap<String, List<F7BdWriteFormat>> f7BdWriteFormats;

    public BeforeCreateHeaderColumnEventArgs(EntryExportContext context) {
        super(context);
    }

    public LinkedHashMap<String, List<KeyValue>> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(LinkedHashMap<String, List<KeyValue>> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public LinkedHashMap<String, List<F7BdWriteFormat>> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(LinkedHashMap<String, List<F7BdWriteFormat>> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }
}

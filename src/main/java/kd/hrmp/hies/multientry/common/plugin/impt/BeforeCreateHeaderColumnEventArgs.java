/*
 * Exposes two maps before template header columns are created: the column formats for each title
 * and the extra base-data sheet formats, so a handler can read or swap either one. Both are
 * LinkedHashMaps, so their entries keep the order in which they were put in.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.dto.KeyValue;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 分录-创建模板字段列前事件参数
 */
@SdkPublic(scriptName = "创建模板字段列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = -1067078639900239058L;
    /**
     * 标题格式 Map<标题, 格式>
     */
    private LinkedHashMap<String, List<KeyValue>> headerWriterFormats;

    /**
     * 扩展基础资料Sheet页信息
     */
    private LinkedHashMap<String, List<F7BdWriteFormat>> f7BdWriteFormats;


    /**
     * Built from raw parameters, not from an import context, and both format maps stay null until
     * their setters are called.
     */
    public BeforeCreateHeaderColumnEventArgs(String extParams, String entityId, String entryKey, IFormView parentView,String tplType) {
        super(extParams, entityId, entryKey, parentView,tplType);
    }

    public LinkedHashMap<String, List<KeyValue>> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public void setHeaderWriterFormats(LinkedHashMap<String, List<KeyValue>> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    public LinkedHashMap<String, List<F7BdWriteFormat>> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(LinkedHashMap<String, List<F7BdWriteFormat>> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }
}

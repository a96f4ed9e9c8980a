/*
 * Carries the outcome of matching one F7 field's values against queried records during entry
 * import, so a plugin can read or replace it. The constructor fills only the import context and
 * entry key. Every other field starts null until the caller sets it. Getters return the stored
 * references themselves, so changing a returned list or map changes what the caller holds.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "F7数据匹配后事件参数")
public class AfterF7MatchedEventArgs extends EntryImportBaseEventArgs {
    private static final long  serialVersionUID = 115955662623375603L;

    private String fieldId;

    private IDataEntityProperty prop;

    private List<DynamicObject> baseDataDys;

    private DynamicObject addNewDyData;

    private Object currentF7Key;

    /**
     * Queried records grouped by key, with each key mapping to a list of DynamicObject records;
     * null until setF7QueryDataMap is called.
     */
    private Map<Object, List<DynamicObject>> f7QueryDataMap;

    private JSONObject data;



    public AfterF7MatchedEventArgs(EntryImportContext context, String entryKey) {
        super(context, entryKey);
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public List<DynamicObject> getBaseDataDys() {
        return baseDataDys;
    }

    public void setBaseDataDys(List<DynamicObject> baseDataDys) {
        this.baseDataDys = baseDataDys;
    }

    public Object getCurrentF7Key() {
        return currentF7Key;
    }

    public void setCurrentF7Key(Object currentF7Key) {
        this.currentF7Key = currentF7Key;
    }

    public Map<Object, List<DynamicObject>> getF7QueryDataMap() {
        return f7QueryDataMap;
    }

    public void setF7QueryDataMap(Map<Object, List<DynamicObject>> f7QueryDataMap) {
        this.f7QueryDataMap = f7QueryDataMap;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public DynamicObject getAddNewDyData() {
        return addNewDyData;
    }

    public void setAddNewDyData(DynamicObject addNewDyData) {
        this.addNewDyData = addNewDyData;
    }
}

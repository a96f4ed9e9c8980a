/*
 * Carries one block of imported entry data: the entry key, sheet name, sequence number, start and
 * end index, and the row data as a fastjson JSONObject. A side map of base data, keyed by entity
 * key, travels with it. The class is Serializable, and that side map is skipped by both JSON
 * libraries.
 */
package kd.hrmp.hies.multientry.common.dto;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 本包用作多实体模板导入过程中使用以及各个插件交互传递使用
 * 请注意本包不得修改类名，修改包结构
 */
@SdkPublic(scriptName = "单据体导入过程标准数据交换协议")
public class EntryImptBillData implements Serializable {

    private static final long serialVersionUID = -3420743111826729527L;

    private String entryKey;
    private String sheetName;
    private int seq;
    private int startIndex;
    private int endIndex;
    private JSONObject data;
    //基础数据json对象 结构为 { entity key:基础数据对象}
    @JsonIgnore
    @JSONField(serialize = false)
    @SdkInternal
    private JSONObject baseDataJson = new JSONObject();

    public EntryImptBillData() {
    }

    /**
     * The first parameter, entityKey, fills entryKey; the no-arg constructor leaves every field at
     * its default except baseDataJson, which always starts as an empty JSONObject.
     */
    public EntryImptBillData(String entityKey, JSONObject data, String sheetName, int seq, int startIndex,int endIndex) {
        this.entryKey = entityKey;
        this.data = data;
        this.sheetName = sheetName;
        this.seq = seq;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Returns the live object, not a copy, so changes made through it affect this instance.
     */
    @SdkInternal
    public JSONObject getAllBaseDataJson() {
        return baseDataJson;
    }

    /**
     * Yields null for a key never set; the map itself is never null through these methods, because
     * it is created with the object and only cleared, never replaced.
     */
    @SdkInternal
    public Object getBaseDataJson(String key) {
        return baseDataJson.get(key);
    }

    /**
     * A put for an existing key replaces the earlier value.
     */
    @SdkInternal
    public void setBaseDataJson(String key, Object data) {
        baseDataJson.put(key, data);
    }

    /**
     * Empties the map in place, so any object obtained earlier from getAllBaseDataJson becomes
     * empty too.
     */
    @SdkInternal
    public void clearBaseDataJson() {
        baseDataJson.clear();
    }
}

// Stand-in for the platform class kd.hr.hies.common.util.HisModelUtil, written from this project's calls.
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSONObject;

import standin.Meta;

/**
 * Helpers for history-model entities. An entity is one when its metadata says so ("hisModel":
 * true; "hisModelType": "sequence" for a sequence history model); the sample entities are not.
 */
public class HisModelUtil {

    private HisModelUtil() {
    }

    public static boolean isHisModelEntity(String entityId) {
        JSONObject json = Meta.json(entityId);
        return json != null && json.getBooleanValue("hisModel");
    }

    public static boolean isSequenceHisModelEntity(String entityId) {
        JSONObject json = Meta.json(entityId);
        return isHisModelEntity(entityId) && "sequence".equals(json.getString("hisModelType"));
    }
}

// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper, written from this project's calls.
package kd.bos.servicehelper.basedata;

import com.alibaba.fastjson.JSONObject;

import standin.Meta;

public class BaseDataServiceHelper {

    /**
     * Whether the base data entity is under base-data control (shared and assigned by org): only
     * when its metadata says so ("baseDataCtrl": true); plain base data is not.
     */
    public static boolean checkBaseDataCtrl(String entityNumber) {
        JSONObject json = Meta.json(entityNumber);
        return json != null && json.getBooleanValue("baseDataCtrl");
    }
}

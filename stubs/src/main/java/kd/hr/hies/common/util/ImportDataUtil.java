// Stand-in for the platform class kd.hr.hies.common.util.ImportDataUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class ImportDataUtil {

    private ImportDataUtil() {
    }

    /** The base data fields to select when matching an imported value (at least id, number, name). */
    public static LinkedHashSet<String> getF7SelectFields(MainEntityType entityType, IDataEntityProperty prop,
            Map<String, Object> mainProp, Map<String, Map<String, Set<String>>> selectedAttrCache, JSONObject rowJson) {
        throw new UnsupportedOperationException("ImportDataUtil.getF7SelectFields");
    }

    /** Reshapes the imported JSON of a multi base data field of an entry. */
    public static void changeF7JsonDataForMultiBd(JSONObject rowJson, JSONArray mulF7Json, String baseDataFormat,
            String f7ExtFieldUseKey, IDataEntityProperty prop, Map<String, Object> mainProp) {
        throw new UnsupportedOperationException("ImportDataUtil.changeF7JsonDataForMultiBd");
    }
}

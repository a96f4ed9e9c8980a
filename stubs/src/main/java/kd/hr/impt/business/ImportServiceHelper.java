// Stand-in for the platform class kd.hr.impt.business.ImportServiceHelper, written from this project's calls.
package kd.hr.impt.business;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;
import standin.Meta;
import standin.Store;

public class ImportServiceHelper {

    private static final String COUNTRY = "bd_country";
    private static final String AREA_CODE = "areacode";

    /**
     * International dialling codes of the countries in the country base data ("bd_country"):
     * code ("areacode") -> country name. None when the country base data has no dialling codes.
     */
    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<>();
        if (!Meta.exists(COUNTRY) || !Meta.entityType(COUNTRY).getProperties().containsKey(AREA_CODE)) {
            return countries;
        }
        for (DynamicObject country : Store.query(COUNTRY)) {
            String code = country.getString(AREA_CODE);
            if (code != null && !code.isEmpty()) {
                countries.put(code, country.getString("name"));
            }
        }
        return countries;
    }

    /** The bills of the referenced type whose bill number is one of billNos. */
    public static QFilter[] getRefBillDefaultQFilter(DistinctionWrapping wrapping, Set<String> billNos) {
        return new QFilter[]{new QFilter("billno", "in", billNos)};
    }

    /**
     * Match key of a base-data value given as JSON (number and name under the property names of
     * mainProp): "number" -> number, "name" -> name, "id" -> id, "number_name" -> number, or
     * number + "##" + name when the value was given in that form (it carries "$bdSplit").
     * Null when the value the format asks for is missing.
     */
    public static Object getPutWhereKey(JSONObject json, String format, Map<String, Object> mainProp) {
        if (json == null) {
            return null;
        }
        String numberKey = mainProp == null ? "number" : String.valueOf(mainProp.getOrDefault("number", "number"));
        String nameKey = mainProp == null ? "name" : String.valueOf(mainProp.getOrDefault("name", "name"));
        if ("id".equalsIgnoreCase(format)) {
            return json.get("id");
        }
        if ("name".equalsIgnoreCase(format)) {
            return json.getString(nameKey);
        }
        String number = json.getString(numberKey);
        if ("number".equalsIgnoreCase(format) || number == null) {
            return number;
        }
        String split = json.getString("$bdSplit");
        if (split != null && !split.isEmpty()) {
            String name = json.getString(nameKey);
            return number + split + (name == null ? "" : name);
        }
        return number;
    }
}

// Stand-in for the platform class kd.hr.hies.common.util.TemplateUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;

/** Cell setters of the template field grid ("ismustinput", "isimport", "fieldimportdesc"). */
public class TemplateUtil {

    private static final String FIELD_ISMUSTINPUT = "ismustinput";
    private static final String FIELD_ISIMPORT = "isimport";
    private static final String FIELD_FIELDIMPORTDESC = "fieldimportdesc";

    private TemplateUtil() {
    }

    public static void setIsMustInput(IDataModel model, boolean value, int row) {
        model.setValue(FIELD_ISMUSTINPUT, value, row);
    }

    /** A must-input field is always imported. */
    public static void setIsMustInputTrue(IDataModel model, int row) {
        setIsMustInput(model, true, row);
        setIsImport(model, true, row);
    }

    public static void setIsMustInputFalse(IDataModel model, int row) {
        setIsMustInput(model, false, row);
    }

    public static void setIsImport(IDataModel model, boolean value, int row) {
        model.setValue(FIELD_ISIMPORT, value, row);
    }

    public static void setIsImportFalse(IDataModel model, int row) {
        setIsImport(model, false, row);
    }

    /** Writes the (multi-language) import description of the row. */
    public static void setImportDesc(IDataModel model, Object value, int row) {
        model.setValue(FIELD_FIELDIMPORTDESC, value, row);
    }

    /**
     * The text of a saved import description: a plain text as it is; a multi-language value
     * (a map, or its JSON text) gives its first non-blank text; "" when there is none.
     */
    public static Object getImportDescRealVal(Object value) {
        if (value == null) {
            return "";
        }
        Object parsed = value;
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.startsWith("{")) {
                return text;
            }
            parsed = JSON.parseObject(text);
        }
        if (parsed instanceof Map) {
            for (Object text : ((Map<?, ?>) parsed).values()) {
                if (text != null && !text.toString().trim().isEmpty()) {
                    return text.toString();
                }
            }
            return "";
        }
        return value.toString();
    }
}

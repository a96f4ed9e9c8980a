// Stand-in for the platform class kd.hr.hies.common.util.ExcelUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ExcelUtil {

    private ExcelUtil() {
    }

    /** The row at the index, created when the sheet has none there yet. */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    /** A new cell at the column, with the style when one is given. */
    public static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }

    /**
     * The download address of a stored file, checked against the permission item of the entity.
     * The stand-in grants every permission and its file service resolves the stored file's url
     * itself, so the url is kept; a url that names no stored file gives no link ("").
     */
    public static String getDownloadUrl(String url, String entityId, String permItemId) {
        return url == null || url.isEmpty() || !standin.Files.file(url).isFile() ? "" : url;
    }

    /**
     * The columns of a field's display settings (entitydescription JSON: column key to its
     * settings {displayname, fieldimportdesc, isshow}) that are shown, in order, each with its
     * settings as JSON text. A column whose "isshow" is false is left out.
     */
    public static LinkedHashMap<String, String> getShowFieldDisplay(String json) {
        LinkedHashMap<String, String> shown = new LinkedHashMap<>();
        if (json == null || json.trim().isEmpty()) {
            return shown;
        }
        JSONObject columns = JSON.parseObject(json, Feature.OrderedField);
        if (columns == null) {
            return shown;
        }
        for (Map.Entry<String, Object> entry : columns.entrySet()) {
            Object value = entry.getValue();
            String text = value == null ? null : (value instanceof String ? (String) value : JSON.toJSONString(value));
            JSONObject settings = null;
            if (value instanceof JSONObject) {
                settings = (JSONObject) value;
            } else if (text != null && text.trim().startsWith("{")) {
                settings = JSON.parseObject(text);
            }
            if (settings != null && Boolean.FALSE.equals(settings.getBoolean("isshow"))) {
                continue;
            }
            shown.put(entry.getKey(), text);
        }
        return shown;
    }

    /**
     * The Excel display settings of a template field row as JSON text: column key to the JSON of
     * {displayname, fieldimportdesc, isshow} (multi-language texts as their JSON), from the saved
     * display names of the template (records of "<childentity>.<fieldnumber>"). A template preview
     * reads the row's own entitydescription, which holds the same JSON. "" when there is none.
     */
    public static String getFieldExcelDisplayInfo(Map<String, List<DynamicObject>> fieldShowNameMap,
            DynamicObject fieldRow, IDataEntityProperty prop, String source) {
        if (fieldRow == null) {
            return "";
        }
        if ("preView".equalsIgnoreCase(source) && fieldRow.containsProperty("entitydescription")) {
            String description = HIESUtil.trimTplFieldEntitydescription(fieldRow.getString("entitydescription"));
            if (!description.isEmpty()) {
                return description;
            }
        }
        if (fieldShowNameMap == null) {
            return "";
        }
        return displayInfo(fieldShowNameMap.get(fieldRow.getString("childentity") + "."
                + fieldRow.getString("fieldnumber")));
    }

    /** The display settings JSON of one template field from its saved display-name records; "" when none. */
    static String displayInfo(List<DynamicObject> records) {
        if (records == null || records.isEmpty()) {
            return "";
        }
        JSONObject info = new JSONObject(true);
        for (DynamicObject record : records) {
            JSONObject column = new JSONObject(true);
            putLocale(column, "displayname", record, "name");
            putLocale(column, "fieldimportdesc", record, "fieldimportdesc");
            if (record.containsProperty("isshow") && record.get("isshow") != null) {
                column.put("isshow", record.getBoolean("isshow"));
            }
            info.put(record.getString("number"), column.toJSONString());
        }
        return info.toJSONString();
    }

    private static void putLocale(JSONObject column, String key, DynamicObject record, String property) {
        if (!record.containsProperty(property)) {
            return;
        }
        Object value = record.get(property);
        if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
            column.put(key, JSON.toJSONString(value));
        } else if (value instanceof String && !((String) value).isEmpty()) {
            column.put(key, JSON.toJSONString(new LocaleString((String) value)));
        }
    }
}

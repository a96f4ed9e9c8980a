// Stand-in for the platform class kd.hr.hies.business.export.ExportSheetStyle, written from this project's calls.
package kd.hr.hies.business.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSONObject;

import standin.Meta;

/**
 * The cell styles of one export/template workbook. The sheet-wide styles are created from the
 * workbook; the per-field formats (masks, display formats, scales) come from the field metadata of
 * the entities the styles were built for.
 */
public class ExportSheetStyle {

    private static final String TEXT_FORMAT = "@";
    private static final String DATE_MASK = "yyyy-MM-dd";
    private static final String DATETIME_MASK = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME_MASK = "HH:mm:ss";

    private final Workbook wb;
    private final Set<String> entityIds;
    private final CellStyle textStyle;
    private final CellStyle textHighLightStyle;
    private final CellStyle tplCodeRowTextStyle;
    private final CellStyle titleMustInputStyle;
    private final CellStyle globalHeadCellStyle;
    private final CellStyle exportTitleStyle;
    private final Map<String, CellStyle> formatStyles = new HashMap<>();

    public ExportSheetStyle(Workbook wb, Set<String> entityIds) {
        this.wb = wb;
        this.entityIds = entityIds == null ? Collections.emptySet() : entityIds;
        short textFormat = wb.createDataFormat().getFormat(TEXT_FORMAT);

        textStyle = wb.createCellStyle();
        textStyle.setDataFormat(textFormat);

        tplCodeRowTextStyle = wb.createCellStyle();
        tplCodeRowTextStyle.setDataFormat(textFormat);

        Font redFont = wb.createFont();
        redFont.setColor(IndexedColors.RED.getIndex());
        textHighLightStyle = wb.createCellStyle();
        textHighLightStyle.setDataFormat(textFormat);
        textHighLightStyle.setFont(redFont);
        textHighLightStyle.setWrapText(true);
        textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);

        globalHeadCellStyle = headStyle(null);
        exportTitleStyle = headStyle(null);
        Font mustInputFont = wb.createFont();
        mustInputFont.setBold(true);
        mustInputFont.setColor(IndexedColors.RED.getIndex());
        titleMustInputStyle = headStyle(mustInputFont);
    }

    private CellStyle headStyle(Font font) {
        CellStyle style = wb.createCellStyle();
        Font headFont = font;
        if (headFont == null) {
            headFont = wb.createFont();
            headFont.setBold(true);
        }
        style.setFont(headFont);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setWrapText(true);
        return style;
    }

    private CellStyle formatStyle(String format) {
        return formatStyles.computeIfAbsent(format, f -> {
            CellStyle style = wb.createCellStyle();
            style.setDataFormat(wb.createDataFormat().getFormat(f));
            return style;
        });
    }

    public CellStyle getTplCodeRowTextStyle() {
        return tplCodeRowTextStyle;
    }

    public CellStyle getTextStyle() {
        return textStyle;
    }

    public CellStyle getTextHighLightStyle() {
        return textHighLightStyle;
    }

    public CellStyle getTitleMustInputStyle() {
        return titleMustInputStyle;
    }

    /** True while the title row uses the default styles (no per-field title style configured). */
    public boolean isTitleRowDefaultStyle() {
        return true;
    }

    public CellStyle getHeadTextStyle(String entityId, String fieldKey) {
        return globalHeadCellStyle;
    }

    public CellStyle getGlobalHeadCellStyle() {
        return globalHeadCellStyle;
    }

    public CellStyle getExportTitleStyle() {
        return exportTitleStyle;
    }

    public CellStyle getContentTextStyle(String entityId, String fieldKey) {
        return textStyle;
    }

    public CellStyle getDefContentTextStyle(String entityId, String fieldKey) {
        return textStyle;
    }

    public CellStyle getContentDecimalStyle(String entityId, String fieldKey, String format) {
        return formatStyle(format);
    }

    public CellStyle getDefContentDecimalStyle(String entityId, String fieldKey, String format) {
        return formatStyle(format);
    }

    /**
     * The numeric style of a decimal or integer cell: dataMap "scale" decimals (none when absent);
     * with "forceNumberStyle" = "Y" the field's display format (e.g. a percent format) is used.
     */
    public CellStyle getContentDecimalStyle(String entityId, String fieldKey, Map<String, Object> dataMap) {
        String displayFormat = getDisplayFormatString(entityId, fieldKey);
        if (dataMap != null && "Y".equals(dataMap.get("forceNumberStyle")) && !displayFormat.isEmpty()) {
            return formatStyle(displayFormat);
        }
        Object scale = dataMap == null ? null : dataMap.get("scale");
        return formatStyle(decimalFormat(scale == null ? 0 : Integer.parseInt(scale.toString())));
    }

    public CellStyle getDefContentDecimalStyle(String entityId, String fieldKey, Map<String, Object> dataMap) {
        return getContentDecimalStyle(entityId, fieldKey, dataMap);
    }

    private static String decimalFormat(int scale) {
        StringBuilder format = new StringBuilder("0");
        if (scale > 0) {
            format.append('.');
            for (int i = 0; i < scale; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }

    public CellStyle getContentTimeStyle(String entityId, String fieldKey) {
        return formatStyle(maskOr(entityId, fieldKey, TIME_MASK));
    }

    public CellStyle getContentDateStyle(String entityId, String fieldKey) {
        return formatStyle(maskOr(entityId, fieldKey, DATE_MASK));
    }

    public CellStyle getContentDatetimeStyle(String entityId, String fieldKey) {
        return formatStyle(maskOr(entityId, fieldKey, DATETIME_MASK));
    }

    public CellStyle getDefContentDateStyle(String entityId, String fieldKey) {
        return getContentDateStyle(entityId, fieldKey);
    }

    public CellStyle getDefContentDatetimeStyle(String entityId, String fieldKey) {
        return getContentDatetimeStyle(entityId, fieldKey);
    }

    /** The column style of a "time", "date" or (otherwise) date-time field. */
    public CellStyle getDateCusStyle(String type, String entityId, String fieldKey) {
        if ("time".equalsIgnoreCase(type)) {
            return getContentTimeStyle(entityId, fieldKey);
        }
        if ("date".equalsIgnoreCase(type)) {
            return getContentDateStyle(entityId, fieldKey);
        }
        return getContentDatetimeStyle(entityId, fieldKey);
    }

    /** The display format configured on the field (metadata "displayFormat"), or "" when it has none. */
    public String getDisplayFormatString(String entityId, String fieldKey) {
        JSONObject field = fieldJson(entityId, fieldKey);
        String format = field == null ? null : field.getString("displayFormat");
        return format == null ? "" : format;
    }

    /** The date/time mask of the field (metadata "mask", else the default of its type); "" for other fields. */
    public String getMask(String entityId, String fieldKey) {
        JSONObject field = fieldJson(entityId, fieldKey);
        if (field == null) {
            return "";
        }
        String mask = field.getString("mask");
        if (mask != null && !mask.isEmpty()) {
            return mask;
        }
        String type = field.getString("type");
        if ("Date".equalsIgnoreCase(type)) {
            return DATE_MASK;
        }
        if ("DateTime".equalsIgnoreCase(type) || "CreateDate".equalsIgnoreCase(type)
                || "ModifyDate".equalsIgnoreCase(type)) {
            return DATETIME_MASK;
        }
        if ("Time".equalsIgnoreCase(type)) {
            return TIME_MASK;
        }
        return "";
    }

    /** Whether the field hides trailing zeros of its scale (metadata "noDisplayScaleZero"). */
    public boolean getNoDisplayScaleZero(String entityId, String fieldKey) {
        JSONObject field = fieldJson(entityId, fieldKey);
        return field != null && field.getBooleanValue("noDisplayScaleZero");
    }

    private String maskOr(String entityId, String fieldKey, String defaultMask) {
        JSONObject field = fieldJson(entityId, fieldKey);
        String mask = field == null ? null : field.getString("mask");
        return mask == null || mask.isEmpty() ? defaultMask : mask;
    }

    /** The metadata JSON of the field in the entity (or, when not named, the workbook's entities). */
    private JSONObject fieldJson(String entityId, String fieldKey) {
        if (fieldKey == null) {
            return null;
        }
        Set<String> owners = new LinkedHashSet<>();
        if (entityId != null) {
            owners.add(entityId);
        }
        owners.addAll(entityIds);
        for (String owner : owners) {
            JSONObject json = Meta.json(owner);
            if (json == null) {
                continue;
            }
            List<JSONObject> fields = new ArrayList<>(Meta.list(json, "fields"));
            for (JSONObject entry : Meta.entries(owner)) {
                fields.addAll(Meta.list(entry, "fields"));
            }
            for (JSONObject field : fields) {
                if (fieldKey.equals(field.getString("key"))) {
                    return field;
                }
            }
        }
        return null;
    }

    /** Formats the value with an Excel-style number format such as "#,##0.00" or "0.0%". */
    public String parseDecimal(String format, BigDecimal value) {
        if (value == null) {
            return "";
        }
        if (format == null || format.isEmpty() || "General".equalsIgnoreCase(format)) {
            return value.toPlainString();
        }
        DecimalFormat decimalFormat = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.ROOT));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }
}

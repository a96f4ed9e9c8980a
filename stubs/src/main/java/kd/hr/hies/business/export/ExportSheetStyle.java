// Stand-in for the platform class kd.hr.hies.business.export.ExportSheetStyle, written from this project's calls.
package kd.hr.hies.business.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The cell styles of one export/template workbook. The sheet-wide styles are created from the
 * workbook; the per-field formats (masks, display formats, scales) come from the field metadata of
 * the entities the styles were built for.
 */
public class ExportSheetStyle {

    private static final String TEXT_FORMAT = "@";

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

    public CellStyle getContentDecimalStyle(String entityId, String fieldKey, Map<String, Object> dataMap) {
        throw new UnsupportedOperationException("ExportSheetStyle.getContentDecimalStyle");
    }

    public CellStyle getDefContentDecimalStyle(String entityId, String fieldKey, Map<String, Object> dataMap) {
        throw new UnsupportedOperationException("ExportSheetStyle.getDefContentDecimalStyle");
    }

    public CellStyle getContentTimeStyle(String entityId, String fieldKey) {
        throw new UnsupportedOperationException("ExportSheetStyle.getContentTimeStyle");
    }

    public CellStyle getContentDateStyle(String entityId, String fieldKey) {
        throw new UnsupportedOperationException("ExportSheetStyle.getContentDateStyle");
    }

    public CellStyle getContentDatetimeStyle(String entityId, String fieldKey) {
        throw new UnsupportedOperationException("ExportSheetStyle.getContentDatetimeStyle");
    }

    public CellStyle getDefContentDateStyle(String entityId, String fieldKey) {
        throw new UnsupportedOperationException("ExportSheetStyle.getDefContentDateStyle");
    }

    public CellStyle getDefContentDatetimeStyle(String entityId, String fieldKey) {
        throw new UnsupportedOperationException("ExportSheetStyle.getDefContentDatetimeStyle");
    }

    public CellStyle getDateCusStyle(String type, String entityId, String fieldKey) {
        throw new UnsupportedOperationException("ExportSheetStyle.getDateCusStyle");
    }

    /** The display format configured on the field, or blank when it has none. */
    public String getDisplayFormatString(String entityId, String fieldKey) {
        throw new UnsupportedOperationException("ExportSheetStyle.getDisplayFormatString");
    }

    /** The date/time mask configured on the field's control. */
    public String getMask(String entityId, String fieldKey) {
        throw new UnsupportedOperationException("ExportSheetStyle.getMask");
    }

    /** Whether the field hides trailing zeros of its scale. */
    public boolean getNoDisplayScaleZero(String entityId, String fieldKey) {
        throw new UnsupportedOperationException("ExportSheetStyle.getNoDisplayScaleZero");
    }

    /** Formats the value with an Excel-style number format such as "#,##0.00" or "0.0%". */
    public String parseDecimal(String format, BigDecimal value) {
        if (value == null) {
            return "";
        }
        if (format == null || format.isEmpty() || "General".equalsIgnoreCase(format)) {
            return value.toPlainString();
        }
        DecimalFormat decimalFormat = new DecimalFormat(format);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }
}

// Stand-in for the platform class kd.hr.hies.business.impt.GenImportTplHeaderWriter, written from this project's calls.
package kd.hr.hies.business.impt;

import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;

public class GenImportTplHeaderWriter {

    private static final int COLUMN_WIDTH = 10000;

    private GenImportTplHeaderWriter() {
    }

    /** Excel column label of a 1-based column number: 1 gives "A", 27 gives "AA". */
    public static String getColumnLabel(int columnNumber) {
        return HIESUtil.tranDecimalToBase26(columnNumber);
    }

    /**
     * Writes one reference sheet of base data: a header row (number, name, or "number##name",
     * number, name when the combined text is set; then the extra columns) and one row per record.
     */
    public static void writeHeaderForBaseDataF7(SXSSFWorkbook wb, String sheetNamePrefix, F7BdWriteFormat format,
            ExportSheetStyle styles) {
        String prefix = sheetNamePrefix == null ? "" : sheetNamePrefix;
        String sheetName = HIESUtil.getLegalSheetName(prefix + format.getSheetName(), null);
        sheetName = MethodUtil.checkSheetRepeatName(sheetName, sheetName, 0, wb);
        SXSSFSheet sheet = wb.createSheet(sheetName);

        boolean withNumberAndName = format.getHeadNumberAndNameText() != null
                && !format.getHeadNumberAndNameText().isEmpty();
        CellStyle headStyle = styles.getExportTitleStyle();
        CellStyle textStyle = styles.getTextStyle();

        SXSSFRow headRow = ExcelUtil.getRow(sheet, 0);
        int col = 0;
        if (withNumberAndName) {
            ExcelUtil.createCell(wb, headRow, col++, headStyle).setCellValue(format.getHeadNumberAndNameText());
        }
        ExcelUtil.createCell(wb, headRow, col++, headStyle).setCellValue(format.getHeadNumberText());
        ExcelUtil.createCell(wb, headRow, col++, headStyle).setCellValue(format.getHeadNameText());
        if (format.getExtColMap() != null) {
            for (String extName : format.getExtColMap().keySet()) {
                ExcelUtil.createCell(wb, headRow, col++, headStyle).setCellValue(extName);
            }
        }
        for (int i = 0; i < col; i++) {
            sheet.setColumnWidth(i, COLUMN_WIDTH);
        }

        List<String> numbers = format.getNumberValList();
        if (numbers == null) {
            return;
        }
        List<String> names = format.getNameValList();
        List<String> numberAndNames = format.getNumberAndNameValList();
        for (int i = 0; i < numbers.size(); i++) {
            SXSSFRow row = ExcelUtil.getRow(sheet, i + 1);
            int c = 0;
            if (withNumberAndName) {
                ExcelUtil.createCell(wb, row, c++, textStyle).setCellValue(valueAt(numberAndNames, i));
            }
            ExcelUtil.createCell(wb, row, c++, textStyle).setCellValue(numbers.get(i));
            ExcelUtil.createCell(wb, row, c++, textStyle).setCellValue(valueAt(names, i));
            if (format.getExtColMap() != null) {
                for (List<Object> values : format.getExtColMap().values()) {
                    Object value = values == null || i >= values.size() ? null : values.get(i);
                    ExcelUtil.createCell(wb, row, c++, textStyle).setCellValue(value == null ? "" : value.toString());
                }
            }
        }
    }

    private static String valueAt(List<String> list, int index) {
        return list == null || index >= list.size() ? "" : list.get(index);
    }
}

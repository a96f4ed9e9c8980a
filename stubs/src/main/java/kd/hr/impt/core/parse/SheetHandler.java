// Stand-in for the platform class kd.hr.impt.core.parse.SheetHandler, written from this project's calls.
package kd.hr.impt.core.parse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the XML of one worksheet at a time (the reader sets the sheet name before each
 * sheet). Rows are handed to {@link #handleRow(ParsedRow)} as they end; cells carry their text
 * (shared strings resolved, numbers formatted by their style). When a sheet's document ends, its
 * data validations and the comments collected for the workbook go to the hooks
 * {@link #handleDataValidation(Set)} and {@link #handleSheetComments(Map)}.
 * <p>
 * For subclasses that write a copy of the sheets into a streaming workbook there are helpers:
 * {@link #initBook} creates the target sheet and passes each row of an effective sheet to
 * {@link #handleSheet} (rows of the other sheets, such as drop-down data sheets, are copied as they
 * are), {@link #handleCorrectRow} copies a row with its values and styles, and columns are moved by
 * {@link #countIndex(int)} (for example to make room for a result column).
 */
public abstract class SheetHandler extends DefaultHandler {

    private static final String MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    /** Columns beyond this are not given column widths or styles. */
    private static final int MAX_STYLED_COLUMNS = 1024;

    /** Whether the current sheet already has a result column in front (set by subclasses). */
    protected boolean hasErrorRow;
    /** Set by subclasses to stop the reader before the next sheet. */
    protected boolean interrupt;

    private List<String> effectSheetNames;
    private List<String> allSheetNames;
    private SharedStringsTable sharedStringsTable;
    private StylesTable stylesTable;
    private String currentSheetName;
    private final Map<String, CommentsTable> sheetComments = new LinkedHashMap<>();
    private final DataFormatter dataFormatter = new DataFormatter();

    // state of the sheet being parsed
    private ParsedRow rowHolder = new ParsedRow(-1);
    private int colCount;
    private int rowCount;
    private final Set<CellValidation> validations = new LinkedHashSet<>();
    private final List<ColumnDef> columnDefs = new ArrayList<>();

    // state of the cell / validation being parsed
    private int cellCol = -1;
    private String cellType;
    private int cellStyle = -1;
    private String cellValue;
    private final StringBuilder text = new StringBuilder();
    private boolean inValue;
    private boolean inInlineString;
    private boolean inInlineText;
    private boolean inPhonetic;
    private CellValidation validation;
    private boolean inFormula1;
    private boolean inFormula2;

    public SheetHandler() {
    }

    /** Called for every parsed row of the current sheet (empty rows only when isSkipEmptyRow() is false). */
    public abstract void handleRow(ParsedRow row);

    /** Whether rows without any value are left out; true by default. */
    protected boolean isSkipEmptyRow() {
        return true;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public void setAllSheetNames(List<String> allSheetNames) {
        this.allSheetNames = allSheetNames;
    }

    public List<String> getAllSheetNames() {
        return allSheetNames;
    }

    public void setSharedStringsTable(SharedStringsTable sharedStringsTable) {
        this.sharedStringsTable = sharedStringsTable;
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setCurrentSheetName(String currentSheetName) {
        this.currentSheetName = currentSheetName;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** Keeps the comments of a sheet until the next call of handleSheetComments(Map). */
    public void addSheetComments(String sheetName, CommentsTable comments) {
        sheetComments.put(sheetName, comments);
    }

    /** The row being parsed (before the first row of a sheet: row number -1). */
    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    /** Number of columns of the current sheet (last column with a cell + 1). */
    public int getColCount() {
        return colCount;
    }

    /** Number of rows written to the target of the current sheet (last written row + 1). */
    public int getRowCount() {
        return rowCount;
    }

    // ------------------------------------------------------------------ SAX

    @Override
    public void startDocument() throws SAXException {
        rowHolder = new ParsedRow(-1);
        colCount = 0;
        rowCount = 0;
        hasErrorRow = false;
        validations.clear();
        columnDefs.clear();
        validation = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (!isMainNamespace(uri)) {
            return;
        }
        String tag = tagName(localName, qName);
        switch (tag) {
            case "row":
                startRow(attributes);
                break;
            case "c":
                startCell(attributes);
                break;
            case "v":
                inValue = true;
                text.setLength(0);
                break;
            case "is":
                inInlineString = true;
                text.setLength(0);
                break;
            case "rPh":
                inPhonetic = true;
                break;
            case "t":
                inInlineText = inInlineString && !inPhonetic;
                break;
            case "col":
                columnDefs.add(new ColumnDef(attributes));
                break;
            case "dataValidation":
                validation = new CellValidation(attributes);
                break;
            case "formula1":
                inFormula1 = validation != null;
                text.setLength(0);
                break;
            case "formula2":
                inFormula2 = validation != null;
                text.setLength(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (inValue || inInlineText || inFormula1 || inFormula2) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (!isMainNamespace(uri)) {
            return;
        }
        String tag = tagName(localName, qName);
        switch (tag) {
            case "v":
                inValue = false;
                cellValue = text.toString();
                break;
            case "t":
                inInlineText = false;
                break;
            case "rPh":
                inPhonetic = false;
                break;
            case "is":
                inInlineString = false;
                cellValue = text.toString();
                break;
            case "c":
                endCell();
                break;
            case "row":
                endRow();
                break;
            case "formula1":
                if (inFormula1) {
                    validation.formula1 = text.toString();
                }
                inFormula1 = false;
                break;
            case "formula2":
                if (inFormula2) {
                    validation.formula2 = text.toString();
                }
                inFormula2 = false;
                break;
            case "dataValidation":
                if (validation != null) {
                    validations.add(validation);
                }
                validation = null;
                break;
            default:
                break;
        }
    }

    /** Ends the sheet: its data validations and the kept comments go to the hooks (effective sheets only). */
    @Override
    public void endDocument() throws SAXException {
        if (isEffectSheet()) {
            handleDataValidation(validations);
            handleSheetComments(sheetComments);
        }
    }

    private void startRow(Attributes attributes) {
        String r = attributes.getValue("r");
        int rowNum = r == null ? rowHolder.getRowNum() + 1 : Integer.parseInt(r) - 1;
        ParsedRow row = new ParsedRow(rowNum);
        row.hideRow = isTrue(attributes.getValue("hidden"));
        String height = attributes.getValue("ht");
        if (height != null && isTrue(attributes.getValue("customHeight"))) {
            row.height = Float.valueOf(height);
        }
        rowHolder = row;
        cellCol = -1;
    }

    private void startCell(Attributes attributes) {
        String ref = attributes.getValue("r");
        cellCol = ref == null ? cellCol + 1 : new CellReference(ref).getCol();
        cellType = attributes.getValue("t");
        String style = attributes.getValue("s");
        cellStyle = style == null ? -1 : Integer.parseInt(style);
        cellValue = null;
    }

    private void endCell() {
        String shown = cellValue == null ? null : cellText(cellValue);
        rowHolder.cells.put(cellCol, new CellContent(cellType, cellValue, shown, cellStyle));
        if (shown != null) {
            rowHolder.data.put(cellCol, shown);
        }
        cellValue = null;
    }

    private void endRow() {
        ParsedRow row = rowHolder;
        if (!row.cells.isEmpty()) {
            colCount = Math.max(colCount, row.cells.lastKey() + 1);
        }
        if (isSkipEmptyRow() && row.isEmpty()) {
            return;
        }
        handleRow(row);
    }

    private String cellText(String raw) {
        String type = cellType == null ? "n" : cellType;
        switch (type) {
            case "s":
                if (sharedStringsTable == null) {
                    return raw;
                }
                return sharedStringsTable.getItemAt(Integer.parseInt(raw.trim())).getString();
            case "b":
                return "1".equals(raw.trim()) || "true".equalsIgnoreCase(raw.trim()) ? "TRUE" : "FALSE";
            case "n":
                return formatNumber(raw);
            default:
                return raw;
        }
    }

    private String formatNumber(String raw) {
        double number;
        try {
            number = Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            return raw;
        }
        int formatIndex = 0;
        String formatString = null;
        if (stylesTable != null && cellStyle >= 0 && cellStyle < stylesTable.getNumCellStyles()) {
            XSSFCellStyle style = stylesTable.getStyleAt(cellStyle);
            formatIndex = style.getDataFormat();
            formatString = style.getDataFormatString();
        }
        if (formatString == null) {
            formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
        }
        if (formatString == null) {
            formatString = "General";
        }
        return dataFormatter.formatRawCellContents(number, formatIndex, formatString);
    }

    private boolean isEffectSheet() {
        return effectSheetNames == null || effectSheetNames.contains(currentSheetName);
    }

    private static boolean isMainNamespace(String uri) {
        return uri == null || uri.isEmpty() || MAIN_NS.equals(uri);
    }

    private static String tagName(String localName, String qName) {
        if (localName != null && !localName.isEmpty()) {
            return localName;
        }
        int colon = qName.indexOf(':');
        return colon < 0 ? qName : qName.substring(colon + 1);
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    // ------------------------------------------------------------------ hooks

    /** Gives a row of an effective sheet its place in the target sheet; by default a plain copy. */
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sheet,
                            Map<Integer, CellStyle> stylesMap, boolean isAllData) {
        handleCorrectRow(parsedRow, workbook, sheet, stylesMap, parsedRow.getRowNum(), isAllData);
    }

    /** The data validations of the sheet that just ended; nothing by default. */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    /** The comments kept so far, by sheet name, when a sheet ends; nothing by default. */
    public void handleSheetComments(Map<String, CommentsTable> comments) {
    }

    /** Target column of a source column; unchanged by default. */
    protected int countIndex(int index) {
        return index;
    }

    // ------------------------------------------------------------------ workbook helpers

    /** Puts the style of the result column under key -1. */
    public void initStylesMap(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        stylesMap.put(-1, style);
    }

    /**
     * Creates (once) the target sheet of the current sheet and places the row: rows of effective
     * sheets go through handleSheet, rows of other sheets are copied unchanged.
     */
    public void initBook(SXSSFWorkbook workbook, Map<String, SXSSFSheet> sheetsMap, Map<Integer, CellStyle> stylesMap,
                         ParsedRow parsedRow, boolean isAllData) {
        SXSSFSheet sheet = sheetsMap.computeIfAbsent(currentSheetName, workbook::createSheet);
        if (isEffectSheet()) {
            handleSheet(parsedRow, workbook, sheet, stylesMap, isAllData);
        } else {
            copyRow(parsedRow, workbook, sheet, stylesMap, parsedRow.getRowNum(), false);
        }
    }

    /** The row at the index, created when missing. */
    public SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        rowCount = Math.max(rowCount, rowIndex + 1);
        return row;
    }

    /** The cell of the result column (the first one) of the row, created when missing. */
    public SXSSFCell getCell(SXSSFRow row) {
        SXSSFCell cell = row.getCell(0);
        return cell != null ? cell : row.createCell(0);
    }

    /**
     * Copies the values and styles of the parsed row into the target row rowIndex, columns moved by
     * countIndex; cells already present in the target row are kept.
     */
    public void handleCorrectRow(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sheet,
                                 Map<Integer, CellStyle> stylesMap, int rowIndex, boolean isAllData) {
        copyRow(parsedRow, workbook, sheet, stylesMap, rowIndex, true);
    }

    private void copyRow(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sheet,
                         Map<Integer, CellStyle> stylesMap, int rowIndex, boolean moveColumns) {
        SXSSFRow target = getRow(sheet, rowIndex);
        if (parsedRow.isHideRow()) {
            target.setZeroHeight(true);
        }
        if (parsedRow.height != null) {
            target.setHeightInPoints(parsedRow.height);
        }
        for (Map.Entry<Integer, CellContent> entry : parsedRow.cells.entrySet()) {
            int col = moveColumns ? countIndex(entry.getKey()) : entry.getKey();
            if (target.getCell(col) != null) {
                continue;
            }
            SXSSFCell cell = target.createCell(col);
            CellContent content = entry.getValue();
            writeValue(cell, content);
            CellStyle style = targetStyle(workbook, stylesMap, content.style);
            if (style != null) {
                cell.setCellStyle(style);
            }
        }
    }

    private static void writeValue(SXSSFCell cell, CellContent content) {
        if (content.raw == null) {
            return;
        }
        String type = content.type == null ? "n" : content.type;
        if ("n".equals(type)) {
            try {
                cell.setCellValue(Double.parseDouble(content.raw));
                return;
            } catch (NumberFormatException e) {
                cell.setCellValue(content.raw);
                return;
            }
        }
        if ("b".equals(type)) {
            cell.setCellValue("TRUE".equals(content.text));
            return;
        }
        cell.setCellValue(content.text);
    }

    private CellStyle targetStyle(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap, int sourceStyle) {
        if (sourceStyle < 0 || stylesTable == null || sourceStyle >= stylesTable.getNumCellStyles()) {
            return null;
        }
        return stylesMap.computeIfAbsent(sourceStyle, idx -> {
            CellStyle style = workbook.createCellStyle();
            style.cloneStyleFrom(stylesTable.getStyleAt(idx));
            return style;
        });
    }

    /**
     * Merges the ranges ("A1:C2") in the target sheet, one column to the right when a result column
     * is added (no result column yet and one needed).
     */
    public void handleMergeCells(SXSSFSheet sheet, List<String> mergeCells, boolean hasErrorRow,
                                 boolean needErrorColumn) {
        if (mergeCells == null) {
            return;
        }
        int shift = !hasErrorRow && needErrorColumn ? 1 : 0;
        for (String ref : mergeCells) {
            CellRangeAddress range = CellRangeAddress.valueOf(ref);
            range.setFirstColumn(range.getFirstColumn() + shift);
            range.setLastColumn(range.getLastColumn() + shift);
            if (range.getNumberOfCells() < 2) {
                continue;
            }
            try {
                sheet.addMergedRegion(range);
            } catch (IllegalStateException | IllegalArgumentException e) {
                // overlaps a range merged before: keep the first one
            }
        }
    }

    /** Gives the target columns the widths, hidden flags and default styles of the source columns. */
    public void handleDataColStyle(SXSSFWorkbook workbook, SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap,
                                   boolean hasErrorRow) {
        for (ColumnDef def : columnDefs) {
            int last = Math.min(def.max, MAX_STYLED_COLUMNS);
            for (int col = def.min; col <= last; col++) {
                int target = countIndex(col - 1);
                if (def.width != null) {
                    sheet.setColumnWidth(target, (int) Math.min(255 * 256, Math.round(def.width * 256)));
                }
                if (def.hidden) {
                    sheet.setColumnHidden(target, true);
                }
                CellStyle style = targetStyle(workbook, stylesMap, def.style);
                if (style != null) {
                    sheet.setDefaultColumnStyle(target, style);
                }
            }
        }
    }

    /** Adds the list validations to the target sheet of the current sheet, columns moved by countIndex. */
    public void handleValidations(Set<CellValidation> cellValidations, Map<String, SXSSFSheet> sheetsMap) {
        SXSSFSheet sheet = sheetsMap.get(currentSheetName);
        if (sheet == null || cellValidations == null) {
            return;
        }
        DataValidationHelper helper = sheet.getDataValidationHelper();
        for (CellValidation cv : cellValidations) {
            if (!"list".equals(cv.type) || cv.formula1 == null || cv.sqref == null) {
                continue;
            }
            DataValidationConstraint constraint;
            String formula = cv.formula1.trim();
            if (formula.startsWith("\"") && formula.endsWith("\"") && formula.length() >= 2) {
                constraint = helper.createExplicitListConstraint(formula.substring(1, formula.length() - 1).split(","));
            } else {
                constraint = helper.createFormulaListConstraint(formula);
            }
            CellRangeAddressList addresses = new CellRangeAddressList();
            for (String ref : cv.sqref.trim().split("\\s+")) {
                CellRangeAddress range = CellRangeAddress.valueOf(ref);
                addresses.addCellRangeAddress(range.getFirstRow(), countIndex(range.getFirstColumn()),
                    range.getLastRow(), countIndex(range.getLastColumn()));
            }
            DataValidation dv = helper.createValidation(constraint, addresses);
            dv.setSuppressDropDownArrow(cv.showDropDown);
            dv.setEmptyCellAllowed(cv.allowBlank);
            dv.setShowErrorBox(cv.showErrorMessage);
            if (cv.error != null || cv.errorTitle != null) {
                dv.createErrorBox(cv.errorTitle, cv.error);
            }
            dv.setShowPromptBox(cv.showInputMessage);
            if (cv.prompt != null || cv.promptTitle != null) {
                dv.createPromptBox(cv.promptTitle, cv.prompt);
            }
            sheet.addValidationData(dv);
        }
    }

    /**
     * Copies the kept comments that sit on source row nameRowIndex onto the name rows (by sheet
     * name), at the same column moved by countIndex.
     */
    protected void handleSheetComments(SXSSFWorkbook workbook, Map<String, SXSSFRow> nameRows, int nameRowIndex) {
        CreationHelper creationHelper = workbook.getCreationHelper();
        for (Map.Entry<String, SXSSFRow> entry : nameRows.entrySet()) {
            CommentsTable table = sheetComments.get(entry.getKey());
            if (table == null) {
                continue;
            }
            SXSSFRow nameRow = entry.getValue();
            SXSSFSheet sheet = nameRow.getSheet();
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            for (Iterator<CellAddress> it = table.getCellAddresses(); it.hasNext(); ) {
                CellAddress address = it.next();
                if (address.getRow() != nameRowIndex) {
                    continue;
                }
                XSSFComment source = table.findCellComment(address);
                int col = countIndex(address.getColumn());
                CellAddress targetAddress = new CellAddress(nameRow.getRowNum(), col);
                if (source == null || source.getString() == null || sheet.getCellComment(targetAddress) != null) {
                    continue;
                }
                ClientAnchor anchor = creationHelper.createClientAnchor();
                anchor.setRow1(nameRow.getRowNum());
                anchor.setCol1(col);
                anchor.setRow2(nameRow.getRowNum() + 4);
                anchor.setCol2(col + 3);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(creationHelper.createRichTextString(source.getString().getString()));
                if (source.getAuthor() != null) {
                    comment.setAuthor(source.getAuthor());
                }
                comment.setAddress(targetAddress);
            }
        }
    }

    /** Removes the target sheets without rows and hides those copied from non-effective sheets. */
    public void ignoreSheet(SXSSFWorkbook workbook) {
        for (int i = workbook.getNumberOfSheets() - 1; i >= 0; i--) {
            SXSSFSheet sheet = workbook.getSheetAt(i);
            if (sheet.getPhysicalNumberOfRows() == 0 && workbook.getNumberOfSheets() > 1) {
                workbook.removeSheetAt(i);
            }
        }
        if (effectSheetNames == null) {
            return;
        }
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            if (!effectSheetNames.contains(workbook.getSheetName(i)) && workbook.getNumberOfSheets() > 1) {
                if (workbook.getActiveSheetIndex() == i) {
                    continue;
                }
                workbook.setSheetHidden(i, true);
            }
        }
    }

    // ------------------------------------------------------------------ types

    /** One parsed row: its 0-based number, its cell texts by 0-based column, and whether it is hidden. */
    public static class ParsedRow {
        private final int rowNum;
        private boolean hideRow;
        private Float height;
        private final Map<Integer, String> data = new LinkedHashMap<>();
        private final TreeMap<Integer, CellContent> cells = new TreeMap<>();

        public ParsedRow(int rowNum) {
            this.rowNum = rowNum;
        }

        public int getRowNum() {
            return rowNum;
        }

        /** Texts of the cells that have a value, by column. */
        public Map<Integer, String> getData() {
            return data;
        }

        public String get(int col) {
            return data.get(col);
        }

        public boolean isHideRow() {
            return hideRow;
        }

        private boolean isEmpty() {
            for (String value : data.values()) {
                if (value != null && !value.trim().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    /** A data validation of the sheet as read from its XML. */
    public static class CellValidation {
        private final String type;
        private final String sqref;
        private final boolean allowBlank;
        private final boolean showDropDown;
        private final boolean showErrorMessage;
        private final boolean showInputMessage;
        private final String errorTitle;
        private final String error;
        private final String promptTitle;
        private final String prompt;
        private String formula1;
        private String formula2;

        private CellValidation(Attributes attributes) {
            String t = attributes.getValue("type");
            this.type = t == null ? "none" : t;
            this.sqref = attributes.getValue("sqref");
            this.allowBlank = isTrue(attributes.getValue("allowBlank"));
            this.showDropDown = isTrue(attributes.getValue("showDropDown"));
            this.showErrorMessage = isTrue(attributes.getValue("showErrorMessage"));
            this.showInputMessage = isTrue(attributes.getValue("showInputMessage"));
            this.errorTitle = attributes.getValue("errorTitle");
            this.error = attributes.getValue("error");
            this.promptTitle = attributes.getValue("promptTitle");
            this.prompt = attributes.getValue("prompt");
        }
    }

    private static final class CellContent {
        private final String type;
        private final String raw;
        private final String text;
        private final int style;

        private CellContent(String type, String raw, String text, int style) {
            this.type = type;
            this.raw = raw;
            this.text = text;
            this.style = style;
        }
    }

    private static final class ColumnDef {
        private final int min;
        private final int max;
        private final Double width;
        private final boolean hidden;
        private final int style;

        private ColumnDef(Attributes attributes) {
            this.min = Integer.parseInt(attributes.getValue("min"));
            this.max = Integer.parseInt(attributes.getValue("max"));
            String w = attributes.getValue("width");
            this.width = w == null ? null : Double.valueOf(w);
            this.hidden = isTrue(attributes.getValue("hidden"));
            String s = attributes.getValue("style");
            this.style = s == null ? -1 : Integer.parseInt(s);
        }
    }
}

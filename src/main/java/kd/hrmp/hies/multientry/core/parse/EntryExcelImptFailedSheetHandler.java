/*
 * Builds a workbook of the rows that failed import, streamed sheet by sheet from the uploaded
 * file. handleRow passes each parsed row to the inherited initBook. handleSheet then copies the
 * rows up to the field-name row, adds an "import result" header in column 0, and keeps a data row
 * only when the import log holds an error for it, writing those rows packed together below the
 * field-name row with the message in column 0. fieldNameIndex is shared state: it is reset per
 * sheet and then advanced as the next free output row. When the last sheet's document ends, unused
 * sheets are dropped, the workbook is uploaded, and its URL is stored in the context and the
 * "hies" app cache.
 */
package kd.hrmp.hies.multientry.core.parse;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.xml.sax.SAXException;

public class EntryExcelImptFailedSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryExcelImptFailedSheetHandler.class);
    private final EntryImportContext importContext;
    /**
     * Streaming workbook that keeps only a window of recent rows in memory and flushes older rows
     * to temporary files, which dispose() later removes.
     */
    private final SXSSFWorkbook sxssfWorkbook;
    private final Map<String, SXSSFSheet> sheetsMap = new HashMap<>();
    /**
     * Keyed by an int; key -1 holds the style for the error-message column.
     */
    private final Map<Integer, CellStyle> stylesMap = new HashMap<>();
    // 一个sheet的字段填写说明只有一个。
    private final Map<String, SXSSFRow> nameRowsMap = new HashMap<>();
    /**
     * At row 0 of a sheet this is set to the sheet's data start row minus 2; after the field-name
     * row it becomes the write cursor for error rows, e.g. start row 6 gives 4, and the first
     * error row lands on 5.
     */
    private int fieldNameIndex = 4;
    private boolean currentSheetNeedErrorColum = true;

    public EntryExcelImptFailedSheetHandler(EntryImportContext importContext) {
        this.importContext = importContext;
        sxssfWorkbook = new SXSSFWorkbook(5000);
        initStylesMap(sxssfWorkbook, stylesMap);
    }

    @Override
    public void handleRow(ParsedRow currentRow) {
        initBook(sxssfWorkbook, sheetsMap, stylesMap, currentRow, false);
    }

    @Override
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet,
        Map<Integer, CellStyle> stylesMap, boolean isAllData) {
        ImportLog importLog = importContext.getImportLog();
        // 获取当前sheet的错误数据
        ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog =
            importLog.getRowErrors().get(getCurrentSheetName());
        // 当前sheet是否需要有错误列
        currentSheetNeedErrorColum = isAllData || errorLog != null && errorLog.size() != 0;
        int currRowNum = parsedRow.getRowNum();
        // Per-sheet setup runs on row 0 so that fieldNameIndex and hasErrorRow are current before
        // the field-name row arrives.
        if (currRowNum == 0) {
            // 字段名行位于数据起始行之前两行
            fieldNameIndex = importContext.getSheetStartRowNumMap().get(getCurrentSheetName()) - 2;
            // 当前sheet是否具有错误行
            hasErrorRow = StringUtils.isEmpty(HIESUtil.getSplitValue(parsedRow.get(0)));
            handleMergeCells(sxssfSheet, importContext.getMergeCellList().get(getCurrentSheetName()),
                hasErrorRow, currentSheetNeedErrorColum);
            handleDataColStyle(workbook, sxssfSheet, stylesMap, hasErrorRow);
        }
        if (currRowNum == fieldNameIndex) {
            // 固定位置取得字段名行
            SXSSFRow curRow = getRow(sxssfSheet, currRowNum);
            curRow.setHidden(parsedRow.isHideRow());
            nameRowsMap.put(getCurrentSheetName(), curRow);
            // 是否需要错误列
            if (currentSheetNeedErrorColum) {
                SXSSFCell cell = curRow.createCell(0);
                cell.setCellValue(ResManager.loadKDString("导入结果",
                    HiesEntryRes.ExcelImportFailedSheetHandler_0.resId(), "hrmp-hies-multientry"));
                // POI widths are in 1/256 of a character, so 100 * 128 = 12800 is about 50
                // characters.
                sxssfSheet.setColumnWidth(0, 100 * 128);
            }
        } else if (currRowNum > fieldNameIndex) {
            // 处理错误行
            int curLine = writeErrCell(sxssfSheet, stylesMap, currRowNum, errorLog, parsedRow);
            // A row with no logged error is dropped from the output; rows before the field-name
            // row skip this branch and keep their own row number.
            if (curLine < 0) {
                return;
            }
            // The row is copied to its packed output position rather than its source position.
            currRowNum = curLine;
        }
        // 处理正常行
        handleCorrectRow(parsedRow, workbook, sxssfSheet, stylesMap, currRowNum, false);
    }

    private int writeErrCell(SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap, int currRowNum,
        ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog, ParsedRow parsedRow) {
        // Log keys are the parsed row number plus one, e.g. parsed row 5 is looked up under 6.
        ImportRowErrorLog rowErrLog = errorLog == null ? null : errorLog.get(currRowNum + 1);
        if (rowErrLog != null) {
            String mergeLogStr;
            // Truncating to 3996 characters and appending "..." gives 3999 characters, below the
            // 4000 threshold.
            if (rowErrLog.getMsg().length() > 4000) {
                mergeLogStr = rowErrLog.getMsg().substring(0, 3996);
                mergeLogStr = mergeLogStr.concat("...");
            } else {
                mergeLogStr = rowErrLog.getMsg();
            }
            // 从当前位置挪一行
            SXSSFRow curRow = getRow(sheet, ++fieldNameIndex);
            curRow.setHidden(parsedRow.isHideRow());
            SXSSFCell cell = getCell(curRow);
            currRowNum = fieldNameIndex;
            cell.setCellValue(mergeLogStr);
            // -1为错误列样式
            cell.setCellStyle(stylesMap.get(-1));
        } else {
            return -1;
        }
        return currRowNum;
    }

    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        handleValidations(cellValidations, sheetsMap);
    }

    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        // 处理字段填写说明
        handleSheetComments(sxssfWorkbook, nameRowsMap, 4);
        if (comments != null) {
            // 清空已处理的批注
            comments.clear();
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        XSSFSheet sheet = sxssfWorkbook.getXSSFWorkbook().getSheet(getCurrentSheetName());
        if (sheet != null) {
            CTWorksheet ctSheet =
                sxssfWorkbook.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();
            // Without an existing leading column, the width gets one extra column for the inserted
            // result column; HIESUtil.tranDecimalToBase26 turns the count into the column letters
            // of the used-range reference.
            String ref = HIESUtil.tranDecimalToBase26(hasErrorRow ? getColCount() : getColCount() + 1);
            ctSheet.getDimension().setRef("A1:".concat(ref).concat(String.valueOf(getRowCount())));
        }
        // 判断最后一个sheet，并删除那些未生成数据的sheet
        String lastsheet = getAllSheetNames().get(getAllSheetNames().size() - 1);
        if (getCurrentSheetName().equals(lastsheet)) {
            ignoreSheet(sxssfWorkbook);
            try {
                generateFileUrl(sxssfWorkbook);
                writeUrlCache();
            } catch (IOException ioException) {
                LOGGER.error("EntryExcelImptFailedSheetHandler_endDocument() ioException:{}",
                    ioException.getMessage());
            }
        }
    }

    private void writeUrlCache() {
        IHRAppCache cache = HRAppCache.get("hies");
        // The cache entry maps "errorFileData" to the uploaded URL, stored under the task's import
        // cache path "urls".
        Map<String, String> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("errorFileData", importContext.getErrorFileForErrorData());
        cache.put(
            MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskid()), ImportCacheKeyType.IMPORT,
                "urls"),
            customData);
    }

    // 生成附件文件地址
    private void generateFileUrl(SXSSFWorkbook workbook) throws IOException {
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        try (OutputStream fos = new FileOutputStream(temp);
            FileInputStream fis = new FileInputStream(temp)) {
            workbook.write(fos);
            String firstFileName = ResManager.loadKDString("导入失败_",
                HiesEntryRes.ExcelImportFailedSheetHandler_6.resId(), "hrmp-hies-multientry");
            LocalDate now = LocalDate.now();
            // Only the text before the first dot of the uploaded name is kept, e.g.
            // "staff.data.xlsx" on March 3 gives the prefix plus "staff_0303.xlsx".
            String fileName =
                firstFileName.concat(importContext.getFileName().split("\\.")[0]).concat("_")
                    .concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()))
                    .concat(".xlsx");
            RequestContext rc = RequestContext.getOrCreate();
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(),
                importContext.getServiceAppId(), importContext.getFormId() + UUID.randomUUID().toString(),
                fileName);
            String uploadUrl = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(fileName, path, fis));
            importContext.setErrorFileForErrorData(uploadUrl);
        } finally {
            // Runs whether or not the upload succeeded: removes SXSSF's temporary files, closes
            // the workbook, then deletes the local file, logging any failure of that delete.
            workbook.dispose();
            workbook.close();
            try {
                ImportFileUtil.deleteLocalTempFile(temp.getPath());
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        }
    }

    @Override
    protected int countIndex(int index) {
        if (!hasErrorRow && currentSheetNeedErrorColum) {
            index++;
        }
        return index;
    }
}

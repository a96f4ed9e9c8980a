/*
 * Builds the entry import failure report by reading the imported Excel file again in "fail" mode
 * through a failed-sheet handler bound to the import context. When the local copy is missing, the
 * file is downloaded first and the context's local path is updated, so the reader and the final
 * cleanup use the same file.
 */
package kd.hrmp.hies.multientry.core.report;

import java.io.File;
import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;
import kd.hrmp.hies.multientry.core.parse.EntryExcelImptFailedSheetHandler;
import kd.hrmp.hies.multientry.core.parse.EntryReportExcelReader;

/**
 * 单据体导入失败报告生成
 */
public class EntryReporter {

    private static final Log LOGGER = LogFactory.getLog(EntryReporter.class);
    private final EntryImportStarter entryImportStarter;

    public EntryReporter(EntryImportStarter starter) {
        this.entryImportStarter = starter;
    }

    /**
     * 本地文件不存在时先下载，再以失败方式读取文件，最后删除本地临时文件
     */
    public void genReport() {
        LOGGER.info("EntryReport_started.");
        EntryImportContext importContext = this.entryImportStarter.getImportContext();

        // Every Throwable is caught and logged, so genReport never throws to its caller and a
        // failed report only shows up in the log.
        try {
            EntryReportExcelReader excelReader;
            // 本地文件不存在时下载
            File file = new File(importContext.getFileLocalPath());
            if (!file.exists()) {
                String localPath = ImportFileUtil.downloadFile(importContext.getFilePath());
                importContext.setFileLocalPath(localPath);
                file = new File(localPath);
            }
            // 读excel文件
            excelReader = new EntryReportExcelReader(importContext);
            // "fail" selects FailReaderWay, so every named sheet is parsed together with its cell
            // comments, regardless of the effective sheet names.
            excelReader.read(file, new EntryExcelImptFailedSheetHandler(importContext), "fail");
            LOGGER.info("Reporter_end.");
        } catch (Throwable e) {
            LOGGER.error("Reporter-call() error:", e);
        } finally {
            // Cleanup runs on success and on failure, and deletes the path stored in the context,
            // which is the downloaded file when a download took place.
            try {
                ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
            } catch (IOException ex) {
                LOGGER.error("Reporter-deleteLocalTempFile() error:", ex);
            }
        }
    }
}

/*
 * Base for streaming xlsx writers: holds one SXSSF workbook, provides a row lookup that enforces
 * the xlsx row limit, and saves the workbook by writing it to a local temp file and uploading that
 * file to the temp file cache, which returns a URL. saveExcelFile closes and disposes the
 * workbook, so it is the last call on an instance.
 */
package kd.hrmp.hies.multientry.business.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hrmp.hies.multientry.common.HiesEntryRes;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Excel导出基类
 */
public abstract class ExcelWriter {

  private static final Log log = LogFactory.getLog(ExcelWriter.class);

  private static final String XLSX = ".xlsx";
  private static final int MAX_FILE_NAME_LENGTH = 50;

  protected SXSSFWorkbook wb;

  public ExcelWriter(boolean useSharedStringTable) {
    // Creates a new workbook that keeps 5000 rows in memory per sheet, compresses its temp files
    // and uses the shared string table only when asked.
    this.wb = new SXSSFWorkbook(null, 5000, true, useSharedStringTable);
  }

  public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
    // 1048576 is the xlsx row count; indexes start at 0, so 1048575 is the last index accepted.
    if (rowIndex >= 1048576) {
      String msg = ResManager.loadKDString(
          "本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。",
          HiesEntryRes.ExcelWriter_0.resId(), "hrmp-hies-multientry", new Object[0]);

      throw new KDBizException(String.format(Locale.ROOT, msg, 1048576));
    }

    // An existing row is returned as is, so several writers can add cells to the same row.
    SXSSFRow row = sheet.getRow(rowIndex);
    if (row == null) {
      row = sheet.createRow(rowIndex);
    }
    return row;
  }

  protected String saveExcelFile(String fileName, RequestContext requestContext)
      throws IOException {
    String result;
    File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
    try {
      // Try-with-resources closes the workbook and both streams; the input stream is opened before
      // writing but only read after write finishes, so the upload sees the whole file.
      try (
          SXSSFWorkbook workbook = wb;
          FileInputStream fis = new FileInputStream(temp);
          OutputStream fos = new FileOutputStream(temp);
      ) {

        workbook.write(fos);
        // dispose removes the streaming workbook's own temp files once it has been written out.
        workbook.dispose();
        result = uploadTempFile(fileName + XLSX, fis, requestContext);
      }
    } finally {
      // The local temp file is deleted whether or not the upload succeeded.
      ImportFileUtil.deleteLocalTempFile(temp.toPath().toString());
    }
    return result;
  }

  private String uploadTempFile(String fileName, InputStream in, RequestContext rc) {
    // Long names are cut before the extension; for example, a 60-character name ending in ".xlsx"
    // gives trimLength 10 and keeps the first 45 characters plus ".xlsx", 50 in total.
    if (fileName.length() > MAX_FILE_NAME_LENGTH) {
      //截取超过长度的子串
      int trimLength = fileName.length() - MAX_FILE_NAME_LENGTH;
      //文件名后缀
      int suffixIndex = fileName.lastIndexOf('.');
      String suffix = fileName.substring(suffixIndex);
      //不破坏后缀的情况下截取
      fileName = fileName.substring(0, fileName.length() - trimLength - suffix.length())+ suffix;
    }
    log.info("uploadTempFile_fileName=".concat(fileName));
    // The caller's client context path is copied into the current context before the cache builds
    // the full URL.
    if (rc != null) {
      RequestContext.get().setClientFullContextPath(rc.getClientFullContextPath());
    }

    TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    String tpmId = fileName;
    // The file name is used as the cache id, with 60 passed as the timeout.
    String url = tempFileCache.saveAsFullUrl(tpmId, in, 60);
    log.info("uploadTempFile_url=".concat(url));
    return url;
  }
}

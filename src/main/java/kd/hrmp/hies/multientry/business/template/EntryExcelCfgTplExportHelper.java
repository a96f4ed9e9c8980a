/*
 * Exports the rows of each entry grid on a form view into that entry's data sheet. writeData takes
 * the context, header formats, sheet names and styles from mapParam. For each entry it uses the
 * selected rows, or all filtered rows when none are usable, and converts each column with
 * EntryExcelGenerateHelper.convertData. It then passes the rows to user plugins in a
 * "beforeWriteData" event and writes what they return through writeDataCell. Progress and a stop
 * flag are exchanged through the "hies" app cache under task-specific paths. The number of chosen
 * rows is finally stored as "totalRow".
 */
package kd.hrmp.hies.multientry.business.template;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * @description 实体导出
 */
public class EntryExcelCfgTplExportHelper {

  private static final Log log = LogFactory.getLog(EntryExcelCfgTplExportHelper.class);

  /**
   * 将各分录选中行（无选中行时为全部过滤行）写入对应的数据页
   *
   * @param wb       模板文件
   * @param mapParam 导出参数，写入完成后放入总行数 totalRow
   */
  public static void writeData(SXSSFWorkbook wb, Map<String, Object> mapParam)
      throws ParseException {
    // mapParam must hold "exportContext", "entryHeaderWriterFormats", "dataSheetName" and
    // "styles", and the context must carry an entity id, a form view and a task id.
    EntryExportContext exportContext = (EntryExportContext) mapParam.get("exportContext");
    String entityId = exportContext.getEntityId();

    @SuppressWarnings("unchecked")
    Map<String, List<KeyValue>> entryHeaderWriterFormats = (Map) mapParam.get(
        "entryHeaderWriterFormats");

    Map<String, String> dataSheetNameMap = (Map) mapParam.get("dataSheetName");
    ExportSheetStyle styles = (ExportSheetStyle) mapParam.get("styles");
    FieldControlRules fieldControlRules = SensitiveFiledUtil.getFieldControlRulesByForm(
        exportContext.getFormView().getFormShowParameter().getAppId(), entityId);

    FormatObject userFormat = FormatFactory.getFormat(RequestContext.get().getCurrUserId());
    SensitiveArgs sensitiveArgs = new SensitiveArgs("");
    IFormView view = exportContext.getFormView();
    // The "processing" path receives progress maps, and the "status" path is polled for "stop"
    // before each row.
    IHRAppCache cache = HRAppCache.get("hies");
    // allTotalCount grows as each entry is reached, so progress for a later entry is divided by
    // the running total of all entries seen so far.
    AtomicInteger allTotalCount = new AtomicInteger();
    Map<String, Object> statusMap = new HashMap<>(2);
    String taskCachePath = MethodUtil.getTaskCachePath(exportContext.getTaskId(),
        ImportCacheKeyType.EXPORT, "processing");
    String taskCachePath1 = MethodUtil.getTaskCachePath(exportContext.getTaskId(),
        ImportCacheKeyType.EXPORT, "status");
    // count numbers the processed entries; only the first starts writing at row index 5, and the
    // rest start at 4.
    int count = 0;
    for (Map.Entry<String, List<KeyValue>> entry : entryHeaderWriterFormats.entrySet()) {
      String entryKey = entry.getKey();
      exportContext.setEntryKey(entryKey);
      List<KeyValue> headerWriterFormats = entry.getValue();
      String dataSheetName = dataSheetNameMap.get(entryKey);

      SXSSFSheet sheet = wb.getSheet(dataSheetName);
      int total = view.getModel().getFilterEntryRowCount(entryKey);
      EntryGrid grid = (EntryGrid) view.getControl(entryKey);
      int[] sel = grid.getEntryState().getSelectedRows();
      DynamicObject[] entryEntity;
      // Selected rows are used only when at least one is selected and there are no more than the
      // filtered total; for example, 3 selected of 10 filtered exports 3, and 0 selected exports
      // all 10.
      if (sel.length > 0 && sel.length <= total) {
        allTotalCount.addAndGet(sel.length);
        DynamicObject[] data = grid.getEntryData().getDataEntitys();
        entryEntity = new DynamicObject[sel.length];
        for (int index = 0; index < sel.length; ++index) {
          // Selected indexes point into the grid's entry data array, so rows keep the order of the
          // selection.
          entryEntity[index] = data[sel[index]];
        }
      } else {
        allTotalCount.addAndGet(total);
        entryEntity = view.getModel().getFilterEntryRows(entryKey, 0, total);
      }

      List<Map<String, Object>> rows = new ArrayList<>(entryEntity.length);
      // 分录无数据时不取属性，行循环不会执行
      DataEntityPropertyCollection properties = entryEntity.length > 0
          ? entryEntity[0].getDynamicObjectType().getProperties() : null;
      int rowNum = count == 0 ? 5 : 4;

      for (int idx = 0; idx < entryEntity.length; idx++) {
        DynamicObject obj = entryEntity[idx];

        Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(6);
        rowMap.put("obj", obj);
        rowMap.put("rowNum", rowNum);
        // On "stop" the row loop breaks, but rows already collected are still passed to plugins
        // and written. Later entries stop at their first row, and totalRow still counts every
        // chosen row.
        if (HRStringUtils.equals("stop", (String) cache.get(taskCachePath1, String.class))) {
          break;
        }
        // Progress is written every 20 rows with integer division and idx restarting per entry;
        // for example, idx 40 with a running total of 200 gives 20. At idx 0 the total is at least
        // 1, so no division by zero occurs.
        if (idx % 20 == 0) {
          int progress = idx * 100 / allTotalCount.get();
          statusMap.put("progress", progress);
          cache.put(taskCachePath, statusMap);
        }
        Map<String, Object> cellsMap = Maps.newHashMapWithExpectedSize(6);
        for(KeyValue colInfo : headerWriterFormats){
          if(colInfo.getValue() instanceof  KeyValue){
            // A header whose value is a KeyValue is a merged group, and each sub-column in its
            // inner list becomes its own cell keyed by its key.
            List<KeyValue> merge = (List<KeyValue>)((KeyValue)colInfo.getValue()).getValue();
            for(KeyValue kv : merge){
              Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, kv.getKey(),
                  kv.getSeq(), properties, styles, fieldControlRules, sensitiveArgs, entityId, exportContext, userFormat);
              cellsMap.put(kv.getKey(), convertData);
            }
          }else{
            Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, colInfo.getKey(),
                colInfo.getSeq(), properties, styles, fieldControlRules, sensitiveArgs, entityId, exportContext, userFormat);
            cellsMap.put(colInfo.getKey(), convertData);
          }
        }

        rowMap.put("cells", cellsMap);
        rows.add(rowMap);
        ++rowNum;
      }

      BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(exportContext);
      args.setRows(rows);
      // Plugins may change or replace the row list; only the list read back from args is written.
      UserEntryExportPluginEngine.fireUserPluginEvent(exportContext, "beforeWriteData", args);
      // Each row goes to its own "rowNum", so the order of the list does not decide where a row
      // lands.
      args.getRows().forEach(row -> {
        Integer rowIndex = (Integer) row.get("rowNum");
        SXSSFRow excelRow = ExcelWriter.getRow(sheet, rowIndex);

        @SuppressWarnings("unchecked")
        Map<String, Object> cellsMap = (Map) row.get("cells");

        cellsMap.values().forEach((cell) -> {
          writeDataCell(excelRow, (Map) cell);
        });
      });

      CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
      // The dimension becomes A1 through the last header column label and the physical row count,
      // for example "A1:C8" for label "C" and 8 rows.
      ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(
          EntryExcelGenerateHelper.statisticsColumnCount(headerWriterFormats))
          + sheet.getPhysicalNumberOfRows());
      ++count;
    }
    mapParam.put("totalRow", allTotalCount.get());
  }


  /**
   * 写入单元格，数值列按数字写入，转换失败时按文本写入
   */
  public static void writeDataCell(SXSSFRow row, Map<String, Object> rowMap) {
    // The cell map must hold "val", "seq" (column index), "style" and, for numeric columns,
    // "isNumber" equal to "Y".
    String val = (String) rowMap.get("val");
    SXSSFCell cell = EntryExcelGenerateHelper.createCell(row, (Integer) rowMap.get("seq"),
        (CellStyle) rowMap.get("style"));
    // A numeric column with non-blank text is parsed as a BigDecimal and written as a double, so
    // "12.50" becomes 12.5. Text such as "12,50" fails to parse, logs a warning and falls through
    // to a text cell.
    if (StringUtils.isNotBlank(val) && "Y".equals(rowMap.get("isNumber"))) {
      try {
        cell.setCellValue((new BigDecimal(val)).doubleValue());
        return;
      } catch (Exception e) {
        log.warn("tran_BigDecimal_fail", e);
      }
    }
    cell.setCellValue(val);
  }

}

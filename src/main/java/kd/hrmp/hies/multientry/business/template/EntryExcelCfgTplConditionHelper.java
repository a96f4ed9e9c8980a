/*
 * Turns the records picked for each entry of a configured template into row data, then writes
 * those rows into the workbook's data sheets. convertConditionDataMap builds one list per entry
 * key. Each list item is a row map with "obj", "rowNum" and "cells". Each cell is a map from
 * EntryExcelGenerateHelper.convertData. writeTplData reads that same shape back, writes each cell
 * through EntryExcelCfgTplExportHelper.writeDataCell and resets each sheet's dimension. The two
 * are called in that order, on a workbook that already holds a sheet under every name in
 * dataSheetNameMap.
 */
package kd.hrmp.hies.multientry.business.template;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hies.business.ExcelCfgTplConditionHelper;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * @description 实体导入模板生成帮助类
 */
public class EntryExcelCfgTplConditionHelper {

  private static final Log log = LogFactory.getLog(EntryExcelCfgTplConditionHelper.class);


  /**
   * 往工作蒲中写入模板数据
   */
  static void writeTplData(Map<String, List<KeyValue>> entryHeaderWriterFormats,
      Map<String, List<Map<String, Object>>> entryData,
      Map<String, String> dataSheetNameMap,
      SXSSFWorkbook wb) {
    // The loop runs over the header formats rather than the data, so every configured entry gets
    // its dimension reset; an entry with no rows in entryData falls back to an empty list.
    for (Map.Entry<String, List<KeyValue>> entry : entryHeaderWriterFormats.entrySet()) {
      String entryKey = entry.getKey();
      List<KeyValue> headerWriterFormats = entry.getValue();
      // dataSheetNameMap must map every entry key to the name of a sheet that already exists in
      // the workbook.
      String dataSheetName = dataSheetNameMap.get(entryKey);
      SXSSFSheet sheet = wb.getSheet(dataSheetName);

      List<Map<String, Object>> entryDataList = entryData.getOrDefault(entryKey,
          new ArrayList<>(0));
      entryDataList.forEach(row -> {
        // rowNum comes from convertConditionDataMap; getRow reuses an existing row or creates one,
        // and throws once the index reaches the xlsx row limit.
        Integer rowIndex = (Integer) row.get("rowNum");
        SXSSFRow excelRow = ExcelWriter.getRow(sheet, rowIndex);

        @SuppressWarnings("unchecked")
        Map<String, Object> cellMap = (Map) row.get("cells");

        // The order of cells in the map does not matter, because each cell map carries its own
        // "seq" column index and style.
        cellMap.values().forEach(
            (cell) -> EntryExcelCfgTplExportHelper.writeDataCell(excelRow, (Map) cell));
      });

      // The dimension is set on the underlying XSSF sheet to A1 through the label of the last
      // header column plus the physical row count; for example, label "C" and 8 rows give "A1:C8".
      CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
      ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(
          EntryExcelGenerateHelper.statisticsColumnCount(headerWriterFormats))
          + sheet.getPhysicalNumberOfRows());
    }
  }


  /**
   * Requires "appId", "entryHeaderWriterFormats", "styles" and "pageId" in mapParam and
   * "entity.id" in templateData. Returns only the entries that yielded at least one record; all
   * others are left out of the map.
   */
  public static Map<String, List<Map<String, Object>>> convertConditionDataMap(
      Map<String, Map<String, Set<Object>>> selectedPersonMap, Map<String, Object> mapParam,
      DynamicObject templateData)
      throws ParseException {
    Map<String, List<Map<String, Object>>> entryDatas = Maps.newHashMapWithExpectedSize(6);
    String entityId = templateData.getString("entity.id");
    String appid = (String) mapParam.get("appId");

    @SuppressWarnings("unchecked")
    Map<String, List<KeyValue>> entryHeaderWriterFormats =
        (Map) mapParam.get("entryHeaderWriterFormats");

    ExportSheetStyle styles = (ExportSheetStyle) mapParam.get("styles");

    // The current user's formats, the field control rules for appId and entity, one SensitiveArgs
    // and one context are shared by every convertData call across all entries.
    FormatObject userFormat = FormatFactory.getFormat(RequestContext.get().getCurrUserId());

    FieldControlRules fieldControlRules = SensitiveFiledUtil.getFieldControlRulesByForm(appid,
        entityId);

    SensitiveArgs sensitiveArgs = new SensitiveArgs("");
    EntryExportContext exportContext = new EntryExportContext();
    exportContext.setTplFieldConfig(EntryTemplateConfService.getTplFieldConfig(templateData));
    // The context carries the template field config and the "config" type; its entry key is
    // overwritten on each pass of the loop below.
    exportContext.setTplType("config");

    String pageId = (String) mapParam.get("pageId");

    // A form view is built from pageId so that convertData has a view in the context, even though
    // the data comes from stored records.
    IFormView parentView = MethodUtil.initFormView(pageId);
    exportContext.setFormView(parentView);

    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);

    for (Map.Entry<String, List<KeyValue>> entry : entryHeaderWriterFormats.entrySet()) {
      String entryKey = entry.getKey();
      exportContext.setEntryKey(entryKey);
      List<KeyValue> headerWriterFormats = entry.getValue();

      // selectedPersonMap is keyed by entry key and then by field key, with the chosen values as a
      // set; entries with no selection are skipped.
      Map<String, Set<Object>> entityFields = selectedPersonMap.get(entryKey);
      if (entityFields != null && !entityFields.isEmpty()) {
        // Entry keys missing from the main entity's metadata are skipped rather than failing.
        EntityType entryEntityType = (EntityType) mainEntityType.getAllEntities().get(entryKey);
        if (entryEntityType == null) {
          continue;
        }

        Map<String, DynamicObject[]> conditionDataMap = ExcelCfgTplConditionHelper.loadConditionDataFromSelectedIds(
            entryEntityType, entityFields);
        if (!conditionDataMap.isEmpty()) {
          // The loaded data is combined into one DynamicObject per output row; if that gives
          // nothing, the entry is skipped.
          List<DynamicObject> objects = ExcelCfgTplConditionHelper.composeEntityData(conditionDataMap,
              entryEntityType);
          if (objects.isEmpty()) {
            continue;
          }

          DataEntityPropertyCollection properties = entryEntityType.getProperties();
          // The template's first entry (first sheet) starts at row index 5 and later ones at 4,
          // with indexes passed to createRow as they stand; for example, the first entry fills 5,
          // 6, 7 and the next fills 4, 5.
          int rowNum = entryKey.equals(entryHeaderWriterFormats.keySet().iterator().next()) ? 5 : 4;
          List<Map<String, Object>> rows = new LinkedList<>();

          for (DynamicObject obj : objects) {
            Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(3);
            rowMap.put("obj", obj);
            rowMap.put("rowNum", rowNum);
            Map<String, Object> cellsMap = Maps.newHashMapWithExpectedSize(6);

            for(KeyValue colInfo : headerWriterFormats){
              // A header whose value is itself a KeyValue is a merged group; its inner value is
              // the list of sub-columns, and each one is converted and stored under its own key.
              // Plain headers are converted directly, and a repeated key overwrites the earlier
              // cell.
              if(colInfo.getValue() instanceof  KeyValue){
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

            Set<String> selectedFieldKeys = entityFields.keySet();

            // Cells whose level-one key is not a selected field keep their column and style but
            // get an empty "val", so the column still appears blank.
            for (Map.Entry<String, Object> cellEntry : cellsMap.entrySet()) {
              if (!selectedFieldKeys.contains(MethodUtil.getLevelOneKey(cellEntry.getKey()))) {
                Map<String, Object> cellData = (Map) cellEntry.getValue();
                cellData.put("val", "");
              }
            }

            rowMap.put("cells", cellsMap);
            rows.add(rowMap);
            rowNum++;
          }

          // Rows are stored per entry and consumed later by writeTplData.
          entryDatas.put(entryKey, rows);
        }
      }
    }
    return entryDatas;
  }
}

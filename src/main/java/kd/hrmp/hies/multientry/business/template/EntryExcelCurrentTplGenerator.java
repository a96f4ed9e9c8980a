/*
 * Builds an Excel workbook for one entry grid of a form view. It produces either an import
 * template with header rows and dropdown lists only, or an export that also writes the entry's
 * current rows. Both paths run the same steps in order: `initFields` loads the entry's properties,
 * and `genHeader` writes the fixed header rows and the nested field titles. `setDropdownSheet`
 * then fills the hidden "DDM" sheet and attaches list validations to the main sheet, `setBdSheets`
 * adds whole basedata reference sheets, and `saveExcelFile` writes the file. Callers must first
 * call `setEntryKey`, `setMapParam`, `setExportSheetStyle` and `setEntryExpStarter`, because those
 * fields are dereferenced without null checks. `rowNum` and `rowCount` are shared row cursors that
 * the header, validation and data steps all read.
 */
package kd.hrmp.hies.multientry.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.ExportUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hrmp.hies.multientry.business.ExportEntryDataHelper;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.dto.ExptPluginContext;
import kd.hrmp.hies.multientry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.multientry.common.dto.ImptPluginContext;
import kd.hrmp.hies.multientry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.formula.SheetNameFormatter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.OoxmlSheetExtensions;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * Writes one sheet for the entry plus a companion dropdown sheet into the workbook `wb` inherited
 * from `ExcelWriter`.
 */
public class EntryExcelCurrentTplGenerator extends ExcelWriter {
  private static final Log LOGGER = LogFactory.getLog(EntryExcelCurrentTplGenerator.class);

  /**
   * Form view that owns the entry; `initFields` reads the entry's properties from it, and basedata
   * reference sheets pass it to plugin events.
   */
  private IFormView parentView;
  private SXSSFSheet sheet;
  /**
   * Hidden sheet that holds the list values for dropdown validations; each field's values go down
   * the column whose index equals that field's `seq`, starting at row 0.
   */
  private SXSSFSheet dropdownSheet;
  /**
   * Caption tree: a leaf `KeyValue` has a `String` caption as value, while a group's value is a
   * `KeyValue` whose value is the child list; `getExtend()[0]` must be a `FieldHeaderWriterFormat`
   * for every node.
   */
  private List<KeyValue> fieldCaptions;
  /** excel 行号 */
  private int rowNum = 0;
  /** 标题的最大行号 */
  private int rowCount = 0;
  private String fileName;
  private IHRAppCache cache;
  //导出的上下文
  private EntryExportContext entryExportContext;
  // sheet样式对象
  private ExportSheetStyle exportSheetStyle;

  private String entryKey;
  private String entityId;
  private String entryName;
  private String appIdPkid;
  /**
   * Property key to property map, filled by `initFields`; the dropdown and basedata-sheet steps
   * look fields up here by caption key.
   */
  private Map<String, IDataEntityProperty> fields;
  /**
   * Field control rules for the permission app and entity, passed to every `convertData` call when
   * rows are exported.
   */
  private FieldControlRules fieldControlRules;
  private FormatObject userFormat;
  private SensitiveArgs sensitiveArgs;
  /**
   * Expected to hold "source", "extParam", "userPlugins" and "entityRightAppPkId"; "source"
   * decides whether export or import plugin events are fired for basedata queries.
   */
  private Map<String, Object> mapParam;
  /**
   * Permitted-organisation result passed into the F7 permission filter built for each basedata
   * query.
   */
  private HasPermOrgResult hasPermOrg;
  /**
   * System parameter record loaded at construction; the generation methods load
   * "hies_diaesysparam" again themselves for the dropdown limit.
   */
  private DynamicObject sysparam;
  private int maxShowNum;

  /**
   * Rejects anything but list mode, then creates the main sheet and its "DDM" dropdown sheet and
   * prepares field-control, format and sensitive-data helpers for row conversion.
   */
  public EntryExcelCurrentTplGenerator(String entryName, List<KeyValue> fieldCaptions, int startRowNun,
                                       boolean forList, String entityId, String fileName, IFormView parentView, String appId, boolean useSharedStringTable) {
    super(useSharedStringTable);
    // With `forList` false a `KDBizException` is thrown before any sheet is created.
    if (!forList) {
      throw new KDBizException(ResManager.loadKDString("单据体暂时不支持融合列导出。",
          HiesEntryRes.EntryExcelCurrentTplGenerator_0.resId(), "bos-export", new Object[0]));
    }
    // The entry name is made legal as a sheet name; the same legal name plus "DDM" names the
    // dropdown sheet, so both sheets share one prefix.
    String sheetName = HIESUtil.getLegalSheetName(entryName, null);
    this.parentView = parentView;
    this.sheet = this.wb.createSheet(sheetName);
    this.entryName = entryName;
    this.entityId = entityId;
    // This permission app id is only used to load the field control rules below.
    this.appIdPkid = PermissionUtil.getPermAppIdPkid(appId, entityId, true);
    this.dropdownSheet = wb.createSheet(sheetName + "DDM");
    this.fieldCaptions = fieldCaptions;
    // Starting row cursor: the export loop increments before each use, so the first data row is
    // `startRowNun + 1`, and validations start at `startRowNun`.
    this.rowNum = startRowNun;
    this.fileName = fileName;
    this.cache = HRAppCache.get("hies");

    this.sysparam = ExportEntryDataHelper.getSysparam();
    this.maxShowNum = this.sysparam.getInt("maxshownum");

    fieldControlRules = SensitiveFiledUtil.getFieldControlRulesByForm(this.appIdPkid, entityId);
    userFormat = FormatFactory.getFormat(RequestContext.get().getCurrUserId());
    // Sensitive-data arguments are built around this generator and handed to each cell conversion.
    sensitiveArgs = new SensitiveArgs(this);
  }

  /**
   * 为此cell 绑定批注
   *
   * @param sheet
   * @param cell
   * @param colSeq
   * @param rowSeq
   * @param tip
   */
  private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
    // A blank tip adds no comment, so cells without a `FieldHeaderWriterFormat` comment stay
    // plain.
    if (StringUtils.isBlank(tip)) {
      return;
    }
    SXSSFDrawing pp = sheet.createDrawingPatriarch();
    // The anchor starts and ends on the cell itself, so the comment box is sized by the VML tweak
    // below, not by the anchor.
    Comment comment = pp.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, colSeq, rowSeq, colSeq, rowSeq));// 批注的范围
    comment.setString(new XSSFRichTextString(tip));
    cell.setCellComment(comment);
    // The VML drawing already exists because the comment was just created, so it is fetched with
    // `false` rather than created.
    XSSFVMLDrawing vmlDrawing = ((OoxmlSheetExtensions) sheet).getVMLDrawing(false);
    CTShape commentShape = vmlDrawing.findCommentShape(rowSeq, colSeq);
    // Appending `mso-fit-shape-to-text:t` to the first textbox's style makes the comment box grow
    // to fit its text; this needs the comment attached first so `findCommentShape` can locate it.
    CTTextbox textBox = commentShape.getTextboxArray()[0];
    textBox.setStyle(textBox.getStyle() + ";mso-fit-shape-to-text:t");
  }

  public SXSSFWorkbook getWb() {
    return wb;
  }

  public HasPermOrgResult getHasPermOrg() {
    return hasPermOrg;
  }

  public void setHasPermOrg(HasPermOrgResult hasPermOrg) {
    this.hasPermOrg = hasPermOrg;
  }

  public Map<String, Object> getMapParam() {
    return mapParam;
  }

  public void setMapParam(Map<String, Object> mapParam) {
    this.mapParam = mapParam;
  }

  /**
   * `initFields` reads this field rather than the `entryKey` argument of the generation methods,
   * so it must be set before either generation method runs.
   */
  public void setEntryKey(String entryKey) {
    this.entryKey = entryKey;
  }

  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }

  /**
   * @return sheet
   */
  public SXSSFSheet getSheet() {
    return sheet;
  }

  /**
   * @return exportSheetStyle
   */
  public ExportSheetStyle getExportSheetStyle() {
    return exportSheetStyle;
  }

  /**
   * @param exportSheetStyle exportSheetStyle
   */
  public void setExportSheetStyle(ExportSheetStyle exportSheetStyle) {
    this.exportSheetStyle = exportSheetStyle;
  }

  /**
   * @return exportStarter
   */
  public EntryExportContext getEntryExpStarter() {
    return entryExportContext;
  }

  /**
   * @param entryExportContext exportStarter
   */
  public void setEntryExpStarter(EntryExportContext entryExportContext) {
    this.entryExportContext = entryExportContext;
  }

  /**
   * Wraps generation so that any failure disposes the streaming workbook, which removes the
   * temporary files SXSSF writes flushed rows to, then rethrows the same exception.
   */
  public Map<String, Object> genExportExcel(String entryKey, Map<String, Object> customParams, IFormView view)
      throws IOException, ParseException {
    try {
      return generateExportExcelFile(entryKey, customParams, view);
    } catch (Throwable e) {
      this.wb.dispose();
      throw e;
    }
  }

  private Map<String, Object> generateExportExcelFile(String entryKey, Map<String, Object> customParams, IFormView view)
      throws IOException, ParseException {
    // Fields must be loaded before `setDropdownSheet`, which sizes its set from `fields` and looks
    // properties up in it.
    initFields();//初始化字段

    genHeader(entryKey, customParams, null, view);

    //获取新页的dropdownSheet
    QFilter[] qFilters = null;
    DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
    // `maxshownum` caps how many basedata rows may feed one dropdown list; the reference sheets
    // built later are not capped.
    int maxshownum = sysparam.getInt("maxshownum");

    //用于缓存F7查询的Filter
    Map<String, List<QFilter>> qfilterCacheMap = Maps.newHashMapWithExpectedSize(fields.size());
    //用于缓存count
    Map<String, Integer> countCacheMap = Maps.newHashMapWithExpectedSize(fields.size());
    setDropdownSheet(entryExportContext.getDefaultBaseinfoformat(), entryExportContext.getF7formatCfg(),
        view, "current", maxshownum, qfilterCacheMap, countCacheMap);

    int total = view.getModel().getEntryRowCount(entryKey);//总数
    int row = 0;//选中行数

    // When rows are selected in the grid, only those are exported; for example, 3 selected of 10
    // rows gives 3 rows taken by their indexes from the grid's data entities.
    EntryGrid grid = view.getControl(entryKey);
    if (grid.getEntryState().getSelectedRows().length > 0) {
      // 如果选中若干行，按照选中的行导出
      row = grid.getEntryState().getSelectedRows().length;
    }
    DynamicObject[] entryEntity = null;
    // If nothing is selected, or the selection count exceeds the model's row count, all filtered
    // rows from 0 to `total` are exported instead.
    if (row > 0 && row <= total) {
      DynamicObject[] data = grid.getEntryData().getDataEntitys();
      int[] sel = grid.getEntryState().getSelectedRows();
      List<DynamicObject> lst = Lists.newArrayListWithExpectedSize(sel.length);
      for (int idx : sel) {
        DynamicObject dy = data[idx];
        lst.add(dy);
      }
      entryEntity = lst.toArray(new DynamicObject[0]);
    } else {
      entryEntity = view.getModel().getFilterEntryRows(entryKey, 0, total);
    }

    Map<String, Object> statusMap = new HashMap<>(2);
    List<Map<String, Object>> rows = new ArrayList<>(entryEntity.length);
    int totalCount = entryEntity.length;
    for (int idx = 0; idx < entryEntity.length; idx++) {
      // Incremented before use, so each row's "rowNum" is its sheet row index, placed directly
      // under the rows already written.
      this.rowNum++;
      DynamicObject obj = entryEntity[idx];
      Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(fields.size());
      rowMap.put("obj", obj);
      rowMap.put("rowNum", this.rowNum);

      // A "stop" flag in the task cache ends the loop early; rows built so far are still written
      // and saved, while "total" in the result still reports `entryEntity.length`.
      String taskCachePath1 = MethodUtil.getTaskCachePath(entryExportContext.getTaskId(), ImportCacheKeyType.EXPORT,
          "status");
      String status = (String) this.cache.get(taskCachePath1, String.class);
      if (HRStringUtils.equals("stop", status)) {
        break;
      }

      // Progress is published every 20 rows as a percentage; for example, `idx` 40 of 200 gives 40
      // * 100 / 200 = 20. `totalCount` is at least 1 inside the loop, so the division is safe.
      if (idx % 20 == 0) {
        int progress = (idx * 100 / totalCount);
        statusMap.put("progress", progress);
        String taskCachePath = MethodUtil.getTaskCachePath(entryExportContext.getTaskId(), ImportCacheKeyType.EXPORT,
            "processing");
        this.cache.put(taskCachePath, statusMap);
      }


      // The row's own property collection is what `convertData` resolves each caption key against.
      DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
      Map<String, Object> cellsMap = Maps.newHashMapWithExpectedSize(fields.size());
      // Captions nest up to three levels; only leaf keys produce cells, and each leaf's converted
      // map carries "val", "seq", "style" and "isNumber". A key that appears twice keeps only its
      // last conversion.
      for (int i = 0; i < fieldCaptions.size(); i++) {
        KeyValue colInfo = fieldCaptions.get(i);
        if (colInfo.getValue() instanceof KeyValue) {
          List<KeyValue> level2KeyValue = (List<KeyValue>) ((KeyValue) colInfo.getValue()).getValue();
          for (KeyValue level2Kv : level2KeyValue) {
            Object value = level2Kv.getValue();
            if (value instanceof KeyValue) {
              List<KeyValue> level3KeyValue = (List<KeyValue>) ((KeyValue) value).getValue();
              for (KeyValue level3Kv : level3KeyValue) {
                Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, level3Kv.getKey(),
                    level3Kv.getSeq(), properties, exportSheetStyle, fieldControlRules, sensitiveArgs, entityId, entryExportContext, userFormat);
                cellsMap.put(level3Kv.getKey(), convertData);
              }
            } else {
              Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, level2Kv.getKey(),
                  level2Kv.getSeq(), properties, exportSheetStyle, fieldControlRules, sensitiveArgs, entityId, entryExportContext, userFormat);
              cellsMap.put(level2Kv.getKey(), convertData);
            }
          }
        } else {
          Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, colInfo.getKey(), colInfo.getSeq(),
              properties, exportSheetStyle, fieldControlRules, sensitiveArgs, entityId, entryExportContext, userFormat);
          cellsMap.put(colInfo.getKey(), convertData);
        }
      }
      rowMap.put("cells", cellsMap);
      rows.add(rowMap);
    }

    // Plugins see the whole list of built rows before anything is written, so they can change
    // values or styles, or add and remove rows.
    BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(this.entryExportContext);
    args.setRows(rows);
    UserEntryExportPluginEngine.fireUserPluginEvent(this.entryExportContext, "beforeWriteData", args);

    // 填充数据
    rows.forEach(row0 -> {
      // Each row is written at its stored "rowNum", so any rows a plugin adds need that key and a
      // "cells" map in the same shape.
      Integer rowNum = (Integer)row0.get("rowNum");
      SXSSFRow erow = ExcelWriter.getRow(sheet,rowNum);
      Map<String, Object> cellsMap1 = (Map<String, Object>)row0.get("cells");
      cellsMap1.values().forEach(cells -> {
        writeDataCell(erow, (Map<String, Object>)cells);
      });
    });

    // The dropdown sheet is hidden next, since validations reference it but users should not edit
    // it directly.
    Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
    //隐藏dropdownSheet
    wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
    // The raw worksheet XML is reached through the underlying XSSF workbook so its dimension can
    // be set after the reference sheets are added.
    CTWorksheet ctSheet = this.wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();

    setBdSheets(this.getEntryExpStarter().getDisplayBdSheets(), qfilterCacheMap, countCacheMap);
    // The dimension runs from A1 to the label of the total leaf-column count and the sheet's
    // physical row count, so it covers header and data rows.
    ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate
        .getColumnLabel(EntryExcelGenerateHelper.statisticsColumnCount(fieldCaptions)) + sheet.getPhysicalNumberOfRows());

    // The file is saved using the request context held by the export context; the returned URL and
    // the row count form the result.
    String url = saveExcelFile(this.fileName, this.entryExportContext.getRc());
    result.put("total", totalCount);
    result.put("url", url);
    return result;
  }

  /**
   * 分页存在用户插件，生成模板请使用此方法
   *
   * @param entryKey
   * @param customParams
   * @param parentView
   * @param plugin
   * @return
   * @throws IOException
   */
  public String generateEntryImportExcelTemplate(String entryKey, Map<String, Object> customParams,
                                                 IFormView parentView, IExportEntryPlugin plugin, String defaultBaseinfoformat, Set<String> displayBdSheets,
                                                 Map<String, String> f7formatCfg) throws IOException {
    try {
    // Same header, dropdown and reference-sheet steps as the export, with no data rows. Here the
    // basedata format settings and reference-sheet list come from the arguments, while
    // `saveExcelFile` still needs `entryExportContext` to be set.
    initFields();//初始化字段

    genHeader(entryKey, customParams, plugin, parentView);

    //获取新页的dropdownSheet
    QFilter[] qFilters = null;
    DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
    // The same dropdown length limit as on the export path, read fresh from the system parameter.
    int maxshownum = sysparam.getInt("maxshownum");

    //用于缓存F7查询的Filter
    Map<String, List<QFilter>> qfilterCacheMap = Maps.newHashMapWithExpectedSize(fields.size());
    //用于缓存count
    Map<String, Integer> countCacheMap = Maps.newHashMapWithExpectedSize(fields.size());
    setDropdownSheet(defaultBaseinfoformat, f7formatCfg, parentView, "current", maxshownum,
        qfilterCacheMap, countCacheMap);

    //隐藏dropdownSheet
    wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
    // The main sheet's worksheet XML, whose dimension is set after the reference sheets below are
    // built.
    CTWorksheet ctSheet = this.wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();

    setBdSheets(displayBdSheets, qfilterCacheMap, countCacheMap);
    ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate
        .getColumnLabel(EntryExcelGenerateHelper.statisticsColumnCount(fieldCaptions)) + sheet.getPhysicalNumberOfRows());

    return saveExcelFile(this.fileName, this.entryExportContext.getRc());
    } catch (Throwable e) {
      this.wb.dispose();
      throw e;
    }
  }

  private void setBdSheets(Set<String> displayBdSheets, Map<String, List<QFilter>> qfilterCacheMap,
                                  Map<String, Integer> countCacheMap) {
    // An empty or null set adds no reference sheets.
    if(ObjectUtils.isEmpty(displayBdSheets)){
      return;
    }
    for (String fieldStr : displayBdSheets) {
      // Unknown keys give null and fail the `instanceof` test, so they are skipped like
      // `ItemClassProp` and other non-basedata fields.
      IDataEntityProperty property = fields.get(fieldStr);
      if (!(property instanceof BasedataProp) || (property instanceof ItemClassProp)) {
        continue;
      }

      BasedataProp baseProp = (BasedataProp) property;
      String baseEntityId = baseProp.getBaseEntityId();
      // 举例：sheet名称是部门，sheet中存放所有的部门数据
      F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
      // One extra sheet per field, named after the field's localized display name and holding
      // every permitted record's number and name.
      f7BdWriteFormat.setSheetName(baseProp.getDisplayName().getLocaleValue());

      // 字段number
      f7BdWriteFormat.setNumber(baseProp.getName());
      // 基础资料实体id
      f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
      // 字段number-name text
      Map<String, String> propText = MethodUtil.getBdNumberNameText(baseProp);
      f7BdWriteFormat.setHeadNameText(propText.get("name"));
      f7BdWriteFormat.setHeadNumberText(propText.get("number"));
      // If the query finds no rows, the value lists are left unset, but the header writer below is
      // still called for this field.
      buildBaseDataForSheet(baseEntityId, baseProp, this.mapParam, this.hasPermOrg, f7BdWriteFormat,
          this.parentView, "current", qfilterCacheMap, countCacheMap);
      // 把数据写到sheet中
      GenImportTplHeaderWriter.writeHeaderForBaseDataF7(this.wb, "", f7BdWriteFormat, exportSheetStyle);
    }
  }

  /**
   * Loads every permitted record of one basedata entity for a reference sheet, lets export or
   * import plugins adjust the query and results, then stores parallel number and name lists in
   * `f7BdWriteFormat`.
   */
  private void buildBaseDataForSheet(String baseEntityId, IDataEntityProperty prop, Map<String, Object> mapParam,
                                     HasPermOrgResult hasPermOrg, F7BdWriteFormat f7BdWriteFormat, IFormView view, String tplType,
                                     Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap) {
    // The timestamp makes each log key unique per call, so performance entries for repeated fields
    // stay apart.
    String logKey = this.entityId + "&" + baseEntityId + "&" + prop.getName() + "_" + "sheetList" + "_" + System.currentTimeMillis();
    StringBuilder performence = new StringBuilder(logKey);
    String source = (String) mapParam.get("source");
    String extParam = (String) mapParam.get("extParam");
    List userPlugins = (List) mapParam.get("userPlugins");
    String entityRightAppPkId = (String) mapParam.get("entityRightAppPkId");

    Map<String, String> f7NameAndNumber = ExportUtil.getF7NameAndNumber(baseEntityId);
    String numberField = f7NameAndNumber.get("number");
    String nameField = f7NameAndNumber.get("name");
    // The permission filter may be served from or stored into `qfilterCacheMap`, which is shared
    // with the dropdown pass.
    QFilter[] qFilters = PermissionUtil.getF7QfilterForTplDownload(this.entityId, baseEntityId, prop, entityRightAppPkId, hasPermOrg, qfilterCacheMap, logKey, performence);
    LinkedHashSet<String> fields = ExportUtil.getF7DisplayField(null, f7NameAndNumber, logKey);//不包含f7内的字段过滤

    EntryBaseBeforeQueryRefBdEventArgs args;
    EntryBaseAfterQueryRefBdEventArgs args2 = null;
    // "source" matching the export operation fires export plugins with export argument types; any
    // other value, including null, fires import plugins.
    if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
      BeforeQueryRefBdEventArgs args0 = new BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);

      ExptPluginContext context = new ExptPluginContext();
      // Both branches turn off person-id handling in the plugin context before the event fires.
      context.setEnablePersonid(false);
      args0.setPluginContext(context);
      args = args0;

      args.setBaseDataName(baseEntityId);
      args.setFieldId(prop.getName());
      args.setFilters(qFilters);
      args.setSelectFields(fields);
      args.setSource("sheetList");
      args.setProp(prop);
      UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
    } else {
      kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs args0 =
          new kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);

      ImptPluginContext context = new ImptPluginContext();
      context.setEnablePersonid(false);
      args0.setPluginContext(context);
      args = args0;

      args.setBaseDataName(baseEntityId);
      args.setFieldId(prop.getName());
      args.setFilters(qFilters);
      args.setSelectFields(fields);
      args.setSource("sheetList");
      args.setProp(prop);
      HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", args);
    }

    // Plugins may have replaced the filters, select fields or order-bys, so the values are read
    // back from the args.
    qFilters = args.getFilters();
    LogUtil.printQfilters(qFilters, "getBaseDataFromDB_after_QueryRefBdEvent_" + logKey + "_filter");

    //sheet不设置最大值限制
    int count = ExportUtil.getF7Count(this.entityId, baseEntityId, prop, args.getSelectFields(), args.getOrderbys(), numberField, 0, qFilters, logKey, countCacheMap, performence, false);
    // A zero count returns before any data or after-query event, so plugins never see an empty
    // result here.
    if (count == 0) {
      return;
    }
    DynamicObject[] dynamicObjects = ExportUtil.getF7Data(baseEntityId, count, args.getSelectFields(), args.getOrderbys(), numberField, qFilters, logKey, performence);
    if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
      args2 = new AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);

      args2.setBaseDataName(baseEntityId);
      args2.setDatas(dynamicObjects);
      args2.setSource("sheetList");
      args2.setProp(prop);
      args2.setFieldId(prop.getName());
      // The after-query event name starts with a capital "A", unlike the before-query name.
      UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", args2);
    } else {
      args2 = new kd.hrmp.hies.multientry.common.plugin.impt.AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);

      args2.setBaseDataName(baseEntityId);
      args2.setDatas(dynamicObjects);
      args2.setSource("sheetList");
      args2.setProp(prop);
      args2.setFieldId(prop.getName());
      HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", args2);
    }

    // Plugins may set the data to null; an empty array keeps the loop below safe.
    if (args2.getDatas() == null) {
      args2.setDatas(new DynamicObject[]{});
    }

    int length = args2.getDatas().length;
    List<String> numbers = new ArrayList<>(length);
    List<String> names = new ArrayList<>(length);

    // A missing number or name field adds an empty string, so the two lists always stay the same
    // length and aligned by index.
    for (DynamicObject item : args2.getDatas()) {
      String numberValue = "";
      String nameValue = "";
      if (StringUtils.isNotEmpty(numberField)) {
        numberValue = item.getString(numberField);
      }
      if (StringUtils.isNotEmpty(nameField)) {
        nameValue = item.getString(nameField);
      }
      numbers.add(numberValue);
      names.add(nameValue);
    }

    f7BdWriteFormat.setNumberValList(numbers);
    f7BdWriteFormat.setNameValList(names);
  }

  private void genHeader(String entryKey, Map<String, Object> customParams, IExportEntryPlugin plugin,
                         IFormView formView) {
    // 创建列样式，统一设置列宽、及隐藏列
    EntryExcelGenerateHelper.setDefaultColumnStyle(sheet, fieldCaptions, this.entityId, exportSheetStyle);
    // Header layout: row 0 holds the list name with form id and an operation label, row 1 the
    // entry name with key, row 2 the must-input tip, row 3 field keys, and row 4 downward the
    // nested titles.
    SXSSFRow entityRow = ExcelWriter.getRow(sheet, 0);
    SXSSFRow entryRow = ExcelUtil.getRow(sheet, 1);
    SXSSFRow commentRow = ExcelUtil.getRow(sheet, 2);
    String rowName = null;

    // 创建标题行的title和字段名称
    ExportEntryDataHelper.creatHeaderCell(customParams.get("ListName") + " # " + customParams.get("formId"),
        this.exportSheetStyle.getTplCodeRowTextStyle(), sheet, entityRow, 0);
    ExportEntryDataHelper.creatHeaderCell(ResManager.loadKDString("新增并更新",
        HiesEntryRes.EntryExcelCurrentTplGenerator_1.resId(), "hrmp-hies-multientry", new Object[0]),
        this.exportSheetStyle.getTplCodeRowTextStyle(), sheet, entityRow, 1);
    // 创建数据行的edn
    rowName = this.entryName + " # " + entryKey;
    // This creates a new, unstyled cell style for each header generated.
    ExportEntryDataHelper.creatHeaderCell(rowName, this.wb.createCellStyle(), sheet, entryRow, 0);
    // 创建备注行的提示信息
    String tip = ResManager.loadKDString("带星号（*）的字段为必录字段。",
        HiesEntryRes.EntryExcelCurrentTplGenerator_2.resId(), "hrmp-hies-multientry", new Object[0]);
    ExportEntryDataHelper.creatHeaderCell(tip + "\n", this.exportSheetStyle.getTextHighLightStyle(), sheet, commentRow, 0);
    // 创建title2的字段名称
    createFieldNamesRow(fieldCaptions, 3);

    // Maps each leaf column to the title row where its caption landed; after the recursion,
    // `rowCount` is the deepest title row.
    Map<Integer, Integer> titleRowMergedRegionInfo = Maps.newHashMapWithExpectedSize(fieldCaptions.size());
    createFieldTitleRow(fieldCaptions, 4, titleRowMergedRegionInfo);

    // Leaves that sit above the deepest title row are merged down to it. For example, if one
    // group's children are on row 5, a plain leaf at row 4, column 0 is merged over rows 4 to 5.
    for (Map.Entry<Integer, Integer> entry : titleRowMergedRegionInfo.entrySet()){
      int rowIndex = entry.getValue();
      int col = entry.getKey();
      if(this.rowCount - rowIndex > 0){
        addMergedRegion(rowIndex, this.rowCount, col, col);
      }
    }
  }

  private void setDropdownSheet(String defaultBaseinfoformat, Map<String, String> f7formatCfg, IFormView view, String tplType,
                                int maxshownum, Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap) {
    Set<String> bdSet = Sets.newHashSetWithExpectedSize(fields.size());
    for (KeyValue kv : fieldCaptions) {
      // Keys containing "_id" never get a dropdown.
      if (kv.getKey().contains("_id")) {
        continue;
      }

      //暂时还没处理多级表体
      if (kv.getValue() instanceof KeyValue) {
        // Only a group's direct children are passed on; a nested group reaches `setField` as one
        // `KeyValue` and is looked up by its own key.
        List<KeyValue> values = (List<KeyValue>) ((KeyValue) kv.getValue()).getValue();
        for (KeyValue kvk : values) {
          setField(this.fields, kvk, bdSet, defaultBaseinfoformat, f7formatCfg, view, tplType, maxshownum,
              qfilterCacheMap, countCacheMap);
        }
      } else {
        setField(this.fields, kv, bdSet, defaultBaseinfoformat, f7formatCfg, view, tplType, maxshownum,
            qfilterCacheMap, countCacheMap);
      }
    }
  }

  private void setField(Map<String, IDataEntityProperty> fields, KeyValue kv, Set<String> bdSet,
                        String defaultBaseinfoformat, Map<String, String> f7formatCfg, IFormView view, String tplType,
                        int maxshownum, Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap) {
    // A dotted key such as "dept.number" is cut to "dept", so sub-property columns resolve to
    // their parent basedata field.
    String key = kv.getKey();
    if (key.contains(".")) {
      key = key.substring(0, key.indexOf('.'));
    }
    IDataEntityProperty field = fields.get(key);
    // `ItemClassProp` fields return here, before the basedata branch is tested.
    if (field instanceof ItemClassProp) {
      return;
    }
    if (field instanceof BasedataProp) {
      // `bdSet` lets a basedata field produce a dropdown only once, from the first caption that
      // maps to it; later columns of the same field get none.
      if (!bdSet.add(key)) {
        return;
      }
      // A per-field format in `f7formatCfg` overrides the default; without the map, every basedata
      // field uses the default format.
      String baseinfoformat =
          f7formatCfg == null ? defaultBaseinfoformat : f7formatCfg.getOrDefault(key, defaultBaseinfoformat);
      setBaseDataDropdown(field, kv, baseinfoformat, view, tplType, maxshownum, qfilterCacheMap, countCacheMap);
    } else if (field instanceof ComboProp) {
      setCombo(field, kv);
    } else if (field instanceof BooleanProp) {
      setBoolean(kv);
    }
  }

  private void setBoolean(KeyValue kv) {
    List<String> inputValuesList = Lists.newArrayListWithExpectedSize(2);
    inputValuesList
        .add(ResManager.loadKDString("是", HiesEntryRes.EntryExcelCurrentTplGenerator_3.resId(), "hrmp-hies-multientry", new Object[0]));
    inputValuesList
        .add(ResManager.loadKDString("否", HiesEntryRes.EntryExcelCurrentTplGenerator_4.resId(), "hrmp-hies-multientry", new Object[0]));
    // Boolean columns get a two-item list of the localized yes and no texts at the column's `seq`.
    createDropDownSheet(inputValuesList, kv.getSeq());
  }

  /**
   * Like `buildBaseDataForSheet`, but the count is capped by `maxshownum`, the source is
   * "dropdownList", and the prop is not set on the args; the values become in-cell list
   * validations.
   */
  private void setBaseDataDropdown(IDataEntityProperty prop, KeyValue kv, String baseinfoformat,
                                   IFormView view, String tplType, int maxshownum, Map<String, List<QFilter>> qfilterCacheMap,
                                   Map<String, Integer> countCacheMap) {
    BasedataProp bd = (BasedataProp) prop;
    String baseEntityId = bd.getBaseEntityId();
    String logKey =
        this.entityId + "&" + baseEntityId + "&" + prop.getName() + "_" + "dropdownList" + "_" + System.currentTimeMillis();
    StringBuilder performence = new StringBuilder(logKey);

    String source = (String) mapParam.get("source");
    String extParam = (String) mapParam.get("extParam");
    List userPlugins = (List) mapParam.get("userPlugins");
    String entityRightAppPkId = (String) mapParam.get("entityRightAppPkId");

    Map<String, String> f7NameAndNumber = ExportUtil.getF7NameAndNumber(baseEntityId);
    String numberField = f7NameAndNumber.get("number");
    String nameField = f7NameAndNumber.get("name");

    QFilter[] qFilters = PermissionUtil.getF7QfilterForTplDownload(this.entityId, baseEntityId, prop, entityRightAppPkId, hasPermOrg, qfilterCacheMap, logKey, performence);
    LinkedHashSet<String> fields = ExportUtil.getF7DisplayField(null, f7NameAndNumber, logKey);//不包含f7内的字段过滤

    EntryBaseBeforeQueryRefBdEventArgs args;
    EntryBaseAfterQueryRefBdEventArgs args2;
    if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
      BeforeQueryRefBdEventArgs args0 = new BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);

      ExptPluginContext context = new ExptPluginContext();
      context.setEnablePersonid(false);
      args0.setPluginContext(context);
      args = args0;

      args.setBaseDataName(baseEntityId);
      args.setFieldId(prop.getName());
      args.setFilters(qFilters);
      args.setSelectFields(fields);
      args.setSource("dropdownList");
      UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
    } else {
      kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs args0 =
          new kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);

      ImptPluginContext context = new ImptPluginContext();
      context.setEnablePersonid(false);
      args0.setPluginContext(context);
      args = args0;

      args.setBaseDataName(baseEntityId);
      args.setFieldId(prop.getName());
      args.setFilters(qFilters);
      args.setSelectFields(fields);
      args.setSource("dropdownList");
      HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", args);
    }

    qFilters = args.getFilters();
    LogUtil.printQfilters(qFilters, "getBaseDataFromDB_after_QueryRefBdEvent_" + logKey + "_filter");

    // `maxshownum` and `true` here are what limit the dropdown list length, unlike the uncapped
    // reference-sheet query.
    int count = ExportUtil.getF7Count(this.entityId, baseEntityId, prop, args.getSelectFields(), args.getOrderbys(), numberField, maxshownum, qFilters, logKey, countCacheMap, performence, true);
    if (count == 0) {
      return;
    }
    DynamicObject[] dynamicObjects = ExportUtil.getF7Data(baseEntityId, count, args.getSelectFields(), args.getOrderbys(), numberField, qFilters, logKey, performence);
    if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
      args2 = new AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);

      args2.setBaseDataName(baseEntityId);
      args2.setDatas(dynamicObjects);
      args2.setSource("dropdownList");
      UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", args2);
    } else {
      args2 = new kd.hrmp.hies.multientry.common.plugin.impt.AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);

      args2.setBaseDataName(baseEntityId);
      args2.setDatas(dynamicObjects);
      args2.setSource("dropdownList");
      HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", args2);
    }

    if (args2.getDatas() == null) {
      args2.setDatas(new DynamicObject[]{});
    }

    int length = args2.getDatas().length;
    List<String> numbers = Lists.newArrayListWithExpectedSize(length);
    List<String> names = Lists.newArrayListWithExpectedSize(length);
    List<String> number_names = Lists.newArrayListWithExpectedSize(length);

    // In "number_name" format each entry is "number##name" in one column; otherwise numbers and
    // names are gathered into separate lists.
    for (DynamicObject dy : args2.getDatas()) {
      if ("number_name".equalsIgnoreCase(baseinfoformat)) {
        number_names.add(dy.getString(numberField) + "##" + dy.getString(nameField));
      } else {
        if (StringUtils.isNotEmpty(numberField)) {
          numbers.add(dy.getString(numberField));
        }
        if (StringUtils.isNotEmpty(nameField)) {
          names.add(dy.getString(nameField));
        }
      }
    }
    // The fetched records are dropped once their strings are copied.
    args2.setDatas(null);

    int index = kv.getSeq();
    // "number_name" uses column `seq`. "number" puts numbers at `seq` and names at `seq + 1`, or
    // names at `seq` when there is no number field. "name" uses `seq`, and any other format value
    // adds no dropdown.
    if ("number_name".equalsIgnoreCase(baseinfoformat)) {
      createDropDownSheet(number_names, index);
    } else if ("number".equalsIgnoreCase(baseinfoformat)) {
      if (StringUtils.isNotEmpty(numberField)) {
        createDropDownSheet(numbers, index);
        index++;
      }
      if (StringUtils.isNotEmpty(nameField)) {
        createDropDownSheet(names, index);
      }
    } else if ("name".equalsIgnoreCase(baseinfoformat)) {
      createDropDownSheet(names, index);
    }
  }

  private void createDropDownSheet(List<String> inputValuesList, int offSet) {
    // An empty list writes nothing and adds no validation.
    if (CollectionUtils.isEmpty(inputValuesList)) {
      return;
    }
    Iterator<String> iterator = inputValuesList.iterator();
    // The size is taken before the loop, because the loop removes each value from the caller's
    // list and leaves it empty.
    int size = inputValuesList.size();
    int index = 0;
    while (iterator.hasNext()) {
      String next = iterator.next();
      // Values go down column `offSet` of the dropdown sheet from row 0, so the list occupies rows
      // 1 to `size` in Excel's 1-based terms.
      ExcelUtil.getRow(dropdownSheet, index).createCell(offSet).setCellValue(next);
      iterator.remove();
      index++;
    }

    String formatString = SheetNameFormatter.format(dropdownSheet.getSheetName()) + "!$%s$%d:$%s$%d";
    // The column label takes a 1-based index, hence `offSet + 1` for the 0-based column.
    String currColLabel = GenImportTplHeaderWriter.getColumnLabel(offSet + 1);

    DataValidationHelper helper = sheet.getDataValidationHelper();
    int firstRow = rowNum;
    // Validation covers column `offSet` from the current `rowNum` to row index 10000, so data rows
    // beyond that have no dropdown.
    CellRangeAddressList addressList = new CellRangeAddressList(firstRow, 10000, offSet, offSet);
    String strFormula =
        String.format(formatString, currColLabel, 1, currColLabel, size);
    DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
    DataValidation dataValidation = helper.createValidation(constraint, addressList);
    if (dataValidation instanceof XSSFDataValidation) {
      // In Apache POI the XSSF flag works inversely, so `true` keeps the in-cell arrow visible;
      // only XSSF validations also show an error box for values not in the list.
      dataValidation.setSuppressDropDownArrow(true);
      dataValidation.setShowErrorBox(true);
    } else {
      dataValidation.setSuppressDropDownArrow(false);
    }
    sheet.addValidationData(dataValidation);
  }

  private void setCombo(IDataEntityProperty field, KeyValue kv) {
    ComboProp comboProp = (ComboProp) field;
    List<ValueMapItem> vales = comboProp.getComboItems();
    List<String> inputValuesList = Lists.newArrayListWithExpectedSize(vales.size());
    for (ValueMapItem vale : vales) {
      inputValuesList.add(vale.getName().getLocaleValue());
    }
    // Multi-select combos build their value list but get no validation, since a single list would
    // reject combined selections.
    if (!(field instanceof MulComboProp)) {//多选下拉创建列表,单选创建列表和单元格下拉
      createDropDownSheet(inputValuesList, kv.getSeq());
    }
  }

  private void initFields() {
    // Uses the `entryKey` set through `setEntryKey`, not a generation method's argument.
    this.fields = ExportEntryDataHelper.getEntryAllField(this.parentView, this.entryKey);
  }

  private void writeDataCell(SXSSFRow row, Map<String, Object> rowMap) {
    String val = (String) rowMap.get("val");
    SXSSFCell cell = EntryExcelGenerateHelper.createCell(row, (Integer) rowMap.get("seq"), (CellStyle) rowMap.get("style"));
    // Numeric cells are written as doubles via `BigDecimal` so Excel treats them as numbers; a
    // value such as "1,234" fails to parse, is logged, and falls through to text.
    if (StringUtils.isNotBlank(val) && "Y".equals(rowMap.get("isNumber"))) {
      try {
        cell.setCellValue(new BigDecimal(val).doubleValue());
        return;
      } catch (Exception ex) {
        LOGGER.warn("tran BigDecimal fail", ex);
      }
    }
    cell.setCellValue(val);
  }

  private SXSSFRow createFieldNamesRow(List<KeyValue> captionList, int rowIndex) {
    SXSSFRow row = ExcelWriter.getRow(sheet, rowIndex);
    for (int i = 0; i < captionList.size(); i++) {
      KeyValue colInfo = captionList.get(i);
      // Groups recurse on the same row, so every leaf key lands flat on row 3 at its own `seq`,
      // whatever its nesting depth.
      if (colInfo.getValue() instanceof KeyValue) {
        createFieldNamesRow((List<KeyValue>) ((KeyValue) colInfo.getValue()).getValue(), rowIndex);
      } else {
        String key = colInfo.getKey();
        ExportEntryDataHelper.creatHeaderCell(key, this.exportSheetStyle.getTextStyle(), sheet, row, colInfo.getSeq());
      }
    }
    return row;
  }

  /**
   * 递归创建title行
   *
   * @param captions               标题信息
   * @param rowIndex               当前行号
   * @param titleRowMergedRegionInfo    纵向合并
   * @return
   */
  private int[] createFieldTitleRow(List<KeyValue> captions, int rowIndex, Map<Integer, Integer> titleRowMergedRegionInfo) {
    // The result holds two counts: index 0 is the number of title levels under this list, and
    // index 1 is the number of leaf columns it spans.
    int[] tempColInfo = new int[]{ 1, 0};
    SXSSFRow row = ExcelWriter.getRow(sheet, rowIndex);
    for (int i = 0; i < captions.size(); i++) {
      KeyValue colInfo = captions.get(i);
      // The extend must be a `FieldHeaderWriterFormat` for groups too, or the cast fails.
      FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) colInfo.getExtend()[0];
      if (!(colInfo.getValue() instanceof KeyValue)) {
        titleRowMergedRegionInfo.put(colInfo.getSeq(), rowIndex);
        // The must-input title style is used only when the field is mandatory and the sheet uses
        // the default title-row style; otherwise the global header style applies.
        SXSSFCell cell = ExportEntryDataHelper.creatHeaderCell((String) colInfo.getValue(),
            (format.isMustInput() && this.exportSheetStyle.isTitleRowDefaultStyle()) ? this.exportSheetStyle.getTitleMustInputStyle()
                : this.exportSheetStyle.getGlobalHeadCellStyle(), sheet, row, colInfo.getSeq());
        bindCellTip(sheet, cell, colInfo.getSeq(), rowIndex, format.getComment());
        tempColInfo[1]++;
      } else {
        ExportEntryDataHelper.creatHeaderCell(((KeyValue) colInfo.getValue()).getKey(),
            (format.isMustInput() && this.exportSheetStyle.isTitleRowDefaultStyle()) ? this.exportSheetStyle.getTitleMustInputStyle()
                : this.exportSheetStyle.getGlobalHeadCellStyle(), sheet, row, colInfo.getSeq());
        int col = colInfo.getSeq();
        // Children are written one row lower; the group's `seq` is taken as its first child's
        // column, and children are assumed to be contiguous.
        int[] subTempColInfo = createFieldTitleRow((List<KeyValue>) ((KeyValue) colInfo.getValue()).getValue(), rowIndex + 1, titleRowMergedRegionInfo);
        //取最大层级，子字段数求和作为本列的合并信息
        if (tempColInfo[0] < (subTempColInfo[0] + 1)) {
          tempColInfo[0] = subTempColInfo[0] + 1;
        }
        tempColInfo[1] += subTempColInfo[1];
        // A group over several leaves is merged across them; for example, a group at `seq` 2 with
        // 3 leaves merges columns 2 to 4 on its row and reports 2 levels and 3 leaves upward.
        if (subTempColInfo[1] > 1)
        addMergedRegion(rowIndex, rowIndex, col, col + Math.max(0, subTempColInfo[1] - 1));
      }
    }

    // Records the deepest title row reached, which `genHeader` uses as the bottom edge for
    // vertical merges.
    if (this.rowCount < rowIndex) {
      this.rowCount = rowIndex;
    }
    return tempColInfo;
  }

  /**
   * 合并并居中
   *
   * @param firstRow
   * @param lastRow
   * @param firstCol
   * @param lastCol
   */
  private void addMergedRegion(int firstRow, int lastRow, int firstCol, int lastCol){
    // The merge must be added after the top-left cell exists, since that cell's style and text are
    // read below.
    CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
    this.sheet.addMergedRegion(cellRange);
    Cell cell = sheet.getRow(firstRow).getCell(firstCol);
    CellStyle cellstyle = cell.getCellStyle();
    // This changes the cell's style object itself, so every other cell sharing that style is
    // centered too.
    cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
    cellstyle.setAlignment(HorizontalAlignment.CENTER);

    // 纵向合并单元格上下同字段
    int colStart = cellRange.getFirstColumn();
    // The top cell's text and style are copied into the last row's cell of the first column, so
    // the caption is also present on the bottom title row; for horizontal merges both rows are the
    // same, so the cell is recreated with its own value.
    Row titleRow = CellUtil.getRow(firstRow, sheet);
    Cell cellUp = titleRow.getCell(colStart);
    String val = cellUp.getStringCellValue();
    CellStyle cellStyle = cellUp.getCellStyle();
    Row row = CellUtil.getRow(lastRow, sheet);
    cell = row.createCell(firstCol);
    cell.setCellValue(val);
    cell.setCellStyle(cellStyle);
  }
}

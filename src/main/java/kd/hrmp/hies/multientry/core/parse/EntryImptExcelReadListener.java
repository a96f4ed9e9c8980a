/*
 * Turns each sheet of a multi-entry import workbook, as EasyExcel reports its rows, into one JSON
 * bill per data row and hands each bill to the EntryParser queue. invokeHeadMap records the sheet
 * name, the base data field key sets and whether column 0 is an error column. invoke then reads
 * the entity row, the field key row and the field name row into fieldNumRow and the import
 * context, and turns every later row into data. A data row stays in data until the next data row
 * or doAfterAllAnalysed sends it through the afterParseBillData plugin event into the queue. extra
 * adds merged cell ranges to the context's per-sheet list.
 */
package kd.hrmp.hies.multientry.core.parse;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.enums.CellExtraTypeEnum;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterParseBillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;

/**
 * Excel多单据体导入读取监听器
 */
public class EntryImptExcelReadListener extends AnalysisEventListener<Map<Integer, String>> {
    private static final Log LOGGER = LogFactory.getLog(EntryImptExcelReadListener.class);
    /**
     * Maps an entity key to every column index its header spans; when the same entity header
     * appears again, the ranges are merged.
     */
    private final Map<String, Set<Integer>> entryToColNum = new HashMap<>();
    /**
     * Cell text that stands for an explicit null; it is replaced only when the import context
     * gives a non-empty value.
     */
    private String setNullIdentify = "";
    /**
     * Field key row of the current sheet, from column index to field key; data cells in columns
     * missing here are dropped.
     */
    private Map<Integer, String> fieldNumRow;
    /**
     * Filled in invokeHeadMap from all entry fields and used by rowConvertJson2 to choose how a
     * value is shaped.
     */
    private Set<String> allBaseDataFieldKeys = new HashSet<>();
    private Set<String> allMulBaseDataFieldKeys = new HashSet<>();
    private Set<String> allRefBillFieldKeys = new HashSet<>();
    /**
     * Sequence number given to each emitted bill; starts at 1 and rises by one in putToOutQueue.
     */
    private int seq = 1;
    /**
     * 起始行号
     */
    private int startIndex = 0;
    /**
     * 终止行号(收集数据时更新)
     */
    private int endIndex = 0;

    /**
     * 1-based number of the row being read, copied into startIndex after a data row is taken.
     */
    private int curExcelIndex = 0;
    /**
     * Pending bill of the last data row, keyed by entry key and then field key; null or empty
     * means nothing is waiting to be sent.
     */
    private JSONObject data;
    private EntryImportStarter entryImportStarter;
    private EntryParser parser;

    /**
     * 当前的单据体（sheet页签）
     */
    private String curEntryKey;
    /**
     * 当前sheet页索引
     */
    private int sheetIndex;
    /**
     * 获取当前sheet页名称
     */
    private String currentSheetName;

    public EntryImptExcelReadListener(EntryImportStarter entryImportStarter, EntryParser parser) {
        this.entryImportStarter = entryImportStarter;
        this.parser = parser;
        String setNullIdentify = entryImportStarter.getImportContext().getSetNullIdentify();
        if (StringUtils.isNotEmpty(setNullIdentify)) {
            this.setNullIdentify = setNullIdentify;
        }
    }

    /**
     * 设置当前sheet号
     *
     * @param sheetIndex sheet序号
     */
    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    /**
     * Runs at the head row of each sheet. On sheets after the first, the head row is itself the
     * entity row; the first sheet's entity row is read in invoke at row 1. The key sets are
     * HashSets, so refilling them for every sheet adds no duplicates. An empty first header cell
     * sets hasErrorRow. invoke then adds 1 instead of 2 to column indexes, and handDataRow skips
     * column 0.
     */
    @Override
    public void invokeHeadMap(Map<Integer, String> headMap, final AnalysisContext analysisContext) {
        currentSheetName = analysisContext.readSheetHolder().getSheetName();
        if (sheetIndex > 0) {
            handleEntityRow(headMap);
        }
        Collection<Map<String, IDataEntityProperty>> values = entryImportStarter.getImportContext().getEntryAllFields().values();
        Collection<IDataEntityProperty> properties = new ArrayList<>();
        values.forEach(map -> map.forEach((key, value) -> properties.add(value)));
        EntryImportUtil.getAllBDFieldKeys(properties, allBaseDataFieldKeys, allMulBaseDataFieldKeys,
                allRefBillFieldKeys);
        if (StringUtils.isEmpty(HIESUtil.getSplitValue(headMap.get(0)))) {
            entryImportStarter.getImportContext().setHasErrorRow(true);
        }
    }

    /**
     * Routes each row by its 0-based index. With startRowNum 6, the name row is 4, the key row is
     * 3 on the first sheet and 2 on later ones, and rows 5 onward are data, which is Excel row 6.
     * Other rows are ignored. Any exception is logged and rethrown, so the read stops.
     */
    @Override
    public void invoke(Map<Integer, String> rowData, final AnalysisContext analysisContext) {
        int currRowIndex = analysisContext.readRowHolder().getRowIndex();
        // Drops empty cells, so every value below is non-null and only filled columns become keys.
        rowData.values().removeIf(Objects::isNull);
        //cell 行号从0开始，Excel行号从1开始
        curExcelIndex = currRowIndex + 1;
        try {
            //获取当前sheet的起始行号
            int startRowNum = entryImportStarter.getImportContext().getSheetStartRowNumMap().get(currentSheetName);
            //获取字段名称行号
            int nameIndex = startRowNum - 2;
            //获取字段标识行号
            int keyIndex = sheetIndex == 0 ? 3 : 2;
            if (currRowIndex == 1 && sheetIndex == 0) {
                //第一行单据体（与单据体下面的字段名称是一一对应的）
                handleEntityRow(rowData);
            } else if (currRowIndex == keyIndex) {
                // 获取字段标识（字段标识所在的下一行即是字段名称，字段名称后面紧跟着是字段内容，因此处理完字段key需要处理字段名称）
                // 字段在excel所在的列号
                fieldNumRow = rowData;
                // Column index plus offset goes to tranDecimalToBase26. Column 0 gives 2 without
                // an error column and 1 with one, on the same +1 basis that extra uses for merged
                // cells.
                int offSet = entryImportStarter.getImportContext().isHasErrorRow() ? 1 : 2;
                Map<String, Map<String, String>> map = Maps.newHashMapWithExpectedSize(fieldNumRow.size());
                // Every cell goes under curEntryKey, so the map passed to the context holds one
                // entry, from field key to column label.
                fieldNumRow.forEach((key, value) -> {
                    Map<String, String> map1 = map.computeIfAbsent(curEntryKey, k -> new HashMap<String, String>());
                    map1.put(value, HIESUtil.tranDecimalToBase26(key + offSet));
                });
                entryImportStarter.getImportContext().setCellIndexOfEntities(map);
            } else if (currRowIndex == nameIndex) {
                // 字段名称
                int offSet = entryImportStarter.getImportContext().isHasErrorRow() ? 1 : 2;
                // Same offset rule as the key row, but the map runs from column label to field
                // name.
                Map<String, Map<String, String>> map = Maps.newHashMapWithExpectedSize(rowData.size());
                rowData.forEach((key, value) -> {
                    Map<String, String> map1 = map.computeIfAbsent(curEntryKey, k -> new HashMap<String, String>());
                    map1.put(HIESUtil.tranDecimalToBase26(key + offSet), value);
                });
                entryImportStarter.getImportContext().setCellNameIndexOfEntities(map);
            } else if (currRowIndex > nameIndex) {
                // 字段内容行（内容列是紧跟着字段key 的）
                handDataRow(rowData);
                // 导入进度用到的参数，不可删除
                entryImportStarter.getImportContext().addParserCount();
            }
        } catch (Exception e) {
            LOGGER.error("EntryImptSheetHandler.handleRow() error:", e);
            throw e;
        }
    }

    /**
     * Records each merged range of the current sheet as labels of its first and last cells, with
     * the 0-based indexes raised by 1. For example, row 0 column 0 to row 1 column 2 is built from
     * tranDecimalToBase26(1) + "1:" + tranDecimalToBase26(3) + "2". Other extra types are ignored.
     */
    @Override
    public void extra(CellExtra extra, AnalysisContext context) {
        CellExtraTypeEnum type = extra.getType();
        if (CellExtraTypeEnum.MERGE.equals(type)) {
            // 合并单元格,但是这里收集的是被合并的单元格号，且并没有收集合并的单元格是什么类型的格式
            Map<String, List<String>> mergeCellList = entryImportStarter.getImportContext().getMergeCellList();
            List<String> orDefault = mergeCellList.getOrDefault(currentSheetName, new ArrayList<>());
            extra.getFirstRowIndex();
            orDefault.add(HIESUtil.tranDecimalToBase26(extra.getFirstColumnIndex() + 1) +
                    (extra.getFirstRowIndex() + 1) + ":" +
                    HIESUtil.tranDecimalToBase26(extra.getLastColumnIndex() + 1) +
                    (extra.getLastRowIndex() + 1));
            // Put back because, on the first merge of a sheet, getOrDefault returns a new list
            // that is not yet in the map.
            mergeCellList.put(currentSheetName, orDefault);
        }
    }

    /**
     * 处理大单据体名称行
     *
     * @param entityRowData 单据体名称行数据
     */
    private void handleEntityRow(Map<Integer, String> entityRowData) {
        // Each entity header cell claims the columns up to the next header cell. A cell whose
        // split value is empty still stores its range under that empty key. curEntryKey ends as
        // the last non-empty entity in the row, and every following field row and data row uses
        // that key.
        Map<Integer, Set<Integer>> int2Range = getIntegerSetMap(entityRowData);
        entityRowData.forEach((key, value) -> {
            // excel列对应的单据体
            String splitValue = HIESUtil.getSplitValue(value);
            if (StringUtils.isNotEmpty(splitValue)) {
                curEntryKey = splitValue;
            }
            Set<Integer> integers = int2Range.get(key);
            // A repeated entity name joins its new range with the range already stored instead of
            // replacing it.
            if (entryToColNum.get(splitValue) != null) {
                integers.addAll(entryToColNum.get(splitValue));
            }
            //desc单据体字段在Excel中的占用的所有单元格的位置下标
            entryToColNum.put(splitValue, integers);
        });
    }

    /**
     * 处理行数据
     *
     * @param rowData 数据行
     */
    private void handDataRow(Map<Integer, String> rowData) {
        // The previous data row is only emitted now, so its bill carries the startIndex and
        // endIndex set at the end of the call that read it. Each data row becomes its own bill.
        // For data rows 6 and 7, the row-6 bill goes out while row 7 is read, and the row-7 bill
        // goes out in doAfterAllAnalysed.
        if (data != null && data.size() > 0) {
            //保存数据到队列里
            EntryImptBillData importBillData = new EntryImptBillData(curEntryKey, data, currentSheetName, this.seq, startIndex,
                    endIndex);
            AfterParseBillDataEventArgs args =
                    new AfterParseBillDataEventArgs(entryImportStarter.getImportContext(), curEntryKey);
            args.setData(importBillData);
            // Plugins receive the finished bill through args before it is queued.
            HREntryImpPluginEngine.fireImptPluginEvent(entryImportStarter, "afterParseBillData", args);
            putToOutQueue(importBillData);
        }

        // -------- 原单据体/数据行导入处理逻辑 --------
        data = new JSONObject();
        for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
            Integer index = entry.getKey();
            // With an error column, column 0 holds no field data and is skipped.
            if (entryImportStarter.getImportContext().isHasErrorRow() && index == 0) { continue; }
            JSONObject fieldLevelMap = (JSONObject) data.computeIfAbsent(curEntryKey, key -> new JSONObject());
            String fieldKey = fieldNumRow.get(index);
            // Columns with no field key on the key row are not imported.
            if (StringUtils.isBlank(fieldKey)) { continue; }
            // A cell that exactly matches setNullIdentify becomes an explicit null.
            String rowValue = entry.getValue().equals(setNullIdentify) ? null : entry.getValue();
            // 对原单据体/数据行的值进行加工得到单据体实体对象(核心逻辑在这里)
            rowConvertJson2(fieldLevelMap, curEntryKey, fieldKey, rowValue);
        }
        // Both are set to the row just taken, so endIndex always equals startIndex in the bill.
        startIndex = curExcelIndex;
        endIndex = startIndex;
    }

    /**
     * 对原单据体/数据行的值进行加工得到单据体实体对象(核心逻辑在这里)
     *
     * @param dataMap 一行的JSONObject
     * @param currentEntryKey    当前单据体Key
     * @param fieldKey    一行的字段key，如 entity1.number
     * @param rowValue    fieldKey所对应的行的值
     */
    private void rowConvertJson2(JSONObject dataMap, final String currentEntryKey, final String fieldKey,
            String rowValue) {
        // Shapes the cell by field type. Dotted keys go to putMulLevelDataMap. A single or multi
        // base data key in number_name format is split into number and name, using the main
        // property names held for the entry. A referenced bill becomes {billno: value}. Anything
        // else, including every null that is not dotted, is stored as it is.
        EntryImportContext importContext = entryImportStarter.getImportContext();
        String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, currentEntryKey, MethodUtil.getLevelOneKey(fieldKey));
        Map<String, Map<String, Object>> entityBdMainProp = MethodUtil.getEntityBdMainProp(importContext.getFormId());
        Map<String, Object> bdPropMap = entityBdMainProp.get(MethodUtil.getLevelOneKey(fieldKey));
        if (fieldKey.contains(".")) { // 多级字段
            putMulLevelDataMap(fieldKey, rowValue, dataMap, baseDataFormat, bdPropMap);
        } else if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && "number_name".equalsIgnoreCase(baseDataFormat)
                && rowValue != null) {
            // 普通的基础资料字段
            putBaseDataMap(rowValue, fieldKey, dataMap, importContext.getBdFieldMainPropName().get(currentEntryKey), baseDataFormat);
        } else if (allMulBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && "number_name".equalsIgnoreCase(baseDataFormat) && rowValue != null) {
                // 多选基础资料
                String[] splits = rowValue.split(",");
                // Items are keyed by the number and name property names. For example,
                // "A01##Alpha,B02" gives [{A01, Alpha, $bdSplit:##}, {B02, "", $bdSplit:##},
                // {$imptattr:number_name}]. $bdSplit goes on every item as soon as the cell
                // contains ## anywhere.
                Map<String, Object> fieldProName = importContext.getBdFieldMainPropName().get(currentEntryKey).get(MethodUtil.getLevelOneKey(fieldKey));
                String realName = (String) fieldProName.get("name");
                String realNumber = (String) fieldProName.get("number");
                JSONArray tempArray = new JSONArray();
                for (String split : splits) {
                    String[] temp = split.split("##");
                    JSONObject tempJson = new JSONObject();
                    tempJson.put(realNumber, temp[0]);
                    tempJson.put(realName, temp.length > 1 ? temp[1] : "");
                    if (rowValue.contains("##")) {
                        tempJson.put("$bdSplit", "##");
                    }
                    tempArray.add(tempJson);
                }
                JSONObject lastItem = new JSONObject();
                lastItem.put("$imptattr", baseDataFormat);
                tempArray.add(lastItem);
                dataMap.put(fieldKey, tempArray);
        } else if (allRefBillFieldKeys.contains(fieldKey) && rowValue != null) {
            JSONObject tempJson = new JSONObject();
            tempJson.put("billno", rowValue);
            dataMap.put(fieldKey, tempJson);
        } else {
            dataMap.put(fieldKey, rowValue);
        }
    }

    /**
     * Splits on ## into a number and an optional name. "A01##Alpha" gives {number prop: A01, name
     * prop: Alpha, $bdSplit: ##, $imptattr: format}, while "A01" gives an empty name and no
     * $bdSplit. Its only caller passes non-null values.
     */
    private void putBaseDataMap(String rowValue, String fieldKey, JSONObject dataMap,
                                Map<String, Map<String, Object>> entityFieldProName, String baseDataFormat) {
        if (rowValue == null) {
            dataMap.put(fieldKey, null);
        } else {
            Map<String, Object> fieldProName = entityFieldProName.get(MethodUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");
            String[] split = rowValue.split("##");
            JSONObject tempJson = new JSONObject();
            tempJson.put(realNumber, split[0]);
            tempJson.put(realName, split.length > 1 ? split[1] : "");
            if (rowValue.contains("##")) {
                tempJson.put("$bdSplit", "##");
            }
            tempJson.put("$imptattr", baseDataFormat);
            dataMap.put(fieldKey, tempJson);
        }
    }

    /**
     * Only the first two segments of the key are used, so a.b.c writes b under a. The columns of
     * one field merge into the same object or array in column order, so the result depends on
     * earlier columns of the row.
     */
    private void putMulLevelDataMap(String fieldKey, String rowValue, JSONObject dataMap, String baseDataFormat, Map<String, Object> bdPropMap) {
        String[] split = fieldKey.split("\\.");
        String splitFirst = split[0];
        String splitSecond = split[1];
        if (allMulBaseDataFieldKeys.contains(splitFirst)) {
            // A null sub-value sets the whole field to null; a later non-null sub-column then
            // starts a new array.
            if (rowValue == null) {
                dataMap.put(splitFirst, null);
            } else {
                JSONArray jobjs = (JSONArray) dataMap.get(splitFirst);
                if (jobjs == null) {
                    jobjs = new JSONArray();
                    dataMap.put(splitFirst, jobjs);
                }
                // The main property for this format decides which sub-column lists values; a
                // LongProp main property matches the sub-key id.
                Object obj = bdPropMap.get(baseDataFormat);
                if (splitSecond.equalsIgnoreCase(obj instanceof LongProp ? "id" : (String) obj)) {
                    JSONArray finalJobjs = jobjs;
                    // Each comma item becomes its own element, so mulbd.number "A,B" adds
                    // {number:A} and {number:B}.
                    Arrays.stream(rowValue.split(",")).forEach(array -> {
                        JSONObject temp = new JSONObject();
                        temp.put(splitSecond, array);
                        finalJobjs.add(temp);
                    });
                } else {
                    // All other sub-columns go onto one trailing element that carries $imptattr:
                    // the first creates it and later ones add to it. So mulbd.number "A,B"
                    // followed by mulbd.name "x" gives [{number:A}, {number:B}, {$imptattr:fmt,
                    // name:x}].
                    if (jobjs.size() != 0 && ((jobjs.size() <= 0) || jobjs.getJSONObject(jobjs.size() - 1).containsKey("$imptattr"))) {
                        JSONObject lastItem = jobjs.getJSONObject(jobjs.size() - 1);
                        if (lastItem.containsKey("$imptattr")) {
                            lastItem.put(splitSecond, rowValue);
                        }
                    } else {
                        JSONObject lastItem = new JSONObject();
                        lastItem.put("$imptattr", baseDataFormat);
                        lastItem.put(splitSecond, rowValue);
                        jobjs.add(lastItem);
                    }
                }
            }
        } else { // 单基础资料及其他多级字段
            // For single base data, a null sub-value sets the field to null. getJSONObject then
            // returns null for later sub-columns of that field, so it stays null for the rest of
            // the row.
            if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && rowValue == null) {
                dataMap.put(splitFirst, null);
            } else {
                JSONObject map;
                if (dataMap.containsKey(splitFirst)) {
                    map = dataMap.getJSONObject(splitFirst);
                } else {
                    map = new JSONObject();
                }
                if (map != null) {
                    map.put(splitSecond, rowValue);
                    // $imptattr is added only for base data fields; other dotted fields keep plain
                    // sub-values, nulls included.
                    if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey))) {
                        map.put("$imptattr", baseDataFormat);
                    }
                }
                dataMap.put(split[0], map);
            }
        }
    }

    /**
     * Sends the bill of the last data row, which handDataRow only emits when another data row
     * follows. data is cleared so the same bill is not emitted twice.
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // 这里也要保存数据，确保最后遗留的数据也放入队列
        if (data != null && data.size() > 0) {
            EntryImptBillData importBillData =
                    new EntryImptBillData(curEntryKey, data, currentSheetName, this.seq, startIndex, endIndex);
            AfterParseBillDataEventArgs args =
                    new AfterParseBillDataEventArgs(entryImportStarter.getImportContext(), curEntryKey);
            args.setData(importBillData);
            HREntryImpPluginEngine.fireImptPluginEvent(entryImportStarter, "afterParseBillData", args);
            putToOutQueue(importBillData);
            data = null;
        }
    }

    /**
     * seq rises after each bill is queued, so the first bill has seq 1. Each bill also adds one to
     * the context's total bill count.
     */
    private void putToOutQueue(EntryImptBillData data) {
        int count = 100;
        parser.putToOutQueue(data, count);
        seq++;
        entryImportStarter.getImportContext().addTotalBillCount(1);
    }

    /**
     * 获取表格中字段排列后从小到大字段范围（获取单据体字段在Excel中的占用的单元格的位置下标）
     *
     * @param rowData 行数据
     */
    protected Map<Integer, Set<Integer>> getIntegerSetMap(Map<Integer, String> rowData) {
        // Sorts the filled header columns and gives each one the indexes from itself up to the
        // next one, with the last running to 499. Keys 0, 3 and 7 give {0,1,2}, {3,4,5,6} and 7 to
        // 499. A last column at 500 or above gets an empty set.
        Map<Integer, Set<Integer>> int2Range = new HashMap<>(rowData.size());
        Integer[] integers = rowData.keySet().toArray(new Integer[] {});
        Arrays.sort(integers);
        for (int index = 0; index < integers.length; index++) {
            // ===============获取单据体字段在Excel中的占用的单元格位置下标
            int end = (index + 1 < integers.length ? integers[index + 1] : 500);
            HashSet<Integer> range = new HashSet<>(rowData.size());
            for (int count = integers[index]; count < end; count++) {
                range.add(count);
            }
            //desc 获取单据体字段在Excel中的占用的单元格位置下标
            int2Range.put(integers[index], range);
        }
        return int2Range;
    }
}

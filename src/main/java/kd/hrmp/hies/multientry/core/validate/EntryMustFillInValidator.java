/*
 * Checks imported bill rows for required fields that are absent, null or blank, and writes a row
 * error log for each one found. validate walks each bill's data map, whose keys are entry keys and
 * whose values are row JSON objects, and passes every row with that entry's required-field list to
 * getErrCollect. For base-data fields the blank test reads the sub-key chosen by the import
 * format, with an extension key as a fallback; multilingual text is checked in the current
 * language. After the field pass, paired start and end date or time fields are checked for
 * one-sided input and for order by checkRangeFields and compareDateOrTime.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldRuleHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 校验必填项
 */
public final class EntryMustFillInValidator extends InnerEntryValidateHandler {

    /**
     * Used only to record the exceptions that compareDateOrTime catches.
     */
    private static final Log LOGGER = LogFactory.getLog(EntryMustFillInValidator.class);

    /**
     * 校验
     */
    @Override
    public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {

        // A null or empty list writes no log at all.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // 错误收集
        Map<String, List<IDataEntityProperty>> entityToFields = this.getDataValidateParams().getEntity2MustFillInFields();
        // The data key selects the required-field list; a key with no list passes null, and
        // getErrCollect then skips both the field pass and the range checks for that row.
        for (EntryImptBillData billData : billDataList) {
            JSONObject data = billData.getData();
            data.forEach((key, value) -> {
                // Each value is cast to JSONObject, so every entry in the bill data must be a JSON
                // object.
                this.currentEntryKey = key;
                this.getErrCollect(importLog, billData, (JSONObject) value, entityToFields.get(key));
            });
        }
    }

    /**
     * 必填校验
     */
    private void getErrCollect(ImportLog importLog, EntryImptBillData billData, JSONObject rowJSON, Collection<IDataEntityProperty> mustFillFields) {

        // Ignore lists, F7 formats and base-data main property names are all looked up by
        // currentEntryKey, so it must name the entry being checked.
        EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();

        if (mustFillFields != null) {
            mustFillFields.remove(null);
            mustFillFields.forEach(fieldProp -> {
                // Fields with a conditional must-input rule are left out of this unconditional
                // check.
                if (fieldProp == null ||
                        fieldProp instanceof IFieldRuleHandle && ((IFieldRuleHandle) fieldProp).getMustInputCondition() != null) {//设置了必录条件的字段，跳过
                    return;
                }
                String field = fieldProp.getName();

                // 跳过忽略校验的字段
                List<String> ignoreValidateField = importContext.getIgnoreValidateField().get(this.currentEntryKey);
                // A field on the per-entry ignore list is never reported.
                if (CollectionUtils.isNotEmpty(ignoreValidateField)
                        && ignoreValidateField.contains(field)) {
                    return;
                }
                //兼容外层id
                if (field.endsWith(".id")) {
                    // Row keys use underscores for id paths: org.id is read as org_id, and every
                    // dot is replaced, so a.b.id becomes a_b_id.
                    field = field.replace(".", "_");
                } else if (field.equals("id")) {
                    // A bare id is qualified by the entry, e.g. entry key entry1 gives entry1_id.
                    field = currentEntryKey + "_id";
                }
                // A present, non-null value goes on to content checks; anything else is reported
                // as missing in the else branch.
                if (rowJSON.containsKey(field) && !Objects.isNull(rowJSON.get(field))) {
                    if (fieldProp instanceof BasedataProp || fieldProp instanceof MulBasedataProp) {

                        // Both map lookups must find an entry for this entry key and field, since
                        // their results are used without a null check.
                        String imptattr = EntryImportUtil.getF7ImptBaseDataFormat(importContext, currentEntryKey, field);
                        Map<String, Map<String, Object>> entryBdFieldMainPropName = importContext.getBdFieldMainPropName().get(currentEntryKey);
                        Map<String, Object> bdFieldMainPropName = entryBdFieldMainPropName.get(field);
                        // An unmapped format stands for itself as the sub-key; a LongProp mapping
                        // means the sub-key to read is id.
                        Object objv = bdFieldMainPropName.getOrDefault(imptattr, imptattr);
                        String imptField = objv instanceof LongProp ? "id" : objv.toString();

                        boolean flag;
                        if (("number_name").equals(imptField)) {
                            flag = rowJSON.get(field) == null;
                        } else {
                            Object dataJsonValueTemp = rowJSON.get(field);
                            // Multi-value base data arrives as an array; only its first element is
                            // tested.
                            if (dataJsonValueTemp instanceof JSONArray) {
                                // 值为json数组时，取第一个元素判断关键属性
                                flag = HRStringUtils.isBlank(((JSONArray) dataJsonValueTemp).getJSONObject(0).getString(imptField));

                                if (flag) {
                                    // When the main sub-key is blank, an extension F7 key can
                                    // stand in. Its last segment is read instead, but only when
                                    // both the key and the unique values are non-empty.
                                    String f7ExtFieldUseKey = getF7ExtFieldUseKey(field);
                                    String[] extF7UniqueVal = getExtF7UniqueVal(field);
                                    if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey) && ObjectUtils.isNotEmpty(extF7UniqueVal)) {
                                        String lastKey = MethodUtil.getLastKey(f7ExtFieldUseKey);
                                        flag = HRStringUtils.isBlank(((JSONArray) dataJsonValueTemp).getJSONObject(0).getString(lastKey));
                                    }
                                }

                            } else {
                                // Any non-array value is treated as a single JSON object.
                                flag = HRStringUtils.isBlank(((JSONObject) dataJsonValueTemp).getString(imptField));
                                if (flag) {
                                    String f7ExtFieldUseKey = getF7ExtFieldUseKey(field);
                                    String[] extF7UniqueVal = getExtF7UniqueVal(field);
                                    if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey) && ObjectUtils.isNotEmpty(extF7UniqueVal)) {
                                        String lastKey = MethodUtil.getLastKey(f7ExtFieldUseKey);
                                        flag = HRStringUtils.isBlank(((JSONObject) dataJsonValueTemp).getString(lastKey));
                                    }
                                }
                            }
                        }


                        if (flag) {
                            // The reported cell is the field plus its sub-key, e.g. org with
                            // sub-key number gives org.number.
                            field = field.concat(".").concat(imptField);

                            String cellIndex = getCellIndex(field);
                            DataValidateServiceHelper.writeRowErrorLog(22, importLog,
                                    billData.getSheetName(),
                                    billData.getStartIndex(), billData.getEndIndex(),
                                    billData.getStartIndex(),
                                    new Object[]{cellIndex, this.getCellName(cellIndex)});
                        }
                    }

                    // 多语言文本字段需校验当前语言的值必填
                    if (fieldProp instanceof MuliLangTextProp && HRStringUtils.isBlank(rowJSON.getJSONObject(fieldProp.getName()).getString(Lang.get().toString()))) {
                        // Multilingual values are objects keyed by language code. A blank value
                        // for the current language is reported against the cell for that language.
                        field = field.concat(".").concat(Lang.get().toString());
                        String cellIndex = getCellIndex(field);
                        DataValidateServiceHelper.writeRowErrorLog(22, importLog,
                                billData.getSheetName(),
                                billData.getStartIndex(), billData.getEndIndex(),
                                billData.getStartIndex(),
                                new Object[]{cellIndex, this.getCellName(cellIndex)});
                    }
                } else {
                    // 字段缺失或为空
                    if (fieldProp instanceof MuliLangTextProp) {
                        // A missing multilingual field is reported against its current-language
                        // cell, matching the key used when present.
                        field = field.concat(".").concat(Lang.get().toString());
                    }
                    // Every missing or null field writes code 22 with its cell index and cell
                    // name.
                    String cellIndex = getCellIndex(field);
                    DataValidateServiceHelper.writeRowErrorLog(22, importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex(),
                            new Object[]{cellIndex, this.getCellName(cellIndex)});
                }
            });
            // 校验起止时间的成对性
            checkRangeFields(billData, importLog, 12,
                    this.getDataValidateParams().getDateRangeFields(), rowJSON);
            // Code 12 selects date handling and 15 selects time handling. These checks run once
            // per row, inside the null check on the field list.
            checkRangeFields(billData, importLog, 15,
                    this.getDataValidateParams().getTimeRangeFields(), rowJSON);

        }
    }

    /**
     * 起止字段校验
     */
    private void checkRangeFields(EntryImptBillData billData, ImportLog importLog,
                                  int errType, Map<String, String> rangeFields, JSONObject dataJson) {
        // Each map entry pairs a start key with its end key.
        if (rangeFields == null) {
            return;
        }
        rangeFields.forEach((key, value) -> {
            // A start value with no end value is reported at the end cell under the given code.
            if (dataJson.containsKey(key) && !dataJson.containsKey(value)) {
                int rowIndex = billData.getStartIndex();
                String cellIndex = getCellIndex(value);
                DataValidateServiceHelper.writeRowErrorLog(errType, importLog,
                        billData.getSheetName(), rowIndex, billData.getEndIndex(), rowIndex,
                        new Object[]{cellIndex, this.getCellName(cellIndex)});
            } else if (!dataJson.containsKey(key) && dataJson.containsKey(value)) {
                int rowIndex = billData.getStartIndex();
                String cellIndex = getCellIndex(key);
                // An end value with no start value is reported at the start cell under a shifted
                // code: 12 becomes 13 and 15 becomes 16.
                int errType2 = errType;
                if (errType == 12){
                    errType2 = 13;
                } else if (errType == 15){
                    errType2 = 16;
                }
                DataValidateServiceHelper.writeRowErrorLog(errType2, importLog,
                        billData.getSheetName(), rowIndex, billData.getEndIndex(), rowIndex,
                        new Object[]{cellIndex, this.getCellName(cellIndex)});
            } else {
                // 如果键值都有值，比较大小
                // 起始日期不能晚于结束日期 起始时间不能晚于结束时间
                compareDateOrTime(billData, importLog, errType, dataJson, key, value);
            }
        });

    }

    /**
     * 比较起止日期或时间
     */
    private void compareDateOrTime(EntryImptBillData billData, ImportLog importLog, int errType, JSONObject dataJson, String key, String value) {
        try {
            // The caller's else branch is also reached when neither key is present; this guard
            // turns that case into a no-op.
            if (dataJson.containsKey(key) && dataJson.containsKey(value)) {
                // Only a start strictly after the end is an error, so equal dates pass. Code 14
                // cites both cells.
                if (errType == 12
                        && dataJson.getTimestamp(key).after(dataJson.getTimestamp(value))) {

                    DataValidateServiceHelper.writeRowErrorLog(14, importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex(),
                            new Object[]{
                                    this.getCellIndex(key), this.getCellIndex(value)
                            });

                } else if (errType == 15
                        && LocalTime.parse(dataJson.getString(key)).isAfter(LocalTime.parse(dataJson.getString(value)))) {

                    // Times are parsed with LocalTime.parse, e.g. start 09:00 and end 08:30 gives
                    // a start after the end and writes code 17.
                    DataValidateServiceHelper.writeRowErrorLog(17, importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex(),
                            new Object[]{
                                    this.getCellIndex(key), this.getCellIndex(value)
                            });
                }
            }
        } catch (Exception exception) {
            // Parse or conversion failures are logged at info level only, and that pair is not
            // reported.
            LOGGER.info("EntryMustFillInValidator.compareDateOrTime(),error:{}", exception.getMessage());
        }
    }

}

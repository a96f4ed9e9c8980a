/*
 * Format-checks every filled field of every entry in each imported bill group, using the main
 * form's entity metadata. Phone and email fields get only their dedicated checks, with codes 1 and
 * 2. Other fields get the general format check, code 3. When that check passes, decimal and date
 * fields also get range and precision checks. After that, text length and combo value checks run
 * whatever the format result was. Fields listed as ignored for the current entry key skip all of
 * these checks. Most errors are reported at the group's start row, but range errors use the row's
 * "$excelIndex".
 */
package kd.hrmp.hies.multientry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ValidatorUtils;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 格式校验
 */
public final class EntryFormatValidator extends InnerEntryValidateHandler {

    /**
     * This instance serves the general formatValidate call; the phone, email and combo checks use
     * static methods.
     */
    private ValidatorUtils validatorUtils = new ValidatorUtils();

    @Override
    public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // Metadata is loaded once per call. Each data key must be an entity key of the form,
        // because its properties are taken from allEntities.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(getDataValidateParams().getImportStarter().getImportContext().getFormId());
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Map<String, String> marksMap = getDataValidateParams().getMarksMap();
        for (EntryImptBillData billData : billDataList) {
            billData.getData().forEach((key, value) ->
                    iterateProp(importLog, billData, allEntities.get(key).getProperties(), (JSONObject) value, marksMap));
        }
    }

    private void iterateProp(ImportLog importLog, EntryImptBillData billData, DataEntityPropertyCollection properties, JSONObject data, Map<String, String> marksMap) {
        for (IDataEntityProperty property : properties) {
            // The level-one key is compared with the ignore list, while the full property name is
            // used to read data and to find the cell index.
            String fieldKey = MethodUtil.getLevelOneKey(property.getName());
            Object keyValue = data.get(property.getName());
            // Absent or null values are never validated, so empty cells pass every check below.
            if (Objects.isNull(keyValue)) {
                continue;
            }
            List<String> ignoreValidateField = (List<String>) getDataValidateParams().getImportStarter().getImportContext().getIgnoreValidateField().get(currentEntryKey);
            if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey)) {
                continue;
            }
            // A fresh list for each property keeps messages from one field from causing errors on
            // the next.
            ArrayList<String> errorCollect = Lists.newArrayListWithCapacity(16);
            if (getDataValidateParams().getNeedFormatTelFields().contains(property.getName())) {
                // The phone check uses the country-to-area-code map, and error 1 carries only the
                // first message.
                ValidatorUtils.checkTelFormat((String) keyValue, errorCollect, getDataValidateParams().getCountryToAreaCode());
                if (errorCollect.size() > 0) {
                    String cellIndex = getCellIndex(property.getName());
                    DataValidateServiceHelper.writeRowErrorLog(1, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, errorCollect.get(0));
                }
                continue;
            }
            if (getDataValidateParams().getNeedFormatEmailFields().contains(property.getName())) {
                ValidatorUtils.checkEmailFormat((String) keyValue, errorCollect);
                if (errorCollect.size() > 0) {
                    String cellIndex = getCellIndex(property.getName());
                    // Unlike the phone error, the email error carries the cell name and the
                    // entered value.
                    DataValidateServiceHelper.writeRowErrorLog(2, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex), keyValue);
                }
                continue;
            }
            // When the general format check fails, error 3 is written and the range checks are
            // skipped.
            validatorUtils.formatValidate(data, errorCollect, property, marksMap);
            if (errorCollect.size() > 0) {
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(3, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex), keyValue);
            } else {
                checkFieldValueRange(data, billData, importLog, property, data.get(property.getName()), keyValue);
            }
            // Length and combo checks run even after a format error, so one cell can get several
            // errors.
            checkTextFieldLength(importLog, billData, data, property, keyValue);
            checkMulComboField(importLog, billData, property, keyValue);
        }
    }

    /**
     * Builds a map from each item's localized label to its stored value, so the input must be
     * labels. Input with a full-width comma is split on that comma first, then input with an ASCII
     * comma on that one. A single value must match a label. For example, with items {"A"→"1"}, "C"
     * finds nothing and gets error 37.
     */
    private void checkMulComboField(ImportLog importLog, EntryImptBillData billData, IDataEntityProperty property, Object keyValue) {
        if (property instanceof ComboProp) {
            Map<String, Object> itmes = new HashMap<>(16);
            ComboProp temp = (ComboProp) property;
            for (ValueMapItem item : temp.getComboItems()) {
                itmes.put(item.getName().getLocaleValue(), item.getValue());
            }
            // A combo with no items has nothing to compare, so any value is accepted.
            if (itmes.isEmpty()) {
                return;
            }
            boolean isValidCombo = true;
            String comboVal = keyValue.toString();
            if (comboVal.contains("，")) {
                isValidCombo = ValidatorUtils.checkComboValue(itmes, comboVal, "，");
            } else if (comboVal.contains(",")) {
                isValidCombo = ValidatorUtils.checkComboValue(itmes, comboVal, ",");
            } else {
                Object returnVal = itmes.get(keyValue);
                // ObjectUtils.isEmpty treats both null and an empty string as empty, so a label
                // mapped to "" also fails.
                if (ObjectUtils.isEmpty(returnVal)) {
                    isValidCombo = false;
                }
            }
            if (!isValidCombo) {
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(37, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex), optimizeTipsValue(keyValue.toString()));

            }
        }
    }

    /**
     * A decimal must first fit the property's data scope (error 25). Its digits must then fit
     * precision minus scale integer places and scale decimal places (error 28). For example, with
     * precision 10 and scale 2, "-123.456" becomes "123" and "456"; three decimals exceed 2, so
     * error 28 reports 8 and 2. Timestamps must be earlier than 3000-01-01 00:00:00 (error 36).
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkFieldValueRange(JSONObject data, EntryImptBillData billData, ImportLog importLog, IDataEntityProperty property, Object value, Object oldValue) {
        if (Objects.isNull(value)) {
            return;
        }
        if (property instanceof DecimalProp) {
            if (!((DecimalProp) property).checkScope(value)) {
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(25, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex), optimizeTipsValue(value.toString()), ((DecimalProp) property).getDataScope());
                return;
            }
            if (value != null) {
                String valueTemp = String.valueOf(value);
                int integerPlaces = ((DecimalProp) property).getPrecision() - ((DecimalProp) property).getScale();
                int decimalPlaces = ((DecimalProp) property).getScale();
                // Both limits are zero only when precision and scale are both zero, and then no
                // digit count is enforced.
                if (integerPlaces == 0 && decimalPlaces == 0) {
                    return;
                }
                // String.valueOf may give exponent notation such as "1.2E3", so it is expanded to
                // "1200" before digits are counted.
                if (valueTemp.contains("E")) {
                    valueTemp = new BigDecimal(valueTemp).toPlainString();
                }
                // Removing signs keeps them out of the integer digit count.
                String[] tempSplit = valueTemp.replaceAll("-","").replaceAll("\\+","").split("\\.");
                if ((tempSplit.length == 2 && tempSplit[0].length() <= integerPlaces && tempSplit[1].length() <= decimalPlaces)
                || (tempSplit.length == 1 && tempSplit[0].length() <= integerPlaces)) {
                    return;
                }
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(28, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex), optimizeTipsValue(value.toString()), integerPlaces, decimalPlaces);
            }
        }
        if (property instanceof DateTimeProp && value instanceof Timestamp) {
            Timestamp max = Timestamp.valueOf("3000-01-01 00:00:00");
            // The maximum itself is rejected, and the message shows the value as entered rather
            // than the parsed timestamp.
            if (max.before((Timestamp) value) || max.equals((Timestamp) value)) {
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(36, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex, getCellName(cellIndex), optimizeTipsValue(oldValue.toString()));
            }
        }
    }

    /**
     * Text length must lie within [min, max], and error 21 reports that range, for example "[0,5]"
     * for "abcdef". A multilingual field checks each language value separately, using the cell
     * "name.lang". A field whose name ends in "tag" and has both limits at zero is not checked.
     */
    private void checkTextFieldLength(ImportLog importLog, EntryImptBillData billData, JSONObject data, IDataEntityProperty property, Object keyValue) {
        if (Objects.isNull(keyValue)) {
            return;
        }
        if (property.getName().endsWith("tag") && property instanceof TextProp && ((TextProp) property).getMaxLenth() == 0 && ((TextProp) property).getMinLenth() == 0) {
            return;
        }
        List<String> ignoreValidateField = (List<String>) getDataValidateParams().getImportStarter().getImportContext().getIgnoreValidateField().get(currentEntryKey);

        if (property instanceof MuliLangTextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            data.getJSONObject(property.getName()).forEach((fieldKey, fieldValue) -> {
                if (Objects.isNull(fieldValue)) {
                    return;
                }
                if (fieldValue.toString().length() > maxLenth || fieldValue.toString().length() < minLenth) {
                    // The ignore list is consulted only after a violation is found, using the
                    // level-one key of the language sub-key.
                    if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(MethodUtil.getLevelOneKey(fieldKey))) {
                        return;
                    }
                    String cellIndex1 = getCellIndex(property.getName().concat(".").concat(fieldKey));
                    DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex1, getCellName(cellIndex1), optimizeTipsValue(fieldValue.toString()), "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));

                }
            });
        } else if (property instanceof TextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            int minLenth = ((TextProp) property).getMinLenth();
            if (keyValue.toString().length() > maxLenth || keyValue.toString().length() < minLenth) {
                if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(MethodUtil.getLevelOneKey(property.getName()))) {
                    return;
                }
                String cellIndex = getCellIndex(property.getName());
                DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex), optimizeTipsValue(keyValue.toString()), "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));

            }
        }
    }

    /**
     * Values longer than 30 characters are cut to their first 30 characters followed by "...", so
     * long cells do not flood the error message.
     */
    private String optimizeTipsValue(String fieldValue) {
        if (fieldValue.length() > 30) {
            fieldValue = fieldValue.substring(0, 30).concat("...");
        }
        return fieldValue;
    }
}

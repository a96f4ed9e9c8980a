/*
 * Checks each imported bill group against the current user's data rule permission for the main
 * form. It fetches the rule expression and fills the expression's variables, first from the form
 * model and then from each group's row data. The formula engine then evaluates the rule, and every
 * group it rejects gets row error 11 across its start and end rows. A rule of "1=1" lets
 * everything through, and "1!=1" rejects every group without evaluation. One variable map is
 * shared by all groups, and the values taken from rows are cleared before each group is read, so
 * no group sees another group's row values.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

public class EntryDataRulePermValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryDataRulePermValidator.class);

    @Override
    public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
        IDataModel model = importContext.getFormView().getModel();
        String mainFormId = importContext.getFormId();

        String bizAppId = PermissionUtil.getPermAppIdPkid(importContext.getAppId(), mainFormId, true);
        // a new bill (id 0) and an existing bill are checked against different permission items
        BOSExpression bosExpression = PermissionUtil.getDataRuleScript((Long) model.getValue("id") == 0L ? "47156aff000000ac"
                : "4715a0df000000ac", mainFormId, bizAppId);
        // "1=1" means the rule places no restriction, so there is nothing to evaluate.
        if ("1=1".equals(bosExpression.getExpression())) {
            return;
        }
        String dataRuleScript = bosExpression.getExpression();
        if ("1!=1".equals(dataRuleScript)) {
            // With an always-false rule, every group is reported at once.
            billDataList.forEach(billData -> DataValidateServiceHelper.writeRowErrorLog(11, importLog, billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex()));
        } else {
            Set<String> vars = bosExpression.getVars();
            Map<String, Object> varValues = new HashMap<>(vars.size());
            LOGGER.info("EntryDataRulePermValidator_validate(),entityId:{},isError:{},bosExpression：{}", mainFormId, bosExpression.isError(), bosExpression.toString());
            // An erroneous or blank expression ends the check, so no group gets an error.
            if (bosExpression.isError() || HRStringUtils.isBlank(bosExpression.toString())) {
                return;
            }
            // Collects the variables the model could not supply; only these are later looked up in
            // each group's row data.
            Set<String> nonVars = Sets.newHashSetWithExpectedSize(vars.size());
            vars.forEach(tempKey -> {
                // A dotted variable "x.y" reads model field x and, when that is a DynamicObject,
                // its property y. Any other value of x, including null, leaves the variable to the
                // rows.
                if (tempKey.contains(".")) {
                    Object value = model.getValue(tempKey.split("\\.")[0]);
                    if (value instanceof DynamicObject) {
                        varValues.put(tempKey, ((DynamicObject) value).get(tempKey.split("\\.")[1]));
                    } else {
                        nonVars.add(tempKey);
                    }
                } else {
                    // A plain variable is taken from the model when it is non-null.
                    Object value = model.getValue(tempKey);
                    if (value != null) {
                        varValues.put(tempKey, value);
                    } else {
                        nonVars.add(tempKey);
                    }
                }
            });
            LOGGER.info("EntryDataRulePermValidator.validate_varValues:{}", varValues);
            billDataList.forEach(billData -> {
                nonVars.forEach(varValues::remove);
                // Each entry of the group's data (entry key to row JSON) may fill the unresolved
                // variables before evaluation.
                billData.getData().entrySet().forEach(entry2 -> containsKey(nonVars, varValues, entry2));
                // The formula result is cast to Boolean, and false marks the whole group with
                // error 11.
                if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                    DataValidateServiceHelper.writeRowErrorLog(11, importLog, billData.getSheetName(),
                            billData.getStartIndex(),billData.getEndIndex(), billData.getStartIndex());
                }

            });

        }
    }

    /**
     * Each unresolved variable is matched against one data entry. If the entry key equals the
     * variable, ignoring case, the whole entry value is used. For "x.y", when the entry key equals
     * x, y is read from the entry's JSON; otherwise y is read from a nested JSON object x inside
     * the entry. Any dotted variable therefore needs the entry value to be a JSONObject. A plain
     * variable that does not match is left unchanged.
     */
    private void containsKey(Set<String> vars, Map<String, Object> varValues, Map.Entry<String, Object> entry) {
        vars.forEach(tempKey -> {
            if (tempKey.equalsIgnoreCase(entry.getKey())) {
                varValues.put(tempKey, entry.getValue());
            } else if (tempKey.contains(".")) {
                String[] split = tempKey.split("\\.");
                if (split[0].equalsIgnoreCase(entry.getKey())) {
                    varValues.put(tempKey, ((JSONObject) entry.getValue()).get(split[1]));
                } else {
                    JSONObject jsonObject = ((JSONObject) entry.getValue()).getJSONObject(split[0]);
                    if (jsonObject == null) {
                        // Returning here skips only this variable, so it keeps any earlier value
                        // or stays unset.
                        return;
                    }
                    varValues.put(tempKey, jsonObject.get(split[1]));
                }
            }
        });

    }
}

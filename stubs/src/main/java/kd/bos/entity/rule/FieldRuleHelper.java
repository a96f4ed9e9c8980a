// Stand-in for the platform class kd.bos.entity.rule.FieldRuleHelper, written from this project's calls.
package kd.bos.entity.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldRuleHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.formula.FormulaEngine;

public class FieldRuleHelper {

    /**
     * Whether the field is mandatory for this data under the entity's field rules: a field with a
     * must-input condition is mandatory when the condition holds for the data, any other field when
     * it is flagged must-input.
     */
    public static boolean isMustInput(MainEntityType entityType, DynamicObject data, String fieldName) {
        IDataEntityProperty prop = find(entityType, data, fieldName);
        if (prop == null) {
            return false;
        }
        String condition = prop instanceof IFieldRuleHandle ? ((IFieldRuleHandle) prop).getMustInputCondition() : null;
        if (condition != null && !condition.trim().isEmpty()) {
            java.util.Map<String, Object> values = new java.util.HashMap<>();
            for (String var : new kd.bos.entity.formula.BOSExpression(condition).getVars()) {
                values.put(var, valueOf(data, var));
            }
            return Boolean.TRUE.equals(FormulaEngine.execExcelFormula(condition, values));
        }
        if (prop instanceof FieldProp) {
            return ((FieldProp) prop).isMustInput();
        }
        if (prop instanceof BasedataProp) {
            return ((BasedataProp) prop).isMustInput();
        }
        if (prop instanceof MulBasedataProp) {
            return ((MulBasedataProp) prop).isMustInput();
        }
        return prop instanceof RefBillProp && ((RefBillProp) prop).isMustInput();
    }

    private static IDataEntityProperty find(MainEntityType entityType, DynamicObject data, String fieldName) {
        if (data != null && data.getDynamicObjectType().getProperty(fieldName) != null) {
            return data.getDynamicObjectType().getProperty(fieldName);
        }
        if (entityType == null) {
            return null;
        }
        for (EntityType type : entityType.getAllEntities().values()) {
            if (type.getProperties().containsKey(fieldName)) {
                return type.getProperties().get(fieldName);
            }
        }
        return null;
    }

    private static Object valueOf(DynamicObject data, String name) {
        try {
            return data == null ? null : data.get(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

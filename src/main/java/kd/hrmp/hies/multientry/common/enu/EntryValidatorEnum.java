/*
 * Lists the entry validators as constants, each pairing an order number with the fully qualified
 * name of its validator class, so a caller can pick a validator by kind and then load its class by
 * name.
 */
package kd.hrmp.hies.multientry.common.enu;

import kd.hrmp.hies.multientry.core.validate.EntryControlledBDValidator;
import kd.hrmp.hies.multientry.core.validate.EntryDataRuleBDPermValidator;
import kd.hrmp.hies.multientry.core.validate.EntryDataRulePermValidator;
import kd.hrmp.hies.multientry.core.validate.EntryExistsValidator;
import kd.hrmp.hies.multientry.core.validate.EntryFieldControlValidator;
import kd.hrmp.hies.multientry.core.validate.EntryFormatValidator;
import kd.hrmp.hies.multientry.core.validate.EntryMustFillInValidator;
import kd.hrmp.hies.multientry.core.validate.EntryRepeatDataValidator;
import kd.sdk.annotation.SdkPublic;

/**
 *  校验器枚举类
 */
@SdkPublic(scriptName = "分录校验器类型")
public enum EntryValidatorEnum {

    /**
     * Orders run from 0 to 8 in declaration order, and getName returns the binary class name, so a
     * nested validator class would appear with a '$' separator.
     */
    REPEAT_VALIDATOT(0, EntryRepeatDataValidator.class.getName()),
    MUST_FILL_IN_VALIDATOR(1, EntryMustFillInValidator.class.getName()),
    FORMAT_VALIDATOR(2, EntryFormatValidator.class.getName()),
    EXISTS_VALIDATOR(3, EntryExistsValidator.class.getName()),
    DATA_RULE_PERM_VALIDATOR(4, EntryDataRulePermValidator.class.getName()),
    CONTROLLED_BD_PERM_VALIDATOR(5, EntryControlledBDValidator.class.getName()),
    FIELD_CONTROL_PERM_VALIDATOR(6, EntryFieldControlValidator.class.getName()),
    DATA_RULE_BD_PERM_VALIDATOR(7, EntryDataRuleBDPermValidator.class.getName()),
    /**
     * This is the only constant whose class name is not taken from a validator class.
     */
    CUSTOM_VALIDATOR(8, "");

    /**
     * Both fields are set once in the constructor and have no setters, though neither is declared
     * final.
     */
    private int order;
    private String className;

    EntryValidatorEnum(int order, java.lang.String className) {
        this.order = order;
        this.className = className;
    }

    public int getOrder() {
        return order;
    }

    public String getClassName() {
        return className;
    }
}

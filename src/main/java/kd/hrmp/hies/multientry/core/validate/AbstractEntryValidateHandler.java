/*
 * Base type for entry import validators: each subclass reports its ordering role through
 * setValidatorRole and checks a list of bill data, writing any errors into the given ImportLog.
 * The disableNextValidate flag is only stored here and exposed through its accessors.
 */
package kd.hrmp.hies.multientry.core.validate;

import java.util.List;

import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.sdk.annotation.SdkPublic;

/**
 * 校验器基类
 */
@SdkPublic(scriptName="单据体导入数据校验器基类")
public abstract class AbstractEntryValidateHandler extends AbstractEventArgs {

    /**
     * 是否禁用后续校验
     */
    protected boolean disableNextValidate;

    public boolean isDisableNextValidate() {
        return disableNextValidate;
    }

    public void setDisableNextValidate(boolean disableNextValidate) {
        this.disableNextValidate = disableNextValidate;
    }

    public abstract ValidatorOrderEnum setValidatorRole();

    /**
     * Simply delegates to the abstract setValidatorRole, so despite its name that method serves as
     * the getter for the order role.
     */
    public ValidatorOrderEnum getValidatorOrderEnum() {
        return setValidatorRole();
    }

    public abstract void validate(List<EntryImptBillData> billDataList, ImportLog importLog);
}

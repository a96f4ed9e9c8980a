/*
 * Collects, before validators are set up, the switches and extra handlers that shape entry
 * validation: whether the base data-rule validator runs, which later validator to turn off, and
 * extra validate handlers grouped by validator type. Handlers passed to setValidator build up in a
 * multi-value map, so one type can hold several handlers.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;

import kd.hr.hies.common.dto.LinkedMultiValueMap;
import kd.hr.hies.common.dto.MultiValueMap;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "初始化校验器前事件参数")
public class BeforeInitValidatorEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -7617956887517860555L;
    /**
     * 是否启用基础校验
     */
    private boolean isEnableDataRuleValidator;

    /**
     * 需要禁用的后续校验器
     */
    private EntryValidatorEnum disableNextValidator;

    /**
     * 按校验器类型登记的扩展校验处理器
     */
    private MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> abstractValidateHandler = (MultiValueMap) new LinkedMultiValueMap();

    public BeforeInitValidatorEventArgs(EntryImportContext context) {
        // No entry key is given here, so the base class gets null for it.
        super(context, null);
    }

    /**
     * 为指定校验器类型追加校验处理器
     * @param validatorEnum
     * @param validateHandler
     */
    public void setValidator(EntryValidatorEnum validatorEnum, AbstractEntryValidateHandler validateHandler) {
        this.abstractValidateHandler.add(validatorEnum, validateHandler);
    }

    public List<AbstractEntryValidateHandler> getAbstractValidateHandler(EntryValidatorEnum validatorEnum) {
        return (List) this.abstractValidateHandler.get(validatorEnum);
    }

    public MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> getAbstractValidateHandler() {
        return abstractValidateHandler;
    }

    public boolean isEnableDataRuleValidator() {
        return isEnableDataRuleValidator;
    }

    public void setEnableDataRuleValidator(boolean enableDataRuleValidator) {
        isEnableDataRuleValidator = enableDataRuleValidator;
    }

    public EntryValidatorEnum getDisableNextValidator() {
        return disableNextValidator;
    }

    public void setDisableNextValidator(EntryValidatorEnum disableNextValidator) {
        this.disableNextValidator = disableNextValidator;
    }
}

/*
 * String constants naming plugin events. Several values match handler method names on
 * HREntryExportPlugin, such as afterLoadUserPlugin and beforeCreateTemplate.
 */
package kd.hrmp.hies.multientry.common.plugin;

/***
 *    插件事件名称常量
 *
 */
public interface EntryEventConstant {

    String AFTER_LOAD_USER_PLUGIN = "afterLoadUserPlugin";

    String AFTER_UPLOAD_FILE = "afterUploadFile";


    String BEFORE_SHOW_TEMPLATE_SELECT_LIST = "beforeShowTemplateSelectList";

    String BEFORE_SHOW_FIELD_CONDITION_PAGE = "beforeShowFieldConditionPage";

    String AFTER_PARSE_BILL_DATA = "afterParseBillData";

    String BEFORE_VALIDATE = "beforeValidate";

    String BEFORE_INIT_VALIDATOR = "beforeInitValidator";

    String AFTER_VALIDATE = "afterValidate";

    String AFTER_INIT_CONTEXT = "afterInitContext";

    String BEFORE_TEMPLATE_VALIDATE = "beforeTemplateValidate";

    String AFTER_TEMPLATE_VALIDATE = "afterTemplateValidate";

    String BEFORE_CREATE_TEMPLATE = "beforeCreateTemplate";

    String BEFORE_CREATE_HEADER_COLUMN = "beforeCreateHeaderColumn";

    /**
     * Same value as the beforeWriteData handler name on the export plugin interface.
     */
    String BEFORE_WRITE_DATA = "beforeWriteData";

    String BEFORE_BACK_FILL_DATA = "beforeBackFillData";

    String AFTER_BACK_FILL_DATA = "afterBackFillData";

}

/*
 * Holds shared constants for the multi-entry import and export code: string keys naming forms,
 * fields, parameters and map entries, plus fixed row positions used when laying out Excel sheets.
 * Every field is implicitly public, static and final, so callers read them directly or by
 * implementing the interface.
 */
package kd.hrmp.hies.multientry.common;

public interface EntryConstant {
    String DEFAULT_BASEINFO_FORMAT="defaultBaseinfoFormat";
    /**
     * Holds only the key text; the numeric row positions are the int constants below.
     */
    String START_ROWNUM="startRowNum";
    //导入导出-字段行号
    int START_ROWNUM_EXPDEF = 4;
    //导入导出-子表sheet起始行号
    int START_DATA_ROWNUM_FIRST_SHEET = 6;
    int IMPORTTPL_FIRSTENTRY_START_ROW_INDEX = 5;//excel模板头部信息，与子表的行数下标为index，与excel行号差1，startrowindex正好是行号

    String FIELD_ENTRY_ENTITY="entrytype";
    String ENTRY_KEY="entryKey";
    String FORM_MULTITPL_CONF="hies_multientry_tpl";
    String FORM_MULTITPL_FIELD_CONF="hies_mentrytplfieldconf";
    String FIELD_ENTRY_ENTRY_KEY="entrykey";
    String ENTRY_ENTRY_LIST="entrylist";
    String FIELD_ENTRY_ENTRY_NAME="entryname";
    //常用颗粒定义
    String FIELD_ENTRY_ENTRY_NUMBER="entrynumber";
    String FIELD_ENTRY_ENTRY_UNIQUEVAL="entryuniqueval";
    String FIELD_ENTRY_ENTRY_UNIQUENAME="entryuniquename";
    String PARAM_BIND_ENTRY_ID="entryId";//多颗粒唯一定义主字段关联实体关键参数
    String HR_ENTRYKEY="hr_entryKey";
    String FORM_MULTITPL_FIELDSHOWNAME="hies_mentry_fieldshowname";
    //多颗粒 sheet起始行号 实体标识：sheet起始行号
    String SHEET_START_ROW_NUM_MAP="sheetStartRowNumMap";
    String PAGE_HIES_ENTRY_TPLFIELDSELECT = "hies_entrytplfieldselect";


}

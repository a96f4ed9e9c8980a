/*
 * Defines one enum constant per text resource ID, and each constant's resId string is spelled
 * exactly like the constant name, so HiesEntryRes.X.resId() and HiesEntryRes.X.name() return the
 * same text. The 171 constants carry no behaviour beyond that stored string, and COMPONENT_ID is
 * one value shared by the whole enum. Because the two spellings match,
 * HiesEntryRes.valueOf("ExcelWriter_0").resId() returns "ExcelWriter_0", while an ID that is not
 * listed makes valueOf throw IllegalArgumentException.
 */
package kd.hrmp.hies.multientry.common;

/**
 * @apiNote 枚举类，存放国际化文本资源ID
 */
public enum HiesEntryRes {
    /**
     * Suffixes here run 0 to 23 without gaps, giving 24 constants. A new ID for this prefix would
     * be _24, with the identical string as its argument, since nothing checks that the two match.
     */
    EntryExcelCfgTplGenerator_0("EntryExcelCfgTplGenerator_0"),
    EntryExcelCfgTplGenerator_1("EntryExcelCfgTplGenerator_1"),
    EntryExcelCfgTplGenerator_2("EntryExcelCfgTplGenerator_2"),
    EntryExcelCfgTplGenerator_3("EntryExcelCfgTplGenerator_3"),
    EntryExcelCfgTplGenerator_4("EntryExcelCfgTplGenerator_4"),
    EntryExcelCfgTplGenerator_5("EntryExcelCfgTplGenerator_5"),
    EntryExcelCfgTplGenerator_6("EntryExcelCfgTplGenerator_6"),
    EntryExcelCfgTplGenerator_7("EntryExcelCfgTplGenerator_7"),
    EntryExcelCfgTplGenerator_8("EntryExcelCfgTplGenerator_8"),
    EntryExcelCfgTplGenerator_9("EntryExcelCfgTplGenerator_9"),
    EntryExcelCfgTplGenerator_10("EntryExcelCfgTplGenerator_10"),
    EntryExcelCfgTplGenerator_11("EntryExcelCfgTplGenerator_11"),
    EntryExcelCfgTplGenerator_12("EntryExcelCfgTplGenerator_12"),
    EntryExcelCfgTplGenerator_13("EntryExcelCfgTplGenerator_13"),
    EntryExcelCfgTplGenerator_14("EntryExcelCfgTplGenerator_14"),
    EntryExcelCfgTplGenerator_15("EntryExcelCfgTplGenerator_15"),
    EntryExcelCfgTplGenerator_16("EntryExcelCfgTplGenerator_16"),
    EntryExcelCfgTplGenerator_17("EntryExcelCfgTplGenerator_17"),
    EntryExcelCfgTplGenerator_18("EntryExcelCfgTplGenerator_18"),
    EntryExcelCfgTplGenerator_19("EntryExcelCfgTplGenerator_19"),
    EntryExcelCfgTplGenerator_20("EntryExcelCfgTplGenerator_20"),
    EntryExcelCfgTplGenerator_21("EntryExcelCfgTplGenerator_21"),
    EntryExcelCfgTplGenerator_22("EntryExcelCfgTplGenerator_22"),
    EntryExcelCfgTplGenerator_23("EntryExcelCfgTplGenerator_23"),
    /**
     * The EntryExcelCurrentTplGenerator group covers suffixes 0 to 5, and the next group covers 0
     * to 1. Groups sit in declaration order, which is also the order of values() and of ordinal(),
     * so inserting a constant mid-list renumbers every later ordinal but leaves every resId
     * unchanged.
     */
    EntryExcelCurrentTplGenerator_0("EntryExcelCurrentTplGenerator_0"),
    EntryExcelCurrentTplGenerator_1("EntryExcelCurrentTplGenerator_1"),
    EntryExcelCurrentTplGenerator_2("EntryExcelCurrentTplGenerator_2"),
    EntryExcelCurrentTplGenerator_3("EntryExcelCurrentTplGenerator_3"),
    EntryExcelCurrentTplGenerator_4("EntryExcelCurrentTplGenerator_4"),
    EntryExcelCurrentTplGenerator_5("EntryExcelCurrentTplGenerator_5"),
    EntryExcelGenerateHelper_0("EntryExcelGenerateHelper_0"),
    EntryExcelGenerateHelper_1("EntryExcelGenerateHelper_1"),
    ExcelWriter_0("ExcelWriter_0"),
    /**
     * Suffixes 0 to 6 are continuous; the EntityTreeServiceHelper and TemplateEntityFieldUtil
     * groups below are likewise continuous, 0 to 5 and 0 to 10.
     */
    ExportEntryDataHelper_0("ExportEntryDataHelper_0"),
    ExportEntryDataHelper_1("ExportEntryDataHelper_1"),
    ExportEntryDataHelper_2("ExportEntryDataHelper_2"),
    ExportEntryDataHelper_3("ExportEntryDataHelper_3"),
    ExportEntryDataHelper_4("ExportEntryDataHelper_4"),
    ExportEntryDataHelper_5("ExportEntryDataHelper_5"),
    ExportEntryDataHelper_6("ExportEntryDataHelper_6"),
    EntityTreeServiceHelper_0("EntityTreeServiceHelper_0"),
    EntityTreeServiceHelper_1("EntityTreeServiceHelper_1"),
    EntityTreeServiceHelper_2("EntityTreeServiceHelper_2"),
    EntityTreeServiceHelper_3("EntityTreeServiceHelper_3"),
    EntityTreeServiceHelper_4("EntityTreeServiceHelper_4"),
    EntityTreeServiceHelper_5("EntityTreeServiceHelper_5"),
    TemplateEntityFieldUtil_0("TemplateEntityFieldUtil_0"),
    TemplateEntityFieldUtil_1("TemplateEntityFieldUtil_1"),
    TemplateEntityFieldUtil_2("TemplateEntityFieldUtil_2"),
    TemplateEntityFieldUtil_3("TemplateEntityFieldUtil_3"),
    TemplateEntityFieldUtil_4("TemplateEntityFieldUtil_4"),
    TemplateEntityFieldUtil_5("TemplateEntityFieldUtil_5"),
    TemplateEntityFieldUtil_6("TemplateEntityFieldUtil_6"),
    TemplateEntityFieldUtil_7("TemplateEntityFieldUtil_7"),
    TemplateEntityFieldUtil_8("TemplateEntityFieldUtil_8"),
    TemplateEntityFieldUtil_9("TemplateEntityFieldUtil_9"),
    TemplateEntityFieldUtil_10("TemplateEntityFieldUtil_10"),
    TemplateFormCommonUtil_0("TemplateFormCommonUtil_0"),
    TemplateFormCommonUtil_1("TemplateFormCommonUtil_1"),
    /**
     * From here, single IDs and groups with skipped suffixes appear: EntryImportStarter starts at
     * 1, and ExcelImportFailedSheetHandler has only 0 and 6, so a suffix cannot be read as a count
     * or as the next free number.
     */
    EntryTplMgrPlugin_0("EntryTplMgrPlugin_0"),
    EntryImportStarter_1("EntryImportStarter_1"),
    ExcelImportFailedSheetHandler_0("ExcelImportFailedSheetHandler_0"),
    ExcelImportFailedSheetHandler_6("ExcelImportFailedSheetHandler_6"),
    EntryTemplateUtils_0("EntryTemplateUtils_0"),
    /**
     * Suffixes are 0, 2, 3 and 5 through 13, twelve constants in all; 1 and 4 are not declared, so
     * valueOf("EntityTreeListPlugin_1") throws.
     */
    EntityTreeListPlugin_0("EntityTreeListPlugin_0"),
    EntityTreeListPlugin_2("EntityTreeListPlugin_2"),
    EntityTreeListPlugin_3("EntityTreeListPlugin_3"),
    EntityTreeListPlugin_5("EntityTreeListPlugin_5"),
    EntityTreeListPlugin_6("EntityTreeListPlugin_6"),
    EntityTreeListPlugin_7("EntityTreeListPlugin_7"),
    EntityTreeListPlugin_8("EntityTreeListPlugin_8"),
    EntityTreeListPlugin_9("EntityTreeListPlugin_9"),
    EntityTreeListPlugin_10("EntityTreeListPlugin_10"),
    EntityTreeListPlugin_11("EntityTreeListPlugin_11"),
    EntityTreeListPlugin_12("EntityTreeListPlugin_12"),
    EntityTreeListPlugin_13("EntityTreeListPlugin_13"),
    EntryTplExptSelectPlugin_1("EntryTplExptSelectPlugin_1"),
    EntryTplSelectPlugin_0("EntryTplSelectPlugin_0"),
    EntryTplSelectPlugin_1("EntryTplSelectPlugin_1"),
    EntryTplFieldSelectPlugin_0("EntryTplFieldSelectPlugin_0"),
    /**
     * HREntryExportPlugin begins at 1 and runs to 6; the HREntryImportStartPlugin group that
     * follows runs 0 to 7.
     */
    HREntryExportPlugin_1("HREntryExportPlugin_1"),
    HREntryExportPlugin_2("HREntryExportPlugin_2"),
    HREntryExportPlugin_3("HREntryExportPlugin_3"),
    HREntryExportPlugin_4("HREntryExportPlugin_4"),
    HREntryExportPlugin_5("HREntryExportPlugin_5"),
    HREntryExportPlugin_6("HREntryExportPlugin_6"),
    HREntryImportStartPlugin_0("HREntryImportStartPlugin_0"),
    HREntryImportStartPlugin_1("HREntryImportStartPlugin_1"),
    HREntryImportStartPlugin_2("HREntryImportStartPlugin_2"),
    HREntryImportStartPlugin_3("HREntryImportStartPlugin_3"),
    HREntryImportStartPlugin_4("HREntryImportStartPlugin_4"),
    HREntryImportStartPlugin_5("HREntryImportStartPlugin_5"),
    HREntryImportStartPlugin_6("HREntryImportStartPlugin_6"),
    HREntryImportStartPlugin_7("HREntryImportStartPlugin_7"),
    /**
     * Only 0, 1, 8, 9 and 10 are declared for this prefix.
     */
    TemplateAddSubEntityPlugin_0("TemplateAddSubEntityPlugin_0"),
    TemplateAddSubEntityPlugin_1("TemplateAddSubEntityPlugin_1"),
    TemplateAddSubEntityPlugin_8("TemplateAddSubEntityPlugin_8"),
    TemplateAddSubEntityPlugin_9("TemplateAddSubEntityPlugin_9"),
    TemplateAddSubEntityPlugin_10("TemplateAddSubEntityPlugin_10"),
    /**
     * This is the largest group, 36 constants with suffixes from 0 to 92 and many numbers skipped
     * (for example 1, 3, 7 to 11 and 51 to 59). Before adding one, check that the exact suffix is
     * absent, because a repeated constant name will not compile.
     */
    TemplateConfPlugin_0("TemplateConfPlugin_0"),
    TemplateConfPlugin_2("TemplateConfPlugin_2"),
    TemplateConfPlugin_4("TemplateConfPlugin_4"),
    TemplateConfPlugin_5("TemplateConfPlugin_5"),
    TemplateConfPlugin_6("TemplateConfPlugin_6"),
    TemplateConfPlugin_12("TemplateConfPlugin_12"),
    TemplateConfPlugin_15("TemplateConfPlugin_15"),
    TemplateConfPlugin_21("TemplateConfPlugin_21"),
    TemplateConfPlugin_22("TemplateConfPlugin_22"),
    TemplateConfPlugin_23("TemplateConfPlugin_23"),
    TemplateConfPlugin_24("TemplateConfPlugin_24"),
    TemplateConfPlugin_25("TemplateConfPlugin_25"),
    TemplateConfPlugin_26("TemplateConfPlugin_26"),
    TemplateConfPlugin_27("TemplateConfPlugin_27"),
    TemplateConfPlugin_28("TemplateConfPlugin_28"),
    TemplateConfPlugin_32("TemplateConfPlugin_32"),
    TemplateConfPlugin_35("TemplateConfPlugin_35"),
    TemplateConfPlugin_45("TemplateConfPlugin_45"),
    TemplateConfPlugin_46("TemplateConfPlugin_46"),
    TemplateConfPlugin_47("TemplateConfPlugin_47"),
    TemplateConfPlugin_48("TemplateConfPlugin_48"),
    TemplateConfPlugin_49("TemplateConfPlugin_49"),
    TemplateConfPlugin_50("TemplateConfPlugin_50"),
    TemplateConfPlugin_60("TemplateConfPlugin_60"),
    TemplateConfPlugin_62("TemplateConfPlugin_62"),
    TemplateConfPlugin_63("TemplateConfPlugin_63"),
    TemplateConfPlugin_65("TemplateConfPlugin_65"),
    TemplateConfPlugin_66("TemplateConfPlugin_66"),
    TemplateConfPlugin_67("TemplateConfPlugin_67"),
    TemplateConfPlugin_68("TemplateConfPlugin_68"),
    TemplateConfPlugin_69("TemplateConfPlugin_69"),
    TemplateConfPlugin_70("TemplateConfPlugin_70"),
    TemplateConfPlugin_71("TemplateConfPlugin_71"),
    TemplateConfPlugin_90("TemplateConfPlugin_90"),
    TemplateConfPlugin_91("TemplateConfPlugin_91"),
    TemplateConfPlugin_92("TemplateConfPlugin_92"),
    /**
     * Continuous runs again: 0 to 6 here, then 0 to 2, 0 to 8 and 0 to 1 in the three groups
     * below.
     */
    TemplateCusFieldConfPlugin_0("TemplateCusFieldConfPlugin_0"),
    TemplateCusFieldConfPlugin_1("TemplateCusFieldConfPlugin_1"),
    TemplateCusFieldConfPlugin_2("TemplateCusFieldConfPlugin_2"),
    TemplateCusFieldConfPlugin_3("TemplateCusFieldConfPlugin_3"),
    TemplateCusFieldConfPlugin_4("TemplateCusFieldConfPlugin_4"),
    TemplateCusFieldConfPlugin_5("TemplateCusFieldConfPlugin_5"),
    TemplateCusFieldConfPlugin_6("TemplateCusFieldConfPlugin_6"),
    TemplateFieldConfPlugin_0("TemplateFieldConfPlugin_0"),
    TemplateFieldConfPlugin_1("TemplateFieldConfPlugin_1"),
    TemplateFieldConfPlugin_2("TemplateFieldConfPlugin_2"),
    TemplateFieldDefValConfPlugin_0("TemplateFieldDefValConfPlugin_0"),
    TemplateFieldDefValConfPlugin_1("TemplateFieldDefValConfPlugin_1"),
    TemplateFieldDefValConfPlugin_2("TemplateFieldDefValConfPlugin_2"),
    TemplateFieldDefValConfPlugin_3("TemplateFieldDefValConfPlugin_3"),
    TemplateFieldDefValConfPlugin_4("TemplateFieldDefValConfPlugin_4"),
    TemplateFieldDefValConfPlugin_5("TemplateFieldDefValConfPlugin_5"),
    TemplateFieldDefValConfPlugin_6("TemplateFieldDefValConfPlugin_6"),
    TemplateFieldDefValConfPlugin_7("TemplateFieldDefValConfPlugin_7"),
    TemplateFieldDefValConfPlugin_8("TemplateFieldDefValConfPlugin_8"),
    TemplatePopComboEditPlugin_0("TemplatePopComboEditPlugin_0"),
    TemplatePopComboEditPlugin_1("TemplatePopComboEditPlugin_1"),
    /**
     * Suffixes run 0 to 8, then 11 and 12; 9 and 10 are absent.
     */
    TemplateTreeListEdit_0("TemplateTreeListEdit_0"),
    TemplateTreeListEdit_1("TemplateTreeListEdit_1"),
    TemplateTreeListEdit_2("TemplateTreeListEdit_2"),
    TemplateTreeListEdit_3("TemplateTreeListEdit_3"),
    TemplateTreeListEdit_4("TemplateTreeListEdit_4"),
    TemplateTreeListEdit_5("TemplateTreeListEdit_5"),
    TemplateTreeListEdit_6("TemplateTreeListEdit_6"),
    TemplateTreeListEdit_7("TemplateTreeListEdit_7"),
    TemplateTreeListEdit_8("TemplateTreeListEdit_8"),
    TemplateTreeListEdit_11("TemplateTreeListEdit_11"),
    TemplateTreeListEdit_12("TemplateTreeListEdit_12"),
    EntryServiceImpl_0("EntryServiceImpl_0"),
    EntryServiceImpl_1("EntryServiceImpl_1"),
    EntryTemplateService_0("EntryTemplateService_0"),
    /**
     * The constant list ends at this line; the second semicolon is an empty declaration the
     * language accepts, and the members below belong to the enum as a whole.
     */
    ServiceFactory_1("ServiceFactory_1");;

    /**
     * Set once per constant in the constructor and final, so each constant's ID cannot change
     * after class initialisation.
     */
    private final String resId;

    /**
     * Called once for each constant during enum initialisation, and Java allows no other caller;
     * enum constructors are private even without the modifier.
     */
    private HiesEntryRes(String resId) {
        this.resId = resId;
    }

    /**
     * Returns the stored string, which matches name() for every constant declared above; code that
     * builds IDs from name() gets the same result only while that spelling rule holds.
     */
    public String resId() {
        return this.resId;
    }

    /**
     * A compile-time String constant, so reads of it are inlined by the compiler and do not by
     * themselves initialise the enum or create its constants.
     */
    public final static String COMPONENT_ID = "hrmp-hies-multientry";
}

/*
 * Generates the Excel workbook for a multi-entry import template and stores it as a temporary
 * download. getSXSSFWorkbook resolves the permission app, the permitted organisations and the user
 * plugins. It then turns every template entry's field rows into ordered header captions through
 * buildHeaderInfo and parse, and loads reference rows for fields marked to get their own
 * code-table sheet through buildF7BdInfo. For each entry it writes a data sheet with header rows
 * and a hidden dropdown sheet bound by data validation, then the code-table sheets. genPreView
 * adds optional sample rows, saveAndUploadFile caches the file, and all steps share state through
 * mapParam, so they must run in this order.
 */
package kd.hrmp.hies.multientry.business.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.DataTypeHelper;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.ExportUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hrmp.hies.multientry.business.ExportEntryDataHelper;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.dto.ExptPluginContext;
import kd.hrmp.hies.multientry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.multientry.common.dto.ImptPluginContext;
import kd.hrmp.hies.multientry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.expt.UserEntryExportPluginUtil;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.multientry.common.util.EntryExportUtil;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.formula.SheetNameFormatter;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.OoxmlSheetExtensions;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * All generation runs through static methods that pass state in mapParam and in explicit cache
 * maps. The constructor only forwards the shared-strings flag to ExcelWriter, while the static
 * path builds its own SXSSFWorkbook from the usesharedstringstable system parameter.
 */
@SuppressWarnings({"rawtypes"})
public class EntryExcelCfgTplGenerator extends ExcelWriter {

    private static final Log log = LogFactory.getLog(EntryExcelCfgTplGenerator.class);
    // Keys of the result map returned by getBaseDataFromDB through ExportUtil.getF7Result: whether
    // the reference entity is an HR person entity, the number and name field names, the queried
    // rows, and the comma-separated select fields. getTopBaseData and getSheetBaseData read them;
    // a missing isHRPerson entry fails when it is unboxed to boolean.
    private static final String BASEDATA_KEY_IS_HR_PERSON = "isHRPerson";
    private static final String BASEDATA_KEY_NUMBER_FIELD = "numberField";
    private static final String BASEDATA_KEY_NAME_FIELD = "nameField";
    private static final String BASEDATA_KEY_RESULT_DY_OBJS = "resultDyObjs";
    private static final String BASEDATA_KEY_SELECTFIELDS = "selectFields";

    public EntryExcelCfgTplGenerator(boolean useSharedStringTable) {
        super(useSharedStringTable);
    }

    // Entry point for preview and template download. It prepares an EntryExportContext holding the
    // system parameters, builds the workbook, optionally fills it with rows for preselected
    // persons, and returns the cached file URL. The context must be put into mapParam before
    // getSXSSFWorkbook runs, because that method reads exportContext from the map and dereferences
    // it straight away.
    public static String genPreView(DynamicObject templateData, Map<String, Object> mapParam) throws IOException, ParseException {
        EntryExportContext exportContext = new EntryExportContext();
        QFilter[] qFilters = null;

        // The load runs with no filter at all; the record it yields supplies maxshownum and
        // usesharedstringstable for the rest of the generation.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
        exportContext.setSysParam(sysparam);
        mapParam.put("exportContext", exportContext);

        SXSSFWorkbook workbook = getSXSSFWorkbook(templateData, mapParam);

        // Sample data is written only when selectedPersonMap is present and non-empty. The helper
        // calls rely on entryHeaderWriterFormats and dataSheetName, which getSXSSFWorkbook stores
        // in mapParam, so this block must run after the workbook is built; before that, both
        // lookups return null.
        Map<String, Map<String, Set<Object>>> selectedPersonMap = (Map<String, Map<String, Set<Object>>>) mapParam.get("selectedPersonMap");
        if (selectedPersonMap != null && !selectedPersonMap.isEmpty()) {
            Map<String, List<KeyValue>> entryHeaderWriterFormats = (Map<String, List<KeyValue>>) mapParam.get("entryHeaderWriterFormats");
            Map<String, List<Map<String, Object>>> entryData = EntryExcelCfgTplConditionHelper.convertConditionDataMap(
                    selectedPersonMap, mapParam, templateData);
            Map<String, String> dataSheetNameMap = (Map<String, String>) mapParam.get("dataSheetName");

            EntryExcelCfgTplConditionHelper.writeTplData(entryHeaderWriterFormats, entryData, dataSheetNameMap, workbook);
        }

        return saveAndUploadFile(workbook, templateData, mapParam);
    }

    // Builds the whole template workbook without saving it. It requires exportContext in mapParam
    // and reads appId, sheetTplUrl, pageId, source, extParam and importPlugin from it. It writes
    // back maxshownum, enablepersonid, entityRightAppPkId, hasPermOrg, userPlugins,
    // entryHeaderWriterFormats, styles and dataSheetName for later steps. Source preView selects
    // preview styling, a source equal to the export operation value selects export plugins, and
    // any other source selects import plugins.
    public static SXSSFWorkbook getSXSSFWorkbook(DynamicObject templateData, Map<String, Object> mapParam)
            throws IOException, ParseException {

        String appid = (String) mapParam.get("appId");

        String sheetTplUrl = (String) mapParam.get("sheetTplUrl");
        XSSFWorkbook tplWb = null;

        String localPath = null;
        // The description workbook can come from two places: a sheetTplUrl containing configKey is
        // downloaded to a temp file, otherwise the first attachment in the template's
        // attpanelapdescsheet panel is used. When neither yields a path, tplWb stays null and the
        // generated workbook starts empty instead of carrying the description sheets.
        if (!HRStringUtils.isEmpty(sheetTplUrl) && sheetTplUrl.contains("configKey")) {
            localPath = ImportFileUtil.downloadTempFile(sheetTplUrl);
        } else {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_multientry_tpl",
                    templateData.getPkValue(), "attpanelapdescsheet");

            if (CollectionUtils.isNotEmpty(attachments)) {
                localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String) attachments.get(0).get("url"));
            }
        }

        if (HRStringUtils.isNotEmpty(localPath)) {
            tplWb = new XSSFWorkbook(localPath);
        }

        try {
        EntryExportContext exportContext = (EntryExportContext) mapParam.get("exportContext");
        // exportContext and its system parameter object must be non-null here. Both values are
        // copied into mapParam for the downstream helpers that read them from the map.
        mapParam.put("maxshownum", exportContext.getSysParam().getInt("maxshownum"));
        mapParam.put("enablepersonid", templateData.getBoolean("enablepersonid"));

        String entityId = templateData.getString("entity.id");
        String pageId = (String) mapParam.get("pageId");
        String source = (String) mapParam.get("source");
        boolean isPreView = "preView".equalsIgnoreCase(source);

        // Preview always resolves the permission app without an app id; other sources pass appid
        // when it is non-empty. The resolved id then scopes both the permitted-organisation lookup
        // and the reference-data filters built in getBaseDataFromDB.
        String entityRightAppPkId;
        if (!isPreView) {
            if (StringUtils.isEmpty(appid)) {
                entityRightAppPkId = PermissionUtil.getPermAppIdPkid(null, entityId, true);
            } else {
                entityRightAppPkId = PermissionUtil.getPermAppIdPkid(appid, entityId, true);
            }
        } else {
            entityRightAppPkId = PermissionUtil.getPermAppIdPkid(null, entityId, true);
        }

        mapParam.put("entityRightAppPkId", entityRightAppPkId);
        log.info("ExportWriterBuilder_build,enitytName:{},appId:{},entityRightAppPkId:{}", entityId, appid, entityRightAppPkId);


        // hasPermOrg is computed once here and handed to every reference-data query for every
        // entry, so all dropdowns and code tables are filtered against the same organisation
        // result.
        HasPermOrgResult hasPermOrg = PermissionUtil.getEntityHasPermOrg(entityId, entityRightAppPkId);
        mapParam.put("hasPermOrg", hasPermOrg);

        String extParam = (String) mapParam.get("extParam");
        IFormView view = null;
        // A form view is created only when pageId is given; the import plugin factory then
        // receives that view and its model, or null for both.
        if (StringUtils.isNotEmpty(pageId)) {
            view = MethodUtil.initFormView(pageId);
        }
        String importPlugin = (String) mapParam.get("importPlugin");
        String templatePlugins = templateData.getString("plugin");
        Object hrTemplatePlugin = null;
        // The returned plugin object is stored as userPlugins. getBaseDataFromDB later casts it to
        // a List and fires the query events on it, and the import branch below casts it the same
        // way.
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            hrTemplatePlugin = UserEntryExportPluginUtil.getHREntryExportPlugin(importPlugin,
                    templatePlugins, exportContext, templateData);
        } else {
            hrTemplatePlugin = UserEntryImportPluginUtil.getHREntryImportPlugin(importPlugin,
                    templatePlugins, extParam, null, entityId, null, view,
                    view == null ? null : view.getModel(), "config", templateData);
        }
        mapParam.put("userPlugins", hrTemplatePlugin);

        // <entryKey, <field, field config row>>
        LinkedHashMap<String, Map<String, DynamicObject>> fieldSet = new LinkedHashMap<>();
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(entityId);

        Map<String, List<QFilter>> qfilterCacheMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Integer> countCacheMap = Maps.newHashMapWithExpectedSize(16);

        // build the header info of each entry
        LinkedHashMap<String, List<KeyValue>> entryHeaderWriterFormats = buildHeaderInfo(templateData, exportContext.getSysParam(), mapParam,
                fieldSet, qfilterCacheMap, countCacheMap);
        mapParam.put("entryHeaderWriterFormats", entryHeaderWriterFormats);

        // build the base data sheet info
        LinkedHashMap<String, List<F7BdWriteFormat>> entryF7BdWriteFormats =
                buildF7BdInfo(entityId, fieldSet, mapParam, qfilterCacheMap, countCacheMap);

        // Plugins get one chance to alter the header columns before anything is written. Only
        // getF7BdWriteFormats is read back from the event arguments, so a plugin can replace the
        // code-table formats, while the caption map used below stays the local
        // entryHeaderWriterFormats object.
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(exportContext);
            args.setFieldCaptions(entryHeaderWriterFormats);
            args.setF7BdWriteFormats(entryF7BdWriteFormats);
            ExptPluginContext exptPluginContext = new ExptPluginContext();
            exptPluginContext.setEnablePersonid(templateData.getBoolean("enablepersonid"));
            args.setPluginContext(exptPluginContext);
            UserEntryExportPluginEngine.fireUserPluginEvent(exportContext, "beforeCreateHeaderColumn", args);
            entryF7BdWriteFormats = args.getF7BdWriteFormats();
        } else {
            kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs args = new
                    kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs(extParam, entityId, null, view, "config");
            args.setHeaderWriterFormats(entryHeaderWriterFormats);
            args.setF7BdWriteFormats(entryF7BdWriteFormats);
            ImptPluginContext imptPluginContext = new ImptPluginContext();
            imptPluginContext.setEnablePersonid(templateData.getBoolean("enablepersonid"));
            args.setPluginContext(imptPluginContext);
            HREntryImpPluginEngine.fireImptPluginEvent((List) hrTemplatePlugin, "beforeCreateHeaderColumn", args);
            entryF7BdWriteFormats = args.getF7BdWriteFormats();
        }

        // write header to sheet
        boolean useSharedStringTable = exportContext.getSysParam().getBoolean("usesharedstringstable");
        // With a template workbook, its existing sheets come first and the generated sheets are
        // appended after them. The window of 5000 keeps that many rows in memory before older ones
        // are flushed to compressed temporary files, well above the handful of header rows written
        // per sheet.
        SXSSFWorkbook wb = tplWb != null ? new SXSSFWorkbook(tplWb, 5000, true, useSharedStringTable) :
                new SXSSFWorkbook(null, 5000, true, useSharedStringTable);

        // Preview takes the style chosen on the page from mapParam; other sources use the
        // template's saved fieldstyle. The resulting ExportSheetStyle is shared by all sheets and
        // stored in mapParam.
        String fieldstyle = "";
        if (isPreView) {
            fieldstyle = (String) mapParam.get("fieldstyle");
        } else if (ObjectUtils.isNotEmpty(templateData)) {
            fieldstyle = templateData.getString("fieldstyle");
        }

        ExportSheetStyle styles = ExcelStyleUtil.getPreViewExportSheetStyle(templateData, wb, fieldstyle, (String) mapParam.get("fieldmerge"));
        mapParam.put("styles", styles);

        // Maps each entryKey to its data-sheet name so that sample rows can later be written to
        // the right sheet.
        Map<String, String> entryDataSheetName = Maps.newHashMapWithExpectedSize(entryHeaderWriterFormats.size());

        // The lambda needs a mutable flag, hence the AtomicBoolean. Only the first entry sheet
        // gets the template name row, so its header has five rows (template, entry, instruction,
        // field keys, titles) and data starts at the sixth row. Later sheets have four header rows
        // and data from the fifth; that is the 6 or 5 passed to writeDropdownSheet.
        AtomicBoolean isFirstEntry = new AtomicBoolean(true);
        entryHeaderWriterFormats.keySet().forEach(entryKey -> {
            List<KeyValue> headerWriterFormats = entryHeaderWriterFormats.get(entryKey);
            // Sheet names come from the entry's display name, made legal for Excel and made unique
            // within the workbook, so two entries with the same caption still get separate sheets.
            String name = mianEntityType.getAllEntities().get(entryKey).getDisplayName().getLocaleValue();
            name = HIESUtil.getLegalSheetName(name, TemplateTypeEnum.IMPT.getCode());
            name = MethodUtil.checkSheetRepeatName(name, name, 0, wb);
            SXSSFSheet sheet = wb.createSheet(name);
            entryDataSheetName.put(entryKey, name);

            // The hidden dropdown sheet is named after the data sheet with hyphens removed,
            // deduplicated and suffixed DDM. Its name, quoted where Excel needs it, is placed into
            // the validation formula built by fillDropDownLisst.
            String dropName = name.replace("-", "");
            dropName = MethodUtil.checkSheetRepeatName(dropName, dropName, 0, wb) + "DDM";
            dropName = HIESUtil.getLegalSheetName(dropName, TemplateTypeEnum.IMPT.getCode());
            SXSSFSheet dropdownSheet = wb.createSheet(dropName);
            wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);

            EntryExcelGenerateHelper.setDefaultColumnStyle(sheet, headerWriterFormats, entityId, styles);

            writeHeader(wb, sheet, styles, headerWriterFormats, templateData, entryKey, isFirstEntry.get());

            writeDropdownSheet(headerWriterFormats, sheet, dropdownSheet, isFirstEntry.get() ? 6 : 5);
            isFirstEntry.set(false);
        });

        // create base data sheets
        LinkedHashMap<String, List<F7BdWriteFormat>> finalEntryF7BdWriteFormats = entryF7BdWriteFormats;

        // Code-table sheets are created only after every entry's data and dropdown sheets exist,
        // so they follow them in sheet order. writeF7BdSheet removes each format from its list as
        // it writes it, so these lists are empty afterwards.
        entryHeaderWriterFormats.keySet().forEach(entryKey -> writeF7BdSheet(wb, finalEntryF7BdWriteFormats.get(entryKey), styles));
        mapParam.put("dataSheetName", entryDataSheetName);
        return wb;
        } catch (Throwable e) {
            try {
                if (tplWb != null) {
                    tplWb.close();
                }
                if (HRStringUtils.isNotEmpty(localPath)) {
                    ImportFileUtil.deleteLocalTempFile(localPath);
                }
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    // Returns, per entry key in template order, the header captions produced by parse, and fills
    // enrtyFieldSet with the same entries' field rows for buildF7BdInfo. Only rows marked isimport
    // take part. Rows that are also marked iscusfield are passed separately so that parse can add
    // text properties for them.
    private static LinkedHashMap<String, List<KeyValue>> buildHeaderInfo(DynamicObject templateData, DynamicObject sysparam,
                                                                         Map<String, Object> mapParam, LinkedHashMap<String, Map<String, DynamicObject>> enrtyFieldSet,
                                                                         Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap) {
        LinkedHashMap<String, List<KeyValue>> entryList = new LinkedHashMap<>();

        mapParam.put("enablepersonid", templateData.getBoolean("enablepersonid"));

        String enitytName = templateData.getString("entity.id");
        Object tplId = templateData.getPkValue();
        Map<String, List<DynamicObject>> fieldShowNameMap = TemplateEntityFieldUtil.getFieldShowNameCollection("hies_mentry_fieldshowname", tplId);

        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(enitytName);
        DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");

        LinkedHashSet<String> entryKeySet = new LinkedHashSet<>();
        // entryKeySet keeps the first-appearance order of entry keys, which decides the order of
        // entry sheets. The grouping below gives no order guarantee and is only used for lookup.
        templateEntry.forEach(item -> {
            entryKeySet.add(item.getString("entrykey"));
        });

        Map<String, List<DynamicObject>> entryFieldList = (Map<String, List<DynamicObject>>) templateEntry.stream()
                .collect(Collectors.groupingBy(item -> item.getString("entrykey"), Collectors.toList()));

        for (String entryKey : entryKeySet) {
            List<DynamicObject> objectList = entryFieldList.get(entryKey);
            List<DynamicObject> cusFields = new LinkedList<>();

            // Keyed by fieldnumber: if an entry lists the same field number twice, the later row
            // replaces the earlier one here, although both stay in cusFields when flagged as
            // custom.
            LinkedHashMap<String, DynamicObject> fieldSet = Maps.newLinkedHashMapWithExpectedSize(objectList.size());
            for (DynamicObject row : objectList) {
                String attr = row.getString("fieldnumber");
                boolean isImp = row.getBoolean("isimport");
                if (isImp) {
                    if (row.getBoolean("iscusfield")) {
                        cusFields.add(row);
                    }
                    fieldSet.put(attr, row);
                }
            }

            HasPermOrgResult hasPermOrg = (HasPermOrgResult) mapParam.get("hasPermOrg");

            // An entry with no importable field aborts the whole generation, not just that entry's
            // sheet.
            if (ObjectUtils.isEmpty(fieldSet)) {
                throw new KDBizException(ResManager.loadKDString("请至少配置一个导入字段。", HiesEntryRes.EntryExcelCfgTplGenerator_3.resId(), "hrmp-hies-multientry"));
            }

            // The entry key must exist in the main entity's getAllEntities map; otherwise parse
            // receives a null entity type.
            List<KeyValue> captions = parse(enitytName, sysparam, (EntityType) mianEntityType.getAllEntities()
                    .get(entryKey), fieldSet, mapParam, hasPermOrg, cusFields, qfilterCacheMap,
                    countCacheMap, fieldShowNameMap);

            entryList.put(entryKey, captions);
            enrtyFieldSet.put(entryKey, fieldSet);
        }
        return entryList;
    }

    // rows: template name & number (first entry only), entry name, instructions, field keys, field titles
    private static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
                                    List<KeyValue> captions, DynamicObject templateData, String entryKey, boolean isFirstEntry) {
        // rowIndex advances once per header row, so the layout depends on isFirstEntry: the first
        // sheet uses rows 0 to 4, later sheets use rows 0 to 3.
        String enitytId = templateData.getString("entity.id");
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(enitytId);
        EntityType entrytype = mianEntityType.getAllEntities().get(entryKey);
        int rowIndex = 0;
        int column = 0;

        // tpl name&code
        SXSSFRow templateCodeRow = null;
        // Column 0 shows the template name and number joined by #, and column 1 shows the display
        // text of the importtype combo value, resolved through the template's own combo property.
        if (isFirstEntry) {
            templateCodeRow = ExcelUtil.getRow(sheet, rowIndex++);

            String tplName = templateData.getString("name");
            String tplNumber = templateData.getString("number");
            ExcelUtil.createCell(wb, templateCodeRow, column, styles.getTplCodeRowTextStyle())
                    .setCellValue(tplName + " # " + tplNumber);

            DynamicObjectType type = templateData.getDynamicObjectType();
            DynamicProperty importtype = type.getProperty("importtype");

            ComboProp temp = (ComboProp) importtype;
            String name = temp.getItemByName(templateData.getString("importtype"));
            ExcelUtil.createCell(wb, templateCodeRow, 1, styles.getTplCodeRowTextStyle())
                    .setCellValue(name);
        }

        // entity row
        SXSSFRow entryRow = ExcelUtil.getRow(sheet, rowIndex++);

        // instruction row
        SXSSFRow commentRow = ExcelUtil.getRow(sheet, rowIndex++);

        String instruction = templateData.getString("instruction");
        SXSSFCell commentCell = null;
        // Without an instruction the row is still created, filled with a placeholder text and
        // hidden, so every entry sheet keeps the same positions for the field-key and title rows.
        if (StringUtils.isEmpty(instruction)) {
            commentRow.setHidden(true);
            ExcelUtil.createCell(wb, commentRow, column, styles.getTextHighLightStyle())
                    .setCellValue(ResManager.loadKDString("模板填写说明行，请勿删除。", HiesEntryRes.EntryExcelCfgTplGenerator_0.resId(), "hrmp-hies-multientry"));
        } else {
            // writeComment fills the instruction cell, sets the row height from the line count and
            // records the longest line in maxLineStr.
            List<String> maxLineStr = new ArrayList<>(1);
            commentCell = writeComment(wb, commentRow, instruction, styles, maxLineStr);

        }

        // The entry row shows the entry's display name and its key joined by #, written in column
        // 0.
        String entryRowText = entrytype.getDisplayName() + " # " + entryKey;
        SXSSFCell entryRowCell = ExcelUtil.createCell(wb, entryRow, column, styles.getTextStyle());
        entryRowCell.setCellValue(entryRowText);

        // field row
        SXSSFRow fieldNamesRow = createFieldNamesRow(captions, rowIndex++, sheet, styles);

        // title row
        Map<Integer, Integer> titleRowMergedRegionInfo = Maps.newHashMapWithExpectedSize(captions.size()); // column / rownum
        // createFieldTitleRow raises rowCount to the deepest title row it writes; nested caption
        // groups push child titles one row lower per level.
        AtomicInteger rowCount = new AtomicInteger(0);

        createFieldTitleRow(captions, rowIndex++, titleRowMergedRegionInfo, wb,
                sheet, styles, enitytId, rowCount);

        // merged region
        if (captions.size() >= 2) {
            // Merges are added only with at least two captions: the entry text spans columns 0 and
            // 1, and a written instruction spans columns 0 to 2.
            CellRangeAddress entryRegion = new CellRangeAddress(entryRow.getRowNum(), entryRow.getRowNum(),
                    entryRowCell.getColumnIndex(), entryRowCell.getColumnIndex() + 1);
            sheet.addMergedRegion(entryRegion);
            if (commentCell != null) {
                CellRangeAddress commentRegion = new CellRangeAddress(commentRow.getRowNum(), commentRow.getRowNum(),
                        commentCell.getColumnIndex(), commentCell.getColumnIndex() + 2);
                sheet.addMergedRegion(commentRegion);
            }
        }
        // When the template hides the logo lines, every header row except the title row is hidden.
        // The rows stay in place, so data still starts at the row the dropdown validation expects.
        if (templateData.getBoolean("hidelogotypelineflag")) {
            if (templateCodeRow != null) {
                templateCodeRow.setHidden(true);
            }
            entryRow.setHidden(true);
            commentRow.setHidden(true);
            fieldNamesRow.setHidden(true);
        }
    }

    // Adds dropdown validation for each caption, descending one level into grouped captions.
    // firstRow is the 1-based first data row chosen by getSXSSFWorkbook.
    private static void writeDropdownSheet(List<KeyValue> fieldCaptions, SXSSFSheet sheet, SXSSFSheet dropdownSheet, int firstRow) {
        // dropdown list
        for (KeyValue kv : fieldCaptions) {
            // Any key containing _id is skipped. This covers the id and pid columns that parse
            // renames from .id and .pid, but also any other field key that merely contains that
            // text.
            if (kv.getKey().contains("_id")) {
                continue;
            }
            if (kv.getValue() instanceof KeyValue) {
                List<KeyValue> values = (List<KeyValue>) ((KeyValue) kv.getValue()).getValue();
                for (KeyValue kvk : values) {
                    setDropDownList(kvk, sheet, dropdownSheet, firstRow);
                }
            } else {
                setDropDownList(kv, sheet, dropdownSheet, firstRow);
            }

        }
    }

    // For each entry, builds one F7BdWriteFormat per code-table sheet for fields whose issheet
    // value is 1, and loads its rows through getSheetBaseData. Item class fields yield one sheet
    // per candidate base entity, other fields exactly one. The result is keyed by entry key in the
    // same order as entryFieldSet.
    private static LinkedHashMap<String, List<F7BdWriteFormat>> buildF7BdInfo(String entityName, LinkedHashMap<String, Map<String,
            DynamicObject>> entryFieldSet, Map<String, Object> mapParam, Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap) {
        LinkedHashMap<String, List<F7BdWriteFormat>> entryList = new LinkedHashMap<>();
        HasPermOrgResult hasPermOrg = (HasPermOrgResult) mapParam.get("hasPermOrg");
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(entityName);

        Iterator<Map.Entry<String, Map<String, DynamicObject>>> iterator = entryFieldSet.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, DynamicObject>> next = iterator.next();
            Map<String, DynamicObject> value = next.getValue();
            Iterator<Map.Entry<String, DynamicObject>> fieldIterator = value.entrySet().iterator();

            List<F7BdWriteFormat> list = new LinkedList<>();
            EntityType entityType = mianEntityType.getAllEntities().get(next.getKey());
            DataEntityPropertyCollection properties = entityType.getProperties();

            while (fieldIterator.hasNext()) {
                Map.Entry<String, DynamicObject> fieldEntry = fieldIterator.next();
                DynamicObject fieldInfo = fieldEntry.getValue();
                IDataEntityProperty prop = properties.get(fieldEntry.getKey());
                String isSheet = fieldInfo.getString("issheet");

                if ("1".equals(isSheet)) {
                    // Fields marked for a sheet must be base data fields, because the property is
                    // cast to IBasedataField before any branch.
                    IBasedataField baseProp = (IBasedataField) prop;
                    if (prop instanceof ItemClassProp) {
                        // For an item class field, the type field named by getTypePropName is
                        // looked up across the whole main entity and must be an ItemClassTypeProp;
                        // each of its base entity ids becomes its own sheet.
                        String typePropFieldNubmer = ((ItemClassProp) prop).getTypePropName();
                        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
                        IDataEntityProperty typeProperty = mainType.getAllFields().get(typePropFieldNubmer);
                        List<String> baseEntityIds = ((ItemClassTypeProp) typeProperty).getBaseEntityIds();

                        for (String baseEntityId : baseEntityIds) {
                            MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                            F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                            // The sheet name joins the field caption and the base entity caption
                            // with an underscore; writeHeaderForBaseDataF7 later puts it into the
                            // code-table name pattern and makes it legal and unique.
                            String sheetName = baseProp.getDisplayName().getLocaleValue().concat("_").concat(baseEntityType.getDisplayName().getLocaleValue());
                            f7BdWriteFormat.setSheetName(sheetName);
                            f7BdWriteFormat.setNumber(baseProp.getName());
                            f7BdWriteFormat.setBaseEntityId(baseEntityId);
                            f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                            Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(baseEntityType);
                            f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                            f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                            // With the number_name import attribute the sheet gets an extra
                            // combined column, and its header joins the number and name captions
                            // with ##, matching the number##name values users enter in the data
                            // sheet.
                            if ("number_name".equalsIgnoreCase(fieldInfo.getString("imptattr"))) {
                                f7BdWriteFormat.setHeadNumberAndNameText(f7BdWriteFormat.getHeadNumberText().concat("##").concat(f7BdWriteFormat.getHeadNameText()));
                            }

                            // For item class fields, sheetbdfields holds a JSON object that maps
                            // each base entity id to its select field list; for example an entry
                            // mapping bd_a to number,name,phone gives number,name,phone for bd_a.
                            // If parsing fails the raw text is kept, and an id missing from the
                            // map gives null.
                            String sheetBDFields = fieldInfo.getString("sheetbdfields");
                            if (StringUtils.isNotBlank(sheetBDFields)) {
                                try {
                                    Map<String, String> selectFieldMap = JSON.parseObject(sheetBDFields, new TypeReference<LinkedHashMap<String, String>>() {
                                    });
                                    sheetBDFields = selectFieldMap.get(baseEntityId);
                                } catch (Exception ex) {
                                }
                            }
                            getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, hasPermOrg, sheetBDFields, qfilterCacheMap, countCacheMap);
                            list.add(f7BdWriteFormat);
                        }
                    } else {
                        // Plain base data fields use the property's own base entity and pass
                        // sheetbdfields through unparsed.
                        F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                        String sheetName = baseProp.getDisplayName().getLocaleValue();
                        f7BdWriteFormat.setSheetName(sheetName);
                        f7BdWriteFormat.setNumber(baseProp.getName());
                        f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
                        f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                        Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(prop);
                        f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                        f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                        if ("number_name".equalsIgnoreCase(fieldInfo.getString("imptattr"))) {
                            f7BdWriteFormat.setHeadNumberAndNameText(f7BdWriteFormat.getHeadNumberText().concat("##")
                                    .concat(f7BdWriteFormat.getHeadNameText()));
                        }
                        String sheetBDFields = fieldInfo.getString("sheetbdfields");
                        getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, hasPermOrg, sheetBDFields, qfilterCacheMap, countCacheMap);
                        list.add(f7BdWriteFormat);
                    }
                }
            }
            entryList.put(next.getKey(), list);
        }
        return entryList;
    }

    // write BaseData sheet
    @ExcludeFromJacocoGeneratedReport
    private static void writeF7BdSheet(SXSSFWorkbook wb, List<F7BdWriteFormat> f7BaseDatas, ExportSheetStyle styles) {
        // A null or empty list is normal for entries without sheet fields. Each format is removed
        // once its sheet is written, so the caller's list is consumed and cannot be written twice.
        if (f7BaseDatas == null || f7BaseDatas.isEmpty()) {
            return;
        }

        Iterator<F7BdWriteFormat> iterator = f7BaseDatas.iterator();
        while (iterator.hasNext()) {
            F7BdWriteFormat f7BaseData = iterator.next();
            writeHeaderForBaseDataF7(wb, f7BaseData, styles);
            iterator.remove();
        }
    }


    // Merges the range and centres its top-left cell, then rewrites the cell at lastRow and
    // firstCol with the top-left value and style. The alignment is set on the CellStyle object
    // itself, so every cell sharing that style is centred too. The top-left cell must already
    // exist and hold a string. The only caller passes firstRow equal to lastRow, so the last step
    // recreates that same cell with the same content.
    private static void addMergedRegion(int firstRow, int lastRow, int firstCol, int lastCol, SXSSFSheet sheet) {

        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(cellRange);

        Cell cell = sheet.getRow(firstRow).getCell(firstCol);
        CellStyle cellstyle = cell.getCellStyle();
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellstyle.setAlignment(HorizontalAlignment.CENTER);

        int colStart = cellRange.getFirstColumn();

        Row titleRow = CellUtil.getRow(firstRow, sheet);
        Cell cellUp = titleRow.getCell(colStart);
        String val = cellUp.getStringCellValue();
        CellStyle cellStyle = cellUp.getCellStyle();

        Row row = CellUtil.getRow(lastRow, sheet);
        cell = row.createCell(firstCol);
        cell.setCellValue(val);
        cell.setCellStyle(cellStyle);
    }

    // Writes each caption's raw key into the field-key row at its seq column; this row is what
    // ties columns back to fields. Grouped captions recurse with the same rowIndex, so their
    // children's keys land in this same row.
    private static SXSSFRow createFieldNamesRow(List<KeyValue> captionList, int rowIndex, SXSSFSheet sheet, ExportSheetStyle styles) {
        SXSSFRow row = ExcelWriter.getRow(sheet, rowIndex);
        for (int i = 0; i < captionList.size(); i++) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.getValue() instanceof KeyValue) {
                createFieldNamesRow((List<KeyValue>) ((KeyValue) colInfo.getValue()).getValue(), rowIndex, sheet, styles);
            } else {
                String key = colInfo.getKey();
                ExportEntryDataHelper.creatHeaderCell(key, styles.getTextStyle(), sheet, row, colInfo.getSeq());
            }
        }

        return row;
    }

    /*生成title 行*/
    private static int[] createFieldTitleRow(List<KeyValue> captions, int rowIndex, Map<Integer, Integer>
            titleRowMergedRegionInfo, SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
                                             String enitytId, AtomicInteger rowCount) {
        // {row count, column count}
        int[] tempColInfo = {1, 0};
        // Returns {depth in rows, number of leaf columns}. A leaf counts as one column. A group
        // writes its own title at its seq, writes its children one row lower and merges its title
        // across them. For example, a group at seq 4 with three leaf children yields {2, 3} and a
        // merge of columns 4 to 6 on this row, which assumes the children's seq values follow on
        // from the group's.
        SXSSFRow row = ExcelWriter.getRow(sheet, rowIndex);
        for (int i = 0; i < captions.size(); i++) {
            KeyValue colInfo = captions.get(i);
            // Every caption must carry its FieldHeaderWriterFormat as the first extend element, as
            // parse creates them.
            FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) colInfo.getExtend()[0];
            if (!(colInfo.getValue() instanceof KeyValue)) {
                // Records which row holds the title of each leaf column, keyed by the column's
                // seq.
                titleRowMergedRegionInfo.put(colInfo.getSeq(), rowIndex);

                String fieldName = colInfo.getKey();
                // The style lookup uses only the part before the first dot, so a key like
                // org.number looks up the style for org.
                int index = fieldName.indexOf('.');
                if (index > 0) {
                    fieldName = fieldName.substring(0, index);
                }

                // The mandatory style is used only when the field is must-input and the sheet
                // style keeps the default title style; otherwise the per-field head style applies.
                SXSSFCell cell = ExportEntryDataHelper.creatHeaderCell((String) colInfo.getValue(), format.isMustInput() && styles.isTitleRowDefaultStyle() ?
                        styles.getTitleMustInputStyle() : styles.getHeadTextStyle(enitytId, fieldName), sheet, row, colInfo.getSeq());
                // Field comments, such as date examples or base data hints, become cell comments
                // on the title cell.
                bindCellTip(sheet, cell, colInfo.getSeq(), rowIndex, format.getComment());
                tempColInfo[1] = tempColInfo[1] + 1;
            } else {
                ExportEntryDataHelper.creatHeaderCell(((KeyValue) colInfo.getValue()).getKey(), format.isMustInput()
                        && styles.isTitleRowDefaultStyle() ? styles.getTitleMustInputStyle() : styles.getHeadTextStyle
                        (enitytId, ((KeyValue) colInfo.getValue()).getKey()), sheet, row, colInfo.getSeq());
                int col = colInfo.getSeq();
                int[] subTempColInfo = createFieldTitleRow((List<KeyValue>) ((KeyValue) colInfo.getValue()).getValue(),
                        rowIndex + 1, titleRowMergedRegionInfo, wb, sheet, styles, enitytId, rowCount);
                if (tempColInfo[0] < subTempColInfo[0] + 1) {
                    tempColInfo[0] = subTempColInfo[0] + 1;
                }

                tempColInfo[1] = tempColInfo[1] + subTempColInfo[1];

                if (subTempColInfo[1] > 1) {
                    addMergedRegion(rowIndex, rowIndex, col, col + Math.max(0, subTempColInfo[1] - 1), sheet);
                }
            }
        }
        // rowCount ends up holding the largest rowIndex visited anywhere in the recursion.
        if (rowCount.get() < rowIndex) {
            rowCount.set(rowIndex);
        }

        return tempColInfo;
    }

    // Attaches a tooltip comment to a title cell; a blank tip adds nothing. The anchor covers the
    // single cell at colSeq and rowSeq, and the comment is created through the sheet's drawing
    // patriarch.
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        if (StringUtils.isBlank(tip)) {
            return;
        }
        SXSSFDrawing patriarch = sheet.createDrawingPatriarch();

        Comment comment = patriarch.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, colSeq, rowSeq, colSeq, rowSeq));

        comment.setString(new XSSFRichTextString(tip));

        cell.setCellComment(comment);

        // fit the comment shape to its text
        XSSFVMLDrawing vmlDrawing = ((OoxmlSheetExtensions) sheet).getVMLDrawing(false);
        CTShape commentShape = vmlDrawing.findCommentShape(rowSeq, colSeq);
        CTTextbox textBox = commentShape.getTextboxArray()[0];
        textBox.setStyle(textBox.getStyle() + ";mso-fit-shape-to-text:t");
    }


    // Writes the workbook to a temp file, stores that file in the temp file cache and returns its
    // URL. The nested try blocks close both streams and attach close failures as suppressed
    // exceptions, the way try-with-resources does. The outer finally disposes and closes the
    // workbook and deletes the temp file on every path; an IOException there is only logged, while
    // a failure during writing or caching still propagates.
    public static String saveAndUploadFile(SXSSFWorkbook book, DynamicObject templateData, Map<String, Object> mapParam) throws IOException {
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        log.info("saveAndUploadFile_temp.path=" + temp.getPath());
        String result;
        try {
            OutputStream fos = new FileOutputStream(temp);
            Throwable fosError = null;

            try {
                // The input stream is opened on the still-empty file, but nothing is read from it
                // until saveAsFullUrl. That call runs after book.write, dispose and close, so it
                // receives the finished workbook.
                FileInputStream fis = new FileInputStream(temp);
                Throwable fisError = null;

                try {
                    book.write(fos);
                    book.dispose();
                    book.close();
                    String source = (String) mapParam.get("source");
                    // Both preView and TplDown count as template downloads for file naming; any
                    // other source gets the other naming variant from
                    // EntryExportUtil.getExptFileName.
                    boolean isTpldown = "preView".equalsIgnoreCase(source) || "TplDown".equalsIgnoreCase(source);
                    String name = templateData.getString("name");
                    String fileName = EntryExportUtil.getExptFileName("config", null, null, name, null, isTpldown);
                    fileName = fileName.concat(".xlsx");
                    log.info("saveAndUploadFile_fileName=" + fileName);
                    TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    // The file is cached with a timeout argument of 60, and the returned full URL
                    // is the method's result.
                    String url = tempFileCache.saveAsFullUrl(fileName, fis, 60);
                    log.info("saveAndUploadFile_url=" + url);
                    result = url;
                } catch (Throwable e) {
                    fisError = e;
                    throw e;
                } finally {
                    if (fis != null) {
                        if (fisError != null) {
                            try {
                                fis.close();
                            } catch (Throwable closeError) {
                                fisError.addSuppressed(closeError);
                            }
                        } else {
                            fis.close();
                        }
                    }
                }
            } catch (Throwable e) {
                fosError = e;
                throw e;
            } finally {
                if (fos != null) {
                    if (fosError != null) {
                        try {
                            fos.close();
                        } catch (Throwable closeError) {
                            fosError.addSuppressed(closeError);
                        }
                    } else {
                        fos.close();
                    }
                }

            }
        } finally {
            // Dispose and close run again here so that the workbook's temporary flush files are
            // released even when writing failed; after a successful write they repeat the earlier
            // calls.
            try {
                if (book != null) {
                    book.dispose();
                    book.close();
                }
                if (temp != null) {
                    ImportFileUtil.deleteLocalTempFile(temp.getPath());
                }
            } catch (IOException e) {
                log.error(e);
            }

        }

        return result;
    }

    // Turns one entry's configured fields into ordered header captions. Each KeyValue holds the
    // column key written to the field-key row, the title text, a FieldHeaderWriterFormat in
    // extend[0] and the column index as seq. A base data field can expand to several columns,
    // large text to two, and multi-language text to one per enabled language, so seq comes from
    // one shared counter rather than from the field's position.
    private static List<KeyValue> parse(String entityName, DynamicObject sysparam, EntityType entityType, Map<String, DynamicObject>
            fieldSet, Map<String, Object> mapParam, HasPermOrgResult hasPermOrg, List<DynamicObject> cusFields,
                                        Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap,
                                        Map<String, List<DynamicObject>> fieldShowNameMap) {
        List<KeyValue> captions = Lists.newArrayListWithExpectedSize(16);
        String source = (String) mapParam.get("source");
        // 获取全体字段控制显示
        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(entityName);
        IInteService service = ServiceFactory.getService(IInteService.class);
        // The enabled languages decide how many columns a multi-language field gets; currLang
        // decides which of those columns comes first and may be mandatory.
        List<EnabledLang> enabledLangs = service.getMultiLangEnabledLang();
        String currLang = RequestContext.getOrCreate().getLang().name();

        // Starts at -1 so that the first incrementAndGet yields column 0; every caption takes the
        // next value, keeping seq equal to the sheet column.
        AtomicInteger columnIndex = new AtomicInteger(-1);
        String fieldKey;
        String propName;

        DataEntityPropertyCollection properties = entityType.getProperties();
        // Custom fields are added to this working collection below as TextProp entries, so they
        // resolve by fieldnumber in the lookup just like real properties.
        properties = new DataEntityPropertyCollection(properties, entityType, false);

        addCustomFieldProperties(properties, cusFields);

        Iterator<Map.Entry<String, DynamicObject>> fieldIterator = fieldSet.entrySet().iterator();
        while (fieldIterator.hasNext()) {
            Map.Entry<String, DynamicObject> fieldEntry = fieldIterator.next();
            fieldKey = fieldEntry.getKey();

            // isID and isPID are taken from the configured key before any fallback; a pid key
            // counts only on tree entries.
            boolean isID = fieldKey.endsWith(".id");
            boolean isPID = entityType instanceof TreeEntryType && fieldKey.endsWith(".pid");

            // Keys like entryentity.id are not properties themselves, so a null lookup falls back
            // to the plain id or pid property.
            IDataEntityProperty prop = properties.get(fieldKey);
            if (prop == null && fieldKey.endsWith(".id")) {
                fieldKey = "id";
                prop = properties.get(fieldKey);
            } else if (prop == null && fieldKey.endsWith(".pid")) {
                fieldKey = "pid";
                prop = properties.get(fieldKey);
            }

            // A field whose property cannot be resolved is logged and skipped, so it produces no
            // column and consumes no seq.
            if (prop == null) {
                log.warn("prop_is_null:{}", fieldKey);
                continue;
            }

            FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
            format.setProp(prop);

            LocaleString displayName = prop.getDisplayName();
            DynamicObject fieldInfo = fieldEntry.getValue();

            boolean mustInput = fieldInfo.getBoolean("ismustinput");
            format.setMustInput(mustInput);

            String fieldImportDesc = fieldInfo.getString("fieldimportdesc");
            Map<String, String> fieldExcelDisplayInfoMap = getFieldExcelDisplayInfoMap(fieldShowNameMap, fieldInfo, prop, source);
            propName = prop.getName();

            // Link entry fields and properties without IFieldHandle never get a column. Other
            // fields must be importable or exportable, unless they are the id or pid column or a
            // custom field.
            if (prop instanceof LinkEntryProp || !(prop instanceof IFieldHandle)
                    || !isID && !isPID && !((IFieldHandle) prop).isImportable() && !((IFieldHandle) prop).isExportable()
                    && (fieldInfo == null || !fieldInfo.getBoolean("iscusfield"))) {
                continue;
            }

            boolean isBasedata = prop instanceof IBasedataField;
            boolean isMultiLang = prop instanceof MuliLangTextProp;
            boolean isLargeText = prop instanceof LargeTextProp;

            // The id column gets a three-line tooltip saying it identifies existing entry rows for
            // updates and can stay empty for new rows, plus a fixed caption instead of the
            // property's own.
            if (isID) {
                format.setInputType("id");
                StringBuilder builder = new StringBuilder(ResManager.loadKDString("1.内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；", HiesEntryRes.EntryExcelCfgTplGenerator_4.resId(), "hrmp-hies-multientry"));
                builder.append('\n');
                builder.append(ResManager.loadKDString("2.如需更新分录信息，请填写内码；新增分录，无需填写；", HiesEntryRes.EntryExcelCfgTplGenerator_5.resId(), "hrmp-hies-multientry"));
                builder.append('\n');
                builder.append(ResManager.loadKDString("3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。", HiesEntryRes.EntryExcelCfgTplGenerator_6.resId(), "hrmp-hies-multientry"));
                format.setComment(builder.toString());
                displayName = new LocaleString(ResManager.loadKDString("内码", HiesEntryRes.EntryExcelCfgTplGenerator_16.resId(), "hrmp-hies-multientry"));
            } else if (isPID) {
                format.setInputType("pid");
                displayName = new LocaleString(ResManager.loadKDString("上级内码", HiesEntryRes.EntryExcelCfgTplGenerator_7.resId(), "hrmp-hies-multientry"));
            } else if (!(prop instanceof LargeTextProp) && !(prop instanceof MuliLangTextProp)
                    && (prop instanceof TextProp || prop instanceof VarcharProp)) {
                format.setInputType("varchar");
            } else if (prop instanceof AdminDivisionProp) {
                format.setInputType("varchar");
            } else if (prop instanceof DecimalProp) {
                format.setInputType("decimal");
                Map<String, Object> decimalformat = new HashMap<>();
                decimalformat.put("precision", ((DecimalProp) prop).getScale());
                format.setDecimalFormat(decimalformat);
            } else if (prop instanceof TimeProp) {
                // Time, date and datetime fields build a tooltip from the control's display mask,
                // with the field's import description appended on a new line when present. A
                // non-empty fieldimportdesc is applied again after the branches and then becomes
                // the whole comment.
                String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                format.setInputType("time");
                String exampleText = String.format(ResManager.loadKDString("时间，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_8.resId(), "hrmp-hies-multientry"), mask);
                String inputDesc = exampleText;
                if (HRStringUtils.isNotBlank(fieldImportDesc)) {
                    StringBuilder sb = new StringBuilder(exampleText);
                    sb.append("\n");
                    sb.append(fieldImportDesc);
                    inputDesc = sb.toString();
                }
                format.setComment(inputDesc);
            } else if (prop instanceof DateProp) {
                String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                format.setInputType("date");
                String exampleText = String.format(ResManager.loadKDString("日期，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_9.resId(), "hrmp-hies-multientry"), mask);
                String inputDesc = exampleText;
                if (HRStringUtils.isNotBlank(fieldImportDesc)) {
                    StringBuilder sb = new StringBuilder(exampleText);
                    sb.append("\n");
                    sb.append(fieldImportDesc);
                    inputDesc = sb.toString();
                }
                format.setComment(inputDesc);
            } else if (prop instanceof DateTimeProp) {
                String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                format.setInputType("datetime");
                String exampleText = String.format(ResManager.loadKDString("日期时间，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_10.resId(), "hrmp-hies-multientry"), mask);
                String inputDesc = exampleText;
                if (HRStringUtils.isNotBlank(fieldImportDesc)) {
                    StringBuilder sb = new StringBuilder(exampleText);
                    sb.append("\n");
                    sb.append(fieldImportDesc);
                    inputDesc = sb.toString();
                }
                format.setComment(inputDesc);
            } else if (prop instanceof BooleanProp) {
                format.setInputType("boolean");
                List<String> predata = new ArrayList<>(2);
                predata.add(ResManager.loadKDString("是", HiesEntryRes.EntryExcelCfgTplGenerator_17.resId(), "hrmp-hies-multientry"));
                predata.add(ResManager.loadKDString("否", HiesEntryRes.EntryExcelCfgTplGenerator_18.resId(), "hrmp-hies-multientry"));
                format.setDropdownValues(predata);
            } else if (prop instanceof ComboProp) {
                String[] itemDesc;
                try {
                    // Works on a copy of the combo items so that invisible items can be removed
                    // without touching the property's own list; only visible item names become
                    // dropdown values here.
                    List<ValueMapItem> itemList = new ArrayList<>(((ComboProp) prop).getComboItems());
                    Iterator<ValueMapItem> iterator = itemList.iterator();
                    while (iterator.hasNext()) {
                        ValueMapItem next = iterator.next();
                        if (!next.isItemVisible()) {
                            iterator.remove();
                        }
                    }

                    List<String> items = new ArrayList<>(itemList.size());
                    itemDesc = new String[itemList.size()];
                    for (int index = 0; index < itemList.size(); index++) {
                        String name = itemList.get(index).getName().toString();
                        items.add(name);
                        itemDesc[index] = name;
                    }

                    format.setInputType("dropdownList");
                    format.setDropdownValues(items);

                    // Multi-select combos also get a tooltip listing the options joined by the
                    // enumeration comma and noting that several values are separated by English
                    // commas. setCombo later skips their dropdown.
                    if (prop instanceof MulComboProp) {
                        format.setPropType("MulComboProp");
                        String concat = ResManager.loadKDString("可选项：", HiesEntryRes.EntryExcelCfgTplGenerator_11.resId(), "hrmp-hies-multientry")
                                .concat(String.join("、", itemDesc))
                                .concat(ResManager.loadKDString("填写多个值时用英文逗号分隔。", HiesEntryRes.EntryExcelCfgTplGenerator_12.resId(), "hrmp-hies-multientry"));
                        String inputDesc = concat;
                        if (HRStringUtils.isNotBlank(fieldImportDesc)) {
                            StringBuilder sb = new StringBuilder(concat);
                            sb.append("\n");
                            sb.append(fieldImportDesc);
                            inputDesc = sb.toString();
                        }
                        format.setComment(inputDesc);
                    }
                } catch (Throwable ex) {
                    log.error(ex);
                    throw new KDBizException("get_combo_item_list ".concat(prop.getDisplayName().getLocaleValue())
                            .concat("'s failed'：key=").concat(prop.getName()));
                }
            } else if (prop instanceof RefBillProp) {
                format.setInputType("varchar");
            } else if (isBasedata) {
                String baseinfoformat = fieldInfo.getString("imptattr");
                int maxshownum = sysparam.getInt("maxshownum");
                FieldHeaderWriterFormat bdFormat = null;
                String bdEntityName = null;
                Map<String, List<String>> predata = null;

                if (prop instanceof BasedataProp && !(prop instanceof ItemClassProp)) {
                    bdEntityName = ((BasedataProp) prop).getComplexType().getName();
                    predata = getTopBaseData(entityName, bdEntityName, prop, baseinfoformat, maxshownum, mapParam,
                            hasPermOrg, qfilterCacheMap, countCacheMap);
                } else if (prop instanceof MulBasedataProp) {
                    bdEntityName = ((MulBasedataProp) prop).getBaseEntityId();
                }

                String fieldExcelDisplayInfo = ExcelUtil.getFieldExcelDisplayInfo(fieldShowNameMap, fieldInfo, prop, source);
                LinkedHashMap<String, Map<String, String>> basedataProps = prepareImptBasedataProps(fieldInfo, prop, fieldExcelDisplayInfo, mapParam);

                int index = 0;
                for (Map<String, String> item : basedataProps.values()) {
                    bdFormat = new FieldHeaderWriterFormat();
                    String name = item.get("name");
                    String lastKey = MethodUtil.getLastKey(name);
                    // lastKey is the last segment of the column key, for example number for
                    // org.number, and selects the per-column display override from the field's
                    // Excel display info.
                    String finalDisplayName = getfinalDisplayName(fieldExcelDisplayInfoMap, lastKey, prop, item.get("text"), bdFormat);

                    String itemKey = item.get("key");
                    // predata is keyed by field name by getTopBaseData; each column takes the list
                    // stored under its own key, and a null predata leaves the column without
                    // dropdown values.
                    if (predata != null && StringUtils.isNotEmpty(itemKey)) {
                        bdFormat.setDropdownValues(predata.get(itemKey));
                    }

                    bdFormat.setProp(prop);
                    bdFormat.setInputType(prop instanceof FlexProp ? "flex" : "basedata");
                    bdFormat.setPropType(prop instanceof MulBasedataProp ? "MulBasedataProp" : "basedata");
                    bdFormat.setBdEntityName(bdEntityName);
                    bdFormat.setImptattr(fieldInfo.getString("imptattr"));

                    // Only the first generated column of a mandatory base data field is marked
                    // mandatory and starred. With number and name columns, the number column
                    // carries the star and the name column stays optional.
                    bdFormat.setMustInput(mustInput && index == 0);
                    if (bdFormat.isMustInput()) {
                        finalDisplayName = "*" + finalDisplayName;
                    }

                    KeyValue keyValue = new KeyValue(name, finalDisplayName, new Object[]{bdFormat}, columnIndex.incrementAndGet());
                    captions.add(keyValue);
                    String fieldImportDescTemp = fieldImportDesc;
                    // A per-column import description from the display info replaces the
                    // field-level description for that column only.
                    String field2Decription = getFinalFieldimportdesc(fieldExcelDisplayInfoMap, lastKey, prop);
                    if (HRStringUtils.isNotEmpty(field2Decription)) {
                        fieldImportDescTemp = field2Decription;
                    }
                    // Single base data with number_name explains the number##name format, and
                    // other single base data shows the description alone. Multi base data always
                    // explains comma separation, in either the number##name form or the plain
                    // form. In every case the description is appended on a new line when present.
                    if (prop instanceof BasedataProp) {
                        if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                            String numberNameTip = ResManager.loadKDString("请维护编码##名称，“编码”为需维护数据编码，“名称”为需维护数据的名称，两者用 “##”连接。", HiesEntryRes.EntryExcelCfgTplGenerator_21.resId(), "hrmp-hies-multientry");
                            if (StringUtils.isNotBlank(fieldImportDescTemp)) {
                                StringBuilder sb = new StringBuilder(numberNameTip);
                                sb.append("\n");
                                sb.append(fieldImportDescTemp);
                                bdFormat.setComment(sb.toString());
                            } else {
                                bdFormat.setComment(numberNameTip);
                            }
                        } else if (StringUtils.isNotBlank(fieldImportDescTemp)) {
                            bdFormat.setComment(fieldImportDescTemp);
                        }
                    } else if (prop instanceof MulBasedataProp) {
                        if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                            String multiNumberNameTip = ResManager.loadKDString("请维护编码##名称，“编码”为需维护数据编码，“名称”为需维护数据的名称，两者用 “##”连接。多个基础资料请用英文逗号分隔。", HiesEntryRes.EntryExcelCfgTplGenerator_22.resId(), "hrmp-hies-multientry");
                            if (StringUtils.isNotBlank(fieldImportDescTemp)) {
                                StringBuilder sb = new StringBuilder(multiNumberNameTip);
                                sb.append("\n");
                                sb.append(fieldImportDescTemp);
                                bdFormat.setComment(sb.toString());
                            } else {
                                bdFormat.setComment(multiNumberNameTip);
                            }
                        } else {
                            String multiTip = ResManager.loadKDString("填写多个值时用英文逗号分隔。", HiesEntryRes.EntryExcelCfgTplGenerator_23.resId(), "hrmp-hies-multientry");
                            if (StringUtils.isNotBlank(fieldImportDescTemp)) {
                                StringBuilder sb = new StringBuilder(multiTip);
                                sb.append("\n");
                                sb.append(fieldImportDescTemp);
                                bdFormat.setComment(sb.toString());
                            } else {
                                bdFormat.setComment(multiTip);
                            }
                        }
                    }

                    ++index;
                }
                continue;
            } else if (isLargeText) {
                captions.addAll(prepareLargeTextProps(prop, propName, mustInput, columnIndex, fieldExcelDisplayInfoMap));
                continue;
            } else if (isMultiLang) {
                List<KeyValue> list = new ArrayList<>(enabledLangs.size());

                // The first seq is reserved for the current language. For example, with prior seq
                // 2 and languages zh_CN, en_US and zh_TW where en_US is current, en_US gets 3 and
                // is placed first, zh_CN gets 4 and zh_TW gets 5. If the current language is not
                // among the enabled ones, seq 3 stays without a caption.
                int firstSeq = columnIndex.incrementAndGet();
                for (EnabledLang lang : enabledLangs) {
                    FieldHeaderWriterFormat langFormat = new FieldHeaderWriterFormat();
                    langFormat.setProp(prop);
                    langFormat.setInputType("multilang");
                    String displayTxt = getfinalDisplayName(fieldExcelDisplayInfoMap, propName, prop, getDisplayName(prop), langFormat) + "(" + lang.name + ")";
                    String langFieldKey = propName + "." + lang.number;
                    // Only the current language's column can be mandatory and starred. Each
                    // column's tooltip is the import description in its own language, and the
                    // current one uses the locale value.
                    if (lang.number.equals(currLang)) {
                        if (mustInput) {
                            displayTxt = "*" + displayTxt;
                        }

                        langFormat.setMustInput(mustInput);
                        KeyValue langCaption = new KeyValue(langFieldKey, displayTxt, new Object[]{langFormat}, firstSeq);
                        langCaption.setValue(displayTxt);
                        langFormat.setComment(fieldInfo.getLocaleString("fieldimportdesc").getLocaleValue());
                        list.add(0, langCaption);
                    } else {
                        langFormat.setComment(fieldInfo.getLocaleString("fieldimportdesc").get(lang.getNumber()));
                        KeyValue langCaption = new KeyValue(langFieldKey, displayTxt, new Object[]{langFormat}, columnIndex.incrementAndGet());
                        list.add(langCaption);
                    }
                }
                captions.addAll(list);
                continue;
            } else {
                continue;
            }

            // Shared tail for id, pid, text, admin division, decimal, time, date, datetime,
            // boolean, combo and bill reference fields.
            format.setDisplayName(displayName.getLocaleValue());
            if (StringUtils.isNotEmpty(fieldImportDesc)) {
                format.setComment(fieldImportDesc);
            }

            // The override is looked up under the property name, which for the id and pid
            // fallbacks is simply id or pid. The return value is ignored because the format now
            // holds both texts and the caption is chosen just below.
            if (ObjectUtils.isNotEmpty(fieldExcelDisplayInfoMap)) {
                String mapKey = prop.getName();
                if (prop.getName().equals("id")) {
                    mapKey = "id";
                } else if (prop.getName().equals("pid")) {
                    mapKey = "pid";
                }
                getfinalDisplayName(fieldExcelDisplayInfoMap, mapKey, prop, displayName.getLocaleValue(), format);
            }

            // Id and pid keys are written with underscores, for example entryentity.id becomes
            // entryentity_id, which is how writeDropdownSheet recognises and skips them.
            String fieldDisplayKey = fieldEntry.getKey();
            if (fieldDisplayKey.endsWith(".id") || fieldDisplayKey.endsWith(".pid")) {
                fieldDisplayKey = fieldDisplayKey.replace('.', '_');
            }

            // An entity description from the display info wins over the property caption, and
            // mandatory columns get a leading star, for example *Start date.
            String finalDisplayName = StringUtils.isEmpty(format.getEntityDescription()) ? format.getDisplayName() :
                    format.getEntityDescription();
            if (format.isMustInput()) {
                finalDisplayName = "*" + finalDisplayName;
            }

            KeyValue keyValue = new KeyValue(fieldDisplayKey, finalDisplayName, new Object[]{format}, columnIndex.incrementAndGet());
            captions.add(keyValue);
        }

        return captions;
    }


    // Registers each custom field as a TextProp named by its fieldnumber, carrying its caption and
    // mandatory flag, so parse can treat it as an ordinary text column. Nothing happens for a null
    // or empty list.
    @ExcludeFromJacocoGeneratedReport
    private static void addCustomFieldProperties(DataEntityPropertyCollection properties, List<DynamicObject> cusFields) {
        if (CollectionUtils.isEmpty(cusFields)) {
            return;
        }

        for (DynamicObject field : cusFields) {
            TextProp textProp = new TextProp();
            textProp.setName(field.getString("fieldnumber"));
            LocaleString displyName = new LocaleString();
            displyName.setLocaleValue(field.getLocaleString("fieldname").getLocaleValue());
            textProp.setDisplayName(displyName);
            textProp.setMustInput(field.getBoolean("ismustinput"));
            properties.add(textProp);
        }
    }


    /**
     * @param templateRow 模板行dy
     * @param prop        基础资料字段prop
     */
    @ExcludeFromJacocoGeneratedReport
    private static LinkedHashMap<String, Map<String, String>> prepareImptBasedataProps(DynamicObject templateRow,
                                                                                       IDataEntityProperty prop, String fieldExcelDisplayInfo, Map<String, Object> mapParam) {

        // Describes the columns a base data field expands into, in column order. Each value holds
        // name (the column key, for example org.number), text (the title) and key (the reference
        // field the dropdown values are keyed by). Possible entries are number, name, id,
        // number_name and one ext_ column for HR person entities; which of them appear depends on
        // imptattr.
        LinkedHashMap<String, Map<String, String>> ret = Maps.newLinkedHashMapWithExpectedSize(2);

        String imptPropName = "";
        String imptPropNumber = "";
        String imptPropId = "";
        String imptProp = "";
        boolean isHrQueryBd = false;
        boolean isItemClassBd = false;
        String nameField = "";
        String numberField = "";
        // Export templates set no imptattr; their columns fall back to number, as the cell writer does.
        String baseinfoformat = HRStringUtils.isBlank(templateRow.getString("imptattr")) ? "number" : templateRow.getString("imptattr");
        String source = (String) mapParam.get("source");
        String entitydescription = templateRow.getString("entitydescription");
        // In preview, the display info comes straight from the template row's entitydescription
        // instead of the value passed in.
        if ("preView".equals(source)) {
            fieldExcelDisplayInfo = entitydescription;
        }
        BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
        DataEntityPropertyCollection properties = refPropType.getProperties();

        // Field names come from three sources: HR person entities use the column ids from
        // HRPersonUtil, item class fields use number and name, and every other reference entity
        // uses its declared number and name properties. A query field on a non-person entity that
        // is not item class leaves both names empty, so the number and name cases add no column.
        if (prop instanceof IQueryProp || prop instanceof ItemClassProp) {
            if (HRPersonUtil.isHRPersonEntity(refPropType.getName())) {
                isHrQueryBd = true;
                Map<String, Object> hrPersonColumnId = HRPersonUtil.getHRPersonColumnId();
                nameField = (String) hrPersonColumnId.get("name");
                numberField = (String) hrPersonColumnId.get("number");
            } else if (prop instanceof ItemClassProp) {
                isItemClassBd = true;
                nameField = "name";
                numberField = "number";
            }
        } else {
            nameField = refPropType.getNameProperty();
            numberField = refPropType.getNumberProperty();
        }


        // An unknown value adds no standard column.
        switch (baseinfoformat) {
            // The number format adds a number column and, when the name field differs, a name
            // column. For HR person fields with display info, each column survives only if its
            // field appears in that configuration.
            case "number":
                imptPropNumber = numberField;
                if (!numberField.equalsIgnoreCase(nameField)) {
                    imptPropName = nameField;
                }
                if (isHrQueryBd && HRStringUtils.isNotEmpty(fieldExcelDisplayInfo)) {
                    LinkedHashMap<String, String> showFieldDisplay = ExcelUtil.getShowFieldDisplay(fieldExcelDisplayInfo);
                    if (!showFieldDisplay.containsKey(imptPropNumber)) {
                        imptPropNumber = "";
                    }
                    if (!showFieldDisplay.containsKey(nameField)) {
                        imptPropName = "";
                    }
                }
                break;
            case "name":
                imptPropName = nameField;
                if (isHrQueryBd && HRStringUtils.isNotEmpty(fieldExcelDisplayInfo)) {
                    LinkedHashMap<String, String> showFieldDisplay = ExcelUtil.getShowFieldDisplay(fieldExcelDisplayInfo);
                    if (!showFieldDisplay.containsKey(nameField)) {
                        imptPropName = "";
                    }
                }
                break;
            // number_name yields a single combined column whose key is the property name itself,
            // without a suffix.
            case "number_name":
                imptProp = "number_name";
                if (isHrQueryBd && HRStringUtils.isNotEmpty(fieldExcelDisplayInfo)) {
                    LinkedHashMap<String, String> showFieldDisplay = ExcelUtil.getShowFieldDisplay(fieldExcelDisplayInfo);
                    if (!showFieldDisplay.containsKey(prop.getName())) {
                        imptProp = "";
                    }
                }
                break;
            case "id":
                imptPropId = "id";
                break;
            default:
                break;
        }

        // The title joins the field caption with the referenced column's caption, for example
        // Department followed by Number. When the referenced property is missing, the bare field
        // name becomes the title.
        if (StringUtils.isNotEmpty(imptPropNumber)) {
            IDataEntityProperty refprop = properties.get(imptPropNumber);
            Map<String, String> attr = ret.computeIfAbsent("number", val -> new HashMap<>(6));
            attr.put("name", prop.getName() + '.' + imptPropNumber);
            String text = getDisplayName(prop);
            if (isHrQueryBd) {
                text = text + HRPersonUtil.getHRPersonColumnName(((IQueryProp) prop).getBaseEntityId()).get("number");
            } else if (isItemClassBd) {
                text = text + ResManager.loadKDString("编码", HiesEntryRes.EntryExcelCfgTplGenerator_14.resId(), "hrmp-hies-multientry");
            } else {
                text = refprop != null ? text + getDisplayName(refprop) : imptPropNumber;
            }
            attr.put("text", text);
            attr.put("key", numberField);
        }

        if (StringUtils.isNotEmpty(imptPropName)) {
            IDataEntityProperty refprop = properties.get(imptPropName);
            Map<String, String> attr = ret.computeIfAbsent("name", val -> new HashMap<>(6));
            attr.put("name", prop.getName() + '.' + imptPropName);
            String text = getDisplayName(prop);
            if (isHrQueryBd) {
                text = text + HRPersonUtil.getHRPersonColumnName(((IQueryProp) prop).getBaseEntityId()).get("name");
            } else if (isItemClassBd) {
                text = text + ResManager.loadKDString("名称", HiesEntryRes.EntryExcelCfgTplGenerator_15.resId(), "hrmp-hies-multientry");
            } else {
                text = refprop != null ? text + getDisplayName(refprop) : imptPropName;
            }
            attr.put("text", text);
            attr.put("key", nameField);
        }

        if (StringUtils.isNotEmpty(imptPropId)) {
            IDataEntityProperty refprop = properties.get("id");
            Map<String, String> attr = ret.computeIfAbsent("id", val -> new HashMap<>(6));
            attr.put("name", prop.getName() + '.' + imptPropId);
            attr.put("text", refprop != null ? getDisplayName(prop) + getDisplayName(refprop) : imptPropId);
            attr.put("key", "id");
        }

        if (StringUtils.isNotEmpty(imptProp)) {
            Map<String, String> attr = ret.computeIfAbsent("number_name", val -> new HashMap<>(6));
            attr.put("name", prop.getName());
            attr.put("text", prop.getDisplayName().getLocaleValue());
            attr.put("key", numberField);
        }

        // HR person fields get an extra ext_ column for the field that HRPersonUtil maps to that
        // entity. Employee entities get it only when enablepersonid is on; enablepersonid must be
        // present in mapParam because it is unboxed here.
        if (isHrQueryBd) {
            Boolean enablePersonid = (Boolean) mapParam.get("enablepersonid");
            boolean canImportField = (HRPersonUtil.isHRPersonEmployeeEntity(refPropType.getName()) && enablePersonid) ||
                    !HRPersonUtil.isHRPersonEmployeeEntity(refPropType.getName());
            if (canImportField) {
                String name = (String) HRPersonUtil.getEntityFieldNameMap().get(refPropType.getName());
                String key = (String) HRPersonUtil.entityFieldKeyMap.get(refPropType.getName());
                Map<String, String> attr = ret.computeIfAbsent("ext_" + key, val -> new HashMap<>(6));
                attr.put("name", prop.getName() + '.' + key);
                attr.put("text", name);
                attr.put("key", key);
                // When the number format dropped the number column and exactly two columns remain,
                // MethodUtil.swapPositions is asked to exchange the ext_ entry and the name entry,
                // changing their column order.
                if ("number".equals(baseinfoformat) && "".equals(imptPropNumber) && ret.size() == 2) {
                    MethodUtil.swapPositions(ret, "ext_" + key, "name");
                }
            }
        }

        return ret;
    }

    // Caption for a property: empty for null, the fixed internal-id caption for id, and the
    // property name when the localised caption is blank.
    private static String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }
        if ("id".equals(prop.getName())) {
            return ResManager.loadKDString("内码", HiesEntryRes.EntryExcelCfgTplGenerator_16.resId(), "hrmp-hies-multientry");
        }
        LocaleString displayName = prop.getDisplayName();
        if (StringUtils.isBlank(displayName.getLocaleValue())) {
            return prop.getName();
        } else {
            return displayName.getLocaleValue();
        }
    }

    // Queries reference rows for one field. checkCount true serves dropdowns and receives
    // maxshownum; false serves code-table sheets and is passed 0. Plugins may change filters,
    // select fields and sort order before the query runs. The method returns null when the count
    // is zero, and otherwise the map described by the BASEDATA_KEY constants.
    private static Map<String, Object> getBaseDataFromDB(String entityName, String bdEntityName,
                                                         IDataEntityProperty prop, int maxshownum,
                                                         Map<String, Object> mapParam, HasPermOrgResult hasPermOrg, boolean checkCount, String sheetBDFields,
                                                         Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap) {
        String tplSource = checkCount ? "dropdownList" : "sheetList";
        // logKey ties together the log lines of one query: entity, reference entity and field
        // joined by ampersands, then the source and the current millis.
        String logKey = entityName + '&' + bdEntityName + '&' + prop.getName() + '_' + tplSource + '_' + System.currentTimeMillis();
        StringBuilder performence = new StringBuilder(logKey);

        String extParam = (String) mapParam.get("extParam");
        String source = (String) mapParam.get("source");
        Boolean enablePersonid = (Boolean) mapParam.get("enablepersonid");
        List userPlugins = (List) mapParam.get("userPlugins");

        String entityRightAppPkId = (String) mapParam.get("entityRightAppPkId");

        IFormView view = (IFormView) mapParam.get("view");
        Map<String, String> f7NameAndNumber = ExportUtil.getF7NameAndNumber(bdEntityName);

        String numberField = f7NameAndNumber.get("number");
        // The permission filters for this field come from PermissionUtil, which also receives
        // qfilterCacheMap, shared across the whole template run.
        QFilter[] qFilters = PermissionUtil.getF7QfilterForTplDownload(entityName, bdEntityName, prop, entityRightAppPkId,
                hasPermOrg, qfilterCacheMap, logKey, performence);
        // getTopBaseData passes null sheetBDFields, while code-table calls pass the configured
        // select list.
        LinkedHashSet<String> fields = ExportUtil.getF7DisplayField(sheetBDFields, f7NameAndNumber, logKey);

        EntryBaseBeforeQueryRefBdEventArgs args;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            BeforeQueryRefBdEventArgs beforeArgs = new BeforeQueryRefBdEventArgs(extParam,
                    entityName, null, view, "config");
            ExptPluginContext context = new ExptPluginContext();
            context.setEnablePersonid(enablePersonid);
            beforeArgs.setPluginContext(context);
            args = beforeArgs;
            args.setBaseDataName(bdEntityName);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            args.setSource(tplSource);
            args.setProp(prop);
            // The default sort is computed before the plugin event: an order-by already on the
            // arguments is kept and the configured sort fields are appended. For example, no
            // order-by plus sort fields number and name gives number,name. A plugin can still
            // replace it in beforeQueryRefBd.
            String orderbys = args.getOrderbys();
            List<String> sortF7OrderBys = MethodUtil.getSortF7OrderBys(bdEntityName);
            if (StringUtils.isNotBlank(orderbys)) {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = orderbys.concat(",").concat(String.join(",", sortF7OrderBys));
                    args.setOrderbys(orderbys);
                }
            } else {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = String.join(",", sortF7OrderBys);
                    args.setOrderbys(orderbys);
                }
            }
            // Export plugins are fired through the export engine and import plugins through the
            // import engine, both on the same userPlugins list.
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
        } else { //import
            kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs beforeArgs = new kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs(extParam,
                    entityName, null, view, "config");
            ImptPluginContext context = new ImptPluginContext();
            context.setEnablePersonid(enablePersonid);
            beforeArgs.setPluginContext(context);
            args = beforeArgs;
            args.setBaseDataName(bdEntityName);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            args.setSource(tplSource);
            args.setProp(prop);
            String orderbys = args.getOrderbys();
            List<String> sortF7OrderBys = MethodUtil.getSortF7OrderBys(bdEntityName);
            if (StringUtils.isNotBlank(orderbys)) {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = orderbys.concat(",").concat(String.join(",", sortF7OrderBys));
                    args.setOrderbys(orderbys);
                }
            } else {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = String.join(",", sortF7OrderBys);
                    args.setOrderbys(orderbys);
                }
            }
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", args);
        }
        //取过滤条件
        qFilters = args.getFilters();
        LogUtil.printQfilters(qFilters, "getBaseDataFromDB_after_QueryRefBdEvent_" + logKey + "_filter");
        // Filters, select fields and order-bys are read back from the arguments, so plugin changes
        // apply to both the count and the data query.
        int count = ExportUtil.getF7Count(entityName, bdEntityName, prop, args.getSelectFields(), args.getOrderbys(), numberField, maxshownum, qFilters, logKey, countCacheMap, performence, checkCount);
        // A zero count returns null; getTopBaseData and getSheetBaseData treat that as no data.
        if (count == 0) {
            return null;
        } else {
            DynamicObject[] dynamicObjects = ExportUtil.getF7Data(bdEntityName, count, args.getSelectFields(), args.getOrderbys(), numberField, qFilters, logKey, performence);
            EntryBaseAfterQueryRefBdEventArgs afterArgs = null;
            if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
                afterArgs = new AfterQueryRefBdEventArgs(extParam, entityName, null, view, "config");
                afterArgs.setBaseDataName(bdEntityName);
                afterArgs.setDatas(dynamicObjects);
                afterArgs.setSource(tplSource);
                afterArgs.setProp(prop);
                afterArgs.setFieldId(prop.getName());
                UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
            } else {
                afterArgs = new kd.hrmp.hies.multientry.common.plugin.impt.AfterQueryRefBdEventArgs(extParam, entityName, null, view, "config");
                afterArgs.setBaseDataName(bdEntityName);
                afterArgs.setDatas(dynamicObjects);
                afterArgs.setSource(tplSource);
                afterArgs.setProp(prop);
                afterArgs.setFieldId(prop.getName());
                HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
            }

            // The rows handed to getF7Result come from the after-query arguments, and a null array
            // is replaced by an empty one first.
            if (afterArgs.getDatas() == null) {
                afterArgs.setDatas(new DynamicObject[0]);
            }
            Map<String, Object> f7Result = ExportUtil.getF7Result(checkCount, maxshownum, afterArgs.getDatas(), f7NameAndNumber, bdEntityName, args.getSelectFields(), logKey, performence);
            return f7Result;
        }
    }

    // Large text fields become two captions: the text itself under the property name, and a
    // companion under name_tag, for example remark and remark_tag. The tag caption is taken from
    // the sibling property name_tag on the same parent; if none exists, getDisplayName returns an
    // empty caption. Both columns share the mandatory flag and the star.
    private static List<KeyValue> prepareLargeTextProps(IDataEntityProperty prop, String propName, boolean mustInput, AtomicInteger columnIndex,
                                                        Map<String, String> entityDescriptionMap) {
        List<KeyValue> list = new ArrayList<>(2);
        FieldHeaderWriterFormat format1 = new FieldHeaderWriterFormat();
        format1.setProp(prop);
        format1.setMustInput(mustInput);
        format1.setInputType("largetext");
        String displayTxt1 = getfinalDisplayName(entityDescriptionMap, propName, prop, getDisplayName(prop), format1);
        if (mustInput) {
            displayTxt1 = "*" + displayTxt1;
        }
        KeyValue mainCaption = new KeyValue(propName, displayTxt1, new Object[]{format1}, columnIndex.incrementAndGet());

        FieldHeaderWriterFormat format2 = new FieldHeaderWriterFormat();
        format2.setProp(prop);
        format2.setMustInput(mustInput);
        format2.setInputType("largetext");
        String displayTxt2 = getfinalDisplayName(entityDescriptionMap, propName, prop, getDisplayName(prop.getParent().getProperties()
                .get(propName + "_tag")), format2);
        if (mustInput) {
            displayTxt2 = "*" + displayTxt2;
        }
        KeyValue tagCaption = new KeyValue(propName + "_tag", displayTxt2, new Object[]{format2}, columnIndex.incrementAndGet());

        list.add(mainCaption);
        list.add(tagCaption);
        return list;
    }

    /**
     * @param bdEntityName   子单据体基础资料字段
     * @param baseinfoformat 基础资料字段基础设置
     * @param hasPermOrg     当前用户拥有权限的业务单元
     * @return Map<baseformatKey, 基础资料数据>
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, List<String>> getTopBaseData(String entityName, String bdEntityName, IDataEntityProperty prop, String baseinfoformat,
                                                            int maxshownum, Map<String, Object> mapParam, HasPermOrgResult hasPermOrg,
                                                            Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap) {
        // Builds dropdown values for one base data field, keyed the way parse looks them up. The
        // id format gets no dropdown. An empty query result returns an empty map, while missing
        // rows in a non-empty result are logged and return null. number fills numbers and names,
        // number_name fills numbers with number##name values, and name fills names only.
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        if ("id".equalsIgnoreCase(baseinfoformat)) {
            return map;
        }

        Map<String, Object> result = getBaseDataFromDB(entityName, bdEntityName, prop, maxshownum,
                mapParam, hasPermOrg, true, null, qfilterCacheMap, countCacheMap);
        if (ObjectUtils.isEmpty(result)) {
            return map;
        }

        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);
        boolean isHrPersonField = (Boolean) result.get(BASEDATA_KEY_IS_HR_PERSON);

        DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            log.error("tmpltype is null, mapParam:{}", mapParam);
            return null;
        }

        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject item : dynamicObjects) {
            switch (baseinfoformat) {
                case "number":
                    if (StringUtils.isNotEmpty(numberField)) {
                        numbers.add(item.getString(numberField));
                    }
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "number_name":
                    if (StringUtils.isNotEmpty(numberField) && StringUtils.isNotEmpty(nameField)) {
                        numbers.add(item.getString(numberField).concat("##").concat(item.getString(nameField)));
                    }
                    break;
                case "name":
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                default:
                    break;
            }
        }
        // HR person results are stored under the fixed keys number and name; other entities use
        // their actual field names as keys.
        map.put(isHrPersonField ? "number" : numberField, numbers);
        map.put(isHrPersonField ? "name" : nameField, names);
        return map;
    }


    // Splits the instruction on line feeds, joins the lines with CRLF and sets the row height to
    // the number of lines times the default row height; for example, three lines with a 15-point
    // default give 45 points. The longest line is added to maxLineStr.
    private static StringBuilder buildTips(String instruction, SXSSFRow commentRow, List<String> maxLineStr) {
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);

        String[] split = instruction.split("\n");
        for (String line : split) {
            tips.add(line);
        }

        int radit = addTips(strb, tips);

        // The comparator answers 1 only when the first string is strictly longer, so max returns
        // one of the longest lines.
        Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return 1;
            } else {
                return -1;
            }
        });
        maxLineStr.add(maxLengthStr.orElse(""));

        commentRow.setHeightInPoints(radit * commentRow.getSheet().getDefaultRowHeightInPoints());
        return strb;
    }

    // Appends each tip followed by CRLF, then removes the final CRLF, so tips a and b give a,
    // CRLF, b. It returns the number of tips, which buildTips uses as the line count.
    private static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }

        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }

    // Writes the joined instruction into column 0 of the instruction row. The highlight style
    // object is changed in place to top alignment and wrapping, so every other cell using that
    // style changes too.
    private static SXSSFCell writeComment(SXSSFWorkbook wb, SXSSFRow commentRow, String instruction,
                                          ExportSheetStyle styles, List<String> maxLineStr) {
        StringBuilder tips = buildTips(instruction, commentRow, maxLineStr);

        CellStyle textHighLightStyle = styles.getTextHighLightStyle();
        textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
        textHighLightStyle.setWrapText(true);
        SXSSFCell cell = ExcelUtil.createCell(wb, commentRow, 0, textHighLightStyle);
        cell.setCellValue(tips.toString());

        return cell;
    }

    /**
     * @param inputValuesList 下拉项
     * @param offSet          字段所在列
     * @param sheet           sheet页
     * @param dropdownSheet   下拉项所在sheet
     */
    private static void fillDropDownLisst(List<String> inputValuesList, int offSet, SXSSFSheet sheet, SXSSFSheet dropdownSheet, int firstRow) {
        // Writes the values down column offSet of the hidden sheet, one per row from row 0, and
        // binds a list validation on the data sheet's column offSet that refers to them. The
        // formula spans rows 1 to the value count in the column labelled for offSet + 1, so each
        // data column uses its own hidden column. The validation covers 0-based rows firstRow - 1
        // to 10000, for example rows 5 to 10000 when firstRow is 6. An empty list adds nothing.
        if (CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }

        //将下拉项填入需要下拉框的sheet
        for (int k = 0; k < inputValuesList.size(); k++) {
            ExcelUtil.getRow(dropdownSheet, k).createCell(offSet).setCellValue(inputValuesList.get(k));
        }

        String formatString = SheetNameFormatter.format(dropdownSheet.getSheetName()) + "!$%s$%d:$%s$%d";
        String currColLabel = GenImportTplHeaderWriter.getColumnLabel(offSet + 1);

        DataValidationHelper helper = sheet.getDataValidationHelper();
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow - 1, 10000, offSet, offSet);
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, inputValuesList.size());

        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);

        // POI inverts this flag for XSSF validations, where true shows the in-cell arrow; the
        // error box rejects values that are not in the list.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }

        sheet.addValidationData(dataValidation);
    }

    // Chooses the dropdown source from the column's property: base data uses the values parse
    // fetched, combo and boolean fields rebuild their lists, and item class fields and all other
    // properties get none.
    private static void setDropDownList(KeyValue kv, SXSSFSheet sheet, SXSSFSheet dropdownSheet, int firstRow) {
        FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) kv.getExtend()[0];
        IDataEntityProperty field = format.getProp();
        if (field instanceof ItemClassProp) {
            // item class fields get no dropdown
            return;
        }

        if (field instanceof BasedataProp) {
            fillDropDownLisst((List<String>) format.getDropdownValues(), kv.getSeq(), sheet, dropdownSheet, firstRow);
        } else if (field instanceof ComboProp) {
            setCombo(field, kv, sheet, dropdownSheet, firstRow);
        } else if (field instanceof BooleanProp) {
            setBoolean(kv, sheet, dropdownSheet, firstRow);
        }
    }

    // Uses the localised name of every visible combo item, matching the items parse keeps;
    // multi-select combos are skipped.
    private static void setCombo(IDataEntityProperty field, KeyValue kv, SXSSFSheet sheet, SXSSFSheet dropdownSheet, int firstRow) {
        ComboProp comboProp = (ComboProp) field;

        List<ValueMapItem> vales = comboProp.getComboItems();
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(vales.size());
        for (ValueMapItem vale : vales) {
            if (!vale.isItemVisible()) {
                continue;
            }
            inputValuesList.add(vale.getName().getLocaleValue());
        }

        if (!(field instanceof MulComboProp)) {
            fillDropDownLisst(inputValuesList, kv.getSeq(), sheet, dropdownSheet, firstRow);
        }
    }

    // Uses the same yes and no texts that parse sets for boolean fields.
    private static void setBoolean(KeyValue kv, SXSSFSheet sheet, SXSSFSheet dropdownSheet, int firstRow) {
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(2);

        inputValuesList.add(ResManager.loadKDString("是", HiesEntryRes.EntryExcelCfgTplGenerator_17.resId(), "hrmp-hies-multientry"));
        inputValuesList.add(ResManager.loadKDString("否", HiesEntryRes.EntryExcelCfgTplGenerator_18.resId(), "hrmp-hies-multientry"));

        fillDropDownLisst(inputValuesList, kv.getSeq(), sheet, dropdownSheet, firstRow);
    }


    /**
     * @param prop 基础资料字段prop
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, List<String>> getSheetBaseData(String entityName, F7BdWriteFormat f7BdWriteFormat,
                                                              IDataEntityProperty prop, Map<String, Object> mapParam, HasPermOrgResult hasPermOrg,
                                                              String sheetBDFields, Map<String, List<QFilter>> qfilterCacheMap, Map<String, Integer> countCacheMap) {
        // Loads all rows for one code-table sheet (maxshownum 0, checkCount false) and stores them
        // on f7BdWriteFormat: numbers, names, number##name values and one list per extra column.
        // The lists are attached before any row is read, so a sheet with no rows still gets its
        // headers. The returned map is always empty; callers use the format instead.
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        String baseEntityId = f7BdWriteFormat.getBaseEntityId();
        Map<String, Object> result = getBaseDataFromDB(
                entityName, baseEntityId, prop, 0, mapParam, hasPermOrg, false, sheetBDFields, qfilterCacheMap, countCacheMap);
        if (ObjectUtils.isEmpty(result)) {
            return new HashMap<>();
        }

        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);
        String selectFields = (String) result.get(BASEDATA_KEY_SELECTFIELDS);
        // selectFields must be present in a non-empty result because it is split here; every field
        // other than the name and number field becomes an extra column.
        String[] selectFieldArray = selectFields.split(",");

        List<String> extSelectFields = Arrays.stream(selectFieldArray).filter(item -> !item.equals(nameField)
                && !item.equals(numberField)).collect(Collectors.toList());

        boolean isExistExtCol = false;
        Map<String, IDataEntityProperty> allFields = new HashMap<>(0);
        HashMap<String, String> marksMap = new HashMap<>(0);
        Map<String, String> sortF7fields = new HashMap<>(0);


        // Metadata and configured captions for the base entity are loaded only when extra columns
        // exist.
        if (!CollectionUtils.isEmpty(extSelectFields)) {
            isExistExtCol = true;
            allFields = EntityMetadataCache.getDataEntityType(baseEntityId).getAllFields();
            sortF7fields = MethodUtil.getSortF7fields(baseEntityId);
        }

        boolean isShowNumberAndName = StringUtils.isNotEmpty(f7BdWriteFormat.getHeadNumberAndNameText());

        DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);

        boolean noDatas = kd.bos.dataentity.utils.ObjectUtils.isEmpty(dynamicObjects);

        int dynSize = noDatas == true ? 0 : dynamicObjects.length;

        List<String> numbers = new ArrayList<>(dynSize);
        List<String> names = new ArrayList<>(dynSize);

        List<String> numberAndNames = new ArrayList<>(dynSize);
        Map<String, String> fieldMappingName = new HashMap<>(extSelectFields.size());
        Map<String, IDataEntityProperty> fieldMappingProperty = new HashMap<>(extSelectFields.size());
        LinkedHashMap<String, List<Object>> extColMap = new LinkedHashMap<>(extSelectFields.size());
        f7BdWriteFormat.setNameValList(names);
        f7BdWriteFormat.setNumberValList(numbers);
        f7BdWriteFormat.setNumberAndNameValList(numberAndNames);
        f7BdWriteFormat.setExtColMap(extColMap);

        for (String extSelectField : extSelectFields) {
            // Extra fields are either direct fields of the base entity or two-part paths such as
            // dept.name, which are resolved through the base entity of the first part.
            String[] split = HRStringUtils.split(extSelectField, true, '.');
            IDataEntityProperty property = null;
            if (split.length == 1) {
                property = allFields.get(extSelectField);
            } else if (split.length == 2) {
                IDataEntityProperty baseProperty = allFields.get(split[0]);
                Map<String, IDataEntityProperty> baseAllFields = EntityMetadataCache.getDataEntityType(((IBasedataField) baseProperty).getBaseEntityId()).getAllFields();
                property = baseAllFields.get(split[1]);
            }
            // The column header prefers the caption from MethodUtil.getSortF7fields, then the
            // property's caption, then its name. extColMap keeps insertion order, which fixes the
            // order of the extra columns on the sheet.
            String fieldName = sortF7fields.get(extSelectField);
            if (kd.bos.dataentity.utils.StringUtils.isBlank(fieldName) && property != null) {
                fieldName = property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();
            }
            extColMap.put(fieldName, new ArrayList<>(dynSize));

            fieldMappingName.put(extSelectField, fieldName);
            fieldMappingProperty.put(extSelectField, property);
        }


        // Without rows the lists stay empty and the sheet gets only its header row.
        if (noDatas) {
            return new HashMap<>(0);
        }


        DataTypeHelper dataTypeHelper = new DataTypeHelper();
        String numberValue;
        String nameValue;
        // Both loops add one entry per row to every list, keeping the indexes aligned so that
        // writeHeaderForBaseDataF7 can read row i from each list. A missing number or name field
        // gives an empty string, but a null value from the row is stored as is in numbers and
        // names; only the combined value replaces null with an empty string.
        if (isShowNumberAndName) {
            for (DynamicObject item : dynamicObjects) {
                numberValue = "";
                nameValue = "";
                if (StringUtils.isNotEmpty(numberField)) {
                    numberValue = item.getString(numberField);
                }
                if (StringUtils.isNotEmpty(nameField)) {
                    nameValue = item.getString(nameField);
                }
                numbers.add(numberValue);
                names.add(nameValue);
                numberValue = numberValue == null ? "" : numberValue;
                nameValue = nameValue == null ? "" : nameValue;
                numberAndNames.add(numberValue.concat("##").concat(nameValue));
                if (isExistExtCol) {
                    for (String extSelectField : extSelectFields) {
                        // Each extra value is formatted by DataTypeHelper according to its
                        // property before it is stored under its column header.
                        extColMap.get(fieldMappingName.get(extSelectField)).add(dataTypeHelper.formatValidate(extSelectField, item.getString(extSelectField), fieldMappingProperty.get(extSelectField), marksMap));
                    }
                }
            }
        } else {
            for (DynamicObject item : dynamicObjects) {
                numberValue = "";
                nameValue = "";
                if (StringUtils.isNotEmpty(numberField)) {
                    numberValue = item.getString(numberField);
                }
                if (StringUtils.isNotEmpty(nameField)) {
                    nameValue = item.getString(nameField);
                }
                numbers.add(numberValue);
                names.add(nameValue);
                if (isExistExtCol) {
                    for (String extSelectField : extSelectFields) {
                        extColMap.get(fieldMappingName.get(extSelectField)).add(dataTypeHelper.formatValidate(extSelectField, item.getString(extSelectField), fieldMappingProperty.get(extSelectField), marksMap));
                    }
                }
            }
        }
        return map;
    }


    // Creates one code-table sheet: a bold header row, then one row per reference record. Without
    // number_name the columns are number and name, with extra fields from column 2. With
    // number_name, the combined number##name column comes first and extra fields start at column
    // 3. Headers default to the localised number and name texts when the format has none.
    @ExcludeFromJacocoGeneratedReport
    public static void writeHeaderForBaseDataF7(SXSSFWorkbook wb, F7BdWriteFormat f7Format, ExportSheetStyle styles) {
        String nameBaseData = f7Format.getSheetName();
        // The sheet name is the format's sheet name placed in the localised code-table pattern,
        // then made legal and unique within the workbook.
        nameBaseData = String.format(Locale.ROOT, ResManager.loadKDString("%s码表", HiesEntryRes.EntryExcelCfgTplGenerator_20.resId(), "hrmp-hies-multientry"), nameBaseData);
        nameBaseData = HIESUtil.getLegalSheetName(nameBaseData, null);
        nameBaseData = MethodUtil.checkSheetRepeatName(nameBaseData, nameBaseData, 0, wb);
        SXSSFSheet sheetBD = wb.createSheet(nameBaseData);

        // Widths are in 1/256 of a character, so 10000 is roughly 39 characters per column.
        sheetBD.setColumnWidth(0, 10000);
        sheetBD.setColumnWidth(1, 10000);

        SXSSFRow entityRow = ExcelUtil.getRow(sheetBD, 0);

        CellStyle headStyle = wb.createCellStyle();
        headStyle.cloneStyleFrom(styles.getExportTitleStyle());
        Font font = wb.createFont();
        font.setBold(true);
        headStyle.setFont(font);

        String numberHeadTitle = f7Format.getHeadNumberText();
        if (StringUtils.isEmpty(numberHeadTitle)) {
            numberHeadTitle = ResManager.loadKDString("编码", HiesEntryRes.EntryExcelCfgTplGenerator_14.resId(), "hrmp-hies-multientry");
        }
        String nameHeadTitle = f7Format.getHeadNameText();
        if (StringUtils.isEmpty(nameHeadTitle)) {
            nameHeadTitle = ResManager.loadKDString("名称", HiesEntryRes.EntryExcelCfgTplGenerator_15.resId(), "hrmp-hies-multientry");
        }
        LinkedHashMap<String, List<Object>> extColMap = f7Format.getExtColMap();
        boolean isExistExtCol = MapUtils.isNotEmpty(extColMap);
        int columnNumber;
        String numberAndNameHeadTitle = f7Format.getHeadNumberAndNameText();
        boolean isShowNumberAndName = StringUtils.isNotEmpty(numberAndNameHeadTitle);
        int currentCol;
        if (isShowNumberAndName) {
            // The combined header is rebuilt from the number and name headers after their defaults
            // are filled in, replacing the text stored on the format.
            numberAndNameHeadTitle = numberHeadTitle.concat("##").concat(nameHeadTitle);

            ExcelUtil.createCell(wb, entityRow, 0, headStyle).setCellValue(numberAndNameHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 1, headStyle).setCellValue(numberHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 2, headStyle).setCellValue(nameHeadTitle);
            sheetBD.setColumnWidth(2, 10000);

            if (isExistExtCol) {
                currentCol = 3;
                for (String name : extColMap.keySet()) {
                    columnNumber = currentCol++;
                    ExcelUtil.createCell(wb, entityRow, columnNumber, headStyle).setCellValue(name);
                    sheetBD.setColumnWidth(columnNumber, 10000);
                }
            }

        } else {
            ExcelUtil.createCell(wb, entityRow, 0, headStyle).setCellValue(numberHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 1, headStyle).setCellValue(nameHeadTitle);

            if (isExistExtCol) {
                currentCol = 2;
                for (String name : extColMap.keySet()) {
                    columnNumber = currentCol++;
                    ExcelUtil.createCell(wb, entityRow, columnNumber, headStyle).setCellValue(name);
                    sheetBD.setColumnWidth(columnNumber, 10000);
                }
            }
        }

        // With no numbers the sheet keeps only its header row.
        List<String> numberValList = f7Format.getNumberValList();
        if (ObjectUtils.isEmpty(numberValList)) {
            return;
        }


        List<String> nameValList = f7Format.getNameValList();
        String numberVal;
        String nameVal;
        String value;

        CellStyle contentStyle = wb.createCellStyle();
        contentStyle.cloneStyleFrom(styles.getTextStyle());
        contentStyle.setBorderTop(BorderStyle.THIN);
        contentStyle.setBorderRight(BorderStyle.THIN);
        contentStyle.setBorderBottom(BorderStyle.THIN);
        contentStyle.setBorderLeft(BorderStyle.THIN);

        SXSSFRow dataRow;
        boolean isBlankRow;
        // floatMark counts skipped blank records so that later rows move up and leave no gaps. For
        // example, with values A, blank and B, record B is written to sheet row 2 instead of 3.
        int floatMark = 0;
        if (isShowNumberAndName) {
            List<String> numberAndNameValList = f7Format.getNumberAndNameValList();
            for (int i = 0; i < numberAndNameValList.size(); i++) {
                int sheetRowIndex = i - floatMark;
                numberVal = numberValList.get(i);
                nameVal = nameValList.get(i);
                // A record counts as blank when both number and name are empty, and its extra
                // column values are dropped too.
                if (StringUtils.isEmpty(numberVal) && StringUtils.isEmpty(nameVal)) {
                    floatMark++;
                    continue;
                }

                dataRow = ExcelUtil.getRow(sheetBD, sheetRowIndex + 1);
                ExcelUtil.createCell(wb, dataRow, 0, contentStyle).setCellValue(numberAndNameValList.get(i));
                ExcelUtil.createCell(wb, dataRow, 1, contentStyle).setCellValue(numberVal);
                ExcelUtil.createCell(wb, dataRow, 2, contentStyle).setCellValue(nameVal);
                if (isExistExtCol) {
                    currentCol = 3;
                    for (List<Object> values : extColMap.values()) {
                        // Extra values are cast to String, so formatValidate must have produced
                        // strings or nulls.
                        ExcelUtil.createCell(wb, dataRow, currentCol++, contentStyle).setCellValue((String) values.get(i));
                    }
                }
            }

        } else {
            for (int i = 0; i < numberValList.size(); i++) {
                int sheetRowIndex = i - floatMark;
                // In this branch the row is fetched before the blank check, and a record with
                // empty number and name is still written when any of its extra values is
                // non-blank. Extra columns start at column 2 because currentCol is incremented
                // before each use.
                dataRow = ExcelUtil.getRow(sheetBD, sheetRowIndex + 1);
                numberVal = numberValList.get(i);
                nameVal = nameValList.get(i);
                isBlankRow = true;
                if (StringUtils.isNotBlank(numberVal) || StringUtils.isNotBlank(nameVal)) {
                    isBlankRow = false;
                    ExcelUtil.createCell(wb, dataRow, 0, contentStyle).setCellValue(numberVal);
                    ExcelUtil.createCell(wb, dataRow, 1, contentStyle).setCellValue(nameVal);
                }
                if (isExistExtCol) {
                    currentCol = 1;
                    for (List<Object> values : extColMap.values()) {
                        currentCol++;
                        value = (String) values.get(i);
                        if (!StringUtils.isNotBlank(value) && isBlankRow) {
                            //当前没数据的行如果已经没有字典的数据了，则不创建
                            continue;
                        }
                        ExcelUtil.createCell(wb, dataRow, currentCol, contentStyle).setCellValue(value);
                        isBlankRow = false;
                    }
                }
                if (isBlankRow) {
                    floatMark++;
                }
            }

        }
    }

    // Parses the field's Excel display info JSON into a map from column key to a nested JSON
    // string; with no display info the map is empty. getfinalDisplayName and
    // getFinalFieldimportdesc parse the nested values.
    private static Map<String, String> getFieldExcelDisplayInfoMap(Map<String, List<DynamicObject>> fieldShowNameMap, DynamicObject fieldInfo,
                                                                   IDataEntityProperty prop, String source) {
        Map<String, String> map = new HashMap(1);
        String entityDescription = ExcelUtil.getFieldExcelDisplayInfo(fieldShowNameMap, fieldInfo, prop, source);
        if (StringUtils.isNotEmpty(entityDescription)) {
            map = SerializationUtils.fromJsonString(entityDescription, Map.class);
        }
        return map;
    }

    // Looks up lastKey in the display info; when its nested JSON has displayname, that locale
    // value becomes the format's entity description. The given displayName is always stored, and a
    // non-empty description wins; for example, caption Number with description Staff No returns
    // Staff No. A non-empty map without lastKey is logged as a warning.
    private static String getfinalDisplayName(Map<String, String> entityDescriptionMap, String lastKey, IDataEntityProperty prop, String displayName, FieldHeaderWriterFormat format) {
        // 字段描述
        if (ObjectUtils.isNotEmpty(entityDescriptionMap)) {
            if (entityDescriptionMap.containsKey(lastKey)) {
                Map<String, Object> map = SerializationUtils.fromJsonString(entityDescriptionMap.get(lastKey), Map.class);
                if (map.containsKey("displayname")) {
                    LocaleString lang = SerializationUtils.fromJsonString((String) map.get("displayname"), LocaleString.class);
                    format.setEntityDescription(lang.getLocaleValue());
                }
            } else {
                log.warn("parse_entityDescription_exception.prop:{}", prop.getName());
            }
        }
        format.setDisplayName(displayName);
        return StringUtils.isEmpty(format.getEntityDescription()) ? format.getDisplayName() : format.getEntityDescription();
    }

    // Same lookup as getfinalDisplayName but for fieldimportdesc. It returns that locale value, or
    // null when the map is empty, lacks lastKey, or has no description.
    static String getFinalFieldimportdesc(Map<String, String> entityDescriptionMap, String lastKey, IDataEntityProperty prop) {

        if (ObjectUtils.isNotEmpty(entityDescriptionMap)) {
            if (entityDescriptionMap.containsKey(lastKey)) {
                Map<String, Object> map = SerializationUtils.fromJsonString(entityDescriptionMap.get(lastKey), Map.class);
                if (map.containsKey("fieldimportdesc")) {
                    LocaleString lang = SerializationUtils.fromJsonString((String) map.get("fieldimportdesc"), LocaleString.class);
                    return lang.getLocaleValue();
                }
            } else {
                log.warn("parse_entityDescription_exception.prop:{}", prop.getName());
            }
        }
        return null;
    }

}

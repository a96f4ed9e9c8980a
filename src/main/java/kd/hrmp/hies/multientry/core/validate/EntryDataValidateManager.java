/*
 * Pulls parsed bill rows from the parser queue, validates them in batches and forwards only the
 * rows without errors to the write queue. call() runs initData() once, which builds the shared
 * dataValidateParams and lets plugins adjust the validators. It then collects rows until 1000 are
 * gathered or an entry end package arrives. Each batch goes through pushToValidate, then
 * handleValidateData: the beforeValidate plugin, an optional extension-F7 marking pass, the
 * ordered validator chain in validateBatchData, the afterValidate plugin and pushSuccessData.
 * currentEntryKey and currentSheetName are set from each batch's first row and are read by later
 * steps, so every batch must hold rows of one entry.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.MultiValueMap;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.ImportDataUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.util.ValidatorUtils;
import kd.hrmp.hies.multientry.common.dto.EntryEndDataPackage;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.dto.ImptPluginContext;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.EntryImportWorker;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 数据校验管理器
 */
public class EntryDataValidateManager extends EntryImportWorker {
    private static final Log LOGGER = LogFactory.getLog(EntryDataValidateManager.class);
    /**
     * Built by initData and shared with every inner validator; its F7 extension maps are
     * overwritten for each batch from the beforeValidate plugin's results.
     */
    private EntryDataValidateParams dataValidateParams;
    /**
     * Custom handlers keyed by the validator slot they attach to; any handlers already set are
     * handed to the beforeInitValidator plugin, and its result replaces this map.
     */
    private MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> customValidateHandlers = null;
    /**
     * Gates the built-in validator whose order is 4; it is only instantiated when this is true
     * after the beforeInitValidator plugin has run.
     */
    private boolean isEnableDataRuleValidator = false;
    /**
     * The built-in validator of this slot gets disableNextValidate, so validators after it only
     * receive rows that passed so far.
     */
    private EntryValidatorEnum disableNextValidator;

    /**
     * Reads from the starter's parser queue and writes to its write queue, which makes this worker
     * the middle stage between parsing and writing.
     */
    public EntryDataValidateManager(EntryImportStarter importStarter) {
        super(EntryDataValidateManager.class.getSimpleName(), importStarter, importStarter.getParserQueue(), importStarter.getWriteQueue());
    }

    public EntryDataValidateParams getDataValidateParams() {
        return dataValidateParams;
    }

    @Override
    public String call() {
        LOGGER.info("{},started", EntryDataValidateManager.class.getSimpleName());
        try {
            // The accumulator outlives each getBatchData poll, so one validation batch can be
            // filled from several polls.
            List<EntryImptBillData> entryBatchData = new LinkedList<>();
            MethodUtil.syncRequestTraceId(importStarter.getImportContext().getRc());
            // Must run before any batch is validated, because handleValidateData and
            // validateBatchData rely on dataValidateParams and the plugin-adjusted validator
            // settings.
            initData();
            // 不断和parseJob交互获取待校验数据
            while (!importStarter.isStoped() && !isEnd) {
                List<EntryImptBillData> billDataList = getBatchData();
                Iterator<EntryImptBillData> iterator = billDataList.iterator();
                while (iterator.hasNext()) {
                    EntryImptBillData data = iterator.next();
                    // An end package marks the end of one entry's rows, so the pending rows are
                    // flushed before it and never mixed with the next entry.
                    if (!(data instanceof EntryEndDataPackage)) {
                        entryBatchData.add(data);
                        iterator.remove();
                        //每1000条推送一次校验
                        if (entryBatchData.size() >= 1000) {
                            pushToValidate(entryBatchData);
                        }
                    } else {
                        // pushToValidate ignores an empty list, so an end package right after a
                        // flush only forwards the package; forwarding it after the rows keeps the
                        // entry boundary in order for the writer.
                        pushToValidate(entryBatchData);
                        iterator.remove();
                        pushEntryEndPackage();
                    }
                }
                // When upstream has finished, leftover rows are validated and an end package is
                // pushed for them so the writer still sees the boundary.
                if (isEnd() && CollectionUtils.isNotEmpty(entryBatchData)) {
                    pushToValidate(entryBatchData);
                    pushEntryEndPackage();
                }
            }
        } catch (Throwable exception) {
            LOGGER.error(EntryDataValidateManager.class.getSimpleName() + "_call() error:", exception);
            // Any failure, including reflection errors from building validators, is written to the
            // import error log instead of being rethrown; the method always returns null.
            importStarter.writeErrorLog(true, true, exception);
        } finally {
            // Runs even after an error, so the finished package always reaches downstream.
            end();
        }
        return null;
    }

    @Override
    protected void end() {
        // The finished package is queued before the base shutdown, telling the next worker that no
        // more data will come.
        pushFinishedPackage();
        super.end();
    }

    /**
     * Sets the current entry key and sheet name from the first row, because the validators, the
     * error-map lookup and the F7 format lookup all read them; clearing the list afterwards lets
     * call() reuse the same accumulator.
     */
    private void pushToValidate(List<EntryImptBillData> entryBatchData) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (CollectionUtils.isNotEmpty(entryBatchData)) {
            EntryImptBillData imptBillData = entryBatchData.get(0);
            this.setCurrentEntryKey(imptBillData.getEntryKey());
            this.setCurrentSheetName(imptBillData.getSheetName());
            handleValidateData(entryBatchData);
            entryBatchData.clear();
        }
    }

    private void handleValidateData(List<EntryImptBillData> billDataList) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Size taken before plugins and validators run, so the afterValidate check can detect rows
        // that were added or removed.
        int billCount = billDataList.size();
        LOGGER.info("EntryDataValidateManager.handleAndStore,billDataList size;{}", billDataList.size());
        BeforeValidateEventArgs beforeArgs = new BeforeValidateEventArgs(importStarter.getImportContext(), currentEntryKey);
        beforeArgs.setBillDatas(billDataList);
        ImptPluginContext imptPluginContext = new ImptPluginContext();
        DynamicObject tpl = importStarter.getImportContext().getTpl();
        // enablepersonid is only read when a template exists; otherwise the plugin context keeps
        // its default.
        if (tpl != null) {
            imptPluginContext.setEnablePersonid(tpl.getBoolean("enablepersonid"));
        }
        imptPluginContext.setAppId(importStarter.getImportContext().getAppId());
        beforeArgs.setPluginContext(imptPluginContext);
        // The plugin may fill the F7 extension maps; they are copied into the shared params every
        // batch, replacing the previous batch's values.
        HREntryImpPluginEngine.fireImptPluginEvent(this.importStarter, "beforeValidate", beforeArgs);
        dataValidateParams.setF7ExtFieldUseKeyMap(beforeArgs.getF7ExtFieldUseKeyMap());
        dataValidateParams.setF7ExtUniqueValMap(beforeArgs.getF7ExtUniqueValMap());
        dataValidateParams.setF7ExtUniqueValFieldMap(beforeArgs.getF7ExtUniqueValFieldMap());
        // Extension marking needs both the unique-value map and the use-key map; if either is
        // empty the rows are left unchanged.
        if (MapUtils.isNotEmpty(dataValidateParams.getF7ExtUniqueValMap()) && MapUtils.isNotEmpty(dataValidateParams.getF7ExtFieldUseKeyMap())) {
            dealExtMultiBdField(billDataList, importStarter.getImportContext().getFormId());
        }
        //批校验
        this.validateBatchData(billDataList);

        AfterValidateEventArgs args = new AfterValidateEventArgs(importStarter.getImportContext(), currentEntryKey);
        args.setBillDatas(billDataList);
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "afterValidate", args);
        // Logs the size difference, e.g. 1000 rows in and 998 after the plugins gives -2.
        if (billDataList.size() != billCount) {
            LOGGER.warn("校验环节存在数据丢失，数量:{}", billDataList.size() - billCount);
        }
        // The list still contains rows that failed validation; pushSuccessData removes them by row
        // index.
        this.pushSuccessData(billDataList);
        LOGGER.info("EntryDataValidateManager.handleAndStore,succeed billDataList size;{}", billDataList.size());
    }

    private void pushSuccessData(List<EntryImptBillData> tempBillDataList) {
        // Every validated row counts as finished, including those removed next for having errors.
        importStarter.getImportContext().getFinishedBillCount().getAndAdd(tempBillDataList.size());
        // Row errors are stored per sheet and keyed by each row's start index; a sheet without
        // errors falls back to an empty map, so no row is removed.
        ConcurrentHashMap<Integer, ImportRowErrorLog> errorMap = importStarter.getImportContext().getImportLog().getRowErrors().getOrDefault(this.currentSheetName,
                new ConcurrentHashMap<>(0));
        for (Iterator<EntryImptBillData> iterator = tempBillDataList.iterator(); iterator.hasNext(); ) {
            EntryImptBillData next = iterator.next();
            if (errorMap.containsKey(next.getStartIndex())) {
                iterator.remove();
            }
        }
        // Only rows with no recorded error are sent on to the write queue.
        putToOutQueue(tempBillDataList);
    }

    private void initData() {
        EntryImportContext importContext = importStarter.getImportContext();
        dataValidateParams = new EntryDataValidateParams();
        dataValidateParams.setBaseDataContainer(new BaseDataContainer());
        dataValidateParams.setImportStarter(importStarter);

        // 每个页签需要校验必填的字段
        Map<String, List<IDataEntityProperty>> entity2MustFillInFields = new HashMap<>();

        // Config templates define must-fill fields in the template tree rows; other templates take
        // them from the entity metadata in the else branch.
        if (importContext.getTplType().equals("config")) {
            DynamicObject tplDy = importContext.getTpl();
            DynamicObjectCollection templateEntry = tplDy.getDynamicObjectCollection("tpltreeentryentity");
            String mainEntity = tplDy.getString("entity.number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntity);
            Map<String, IDataEntityProperty> allFieldsOfEntities = mainType.getAllFields();
            Map<String, EntityType> allEntities = mainType.getAllEntities();

            // Tree rows are grouped by entrykey, so each entry gets its own must-fill list.
            Map<String, List<DynamicObject>> entryFieldList = templateEntry.stream().collect(Collectors.groupingBy(item -> item.getString("entrykey"), Collectors.toList()));
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = entryFieldList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> next = iterator.next();
                List<IDataEntityProperty> collect = new LinkedList<>();
                String entrykey = next.getKey();
                for (DynamicObject row : next.getValue()) {
                    String fieldnumber = row .getString("fieldnumber");
                    // 不是字段跳过
                    if (!row.getBoolean("isfield")) {
                        continue;
                    }
                    //不是必填的，,不是导入字段
                    if (!row.getBoolean("ismustinput") || !row.getBoolean("isimport")) {
                        continue;
                    }
                    // Custom fields have no metadata property, so a bare TextProp carrying only
                    // the field number stands in for the required-field check.
                    if (row.getBoolean("iscusfield")) {
                        TextProp textProp = new TextProp();
                        textProp.setName(fieldnumber);
                        collect.add(textProp);
                        continue;
                    }
                    IDataEntityProperty iDataEntityProperty = allFieldsOfEntities.get(fieldnumber);
                    // 找不到且以.id结尾时，取所属实体的主键
                    if (iDataEntityProperty == null && fieldnumber.endsWith(".id")) {
                        String[] split = HRStringUtils.split(fieldnumber, ".");
                        iDataEntityProperty = allEntities.get(split[0]).getProperty("id");
                    }
                    collect.add(iDataEntityProperty);
                }
                entity2MustFillInFields.put(entrykey, collect);
            }
        } else {
            // Without a config template, a field is required when its metadata property is marked
            // must-input; base data, multi base data and referenced-bill properties are checked
            // through their own types.
            importStarter.getImportContext().getEntryAllFields().forEach((key, value) -> {
                List<IDataEntityProperty> mustFillFields = value.values().stream().filter(consumer -> {
                    if (consumer instanceof MulBasedataProp) {
                        return ((MulBasedataProp) consumer).isMustInput();
                    }
                    if (consumer instanceof BasedataProp) {
                        return ((BasedataProp) consumer).isMustInput();
                    }
                    if (consumer instanceof RefBillProp) {
                        return ((RefBillProp) consumer).isMustInput();
                    }
                    return ((FieldProp) consumer).isMustInput();
                }).collect(Collectors.toList());
                entity2MustFillInFields.put(key, mustFillFields);
            });
        }

        dataValidateParams.setEntity2MustFillInFields(entity2MustFillInFields);

        if ("config".equals(importContext.getTplType())) {
            // Template default values only exist for config templates; other template types leave
            // this parameter unset.
            dataValidateParams.setTplFieldDefValue(getTplFieldDefValue(importContext.getTpl()));
        }
        //导入国家编码统一<国际电话标准编码：国家>
        dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());

        IFormView mainEntityFormView = importContext.getFormView();
        // The root control's items are walked by ValidatorUtils, which fills the lists and maps
        // below with telephone, email, date-range and time-range fields and marks; each collection
        // is then stored in the params.
        List<Control> contains = ((FormRoot) mainEntityFormView.getRootControl()).getItems();
        List<String> allTelephoneControls = new ArrayList<>(2);
        List<String> allEmailControls = new ArrayList<>(2);
        Map<String, String> allTimeRangeControls = new HashMap<>(2);
        Map<String, String> allDateRangeControls = new HashMap<>(2);
        Map<String, String> marks = new HashMap<>(2);
        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(mainEntityFormView.getEntityId());
        ValidatorUtils.getControlsFromContains(contains, allTelephoneControls, allEmailControls, allDateRangeControls, allTimeRangeControls, fieldApMap, marks, importContext.getFormId());
        dataValidateParams.addNeedFormatTelFields(allTelephoneControls);
        dataValidateParams.addNeedFormatEmailFields(allEmailControls);
        dataValidateParams.setDateRangeFields(allDateRangeControls);
        dataValidateParams.setTimeRangeFields(allTimeRangeControls);
        dataValidateParams.setMarksMap(marks);

        // Plugins get the current handlers, data-rule flag and disable-next slot and may change
        // them; the results replace the fields read later by validateBatchData.
        BeforeInitValidatorEventArgs args = new BeforeInitValidatorEventArgs(importStarter.getImportContext());
        args.setEnableDataRuleValidator(isEnableDataRuleValidator);
        if (customValidateHandlers != null) {
            args.getAbstractValidateHandler().addAll(customValidateHandlers);
        }
        args.setDisableNextValidator(disableNextValidator);
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeInitValidator", args);
        customValidateHandlers = args.getAbstractValidateHandler();
        isEnableDataRuleValidator = args.isEnableDataRuleValidator();
        disableNextValidator = args.getDisableNextValidator();
    }

    /**
     * 批校验
     */
    protected void validateBatchData(List<EntryImptBillData> billDataList) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        //按照枚举定义校验器顺序
        List<EntryValidatorEnum> toSort = Lists.newArrayList(EntryValidatorEnum.values());
        // Validator slots run in ascending enum order, not declaration order.
        toSort.sort(Comparator.comparing(EntryValidatorEnum::getOrder));
        for (EntryValidatorEnum validator : toSort) {
            // Stays null when the slot has no class name or is the data-rule slot while data-rule
            // validation is off; only custom handlers can run then.
            AbstractEntryValidateHandler validateHandler = null;
            List<AbstractEntryValidateHandler> list = new LinkedList<>();
            // 未启用数据规则校验时，不创建内置的数据规则校验器
            if (!StringUtils.isBlank(validator.getClassName())
                    && (validator != EntryValidatorEnum.DATA_RULE_PERM_VALIDATOR || isEnableDataRuleValidator)) {
                // Built-in handlers are created by reflection for every batch, so no handler state
                // carries over between batches.
                Class<?> validatorClass = Class.forName(validator.getClassName());
                validateHandler = (AbstractEntryValidateHandler) validatorClass.newInstance();
                if (validator == disableNextValidator) {
                    validateHandler.setDisableNextValidate(true);
                }
            }
            // When custom handlers exist for this slot, the built-in one runs first unless any
            // custom handler is REPLACE or IGNORE, in which case it is dropped.
            if (customValidateHandlers != null && customValidateHandlers.get(validator) != null) {
                List<AbstractEntryValidateHandler> customValidators = customValidateHandlers.get(validator);
                //自定义校验器
                boolean has = customValidators.stream().anyMatch(x -> x.getValidatorOrderEnum() == ValidatorOrderEnum.REPLACE || x.getValidatorOrderEnum() == ValidatorOrderEnum.IGNORE);
                if (!has && validateHandler != null) {
                    list.add(validateHandler);
                }
                // A custom handler with no order enum aborts the batch with a business exception
                // before any handler of this slot runs.
                customValidators.forEach(x -> {
                    if (x.getValidatorOrderEnum() == null) {
                        throw new KDBizException(new ErrorCode("999", "customValidator ValidatorOrderEnum can't return null."));
                    }
                });
                customValidators.sort(Comparator.comparing(AbstractEntryValidateHandler::getValidatorOrderEnum));
                list.addAll(customValidators);
            } else if (validateHandler != null) {
                //内置校验器
                list.add(validateHandler);
            }
            for (AbstractEntryValidateHandler validatorTemp : list) {
                // A stop request ends validation between handlers; the rows validated so far still
                // go on through afterValidate and pushSuccessData.
                if (importStarter.isStoped()) {
                    return;
                }
                validatorTemp.setCustomParams(importStarter.getImportContext().getCustomParams());
                // The ext option "extParam" is cast to String, so it must be a string or absent.
                String extParams = (String) importStarter.getImportContext().getExtOption().get("extParam");
                validatorTemp.setExtParams(extParams);
                // 校验数据
                long start = System.currentTimeMillis();
                // Inner handlers also get the full validate params and the entry key; any other
                // handler runs unless it is IGNORE, so an IGNORE handler only suppresses the
                // built-in one and validates nothing.
                if (validatorTemp instanceof InnerEntryValidateHandler) {
                    InnerEntryValidateHandler handler = (InnerEntryValidateHandler) validatorTemp;
                    handler.setCustomParams(dataValidateParams);
                    handler.setCurrentEntryKey(currentEntryKey);
                    validatorTemp.validate(billDataList, importStarter.getImportContext().getImportLog());
                } else if (validatorTemp.getValidatorOrderEnum() != ValidatorOrderEnum.IGNORE) {
                    validatorTemp.validate(billDataList, importStarter.getImportContext().getImportLog());
                }
                long spense = System.currentTimeMillis() - start;
                LOGGER.info(validatorTemp.getClass().getSimpleName() + "_validator_end.cost=" + spense);
                if (validatorTemp.isDisableNextValidate()) {
                    // Only the local list is narrowed to rows that passed so far, for the handlers
                    // that follow; the caller's list keeps every row, and pushSuccessData later
                    // filters it by the error map.
                    billDataList = EntryImportUtil.getPassedBillData(billDataList, importStarter.getImportContext());
                }
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private JSONObject getTplFieldDefValue(DynamicObject tpl) {
        // Result shape: entity key of the parent tree node, then field number, then a typed
        // default value.
        JSONObject result = new JSONObject();
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // 获取分录对应实体
        Map<Long, String> idToEntity = templateEntry.stream()
                .filter(dy -> !dy.getBoolean("isfield"))
                .collect(Collectors.toMap(dy1 -> dy1.getLong("id"), dy2 -> dy2.getString("fieldnumber"), (x1, x2) -> x1));
        // Defaults apply only to fields that are not imported, not custom and have a non-blank
        // default; grouping by childentity only serves the loop below.
        Map<String, List<DynamicObject>> entityToFields =
                templateEntry.stream()
                        .filter(dy -> !dy.getBoolean("isimport") && !dy.getBoolean("iscusfield") && StringUtils.isNotBlank(dy.getString("defvalprop")))
                        .collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));
        // No defaulted fields means an empty object is returned and metadata is never loaded.
        if (entityToFields.size() == 0) {
            return result;
        }
        String entityKey = tpl.getString("entity.number");
        MainEntityType dataEntityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityKey);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for (Map.Entry<String, List<DynamicObject>> entry : entityToFields.entrySet()) {
            entry.getValue().forEach(dy -> {
                // The field's parent node id selects the entity key under which its default is
                // stored.
                String entityKeyTemp = idToEntity.get(dy.getLong("pid"));
                String entryKey = dy.getString("entrykey");
                // A new map from getOrDefault is only kept because result.put at the end of this
                // lambda stores it back.
                JSONObject mapTemp = (JSONObject) result.getOrDefault(entityKeyTemp, new JSONObject());
                String fieldNumber = dy.getString("fieldnumber");
                String defVal = dy.getString("defvalprop");
                IDataEntityProperty property = allFields.get(fieldNumber);
                // Defaults containing "$dynamicFlag_" are kept as the raw string whatever the
                // field type.
                if (defVal.contains("$dynamicFlag_")) {
                    mapTemp.put(fieldNumber, defVal);
                } else if (property instanceof LongProp || property instanceof BigIntProp) {
                    mapTemp.put(fieldNumber, Long.valueOf(defVal));
                } else if (property instanceof IntegerProp) {
                    mapTemp.put(fieldNumber, Integer.valueOf(defVal));
                } else if (property instanceof DecimalProp) {
                    mapTemp.put(fieldNumber, new BigDecimal(defVal));
                } else if (property instanceof MuliLangTextProp) {
                    mapTemp.put(fieldNumber, JSONObject.parseObject(defVal));
                } else if (property instanceof DateTimeProp) {
                    // Date-time defaults are epoch milliseconds, e.g. "0" becomes 1970-01-01T00:00
                    // UTC.
                    mapTemp.put(fieldNumber, new Timestamp(Long.parseLong(defVal)));
                } else if (property instanceof TimeProp) {
                    // Time defaults are seconds of the day, e.g. "3600" becomes 01:00.
                    mapTemp.put(fieldNumber, LocalTime.ofSecondOfDay(Long.parseLong(defVal)));
                } else if (property instanceof MulComboProp) {
                    // Each stored value is turned into its display name followed by a comma, e.g.
                    // "a,b" becomes "NameA,NameB,"; values with no combo item add nothing.
                    StringBuilder stringBuilder = new StringBuilder();
                    String[] split = defVal.split(",");
                    for (String key : split) {
                        ValueMapItem valueMapItem;
                        for (Iterator iterator = ((ComboProp) property).getComboItems().iterator(); iterator.hasNext(); ) {
                            valueMapItem = (ValueMapItem) iterator.next();
                            if (valueMapItem.getValue().equals(key)) {
                                stringBuilder.append(valueMapItem.getName().getLocaleValue()).append(",");
                            }
                        }
                    }
                    mapTemp.put(fieldNumber, stringBuilder.toString());
                } else if (property instanceof ComboProp) {
                    // The single combo default becomes the item's display name; when no item
                    // matches, the field gets no default.
                    ValueMapItem valueMapItem;
                    for (Iterator iterator = ((ComboProp) property).getComboItems().iterator(); iterator.hasNext(); ) {
                        valueMapItem = (ValueMapItem) iterator.next();
                        if (valueMapItem.getValue().equals(defVal)) {
                            mapTemp.put(fieldNumber, valueMapItem.getName().getLocaleValue());
                        }
                    }
                } else if (property instanceof BasedataProp) {
                    JSONObject jsonObject = new JSONObject();
                    String basedataId = ((BasedataProp) property).getBaseEntityId();
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(basedataId);
                    DynamicObject singleDy = null;
                    // Numeric ids are loaded as Long and any other text as a string id; the id is
                    // written to the JSON even when no record is found.
                    Object id = defVal;
                    try {
                        id = Long.parseLong(defVal);
                        singleDy = helper.loadSingle(id);
                    } catch (NumberFormatException e) {
                        singleDy = helper.loadSingle(id);
                    }
                    if (singleDy != null) {
                        // The number and name property names come from the per-entry, per-field
                        // main-property map; the loaded record is also cached in the base data
                        // container so validators can find it by number without another load.
                        Map<String, Map<String, Object>> entityBdFieldMainPropName = importStarter.getImportContext().getBdFieldMainPropName().get(entryKey);
                        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(property.getName());
                        String realNumber = (String) bdFieldMainPropName.get("number");
                        String realName = (String) bdFieldMainPropName.get("name");
                        jsonObject.put("number", singleDy.getString(realNumber));
                        jsonObject.put("name", singleDy.getString(realName));
                        jsonObject.put("$basedataentity", basedataId);
                        jsonObject.put("$basedataBelongEntity", entityKey);
                        dataValidateParams.getBaseDataContainer().addBaseDataDy(entityKey, basedataId, property.getName(),
                                singleDy.getString(realNumber), Collections.singletonList(singleDy));
                    }
                    jsonObject.put("id", id);
                    mapTemp.put(fieldNumber, jsonObject);
                } else if (property instanceof MulBasedataProp) {
                    JSONArray jsonArray = new JSONArray();
                    // The comma-separated ids become Long values when the base data primary key is
                    // a LongProp, and stay strings otherwise.
                    Object[] split = (Object[]) ConvertUtils.convert(defVal.split(","), Object.class);
                    String basedataId = ((MulBasedataProp) property).getBaseEntityId();
                    ISimpleProperty primaryKey = ((MulBasedataProp) property).getComplexType().getPrimaryKey();
                    if (primaryKey instanceof LongProp) {
                        for (int i = 0; i < split.length; i++) {
                            split[i] = Long.parseLong(split[i].toString());
                        }
                    }
                    DynamicObject[] dynamicObjects = new HRBaseServiceHelper(basedataId).loadDynamicObjectArray(split);
                    if (dynamicObjects != null) {
                        // Each loaded record becomes one JSON item with number, name, entity
                        // markers and id, and is cached in the base data container like the single
                        // base data case.
                        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                            Map<String, Map<String, Object>> bdPropNames = importStarter.getImportContext().getBdFieldMainPropName().get(entryKey);
                            Map<String, Object> bdFieldProp = bdPropNames.get(property.getName());
                            String realNumberName = (String) bdFieldProp.get("number");
                            String realNameName = (String) bdFieldProp.get("name");
                            JSONObject itemJson = new JSONObject();
                            itemJson.put("number", dynamicObject.getString(realNumberName));
                            itemJson.put("name", dynamicObject.getString(realNameName));
                            itemJson.put("$basedataentity", basedataId);
                            itemJson.put("$basedataBelongEntity", entityKey);
                            itemJson.put("id", dynamicObject.get("id"));
                            jsonArray.add(itemJson);
                            dataValidateParams.getBaseDataContainer().addBaseDataDy(entityKey, basedataId, property.getName(),
                                    dynamicObject.getString(realNumberName), Collections.singletonList(dynamicObject));
                        });
                    }
                    mapTemp.put(fieldNumber, jsonArray);
                } else {
                    // Any other property type, or a field missing from metadata, keeps the default
                    // as the raw string.
                    mapTemp.put(fieldNumber, defVal);
                }
                result.put(entityKeyTemp, mapTemp);
            });
        }
        return result;
    }

    private void dealExtMultiBdField(List<EntryImptBillData> billDatas, String entityNumber) {
        // A bill's value per entity is either an array of row objects for an entry or one object;
        // both shapes are handled row by row.
        billDatas.forEach(billData -> {
            billData.getData().forEach((entityKey, value) -> {
                // Main entity metadata is fetched again for every entity value of every bill.
                MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityNumber);
                EntryImportContext importContext = importStarter.getImportContext();
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = importContext.getBdFieldMainPropName();
                if (value instanceof JSONArray) {
                    for (Object data : ((JSONArray)value)) {
                        changeF7JsonData(data, entityType, entityKey, entityBdFieldMainPropName);
                    }
                } else {
                    changeF7JsonData(value, entityType, entityKey, entityBdFieldMainPropName);
                }
            });
        });
    }

    private void changeF7JsonData(Object rowJsonObj, MainEntityType entityType, String entryKey, Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName) {
        // Only base data fields configured in both extension maps are handled: multi base data
        // fields inside an entry are rewritten by ImportDataUtil, and single base data JSON gets
        // "$useExtKey" naming the configured lookup field.
        for (IDataEntityProperty property : entityType.getAllFields().values()) {
            //获取配置的f7唯一值
            String[] extF7UniqueVal = getExtF7UniqueVal(property.getName());
            //获取配置的f7取值字段
            String f7ExtFieldUseKey = getF7ExtFieldUseKey(property.getName());
            if (property instanceof IBasedataField && !ObjectUtils.isEmpty(extF7UniqueVal) && !HRStringUtils.isEmpty(f7ExtFieldUseKey)) {
                // The main-property names are looked up by the entry key passed in, while the
                // import format uses the batch's current entry key.
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entryKey).get(property.getName());
                String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importStarter.getImportContext(), this.currentEntryKey, property.getName());
                JSONObject rowJson = (JSONObject) rowJsonObj;
                //多基础资料取值
                if (property instanceof MulBasedataProp) {
                    // Multi base data fields are always skipped after this branch, even when they
                    // are not on an entry or have no value, so they never get "$useExtKey".
                    JSONArray mulF7Json = rowJson.getJSONArray(property.getName());
                    if (property.getParent() instanceof EntryType && mulF7Json != null) {
                        ImportDataUtil.changeF7JsonDataForMultiBd(rowJson, mulF7Json, baseDataFormat, f7ExtFieldUseKey, property, bdFieldMainPropName);
                    }
                    continue;
                }
                JSONObject f7Json = rowJson.getJSONObject(property.getName());
                // Rows without JSON for this field are left unchanged.
                if (ObjectUtils.isEmpty(f7Json)) {
                    continue;
                }
                f7Json.put("$useExtKey", f7ExtFieldUseKey);
            }
        }
    }

    protected String getF7ExtFieldUseKey(String fieldNum) {
        // Returns null when the map is empty or the field is not configured; changeF7JsonData then
        // skips the field.
        Map<String, String> f7ExtFieldUseKeyMap = dataValidateParams.getF7ExtFieldUseKeyMap();
        if (!ObjectUtils.isEmpty(f7ExtFieldUseKeyMap)) {
            return f7ExtFieldUseKeyMap.get(fieldNum);
        }
        return null;
    }

    protected String[] getExtF7UniqueVal(String fieldNum) {
        // The configured unique values are split on commas, e.g. "number,name" gives two values;
        // an empty map gives null.
        Map<String, String> f7UniqueValMap = dataValidateParams.getF7ExtUniqueValMap();
        if (!ObjectUtils.isEmpty(f7UniqueValMap)) {
            return HRStringUtils.split(f7UniqueValMap.get(fieldNum), true, new char[]{','});
        }
        return null;
    }
}

/*
 * Checks an uploaded multi-entry import workbook before any rows are imported, and returns the
 * accumulated error text, which stays empty when the workbook passes. validate walks the sheets in
 * tplDatas order. Only the first sheet decides whether the workbook is an all-field template of
 * the page entity or a configured entry template, and checks that template's existence,
 * enablement, entity and apply scope. Each sheet's header row is then checked for required
 * columns, and the chosen field row is written into the shared entryFields map. A final pass
 * checks that at least one sheet has a non-empty row near its top.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.validate.AbstractTemplateValidator;
import kd.hr.impt.core.validate.DataRulePermValidator;
import kd.hrmp.hies.multientry.business.ExportEntryDataHelper;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.business.templateConf.EntryTplApplyScopeServiceHelper;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;

/**
 * 模板验证器
 */
public final class EntryTemplateValidator extends AbstractTemplateValidator {

    private static final Log LOGGER = LogFactory.getLog(DataRulePermValidator.class);

    /**模板数据*/
    private LinkedHashMap<String, Map<Integer, Collection<String>>> tplDatas;

    /**忽略校验的字段*/
    private Map<String, List<String>> ignoreValidateField;

    /**分录字段*/
    private LinkedHashMap<String, Collection<String>> entryFields;

    /**分录导入模板*/
    private DynamicObject entryTpl;

    /**分录标识字段*/
    private LinkedHashMap<String, String> sheetEntryKeyMap;

    /**sheet页起始行号*/
    private LinkedHashMap<String, Integer> sheetStartRowNumMap;

    /**页面单据标识*/
    private String pageMainEntityNum;

    /**
     * Fallback base-data format for a required field that has no entry of its own in f7formatCfg.
     */
    private String defautBaseinfoformat;

    /**
     * Base-data format per field name, consulted only in the all-field branch of
     * validateEntryHeader.
     */
    private Map<String, String> f7formatCfg;

    /**
     * Used in the all-field branch to load the entry's fields through ExportEntryDataHelper.
     */
    private IFormView iFormView;

    /**
     *
     * @param sheetEntryKeyMap 分录映射关系
     * @param pageMainEntityNum 页面单据标识
     * @param tplDatas 模板数据
     * @param ignoreValidateField 忽略校验的字段
     * @param entryFields 分录字段
     * @param entryTpl 分录导入模板
     */
    public EntryTemplateValidator(LinkedHashMap<String, String> sheetEntryKeyMap, String pageMainEntityNum,
                                  LinkedHashMap<String, Map<Integer, Collection<String>>> tplDatas, Map<String, List<String>> ignoreValidateField,
                                  LinkedHashMap<String, Collection<String>> entryFields, DynamicObject entryTpl,
                                  String defautBaseinfoformat, Map<String, String> f7formatCfg, IFormView iFormView,
                                  LinkedHashMap<String, Integer> sheetStartRowNumMap) {
        // The maps are kept as given and not copied, so writes made later into entryFields are
        // visible to the caller.
        this.tplDatas = tplDatas;
        this.ignoreValidateField = ignoreValidateField;
        this.entryFields = entryFields;
        this.entryTpl = entryTpl;
        this.sheetEntryKeyMap = sheetEntryKeyMap;
        this.pageMainEntityNum= pageMainEntityNum;
        this.defautBaseinfoformat = defautBaseinfoformat;
        this.f7formatCfg = f7formatCfg;
        this.iFormView = iFormView;
        this.sheetStartRowNumMap = sheetStartRowNumMap;
    }

    /**
     * 触发导入校验之后的插件
     * @param entryFields 实体字段
     * @param errorMsg 错误信息
     * @param extParam 扩展字段信息
     * @param templatePlugins 插件列表
     * @param entityId 实体Id
     * @param entryKey 分录key
     * @param formView 弹窗界面
     * @param tplType 模板类型
     * @return 错误信息
     */
    public static String fireAfterTemplateValidateEvent(LinkedHashMap<String, Collection<String>> entryFields,
                                                        String errorMsg, String extParam, List<HREntryImportPlugin> templatePlugins, String entityId,
                                                        String entryKey, IFormView formView, String tplType) {
        // The event args carry a null second argument and take the model from formView, so
        // formView must not be null.
        AfterTemplateValidateEventArgs args = new AfterTemplateValidateEventArgs(extParam,
                null, entityId, entryKey, formView, formView.getModel(), tplType);
        args.setEntryFields(entryFields);
        args.setErrorMsg(errorMsg);
        HREntryImpPluginEngine.fireImptPluginEvent(templatePlugins,
                "afterTemplateValidate", args);
        // Plugins may overwrite the message through the args, so the value after the event is
        // returned, not the errorMsg passed in.
        return args.getErrorMsg();
    }

    /**导入模板校验
     *校验模板是否正确
     * @return String 错误
     */
    @Override
    public String validate() {
        StringBuilder errMsg = new StringBuilder();
        Iterator<Map.Entry<String, Map<Integer, Collection<String>>>> iterator = this.tplDatas.entrySet().iterator();
        boolean isFirstEntry = true;
        while(iterator.hasNext()) {
            Map.Entry<String, Map<Integer, Collection<String>>> next = iterator.next();
            String error;
            // Template-level checks run on the first sheet only, because the entity number in its
            // row 0 identifies the template for the whole workbook.
            if (isFirstEntry) {
                error = this.validateTpl(next.getValue(), entryTpl);
                errMsg.append(error);
                isFirstEntry = false;
            }

            //模板有问题时直接返回错误信息
            if (HRStringUtils.isNotEmpty(errMsg.toString())) {
                return errMsg.toString();
            }
            //校验子分录标题
            error = this.validateEntryHeader(next.getKey(), next.getValue(),
                    ignoreValidateField == null ? null : ignoreValidateField.get(next.getKey()), this.entryFields, this.entryTpl);
            errMsg.append(error);
        }
        //校验分录数据必录性时，数据进行判断，抽取时直接判断10行记录是否存在制定的字段信息
        if (!hasEntryData(tplDatas)) {
            List<String> errInfo = new LinkedList<>();
            errInfo.add("error");
            addErrMsg("-7", errMsg, "", 0, errInfo);
        }
        return errMsg.toString();
    }

    /**
     * 校验模板
     * @param data 模板数据
     * @param entryTpl 分录导入模板
     */
    private String validateTpl(Map<Integer, Collection<String>> data, DynamicObject entryTpl) {
        StringBuilder errMsg = new StringBuilder();
        List<String> errInfo = new LinkedList<>();
        // The first cell of row 0 is passed through HIESUtil.getSplitValue before it is compared;
        // an empty row 0 gives an empty number, which fails the all-field test.
        String mainEntityNum = HIESUtil.getSplitValue(data.get(0).stream().findFirst().orElse(""));
        String firstSheetName =  sheetEntryKeyMap.keySet().stream().findFirst().orElse("");
        // The comparison ignores case, so a number that matches in all but case still takes the
        // all-field path and then gets code 10 below. For example, a page "abc" with a cell "ABC"
        // hits that branch.
        boolean isAllFieldTemplate = this.pageMainEntityNum.equalsIgnoreCase(mainEntityNum);
        if (isAllFieldTemplate) {
            if (!this.pageMainEntityNum.equals(mainEntityNum)) {
                addErrMsg("10", errMsg, firstSheetName, 1, errInfo);
                return errMsg.toString();
            }
        } else {
            //校验模板是否存在
            if (entryTpl == null) {
                addErrMsg("0", errMsg, firstSheetName, 1, Lists.newArrayList(mainEntityNum));
                return errMsg.toString();
            }
            //校验模板是否可用
            if (!entryTpl.getBoolean("enable")) {
                addErrMsg("-6", errMsg, firstSheetName, 1, Lists.newArrayList(mainEntityNum));
                return errMsg.toString();
            }
            String templateNumber = entryTpl.getString("number");
            //模板所属实体是否为当前页面实体
            if (!this.pageMainEntityNum.equals(entryTpl.getString("entity.number"))) {
                addErrMsg("-3", errMsg, "", 0, Lists.newArrayList(mainEntityNum));
                return errMsg.toString();
            }
            //应用范围-检验当前用户是否有权限（模板应用范围）
            QFilter qFilter = EntryTplApplyScopeServiceHelper.getCurrentUserTemplate("hies_multientry_tpl");
            //权限校验
            if (qFilter != null) {
                DynamicObject dynamicObject = HRBaseServiceHelper.create("hies_multientry_tpl")
                        .queryOriginalOne("id", qFilter.and(new QFilter("number", "=", templateNumber)));
                if (dynamicObject == null) {
                    errInfo.add(templateNumber);
                    addErrMsg("-4", errMsg, "", 0, errInfo);
                    return errMsg.toString();
                }
            }
        }
        return errMsg.toString();
    }

    /**
     * 校验子分录标题
     * @param entryKey 分录标识
     * @param data 分录数据
     * @param ignoreValidateField 忽略校验的字段
     * @param entryFields 分录定位字段
     * @param entryTpl 分录导入模板
     */
    public String validateEntryHeader(String entryKey, Map<Integer, Collection<String>> data,
                                    List<String> ignoreValidateField, LinkedHashMap<String, Collection<String>> entryFields, DynamicObject entryTpl) {
        StringBuilder errMsg = new StringBuilder();
        List<String> errInfo = new LinkedList<>();
        // The entity number is read from row 0 of the first sheet, so every sheet takes the same
        // branch as validateTpl.
        String number = HIESUtil.getSplitValue(this.tplDatas.values().iterator().next().get(0).stream().findFirst().orElse(""));
        //sheetEntryKeyMap 单据编码:分录标识
        //分录key:单据编码
        LinkedHashMap<String, String> entryKeySheet = MethodUtil.reversalMap(this.sheetEntryKeyMap);
        // get() throws when sheetEntryKeyMap is empty, so at least one mapping is required.
        String firstEntryKey = entryKeySheet.keySet().stream().findFirst().get();

        LOGGER.info("validateEntryHeader entryKey:{},firstEntryKey:{}", entryKey, firstEntryKey);

        // The first entry has its header rows one lower than the others. Its entry-key row is
        // index 1 and its field row index 3, against 0 and 2 elsewhere; reported rows are index
        // plus one.
        int entryKeyIndex = entryKey.equals(firstEntryKey) ? 1 : 0;
        //全字段模板
        boolean isAllFieldTemplate = this.pageMainEntityNum.equalsIgnoreCase(number);
        // Configured template: required columns come from the template's field configuration
        // rather than from the entity's own must-input flags.
        if (!isAllFieldTemplate) {
            //获取页面实体字段集合
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.pageMainEntityNum);
            Map<String, IDataEntityProperty> allFields = mainType.getAllFields();

            //获取所有基础资料字段数组
            List<IDataEntityProperty> bdFields = allFields.values().stream()
                    .filter(iDataEntityProperty -> iDataEntityProperty instanceof BasedataProp ||
                            iDataEntityProperty instanceof MulBasedataProp)
                    .collect(Collectors.toList());
            // 格式化的基础资料字段
            Map<String, Map<String, DynamicObject>> tplFieldConfig = EntryTemplateConfService.getTplFieldConfig(entryTpl);
            // For example, the first entry reads field names from index 3, and errors report row
            // 4.
            int fieldIndex = entryKey.equals(firstEntryKey) ? 3 : 2;
            //数据行
            Collection<String> fieldCollection = data.get(fieldIndex);
            //定位字段
            entryFields.put(entryKey, fieldCollection);
            // tplFieldConfig must hold this entryKey, otherwise get returns null and the stream
            // call fails; only fields flagged both required and imported are checked.
            tplFieldConfig.get(entryKey).values().stream()
                    .filter(dy -> dy.getBoolean("ismustinput") && dy.getBoolean("isimport"))
                    .forEach(mustInputFieldDy -> {
                        String mustInputField = mustInputFieldDy.getString("fieldnumber");
                        // Maps the configured name to the key used in allFields, for example
                        // entryKey "e1" turns "e1.id" into "e1_id".
                        mustInputField = mustInputField.replace(entryKey + ".id", entryKey + "_id");
                        //判断忽略校验字段是否包含必录字段
                        if (!CollectionUtils.isEmpty(ignoreValidateField) && ignoreValidateField.contains(mustInputField)) {
                            return;
                        }
                        IDataEntityProperty fieldProp = allFields.get(mustInputField);
                        String bdFormat = mustInputFieldDy.getString("imptattr");
                        String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                        if (hasMustFillFieldContains(fieldSuffix, fieldCollection, mustInputField, pageMainEntityNum)) {
                            // A required field with no matching entity property is never reported,
                            // even when hasMustFillFieldContains returns true.
                            if (fieldProp == null) {
                                return;
                            }
                            String mustInputFieldName = fieldProp.getDisplayName().getLocaleValue();
                            errInfo.add( mustInputField.concat(fieldSuffix).concat("（").concat(mustInputFieldName).concat("）"));
                        }
                    });
            // Called with the collected list whether or not it is empty, under this entry's mapped
            // name and the 1-based field row.
            addErrMsg("7", errMsg, entryKeySheet.get(entryKey), fieldIndex + 1, errInfo);
        } else {

            // All-field template: first limit how many header rows each sheet may have before its
            // data starts.
            final AtomicBoolean isFirstSheetName = new AtomicBoolean(true);
            this.sheetStartRowNumMap.forEach((sheetName, startRowNum) -> {
                //第一个sheet页的表头行数超出时报错
                if (isFirstSheetName.get() && startRowNum - 6 > 2) {
                    addErrMsg("-9", errMsg, sheetName, 2,
                            Lists.newArrayList(number));
                }

                //第一个sheet之外的其他sheet页表头行数超出时报错
                if (!isFirstSheetName.get() && (startRowNum - 6 - 1) >= 2 ) {
                    addErrMsg("-9", errMsg, sheetName, 1,
                            Lists.newArrayList(number));
                }
                isFirstSheetName.set(false);
            });
            // A row-limit failure returns before any column check, so no required-field errors are
            // added for this entry.
            if (HRStringUtils.isNotEmpty(errMsg.toString())) {
                return errMsg.toString();
            }
            Map<String, IDataEntityProperty> fields = ExportEntryDataHelper.getEntryAllField(iFormView, entryKey);
            getBDFields(number);
            List<String> entryKeys = new LinkedList<>();
            data.get(entryKeyIndex).forEach(key -> {
               key = HIESUtil.getSplitValue(key);
               entryKeys.add(key);
            });

            addErrMsg("6", errMsg, entryKeySheet.get(entryKey), entryKeyIndex + 1, errInfo);
            int fieldRow = entryKey.equals(firstEntryKey) ? 3 : 2;
            Collection<String> fieldCollection = data.get(fieldRow);
            entryFields.put(entryKey, fieldCollection);
            // Required flags are read from the field property types. Any property that is not
            // MulBasedataProp, BasedataProp or RefBillProp is cast to FieldProp.
            fields.values().stream()
                    .filter(consumer -> {
                        if (consumer instanceof MulBasedataProp) {
                            return ((MulBasedataProp) consumer).isMustInput();
                        } else if (consumer instanceof BasedataProp) {
                            return ((BasedataProp) consumer).isMustInput();
                        } else if (consumer instanceof RefBillProp) {
                            return ((RefBillProp) consumer).isMustInput();
                        } else {
                            return ((FieldProp) consumer).isMustInput();
                        }
                    })
                    .forEach(mustInputField -> {
                        //判断忽略校验字段是否包含必录字段
                        if (!CollectionUtils.isEmpty(ignoreValidateField) && ignoreValidateField.contains(mustInputField.getName())) {
                            return;
                        }
                        // The field-specific format wins; otherwise defautBaseinfoformat decides
                        // which column suffix the required field must carry.
                        String bdFormat = this.f7formatCfg.getOrDefault(mustInputField.getName(), this.defautBaseinfoformat);
                        String fieldSuffix = getFieldSuffix(bdFormat, mustInputField);

                        if (hasMustFillFieldContains(fieldSuffix, fieldCollection, mustInputField.getName(), pageMainEntityNum)) {
                            String mustInputFieldName = mustInputField.getDisplayName().getLocaleValue();
                            errInfo.add(mustInputField.getName().concat(fieldSuffix).concat("（").concat(mustInputFieldName).concat("）"));
                        }
                    });
            // Every required field found by hasMustFillFieldContains is reported in one message,
            // for example "name（Name）" with the suffix from getFieldSuffix inserted after the key.
            addErrMsg("7", errMsg, entryKeySheet.get(entryKey), fieldRow + 1, errInfo);
        }
        return errMsg.toString();
    }

    /**
     * 判断某一分录是否存在一条可与数据包匹配的数据
     * @param tplDatas 模板数据
     * @return boolean 结果
     */
    private boolean hasEntryData(LinkedHashMap<String, Map<Integer, Collection<String>>> tplDatas) {
        Iterator<Map.Entry<String, Map<Integer, Collection<String>>>> iterator = tplDatas.entrySet().iterator();
        boolean hasData = false;
        while (iterator.hasNext()) {
            Map.Entry<String, Map<Integer, Collection<String>>> next = iterator.next();
            String entryKey = next.getKey();
            // 获取第一个entryKey
            Map<String, String> entryKeySheet = MethodUtil.reversalMap(this.sheetEntryKeyMap);
            String firstEntryKey = entryKeySheet.keySet().stream().findFirst().get();
            // 第一个entry与其他entryKey可识别的数据起始行号不同
            int firstDataRowNum = entryKey.equals(firstEntryKey) ? 5 : 4;
            Map<Integer, Collection<String>> dataCollection = next.getValue();
            // 判断对应页签前10条数据中是否存在非空行
            boolean billLineNull = dataCollection.entrySet().stream()
                    .filter(entry -> entry.getKey() >= firstDataRowNum && entry.getKey() < firstDataRowNum + 10)
                    .noneMatch(entry -> entry.getValue().size() > 0);
            // One sheet with any non-empty row in its window is enough; an empty tplDatas returns
            // false.
            if (!billLineNull) {
                hasData = true;
            }
        }
        return hasData;
    }

    /**
     * Returns the fieldnumber of each configured field flagged isimport, in the map's value order.
     */
    private List<String> getImportFieldsList(Map<String, DynamicObject> entityToFields) {
        return entityToFields.values().stream()
                .filter(dy -> dy.getBoolean("isimport"))
                .map(field -> field.getString("fieldnumber"))
                .collect(Collectors.toList());
    }
}

/*
 * Builds the Excel header layout for exporting one entry grid of a form, and answers related
 * metadata lookups for that entry. getExpHeader resolves the entry key from the custom parameters
 * and reads the current user's saved column settings for the grid. initCaptions turns those
 * settings into an ordered list of KeyValue captions, each carrying a FieldHeaderWriterFormat,
 * with an id column always first. Grouped columns recurse through dealChildCaptions into nested
 * lists, and handleDefaultTips then fills in cell comments. One AtomicInteger is shared through
 * these calls and hands out column indexes as captions are appended.
 */
package kd.hrmp.hies.multientry.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.metadata.edit.QueryEdit;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.business.template.EntryExcelGenerateHelper;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.dto.FieldHeaderWriterFormat;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * description: 导出单据体数据辅助类
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ExportEntryDataHelper {
    private static final Log LOGGER = LogFactory.getLog(ExportEntryDataHelper.class);

    /**
     * description: 获取单据体标识
     *
     * @param customParams 表单获取的元数据标识信息
     * @return String
     */
    public static String getEntryKey(Map<String, Object> customParams) {
        // 当前操作的基本项元数据的标识
        String operateKey = (String) customParams.get("hr_entryId");
        if (HRStringUtils.isEmpty(operateKey)) {
            return null;
        }

        // 表单id
        String formId = (String) customParams.get("formId");

        // The form number is first turned into a metadata id under the Form category, and that id
        // is then read as Entity runtime metadata.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Entity);

        EntityItem<?> itemById = entityMetadata.getItemById(operateKey);

        return itemById.getKey();
    }

    // Loads one hies_diaesysparam record with no filter condition.
    public static DynamicObject getSysparam() {
        QFilter[] qFilters = null;
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
        return sysparam;
    }

    /**
     * description: 是否基础资料字段
     *
     * @param field 字段
     * @return boolean
     */
    public static boolean isBDType(IDataEntityProperty field) {
        // A null argument returns false, because instanceof is false for null.
        if (field instanceof MulBasedataProp || field instanceof BasedataProp) {
            return true;
        }
        return false;
    }

    /**
     * description: 获取导出时行标题名称，追加到标题列表
     *
     * @param captions
     * @param columnIndex
     * @param view
     * @param control
     * @param baseinfoformat
     */
    private static void getFieldCation(List<KeyValue> captions, AtomicInteger columnIndex, IFormView view,
            Control control, String baseinfoformat) {
        // BasedataPropEdit controls never produce a column, and the column counter is not advanced
        // for them.
        if (control instanceof BasedataPropEdit) {
            return;
        }
        // A null control is logged with the last index handed out and skipped, without using up an
        // index.
        if (ObjectUtils.isEmpty(control)) {
            LOGGER.error("ControlAp_is_null,getFieldCation_columnIndex=" + columnIndex.get());
            return;
        }

        // Every other non-null control must be a FieldEdit; any other control type fails this
        // cast.
        FieldEdit fieldEdit = (FieldEdit)control;
        IDataEntityProperty field = fieldEdit.getProperty();

        KeyValue keyValue;
        DateRangeEdit dr;
        TimeRangeEdit tr;
        // Base data fields expand into one column per entry of prepareBasedataProps, in its
        // insertion order. Only the first column carries the required flag and the asterisk. For
        // example, a required department field in number format gives "*Dept.Number" and then
        // "Dept.Name".
        if (isBDType(field)) {
            Map<String, Map<String, String>> basedataProps = prepareBasedataProps(control, baseinfoformat);
            int index = 0;
            for (Map<String, String> item : basedataProps.values()) {
                String display = item.get("text");
                boolean mustInput = isMustInput(field);
                FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
                format.setProp(field);
                format.setMustInput(mustInput && index == 0);
                if (format.isMustInput()) {
                    display = "*" + display;
                }
                // The key is the sub column name, such as "<control>.number". incrementAndGet
                // returns the next index, so the first call on a counter set to -1 yields 0.
                keyValue = new KeyValue(item.get("name"), display, new Object[] {format}, columnIndex.incrementAndGet());
                captions.add(keyValue);
                index++;
            }
        } else if (control instanceof DateRangeEdit) {
            dr = (DateRangeEdit)control;

            IDataEntityProperty property = view.getModel().getProperty(dr.getStartDateFieldKey());
            // If the start property is missing, neither column is added. If only the end property
            // is missing, the start column stays.
            if (property == null) {
                return;
            }
            FieldHeaderWriterFormat format1 = new FieldHeaderWriterFormat();
            format1.setMustInput(isMustInput(property));
            format1.setProp(property);
            keyValue =  new KeyValue(dr.getStartDateFieldKey(),
                getFinallyFieldName(property,property.getDisplayName().getLocaleValue(),false), new Object[]{format1},columnIndex.incrementAndGet());
            captions.add(keyValue);
            property = view.getModel().getProperty(dr.getEndDateFieldKey());
            if (property == null) {
                return;
            }
            FieldHeaderWriterFormat format2 = new FieldHeaderWriterFormat();
            format2.setMustInput(isMustInput(property));
            format2.setProp(property);

            keyValue =  new KeyValue(dr.getEndDateFieldKey(),
                getFinallyFieldName(property,property.getDisplayName().getLocaleValue(),false), new Object[]{format2},columnIndex.incrementAndGet());
            captions.add(keyValue);

        } else if (control instanceof TimeRangeEdit){
            tr = (TimeRangeEdit)control;
            IDataEntityProperty property = view.getModel().getProperty(tr.getStartDateFieldKey());
            if (property == null) {
                return;
            }
            FieldHeaderWriterFormat format1 = new FieldHeaderWriterFormat();
            format1.setMustInput(isMustInput(property));
            format1.setProp(property);
            keyValue =  new KeyValue(tr.getStartDateFieldKey(),
                getFinallyFieldName(property,property.getDisplayName().getLocaleValue(),false), new Object[]{format1},columnIndex.incrementAndGet());
            captions.add(keyValue);
            property = view.getModel().getProperty(tr.getEndDateFieldKey());
            if (property == null) {
                return;
            }
            FieldHeaderWriterFormat format2 = new FieldHeaderWriterFormat();
            format2.setMustInput(isMustInput(property));
            format2.setProp(property);

            keyValue =  new KeyValue(tr.getEndDateFieldKey(),
                getFinallyFieldName(property,property.getDisplayName().getLocaleValue(),false), new Object[]{format2},columnIndex.incrementAndGet());
            captions.add(keyValue);

        } else if (field instanceof LargeTextProp) {
            FieldHeaderWriterFormat format1 = new FieldHeaderWriterFormat();
            format1.setMustInput(isMustInput(field));
            format1.setProp(field);
            keyValue =  new KeyValue(control.getKey(),
                getFinallyFieldName(field,field.getDisplayName().getLocaleValue(),false), new Object[]{format1},columnIndex.incrementAndGet());
            captions.add(keyValue);

            // The parent entity must define a "<key>_tag" property, because its display name
            // becomes the header of the second column.
            IDataEntityProperty property = (IDataEntityProperty)field.getParent().getProperties()
                .get(control.getKey() + "_tag");
            FieldHeaderWriterFormat format2 = new FieldHeaderWriterFormat();
            // The tag column reuses the main field's property and required flag, so both columns
            // get the asterisk when the main field is required.
            format2.setMustInput(isMustInput(field));
            format2.setProp(field);
            keyValue =  new KeyValue(control.getKey() + "_tag" ,
                getFinallyFieldName(field,property.getDisplayName().getLocaleValue(),false), new Object[]{format2},columnIndex.incrementAndGet());
            captions.add(keyValue);

        } else if(field instanceof MuliLangTextProp) {
            IInteService service = (IInteService)ServiceFactory.getService(IInteService.class);
            List<EnabledLang> enableLangs = service.getMultiLangEnabledLang();
            List<String> items = new ArrayList<>(enableLangs.size());
            String currLang = RequestContext.getOrCreate().getLang().name();
            HashMap<String, String> langMap = Maps.newHashMapWithExpectedSize(3);
            for (EnabledLang lang : enableLangs) {
                if(lang.number.equals(currLang)){
                    // Inserting at index 0 puts the current language first wherever it falls in
                    // the enabled list. With zh_CN and en_US enabled and en_US current, the items
                    // are [f.en_US, f.zh_CN].
                    items.add(0,field.getName() + "." +lang.number);
                } else {
                    items.add(field.getName() + "." +lang.number);
                }
                // Maps each column key to the language's display name, which is appended to the
                // header text as "<display>.<langName>".
                langMap.put(field.getName() + "." +lang.number,lang.name);
            }
            int index = 0;
            for (String item : items) {
                FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
                format.setProp(field);
                // Only the first column is marked required and gets the asterisk, through
                // isCurrentLang being index == 0. If the current language is not enabled, the
                // first enabled language takes that place.
                format.setMustInput(isMustInput(field) && index == 0);
                keyValue = new KeyValue(item, getFinallyFieldName(field,
                    field.getDisplayName().getLocaleValue() + "." +langMap.get(item),index == 0), new Object[]{format}, columnIndex.incrementAndGet());
                captions.add(keyValue);
                index++;
            }
        }else {
            // A control with no bound property produces no column.
            if (field == null) {
                return;
            }
            FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
            format.setMustInput(isMustInput(field));
            format.setProp(field);
            keyValue = new KeyValue(control.getKey(),
                getFinallyFieldName(field, field.getDisplayName().getLocaleValue(), false), new Object[]{format},
                columnIndex.incrementAndGet());
            captions.add(keyValue);
        }
    }

    // Returns the sub columns of one base data control, keyed by "number", "name", "number_name",
    // "id" or "ext_<key>" in insertion order. Each value holds "name", the column key, and "text",
    // the header. The control must be a BasedataEdit whose property is an IBasedataField with a
    // BasedataEntityType.
    public static Map<String, Map<String, String>> prepareBasedataProps(Control control, String baseinfoformat) {
        LinkedHashMap<String, Map<String, String>> ret = Maps.newLinkedHashMapWithExpectedSize(2);
        String imptPropName = "";
        String imptPropNumber = "";
        String imptPropId = "";
        String imptProp = "";
        boolean isHrQueryBd = false; // 是否组织、人员等查询控件
        boolean isItemClassBd = false; // 是否项目类别

        String nameField = "";
        String numberField = "";

        BasedataEdit bd = (BasedataEdit)control;
        IDataEntityProperty prop = bd.getProperty();
        BasedataEntityType refPropType = (BasedataEntityType)((IBasedataField)prop).getComplexType();
        DataEntityPropertyCollection properties = refPropType.getProperties();
        // Query and item-class controls use fixed column ids instead of the entity's own name and
        // number properties. A query control that is neither an HR person entity nor an
        // ItemClassProp keeps empty field names, so the "number" and "name" formats add nothing
        // for it.
        if (control instanceof QueryEdit || control instanceof ItemClassEdit) { // 查询控件、项目类别
            if (HRPersonUtil.isHRPersonEntity(refPropType.getName())) {
                isHrQueryBd = true;
                Map<String, Object> hrPersonColumnId = HRPersonUtil.getHRPersonColumnId();
                nameField = (String)hrPersonColumnId.get("name");
                numberField = (String)hrPersonColumnId.get("number");
            } else if (prop instanceof ItemClassProp) {
                isItemClassBd = true;
                nameField = "name";
                numberField = "number";
            }
        } else {
            nameField = refPropType.getNameProperty();
            numberField = refPropType.getNumberProperty();
            // A base data type with neither a name nor a number property falls back to the id
            // format, whatever format was requested.
            if (HRStringUtils.isEmpty(nameField) && HRStringUtils.isEmpty(numberField)) {
                baseinfoformat = "id";
            }
        }
        // baseinfoformat must not be null, since a string switch on null throws. An unknown value
        // leaves every import prop empty, and apart from a possible ext_ column the result is
        // empty.
        switch (baseinfoformat) {
            case "number":
                imptPropNumber = numberField;
                // The number format also adds a name column unless both point to the same field,
                // compared without case. With "number" and "name" this gives two columns, number
                // first.
                if (!numberField.equalsIgnoreCase(nameField)) {
                    imptPropName = nameField;
                }
                break;
            case "name":
                imptPropName = nameField;
                break;
            // number_name produces a single column keyed by the control key itself, which holds
            // both values in one cell.
            case "number_name":
                imptProp = "number_name";
                break;
            case "id":
                imptPropId = "id";
                break;
            default:
                break;
        }
        IDataEntityProperty refprop;
        Map<String, String> attr;
        String text;
        if (HRStringUtils.isNotEmpty(imptPropNumber)) {
            refprop = (IDataEntityProperty)properties.get(imptPropNumber);
            // computeIfAbsent already stores the new map under "number", so the later put only
            // stores the same object again.
            attr = ret.computeIfAbsent("number", (val) -> new HashMap(6));
            attr.put("name", control.getKey() + "."  +imptPropNumber);
            text = getDisplayName(refprop);
            if (isHrQueryBd) {
                // For HR person query controls, the header suffix comes from HRPersonUtil's column
                // names for the base entity id, not from the property's display name.
                text = (String)HRPersonUtil.getHRPersonColumnName(((IQueryProp)prop).getBaseEntityId()).get("number");
            } else if (isItemClassBd) {// 项目类别
                // Item-class controls append a localized "编码" suffix to tell the number column
                // apart from the name column.
                text = text + ResManager.loadKDString("编码", HiesEntryRes.EntryExcelCfgTplGenerator_14.resId(),
                    "hrmp-hies-multientry", new Object[0]);
            }
            // The header reads "<field display>.<sub display>".
            attr.put("text", bd.getProperty().getDisplayName().getLocaleValue() + '.' + text);
            ret.put("number", attr);
        }
        if (HRStringUtils.isNotEmpty(imptPropName)) {
            refprop = (IDataEntityProperty)properties.get(imptPropName);
            attr = ret.computeIfAbsent("name", (val) -> new HashMap(6));
            attr.put("name", control.getKey() + "."  +imptPropName);
            text = getDisplayName(refprop);
            if (isHrQueryBd) {
                text = (String)HRPersonUtil.getHRPersonColumnName(((IQueryProp)prop).getBaseEntityId()).get("name");
            } else if (isItemClassBd) {// 项目类别
                // The name column gets a localized "名称" suffix, the counterpart of the number
                // suffix.
                text = text + ResManager.loadKDString("名称", HiesEntryRes.EntryExcelCfgTplGenerator_15.resId(),
                    "hrmp-hies-multientry", new Object[0]);
            }
            attr.put("text", bd.getProperty().getDisplayName().getLocaleValue() + '.' + text);
            ret.put("name", attr);
        }
        if (HRStringUtils.isNotEmpty(imptProp)) {
            attr = Maps.newHashMapWithExpectedSize(2);
            attr.put("name", control.getKey());
            // 该行只有头部，单独给字段名称赋值
            attr.put("text", bd.getProperty().getDisplayName().getLocaleValue());
            ret.put("number_name", attr);
        }

        if (HRStringUtils.isNotEmpty(imptPropId)) {
            refprop = (IDataEntityProperty)properties.get("id");
            attr = ret.computeIfAbsent("id", (val) -> new HashMap(6));
            // The id column key uses the property name, not the control key as the other sub
            // columns do.
            attr.put("name", prop.getName() + '.' + imptPropId);
            // If the base data type has no id property, the header is just "id".
            attr.put("text", refprop != null ? getDisplayName(prop) + getDisplayName(refprop) : imptPropId);
            ret.put("id", attr);
        }

        // 组织等查询控件的附属信息字段单独加上
        if (isHrQueryBd && !HRPersonUtil.isHRPersonEmployeeEntity(refPropType.getName())) {
            String name = (String)HRPersonUtil.getEntityFieldNameMap().get(refPropType.getName());
            String key = (String)HRPersonUtil.entityFieldKeyMap.get(refPropType.getName());

            attr = ret.computeIfAbsent("ext_" + key, (val) -> new HashMap(6));
            attr.put("name", prop.getName() + '.' + key);
            attr.put("text", name);
            attr.put("key", key);
        }
        return ret;
    }


    // Falls back to an empty string for a null property and to the property name when no display
    // name is set.
    private static String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }

        LocaleString displayName = prop.getDisplayName();
        if (displayName == null) {
            return prop.getName();
        }
        return displayName.toString();
    }

    /**
     * description: 是否必填
     *
     * @param field
     * @return boolean
     */
    private static boolean isMustInput(IDataEntityProperty field) {
        if (field == null) {
            return false;
        }
        boolean result;
        // Checks the base data and reference bill types first. Any other property is cast to
        // FieldProp, so a type outside these four throws ClassCastException. Null returns false.
        if (field instanceof MulBasedataProp) {
            MulBasedataProp fieldProp = (MulBasedataProp)field;
            result = fieldProp.isMustInput();
        } else if (field instanceof BasedataProp) {
            BasedataProp fieldProp = (BasedataProp)field;
            result = fieldProp.isMustInput();
        } else if (field instanceof RefBillProp) {
            RefBillProp fieldProp = (RefBillProp)field;
            result = fieldProp.isMustInput();
        } else {
            FieldProp fieldProp = (FieldProp)field;
            result = fieldProp.isMustInput();
        }
        return result;
    }

    // Prefixes "*" for required fields. A multi-language field is marked only on its
    // current-language column: a required "Name.English" column gets "*" only when isCurrentLang
    // is true.
    private static String getFinallyFieldName(IDataEntityProperty field, String name, boolean isCurrentLang) {
        if (isMustInput(field)) {
            if (field instanceof MuliLangTextProp) {
                if (!isCurrentLang) {
                    return name;
                } else {
                    return "*" + name;
                }
            } else {
                return "*" + name;
            }
        }
        return name;
    }

    /**
     * description: 获取当前单据体的名称
     *
     * @param entryKey  当前单据体标识
     * @param dataModel 视图数据模型对象
     * @return String 单据体显示名称
     */
    public static String getEntryName(String entryKey, IDataModel dataModel) {
        // The entry key must name a property of the model. A caption whose text is empty falls
        // back to the entry key, and a missing caption falls back to a localized placeholder.
        LocaleString caption = dataModel.getProperty(entryKey).getDisplayName();
        if (caption != null) {
            return HRStringUtils.isEmpty(caption.toString()) ? entryKey : caption.getLocaleValue();
        } else {
            // 无单据体名称。
            return ResManager.loadKDString("无单据体名称。", HiesEntryRes.ExportEntryDataHelper_6.resId(),
                "hrmp-hies-multientry", new Object[0]);
        }
    }

    /**
     * description: 获取导出时行标题名称
     *
     * @param params
     * @return List<KeyValue>
     */
    public static List<KeyValue> getExpHeader(Map<String, Object> params, IFormView view, String defaultBaseinfoformat,
        Map<String, String> f7formatCfg) {
        // The entry key comes from hr_entryId, and the column layout comes from the user's saved
        // grid settings for that entry.
        String formId = (String)params.get("formId");
        String entryKey = getEntryKey(params);
        return initCaptions(formId, entryKey, view, getSettingFieldInfo(view, entryKey), defaultBaseinfoformat,
            f7formatCfg);
    }

    /**
     * description: 获取表单的行标题名称，excel顺序
     *
     * @param formId      表单标识
     * @param entryKey    当前单据体标识
     * @param defaultBaseinfoformat
     * @param f7formatCfg
     * @return List<KeyValue>
     */
    private static List<KeyValue> initCaptions(String formId, String entryKey, IFormView view, Map fieldMap,
        String defaultBaseinfoformat, Map<String, String> f7formatCfg) {

        List<KeyValue> captions = new ArrayList<>();
        // The counter starts at -1, so the id column created next gets index 0 and each later
        // column gets the next number.
        AtomicInteger columnIndex = new AtomicInteger(-1);
        // 处理内码
        FieldHeaderWriterFormat idFormat = new FieldHeaderWriterFormat();
        // Builds a three-line cell comment for the id column: what the id identifies, that it is
        // filled only when updating rows, and how to export it.
        StringBuilder builder = new StringBuilder(ResManager.loadKDString(
            "1.内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；", HiesEntryRes.ExportEntryDataHelper_0.resId(),
            "hrmp-hies-multientry", new Object[0]));
        builder.append('\n');
        builder.append(ResManager.loadKDString("2.如需更新分录信息，请填写内码；新增分录，无需填写；",
            HiesEntryRes.ExportEntryDataHelper_3.resId(), "hrmp-hies-multientry", new Object[0]));
        builder.append('\n');
        builder.append(ResManager.loadKDString("3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。",
            HiesEntryRes.ExportEntryDataHelper_4.resId(), "hrmp-hies-multientry", new Object[0]));
        idFormat.setComment(builder.toString());
        // The id column key is "<entryKey>_id".
        KeyValue primaryKV =
            new KeyValue(entryKey + "_id", ResManager.loadKDString("内码", HiesEntryRes.ExportEntryDataHelper_2.resId(),
                "hrmp-hies-multientry", new Object[0]), new Object[] {idFormat}, columnIndex.incrementAndGet());
        captions.add(primaryKV);

        // Without saved cwg settings only the id column is returned, and handleDefaultTips is not
        // run.
        JSONArray cwgNames = (JSONArray)fieldMap.get("cwg");
        if (cwgNames == null) {
            return captions;
        }
        JSONObject cwgNameJsonObject;
        for (Object cwgName : cwgNames) {
            cwgNameJsonObject = (JSONObject)cwgName;
            String colId = cwgNameJsonObject.getString("colId");
            Object children = cwgNameJsonObject.get("children"); // 有合并列的情况
            // An entry with children is a merged column group and is handled recursively instead
            // of as a single field.
            if (children != null) {
                dealChildCaptions(view, defaultBaseinfoformat, f7formatCfg, captions, columnIndex, cwgNameJsonObject);
                continue;
            }
            Control control = view.getControl(colId);
            if (ObjectUtils.isEmpty(control)) {
                LOGGER.error("ControlAp_is_null,getFieldCation_columnIndex=" + columnIndex.get());
                continue;
            }
            // Invisible controls are skipped without using up a column index.
            if (control.isInvisible()) {
                continue;
            }
            String baseinfoformat;
            // A per-column entry in f7formatCfg overrides the default base data format; with no
            // config map, every column uses the default.
            if (f7formatCfg == null) {
                baseinfoformat = defaultBaseinfoformat;
            }else {
                baseinfoformat = f7formatCfg.getOrDefault(colId, defaultBaseinfoformat);
            }

            getFieldCation(captions, columnIndex, view, control, baseinfoformat);
        }

        // Tips are added only after every caption exists, so a configured tip or generated hint
        // never replaces a comment already set, such as the id column's.
        handleDefaultTips(formId, entryKey, defaultBaseinfoformat, f7formatCfg, captions);

        return captions;
    }

    private static void handleDefaultTips(String formId, String entryKey, String defaultBaseinfoformat,
        Map<String, String> f7formatCfg, List<KeyValue> captions) {
        // entryKey must be an entity of the form, or entityType is null and the property lookup
        // below fails.
        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(formId);
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(formId);
        Map<String, EntityType> allEntities = mianEntityType.getAllEntities();
        EntityType entityType = allEntities.get(entryKey);
        // 表单全部控件提示信息
        Map<String, String> fieldTips = MethodUtil.getFieldTips(formId, false);
        // Only top-level captions are visited, so columns nested inside a merged group get no tip
        // here.
        for(KeyValue kv : captions){
            String colId = kv.getKey();
            String tip = fieldTips.get(colId);
            String baseinfoformat;
            if (f7formatCfg == null) {
                baseinfoformat = defaultBaseinfoformat;
            } else {
                baseinfoformat = f7formatCfg.getOrDefault(colId, defaultBaseinfoformat);
            }

            // Every caption built in this helper carries a FieldHeaderWriterFormat as its first
            // extend element.
            FieldHeaderWriterFormat format = (FieldHeaderWriterFormat)kv.getExtend()[0];
            // A tip configured for the form's control fills only an empty comment.
            if (tip != null && HRStringUtils.isBlank(format.getComment())) {
                format.setComment(tip);
            }
            DynamicProperty property = entityType.getProperty(colId);
            if (HRStringUtils.isBlank(format.getComment())) {
                // A tree entry's ".pid" column holds the parent row id and gets a fixed hint.
                if (entityType instanceof TreeEntryType && colId.endsWith(".pid")) {
                    format.setComment(ResManager.loadKDString("上级内码", HiesEntryRes.EntryExcelCfgTplGenerator_7.resId(),
                        "hrmp-hies-multientry", new Object[0]));
                } else if (property instanceof TimeProp) {
                    String mask = ExcelStyleUtil.getMask(fieldApMap, property);
                    format.setComment(String.format(
                        ResManager.loadKDString("时间，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_8.resId(),
                            "hrmp-hies-multientry", new Object[0]), mask));
                } else if (property instanceof DateProp) {
                    String mask = ExcelStyleUtil.getMask(fieldApMap, property);
                    format.setComment(String.format(
                        ResManager.loadKDString("日期，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_9.resId(),
                            "hrmp-hies-multientry", new Object[0]), mask));
                } else if (property instanceof DateTimeProp) {
                    String mask = ExcelStyleUtil.getMask(fieldApMap, property);
                    format.setComment(String.format(
                        ResManager.loadKDString("日期时间，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_10.resId(),
                            "hrmp-hies-multientry", new Object[0]), mask));
                } else if (property instanceof MulComboProp) {
                    // Invisible options are removed from a copy, so the combo items held by the
                    // property are not changed. The visible names are joined with "、", followed by
                    // the rule for entering several values.
                    List<ValueMapItem> itemList = new ArrayList<>(((ComboProp)property).getComboItems());
                    Iterator<ValueMapItem> iterator = itemList.iterator();
                    while (iterator.hasNext()) {
                        ValueMapItem next =iterator.next();
                        if (!next.isItemVisible()) {
                            iterator.remove();
                        }
                    }

                    String[] itemDesc = new String[itemList.size()];
                    for (int index = 0; index < itemList.size(); index++) {
                        String name = itemList.get(index).getName().toString();
                        itemDesc[index] = name;
                    }
                    format.setComment(ResManager.loadKDString("可选项：", HiesEntryRes.EntryExcelCfgTplGenerator_11.resId(),
                        "hrmp-hies-multientry", new Object[0])
                        .concat(String.join("、", itemDesc)).concat(ResManager.loadKDString("填写多个值时用英文逗号分隔。",
                            HiesEntryRes.EntryExcelCfgTplGenerator_12.resId(), "hrmp-hies-multientry", new Object[0])));
                } else if (property instanceof BasedataProp && !(property instanceof ItemClassProp)) {
                    if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                        format.setComment(ResManager.loadKDString("请维护编码##名称，“编码”为需维护数据编码，“名称”为需维护数据的名称，两者用 “##”连接。",
                            HiesEntryRes.EntryExcelCfgTplGenerator_21.resId(), "hrmp-hies-multientry", new Object[0]));
                    }
                } else if (property instanceof MulBasedataProp) {
                    // Multi base data always gets a hint: the "number##name" rule plus comma
                    // separation in number_name format, and only the comma rule otherwise.
                    if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                        format.setComment(ResManager.loadKDString(
                            "请维护编码##名称，“编码”为需维护数据编码，“名称”为需维护数据的名称，两者用 “##”连接。多个基础资料请用英文逗号分隔。",
                            HiesEntryRes.EntryExcelCfgTplGenerator_22.resId(), "hrmp-hies-multientry", new Object[0]));
                    } else {
                        format.setComment(ResManager.loadKDString("填写多个值时用英文逗号分隔。",
                            HiesEntryRes.EntryExcelCfgTplGenerator_23.resId(), "hrmp-hies-multientry", new Object[0]));
                    }
                }
            } else {
                // When a comment already exists, the format hint is put in front of it, separated
                // by a newline. For example, "hint\nconfigured tip".
                if (property instanceof BasedataProp && !(property instanceof ItemClassProp)) {
                    if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                        StringBuilder sb = new StringBuilder(
                            ResManager.loadKDString("请维护编码##名称，“编码”为需维护数据编码，“名称”为需维护数据的名称，两者用 “##”连接。",
                                HiesEntryRes.EntryExcelCfgTplGenerator_21.resId(), "hrmp-hies-multientry", new Object[0]));
                        sb.append("\n");
                        sb.append(format.getComment());
                        format.setComment(sb.toString());
                    }
                } else if (property instanceof MulBasedataProp) {
                    StringBuilder sb;
                    if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                        sb = new StringBuilder(ResManager.loadKDString(
                            "请维护编码##名称，“编码”为需维护数据编码，“名称”为需维护数据的名称，两者用 “##”连接。多个基础资料请用英文逗号分隔。",
                            HiesEntryRes.EntryExcelCfgTplGenerator_22.resId(), "hrmp-hies-multientry", new Object[0]));
                    } else {
                        sb = new StringBuilder(ResManager.loadKDString("填写多个值时用英文逗号分隔。",
                            HiesEntryRes.EntryExcelCfgTplGenerator_23.resId(), "hrmp-hies-multientry", new Object[0]));
                    }
                    sb.append("\n");
                    sb.append(format.getComment());
                    format.setComment(sb.toString());
                }
            }
        }
    }


    /**
     * description: 处理合并列的表头信息
     * @param view
     * @param defaultBaseinfoformat
     * @param f7formatCfg
     * @param captions
     * @param columnIndex
     * @param cwgNameJsonObject
     */
    private static void dealChildCaptions(IFormView view, String defaultBaseinfoformat, Map<String, String> f7formatCfg, List<KeyValue> captions,
        AtomicInteger columnIndex, JSONObject cwgNameJsonObject) {
        String colId = cwgNameJsonObject.getString("colId");
        String name = cwgNameJsonObject.getString("name");
        JSONArray children = (JSONArray) cwgNameJsonObject.get("children");
        // 父表头的值为一个KeyValue，其中存放子表头列表
        List<KeyValue> subCaptions = Lists.newArrayListWithExpectedSize(16);
        // The group takes the next index and the counter is moved back, so the group's first
        // visible child reuses the same index. With the counter at 2, the group gets 3 and the
        // first child also gets 3.
        int index = columnIndex.incrementAndGet();
        KeyValue kv = new KeyValue(colId, new KeyValue(name, subCaptions, index),
            new Object[] {new FieldHeaderWriterFormat()}, index);
        captions.add(kv);
        columnIndex.decrementAndGet();
        for (Object item : children) {
            JSONObject childJson = (JSONObject)item;
            String colId2 = childJson.getString("colId");
            Control control = view.getControl(colId2);
            // A nested group must itself resolve to a visible control, or all of its children are
            // skipped.
            if (ObjectUtils.isEmpty(control)) {
                LOGGER.error("ControlAp_is_null,getFieldCation_columnIndex=" + columnIndex.get());
                continue;
            }
            if(control.isInvisible()) {
                continue;
            }
            Object nextLevelChildren = childJson.get("children");
            if (nextLevelChildren != null) {
                // Nested groups are added to this group's subCaptions, so the nesting in the
                // settings is kept in the header.
                dealChildCaptions(view, defaultBaseinfoformat, f7formatCfg,subCaptions, columnIndex, childJson);
                continue;
            }
            String baseinfoformat;
            if (f7formatCfg == null) {
                baseinfoformat = defaultBaseinfoformat;
            } else {
                baseinfoformat = f7formatCfg.getOrDefault(colId2, defaultBaseinfoformat);
            }
            getFieldCation(subCaptions, columnIndex, view, control, baseinfoformat);
        }
    }

    /**
     * description: 根据父实体标识和单据体标识，获取匹配单据体的主键字段
     * @param entityId 父实体标识
     * @param entryKey 单据体标识
     * @return java.util.Map.Entry<java.lang.String, kd.bos.dataentity.metadata.IDataEntityProperty>
     */
    public static Entry<String, IDataEntityProperty> getEntryBoidEntityProperty(String entityId, String entryKey) {
        // Returns null when the entry is not part of the entity or has no fields.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        EntityType entryEntityType = (EntityType)dataEntityType.getAllEntities().getOrDefault(entryKey, null);
        if (ObjectUtils.isEmpty(entryEntityType)) {
            return null;
        }
        Map<String, IDataEntityProperty> fields = entryEntityType.getFields();
        if (MapUtils.isEmpty(fields)) {
            return null;
        }
        // Picks the first field whose key starts with "entryboid"; if several match, the winner
        // depends on the iteration order of the fields map.
        Optional<Entry<String, IDataEntityProperty>> findFirstEntryBoidKey =
            fields.entrySet().stream().filter(item -> item.getKey().startsWith("entryboid")).findFirst();
        if (findFirstEntryBoidKey.isPresent()) {
            return findFirstEntryBoidKey.get();
        }
        return null;
    }

    // 获取当前用户定制的单据体单元格及单元格组字段标识
    private static Map<String, Object> getSettingFieldInfo(IFormView currView, String entryKey) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(6);
        FormShowParameter showParameter = currView.getFormShowParameter();
        String settingkey = showParameter.getShowParameter().getSettingKey();
        // The request user id must be numeric, because it is parsed as a long.
        String json = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), settingkey);
        if (HRStringUtils.isEmpty(json)) {
            LOGGER.info("getSettingFieldInfo_json is null");
            return map;
        }
        JSONObject settings = JSON.parseObject(json);
        settings = settings.getJSONObject(entryKey);
        if (ObjectUtils.isEmpty(settings)) {
            return map;
        }
        JSONArray csJsonArray = settings.getJSONArray("cs");
        if (ObjectUtils.isNotEmpty(csJsonArray)) {
            // 去除单据体中的序号列
            csJsonArray.removeIf(item -> {
                String colId = (String)item;
                return "seq".equalsIgnoreCase(colId);
            });
        }
        // 单元格组
        JSONArray cwgJsonArray = settings.getJSONArray("cwg");
        if (ObjectUtils.isNotEmpty(cwgJsonArray)) {
            // 去除单据体中的序号列和操作列
            cwgJsonArray.removeIf(item -> {
                JSONObject obj = (JSONObject)item;
                String colId = obj.getString("colId");
                Control control = currView.getControl(obj.getString("colId"));

                // operationcolumn表示操作列，免去这个操作列。
                return control instanceof OperationColumn || "seq".equalsIgnoreCase(colId);
            });
        }

        JSONObject cvJsonobj = settings.getJSONObject("cv");
        if (ObjectUtils.isNotEmpty(cvJsonobj)) {
            // 去除单据体中的序号列及rk
            cvJsonobj.remove("seq");
            cvJsonobj.remove("rk");
        }
        // Any of the three values may be null when the settings lack that part, and callers check
        // for that.
        map.put("cs", csJsonArray);
        map.put("cwg", cwgJsonArray);
        map.put("cv", cvJsonobj);
        return map;
    }

    /**
    * description: 获取单据体中基础资料字段关联的原始字段名称，组织附属信息需要单独处理
    *
    * @param view
    * @param entryKeys
    * @return
    */
    public static Map<String, Map<String, Map<String, Object>>> getEntryBdMainProp(IFormView view,
        String... entryKeys) {
        // Returns one result per entry key, each built by the single-entry overload; a repeated
        // key simply overwrites its earlier result.
        Map<String, Map<String, Map<String, Object>>> result = Maps.newHashMapWithExpectedSize(entryKeys.length);
        for (String entryKey : entryKeys) {
            result.put(entryKey, getEntryBdMainProp(view, entryKey));
        }
        return result;
    }

    /**
     * description: 获取单据体中基础资料字段关联的原始字段名称
     *
     * @param view
     * @param entryKey
     * @return
     */
    public static Map<String, Map<String, Object>> getEntryBdMainProp(IFormView view, String entryKey) {
        // Maps each base data field of the entry, by property name, to the main property
        // information of its base data type.
        Map<String, Map<String, Object>> fieldMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, IDataEntityProperty> currentEntryField = getEntryAllField(view, entryKey);
        Iterator<Entry<String, IDataEntityProperty>> iterator = currentEntryField.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, IDataEntityProperty> next = iterator.next();
            IDataEntityProperty fldProperty = next.getValue();
            Map<String, Object> bdMainProp = null; // 基础资料原始字段信息
            // Every query property gets the same HR person column ids, whatever entity it points
            // to.
            if (fldProperty instanceof IQueryProp) {
                bdMainProp = HRPersonUtil.getHRPersonColumnId(); // 这里需要单独处理
            } else if (fldProperty instanceof IBasedataField && !(fldProperty instanceof FlexProp)) {
                BasedataEntityType type = (BasedataEntityType)((IBasedataField)fldProperty).getComplexType();
                bdMainProp = MethodUtil.getBdMainProp(type.getName());
            }
            if (bdMainProp != null) {
                fieldMap.put(fldProperty.getName(), bdMainProp);
            }
        }
        return fieldMap;
    }

    /**
     * description: 获取单据体中全部的字段
     *
     * @param view
     * @param entryKeys
     * @return
     */
    public static Map<String, Map<String, IDataEntityProperty>> getEntryAllField(IFormView view, String... entryKeys) {
        // One field map per entry key; a repeated key simply overwrites its earlier result.
        Map<String, Map<String, IDataEntityProperty>> entryFields = Maps.newHashMapWithExpectedSize(16);
        for (String entryKey : entryKeys) {
            Map<String, IDataEntityProperty> item = getEntryAllField(view, entryKey);
            entryFields.put(entryKey, item);
        }
        return entryFields;
    }

    /**
     * description: 获取单据体中全部的字段
     *
     * @param view
     * @param entryKey
     * @return
     */
    public static Map<String, IDataEntityProperty> getEntryAllField(IFormView view, String entryKey) {
        // Starts from all fields of the entry entity, then adds fields for the user's customized
        // cs and cv columns. fields is a HashMap, so the result carries no column order. The entry
        // key must be an entity of the view's main entity.
        Map<String, IDataEntityProperty> fields = Maps.newHashMapWithExpectedSize(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(view.getEntityId());
        EntityType entityType = (EntityType)mainEntityType.getAllEntities().get(entryKey);
        fields.putAll(entityType.getFields());
        // 先拿到定制的顺序
        Map<String, Object> fieldMap = getSettingFieldInfo(view, entryKey);
        if (ObjectUtils.isEmpty(fieldMap)) {
            return fields;
        }
        JSONArray csNames = (JSONArray)fieldMap.get("cs");
        if (ObjectUtils.isNotEmpty(csNames)) {
            // Every cs column is passed to addField, which may replace a property already taken
            // from the entity.
            for (Object csName : csNames) {
                String colId = (String)csName;
                addField(fields, view, colId, entityType);
            }
        }
        JSONObject cvNames = (JSONObject)fieldMap.get("cv");
        if (ObjectUtils.isNotEmpty(cvNames)) {
            Iterator<Map.Entry<String, Object>> iterator = cvNames.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> next = iterator.next();
                String colId = next.getKey();
                // cv columns are added only when their key is not present yet.
                if (!fields.containsKey(colId)) {
                    addField(fields, view, colId, entityType);
                }
            }
        }

        return fields;
    }

    /**
    * description: 添加字段
    *
    * @param fields
    * @param view
    * @param colId
    * @param entityType
    */
    private static void addField(Map<String,IDataEntityProperty> fields, IFormView view, String colId, EntityType entityType) {
        // Columns without a control, BasedataPropEdit columns and any control that is not a
        // FieldEdit are ignored.
        Control control = view.getControl(colId);
        if (control == null) {
            return;
        }
        if(control instanceof BasedataPropEdit) {
            return;
        }
        if(!(control instanceof FieldEdit)) {
            return;
        }


        Map<String, IDataEntityProperty> entityTypeFields = entityType.getFields();
        IDataEntityProperty property = entityTypeFields.get(colId);
        if (property == null) {
            FieldEdit fieldEdit = (FieldEdit)control;
            property = fieldEdit.getProperty();
        }
        DateRangeEdit dr;
        TimeRangeEdit tr;
        // Range controls store their start and end keys, not the control's own key. If the entry
        // has no field for a key, the control's property is stored under it.
        if(control instanceof DateRangeEdit) {
            dr = (DateRangeEdit)control;
            IDataEntityProperty property1 = entityTypeFields.get(dr.getStartDateFieldKey());
            if (property1 != null) {
                fields.put(dr.getStartDateFieldKey(), property1);
            } else {
                fields.put(dr.getStartDateFieldKey(), property);
            }

            IDataEntityProperty property2 = entityTypeFields.get(dr.getEndDateFieldKey());
            if (property2 != null) {
                fields.put(dr.getEndDateFieldKey(), property2);
            } else {
                fields.put(dr.getEndDateFieldKey(), property);
            }
        } else if (control instanceof TimeRangeEdit) {
            tr = (TimeRangeEdit)control;
            IDataEntityProperty property1 = entityTypeFields.get(tr.getStartDateFieldKey());
            if (property1 != null) {
                fields.put(tr.getStartDateFieldKey(), property1);
            } else {
                fields.put(tr.getStartDateFieldKey(), property);
            }
            IDataEntityProperty property2 = entityTypeFields.get(tr.getEndDateFieldKey());
            if (property2 != null) {
                fields.put(tr.getEndDateFieldKey(), property2);
            } else {
                fields.put(tr.getEndDateFieldKey(), property);
            }
        } else {
            fields.put(colId,property);
        }
    }

    /**
     * description: 表格标题
     *
     * @param caption     标题文本
     * @param cellStyle   单元格样式
     * @param sxssfSheet  excel对象
     * @param dataRow     当前行
     * @param columnIndex 列号
     * @return SXSSFCell
     */
    public static SXSSFCell creatHeaderCell(String caption, CellStyle cellStyle, SXSSFSheet sxssfSheet,
        SXSSFRow dataRow, int columnIndex) {
        // colWidth stays 0, so the width is min(256 * max(len, 8) * 2, 30720) in POI's
        // 1/256-character units. A 5-character caption gives 4096, a 20-character one gives 10240,
        // and a 70-character one is capped at 30720.
        int colWidth = 0;
        // 创建标题行的单元格
        SXSSFCell cell = EntryExcelGenerateHelper.createCell(dataRow, columnIndex, cellStyle);
        cell.setCellValue(caption);
        sxssfSheet.setColumnWidth(columnIndex,
            Math.min(256 * Math.max(colWidth / 8, Math.max(caption.length(), 8)) * 2, 30 * 1024));
        return cell;
    }

    /**
     * description: 获取业务唯一字段
     *
     * @param tpl
     * @return java.util.Map<java.lang.String, java.util.List < java.lang.String>>
     */
    public static Map<String, List<String>> getUniqueFieldsMap(DynamicObject tpl) {
        // Reads the template's entrylist rows and maps each row's entrynumber to its
        // comma-separated entryuniqueval fields. A repeated entrynumber keeps the last row's list.
        DynamicObjectCollection entryDyns = tpl.getDynamicObjectCollection("entrylist");
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(entryDyns.size());
        entryDyns.forEach(item -> {
            String fentryuniqueval = item.getString("entryuniqueval");
            String[] split = HRStringUtils.split(fentryuniqueval, true, ',');
            map.put(item.getString("entrynumber"), MethodUtil.arrayToList(split));
        });
        return map;
    }
}

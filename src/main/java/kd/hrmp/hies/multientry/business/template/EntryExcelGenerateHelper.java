/*
 * Turns the field values of entity rows into Excel cell text and cell styles for an entry export,
 * and sets default column styles on a streaming sheet. convertData finds the property by the first
 * segment of a column key and works out the currency precision. It then hands off to formatValue,
 * which branches on the property type to build a display string and a CellStyle from
 * ExportSheetStyle, then passes non-blank values through the sensitive-field rules. Cells travel
 * as maps keyed "val", "style", "seq" and, for numeric output, "isNumber". The caption helpers
 * walk nested KeyValue caption trees recursively: one counts leaf columns, the other gives each
 * leaf column a default style. All methods are static and hold no shared state.
 */
package kd.hrmp.hies.multientry.business.template;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.hies.common.util.ExportUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.multientry.common.util.EntryExportUtil;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * Stateless static helpers: the row formatting methods and the column-style methods share only
 * ExportSheetStyle lookups keyed by entity id and field name.
 */
public class EntryExcelGenerateHelper {

    private static final Log log = LogFactory.getLog(EntryExcelGenerateHelper.class);

    /**
     * Decides whether a formatted value should be left out of the cell: a null or empty string
     * always counts as empty, and for a DecimalProp a value that parses to zero also counts when
     * the field's zero-show setting is off. Every other property type with a non-empty value is
     * kept, including zeros of integer fields, whose zero handling happens in formatValue instead.
     */
    public static boolean isEmptyVal(IDataEntityProperty field, String val){
        if (HRStringUtils.isEmpty(val)){
            return true;
        }if (field instanceof DecimalProp && isZeroText(val)){
            DecimalProp decimalProp = (DecimalProp) field;
            if (!decimalProp.isZeroShow()){
                return true;
            }
        }
        return false;
    }

    private static boolean isZeroText(String val) {
        try {
            return Double.parseDouble(val) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 转换数据，将单元格数据封装为对象
     * @param obj 源数据
     * @param key 字段标识（键）
     * @param seq 导出字段顺序
     * @param properties 实体属性列表
     * @param styles 导出样式
     * @param fieldControlRules 字段控制规则
     * @param sensitiveArgs 敏感信息展示字段
     * @param entityId 实体标识
     * @param exportContext 导出上下文
     * @param userFormat 用户格式
     * @return 单元格内容
     * @throws ParseException
     */
    public static Map<String, Object> convertData(
            DynamicObject obj, String key, int seq,
            DataEntityPropertyCollection properties,
            ExportSheetStyle styles, FieldControlRules fieldControlRules,
            SensitiveArgs sensitiveArgs, String entityId,
            EntryExportContext exportContext, FormatObject userFormat)
            throws ParseException {
        // The cell map starts as a blank cell with the column's text style, so every early return
        // still gives the writer a style and a sequence number.
        Map<String, Object> cell = Maps.newHashMapWithExpectedSize(3);

        // 获取属性
        IDataEntityProperty field;
        // For dotted keys such as "org.name", the property is looked up by the first segment,
        // "org", because the collection holds only top-level properties.
        String levelOneKey = key;
        if (key.contains(".")) {
            levelOneKey = key.substring(0, key.indexOf('.'));
            field = (IDataEntityProperty)properties.get(levelOneKey);
        } else {
            field = (IDataEntityProperty)properties.get(key);
        }
        CellStyle style = styles.getContentTextStyle(entityId, levelOneKey);
        cell.put("val", "");
        cell.put("style", style);
        cell.put("seq", seq);
        // HR person query fields get their ".name"/".number" suffix rewritten to the real source
        // field before the existence check and formatting.
        if (field instanceof IQueryProp) {
            key = getHrPersonFieldKey(key, field);
        }
        // Keys ending in "_id" pass even when their first segment is not a property, because
        // formatValue reads ids straight from the row.
        if (!properties.containsKey(levelOneKey) && !key.endsWith("_id")) {
            return cell;
        }

        // 获取精度
        CurrencyFormatObject currencyFormat = userFormat.getCurrencyFormat();
        int relScale = currencyFormat.getMinimumFractionDigits();
        // PriceProp is tested before AmountProp, so a price field always takes "priceprecision"
        // and never reaches the amount branch.
        if (field instanceof PriceProp) {
            String controlPropName = ((DecimalProp) field).getControlPropName();
            if (properties.containsKey(controlPropName)) {
                DynamicObject currencyDyn = obj.getDynamicObject(controlPropName);
                if (ObjectUtils.isNotEmpty(currencyDyn)) {
                    relScale = currencyDyn.getInt("priceprecision");
                }
            }
        } else if (field instanceof AmountProp) {
            String controlPropName = ((DecimalProp) field).getControlPropName();
            if (properties.containsKey(controlPropName)) {
                DynamicObject currencyDyn = obj.getDynamicObject(controlPropName);
                if (ObjectUtils.isNotEmpty(currencyDyn)) {
                    relScale = currencyDyn.getInt("amtprecision");
                }
            }
        }

        // 格式化数据
        Map<String, Object> formatted = formatValue(styles, entityId, exportContext, fieldControlRules, sensitiveArgs, obj, field, key, relScale);
        formatted.put("seq", seq);
        if (!isEmptyVal(field, (String) formatted.get("val"))) {
            cell = formatted;
        } else {
            cell.put("style", formatted.get("style"));
        }
        return cell;
    }

    /**
     * 获取人员基础信息字段的查询key，将名称、编号映射为对应的来源字段
     *
     * @param key
     * @param prop
     * @return
     */
    public static String getHrPersonFieldKey(String key, Object prop) {
        // The caller passes only IQueryProp fields, so this cast relies on that precondition.
        String baseEntityId = ((IQueryProp)prop).getBaseEntityId();
        if (HRPersonUtil.isHRPersonEntity(baseEntityId)) {
            String[] split = key.split("\\.");
            if (split.length < 2) {
                return key;
            }
            Map<String, Object> hrPersonColumnId = HRPersonUtil.getHRPersonColumnId();
            // 名称、编号对应的来源字段
            Map<String, String> sourceField = HRPersonUtil.getHRPersonQuerySourceField(baseEntityId);
            if (hrPersonColumnId.get("name").toString().equalsIgnoreCase(split[1])) {
                key = split[0] + '.' + sourceField.get("name");
            } else if (hrPersonColumnId.get("number").toString().equalsIgnoreCase(split[1])) {
                key = split[0] + '.' + sourceField.get("number");
            }
        }
        return key;
    }

    /**
     * 格式化值
     * @param exportSheetStyle
     * @param entityId
     * @param exportContext
     * @param fieldControlRules
     * @param sensitiveArgs
     * @param obj
     * @param field
     * @param key
     * @param relScale
     * @return
     * @throws ParseException
     */
    public static Map<String, Object> formatValue(ExportSheetStyle exportSheetStyle, String entityId, EntryExportContext exportContext,
                                                  FieldControlRules fieldControlRules, SensitiveArgs sensitiveArgs,
                                                  DynamicObject obj, IDataEntityProperty field, String key, int relScale) throws ParseException {
        CellStyle style;
        String val = "";
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        // fieldName is the first key segment; all style and format lookups in ExportSheetStyle are
        // keyed by it rather than by the full key.
        String fieldName = key;
        int index = fieldName.indexOf('.');
        if (index > 0) {
            fieldName = fieldName.substring(0, index);
        }
        // Id columns: the row's own "id" is used when the row has one; otherwise every underscore
        // becomes a dot, so "org_id" reads "org.id". Ids of zero or below leave the value empty.
        if (key.endsWith("_id")) {
            style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
            String tmpId = "id";
            if (!obj.containsProperty(tmpId)) {
                tmpId = key.replace("_", ".");
            }
            long id = obj.getLong(tmpId);
            if (id > 0) {
                val = String.valueOf(id);
            }
        } else {
            // Referenced bills are shown by their "billno"; a missing bill leaves the value empty.
            if (field instanceof RefBillProp) {
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                DynamicObject bill = obj.getDynamicObject(field);
                if (bill != null) {
                    val = bill.getString("billno");
                }
            } else if (field instanceof BasedataProp) {
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);

                // The base data display format (for example name, number or both) is set per
                // export column in the export context, keyed by the first key segment.
                String baseinfoformat =
                        EntryExportUtil.getF7ExptBaseDataFormat(exportContext, MethodUtil.getLevelOneKey(key));

                DynamicObject dynamicObject = (DynamicObject)obj.get(MethodUtil.getLevelOneKey(key));
                if (dynamicObject != null) {
                    val = ExportUtil.assembleBasedataDisplayName(dynamicObject, baseinfoformat, key);
                }
            } else if (field instanceof MulBasedataProp) {
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                String baseinfoformat =
                        EntryExportUtil.getF7ExptBaseDataFormat(exportContext, MethodUtil.getLevelOneKey(key));
                // Each element of a multi-select base data collection holds the referenced object
                // at property index 1; null references are skipped and the names are joined with
                // commas.
                Object dataObj = obj.get(MethodUtil.getLevelOneKey(key));
                MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection)dataObj;
                List<String> temp = new ArrayList<>(dynamicObjects.size());
                for (DynamicObject dy : dynamicObjects) {
                    DynamicObject dynamicObject = (DynamicObject)dy.get(1);
                    if (dynamicObject == null) {
                        continue;
                    }
                    temp.add(ExportUtil.assembleBasedataDisplayName(dynamicObject, baseinfoformat, key));
                }
                val = String.join(",", temp);
            } else if (field instanceof ComboProp) {
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                // Combo values are stored as comma-separated item values so that multi-select
                // combos translate each value to its localized item name; e.g. "A,B" becomes the
                // two names joined with a comma.
                Map<String, String> kvMap = getComboKeyValue(field);
                String tempval = obj.getString(key);
                if (HRStringUtils.isNotEmpty(tempval)) {
                    String[] split = HRStringUtils.split(tempval, true, new char[]{','});
                    for (int i = 0; i < split.length; i++) {
                        // 如果为多选，则翻译多个
                        split[i] = kvMap.get(split[i]);
                    }
                    val = String.join(",", split);
                }
            } else if (field instanceof TimeProp) {
                // Time fields store seconds since midnight; the value is rendered as HH:mm:ss and
                // then reformatted with the time style's data format. A negative value gives null,
                // which skips the reformatting and leaves the value null.
                style = exportSheetStyle.getContentTimeStyle(entityId, fieldName);
                val = formatTimeStr(obj.getInt(key));
                if (HRStringUtils.isNotEmpty(val)) {
                    val = HRDateTimeUtils.format(
                            new SimpleDateFormat("HH:mm:ss").parse(formatTimeStr(obj.getInt(key))),
                            style.getDataFormatString());
                }
            } else if (field instanceof IntegerProp || field instanceof BigIntProp) {
                if (field instanceof BasedataProp) {
                    style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                    val = obj.get(key).toString();
                } else {
                    // Integer fields: zero becomes empty unless the field shows zeros, and
                    // "isZero" is always passed as "N" to the style lookup.
                    FieldProp fieldProp = (FieldProp) field;
                    String tempval = String.valueOf(obj.get(key));
                    boolean isZero = "0".equals(tempval);
                    Map<String, Object> dataMap = Maps.newHashMap();
                    dataMap.put("isZero", "N");
                    style = exportSheetStyle.getContentDecimalStyle(entityId, fieldName, dataMap);
                    boolean zeroShow = fieldProp.isZeroShow();
                    if (zeroShow || !"0".equals(tempval)) {
                        val = tempval;
                    }
                    // Integers too long for Excel numbers are written as text; "General" and
                    // "#,##0" become "#" so the digits come out plain without grouping or
                    // scientific notation.
                    boolean decimalTooBig = ListDataExporter.isDecimalTooBig(val);
                    if (decimalTooBig) {
                        // 超长整数以文本输出
                        String dataFormatString = style.getDataFormatString();
                        if ("General".equals(dataFormatString)) {
                            dataFormatString = "#";
                        }
                        if (dataFormatString.equals("#,##0")) {
                            dataFormatString = "#";
                        }
                        style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                        val = exportSheetStyle.parseDecimal(dataFormatString, new BigDecimal(val));
                    } else {
                        // With a display format the value is formatted as text, with zero left as
                        // "0". Without one the raw digits are kept and flagged "isNumber" so the
                        // writer can store a numeric cell.
                        String displayFormatString = exportSheetStyle.getDisplayFormatString(entityId, fieldName);
                        boolean displayFormatStrExist = HRStringUtils.isNotBlank(displayFormatString);
                        if (displayFormatStrExist) {
                            if (!isZero) {
                                val = exportSheetStyle.parseDecimal(displayFormatString, new BigDecimal(val));
                            }
                        } else {
                            map.put("isNumber", "Y");
                        }
                    }
                }
            } else if (field instanceof DecimalProp) {
                DecimalProp decimalProp = (DecimalProp) field;
                // A null decimal is the only case that yields an empty cell here; a stored zero
                // still goes through formatting, and hiding it is left to isEmptyVal in
                // convertData.
                BigDecimal dataVal = (BigDecimal)obj.get(key);
                boolean isZero;
                boolean showEmpty = false;
                if(dataVal == null){
                    isZero = true;
                    showEmpty = true;
                }else{
                    // stripTrailingZeros turns values such as 0.00 into "0", so any scale of zero
                    // is detected.
                    isZero = "0".equals(dataVal.stripTrailingZeros().toString());
                }
                Map<String, Object> dataMap = Maps.newHashMap();
                dataMap.put("isZero", "N");
                //金额与单价保留币种或基准币默认一致的精度
                int scale = 0;
                if (field instanceof AmountProp || field instanceof PriceProp) {
                    scale = relScale;
                } else {
                    scale = decimalProp.getScale();
                }
                dataMap.put("scale", scale);

                String displayFormatString = exportSheetStyle.getDisplayFormatString(entityId, fieldName);
                boolean displayFormatStrExist = HRStringUtils.isNotBlank(displayFormatString);
                style = exportSheetStyle.getContentDecimalStyle(entityId, fieldName, dataMap);
                if(isZero && showEmpty){ //空值
                    val = "";
                }else{
                    if(displayFormatStrExist){
                        // 设置精度
                        int dotInx = displayFormatString.indexOf(".");
                        if (dotInx < 0) {
                            // 整数精度取自设置的精度，而不是格式
                            displayFormatString = displayFormatString.concat(".00").replaceAll("\\.00", scale > 0 ? String.format(".%0" + scale + "d", 0) : "");
                        }else{
                            int length = displayFormatString.length();
                            int scaleCur = length - dotInx - 1; // 后端精度，用字符串长度
                            if(scaleCur > scale){
                                displayFormatString = displayFormatString.substring(0, length-(scaleCur-scale));
                            }
                        }
                        String parseDecimalVal = exportSheetStyle.parseDecimal(displayFormatString, dataVal);
                        // A result beginning ".0", such as ".05", gets a leading zero so it reads
                        // "0.05".
                        if(parseDecimalVal.startsWith(".0")){parseDecimalVal="0"+parseDecimalVal;}
                        // When the field hides trailing zeros and the text has a point, trailing
                        // zeros are stripped and a bare point is dropped, e.g. "2.500" becomes
                        // "2.5" and "3.00" becomes "3".
                        if (exportSheetStyle.getNoDisplayScaleZero(entityId, fieldName) && (parseDecimalVal.indexOf(".")>0)) {
                            //去掉后面无用的零
                            parseDecimalVal = parseDecimalVal.replaceAll("0+?$", "");
                            //没有小数则去掉
                            parseDecimalVal = parseDecimalVal.replaceAll("[.]$", "");
                        }
                        val = parseDecimalVal;
                        // Percent formats are not stored as text: the cell is forced to a numeric
                        // decimal style and keeps the unrounded plain value, so the percentage
                        // comes from the cell style.
                        if (val.endsWith("%")) {
                            map.put("isNumber", "Y");
                            dataMap.put("forceNumberStyle", "Y");
                            style = exportSheetStyle.getContentDecimalStyle(entityId, fieldName, dataMap);
                            //保证数据原始精度
                            val = dataVal.toPlainString();
                        } else {
                            style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                        }
                    }else{
                        // Without a display format, oversized decimals become text; a leading
                        // "#,##0." pattern is cut to its "0." part, e.g. "#,##0.00" to "0.00", so
                        // no grouping separators appear in the text.
                        if (ListDataExporter.isDecimalTooBig(dataVal.toString())) {
                            String dataFormatString = style.getDataFormatString();
                            if(dataFormatString.startsWith("#,##0.")){
                                dataFormatString = dataFormatString.substring(4);
                            }
                            style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                            //保证数据原始精度
                            String parseDecimalVal = exportSheetStyle.parseDecimal(dataFormatString, dataVal);
                            if (exportSheetStyle.getNoDisplayScaleZero(entityId, fieldName) && (parseDecimalVal.indexOf(".")>0)) {
                                //去掉后面无用的零
                                parseDecimalVal = parseDecimalVal.replaceAll("0+?$", "");
                                //没有小数则去掉
                                parseDecimalVal = parseDecimalVal.replaceAll("[.]$", "");
                            }
                            val = parseDecimalVal;
                        } else {
                            // Normal decimals are rounded through the style's own format, then
                            // commas are removed and the result is parsed back to a BigDecimal, so
                            // the numeric cell holds the rounded value.
                            String parseDecimalVal = exportSheetStyle.parseDecimal(style.getDataFormatString(), dataVal);
                            dataVal = new BigDecimal(parseDecimalVal.replaceAll(",", ""));
                            // When trailing zeros are hidden and stripping lowers the scale, e.g.
                            // 1.50 at scale 2 becomes 1.5 at scale 1, the style is looked up again
                            // with the smaller scale so the cell does not pad the zeros back.
                            if (exportSheetStyle.getNoDisplayScaleZero(entityId, fieldName)) {
                                //去掉后面无用的零
                                dataVal = dataVal.stripTrailingZeros();
                                int scaleCur = dataVal.scale();
                                if(scaleCur < scale){
                                    dataMap.put("scale", scaleCur);
                                    style = exportSheetStyle.getContentDecimalStyle(entityId, fieldName, dataMap);
                                }
                            }
                            map.put("isNumber", "Y");
                            val = dataVal.toPlainString();
                        }
                    }
                }

            } else if (field instanceof MuliLangTextProp) {
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                val = obj.getString(key);
            } else if (field instanceof DateProp) {
                // Dates use the display format when one is set and become text; otherwise the date
                // style's own format is used.
                Date date = obj.getDate(key);
                String displayFormatString = exportSheetStyle.getDisplayFormatString(entityId, fieldName);
                boolean displayFormatStrExist = HRStringUtils.isNotBlank(displayFormatString);
                if (displayFormatStrExist) {
                    style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                    if (Objects.nonNull(date)) {
                        val = HRDateTimeUtils.format(obj.getDate(key), displayFormatString);
                    }
                } else {
                    style = exportSheetStyle.getContentDateStyle(entityId, fieldName);
                    if (Objects.nonNull(date)) {
                        val = HRDateTimeUtils.format(obj.getDate(key), style.getDataFormatString());
                    }
                }

                // A "yyyy" mask switches the cell to a decimal style with format "#" and flags it
                // numeric, so a year-only column holds a number rather than text.
                String mask = exportSheetStyle.getMask(entityId, fieldName);
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style =  exportSheetStyle.getContentDecimalStyle(entityId, fieldName, "#");
                    map.put("isNumber", "Y");
                }
            } else if (field instanceof DateTimeProp) {
                Date date = obj.getDate(key);
                // The date-time value passes through HIESUtil.tranExptDateTimeProp with the field
                // and the row before any formatting.
                date = HIESUtil.tranExptDateTimeProp(date, (DateTimeProp)field, obj);
                String displayFormatString = exportSheetStyle.getDisplayFormatString(entityId, fieldName);
                boolean displayFormatStrExist = HRStringUtils.isNotBlank(displayFormatString);
                if (displayFormatStrExist) {
                    style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                    if (Objects.nonNull(date)) {
                        val = HRDateTimeUtils.format(date, displayFormatString);
                    }
                } else {
                    style = exportSheetStyle.getContentDatetimeStyle(entityId, fieldName);
                    if (Objects.nonNull(date)) {
                        val = HRDateTimeUtils.format(date, style.getDataFormatString());
                    }
                }

                String mask = exportSheetStyle.getMask(entityId, fieldName);
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style =  exportSheetStyle.getContentDecimalStyle(entityId, fieldName, "#");
                    map.put("isNumber", "Y");
                }
            } else if (field instanceof BooleanProp) {
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                // Booleans are written as the localized yes or no strings; a null boolean counts
                // as false and gives the "no" text.
                val = Boolean.TRUE.equals(obj.getBoolean(key)) ? ResManager.loadKDString("是", HiesEntryRes.EntryExcelGenerateHelper_0.resId(), "hrmp-hies-multientry") : ResManager.loadKDString("否", HiesEntryRes.EntryExcelGenerateHelper_1.resId(), "hrmp-hies-multientry");
            }
            else {
                // All other property types fall back to the raw string value with the text style.
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                val = obj.getString(key);
            }
        }

        // Sensitive-field handling runs only on non-blank values, so empty cells skip the rule
        // lookup entirely.
        if (!HRStringUtils.isBlank(val)) {
            // 脱敏处理
            FieldControlRule fieldControlRule = null;
            // The main organization property comes from the form's entity type, and its id is read
            // only when this row's type has that property and it is set; otherwise 0 is passed to
            // the rule lookup.
            String mainOrg = exportContext.getFormView().getModel().getDataEntityType().getMainOrg();
            long mainOrgId = 0L;
            if (HRStringUtils.isNotBlank(mainOrg) && containsMainOrg(mainOrg, obj)) {
                mainOrgId = (long)obj.getDynamicObject(mainOrg).getPkValue();
            }
            fieldControlRule = SensitiveFiledUtil.getFieldControlRule(mainOrgId, fieldControlRules);
            boolean canExport = SensitiveFiledUtil.isCanExport(fieldControlRule, key);

            // tryDeSensitiveValue receives the key, the formatted value and a ListField bound to
            // the source property, and its returned value replaces val, so the style chosen above
            // stays in place.
            ListField listField = new ListField(key);
            listField.setSrcFieldProp(field);
            KeyValue kv = new KeyValue(key, val);
            val = (String)SensitiveFiledUtil.tryDeSensitiveValue(obj, kv, listField, val, canExport, sensitiveArgs, entityId);
            map.put("val", val);
        }
        map.put("style", style);
        map.put("val", val);
        return map;
    }

    /**
     * Both checks are needed: the row type must define the property before getDynamicObject is
     * called on it, and the referenced organization must be present to supply a primary key.
     */
    private static boolean containsMainOrg(String mainOrg, DynamicObject row) {
        IDataEntityType dataEntityType = row.getDataEntityType();
        return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
    }

    /**
     * 解析时间类型数据
     *
     * @param time 时间秒数
     * @return
     */
    private static String formatTimeStr(int time) {
        if (time < 0) {
            return null;
        }
        int second = time % 60;
        // The assignment inside the expression divides time in place, so each step works on the
        // quotient left by the step before.
        int minute = (time = time / 60) % 60;
        int hour = (time = time / 60) % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * 获取下拉字段key-value项
     *
     * @param field
     * @return
     */
    private static Map<String, String> getComboKeyValue(final IDataEntityProperty field) {
        final ComboProp comboProp = (ComboProp) field;
        final List<ValueMapItem> comboItems = comboProp.getComboItems();
        final Map<String, String> item = Maps.newHashMapWithExpectedSize(comboItems.size());
        for (final ValueMapItem comboItem : comboItems) {
            item.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
        }
        return item;
    }


    /**
     * 对导出描述进行遍历，并统计导出字段个数
     * @param captionList 导出字段描述
     * @return 导出字段个数
     */
    public static int statisticsColumnCount(List<KeyValue> captionList) {
        int totalCount = 0;
        for (int i = 0; i < captionList.size(); i++) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.getValue() instanceof KeyValue) {
                totalCount += statisticsColumnCount((List<KeyValue>)((KeyValue)colInfo.getValue()).getValue());
            } else {
                totalCount++;
            }
        }
        return totalCount;
    }

    // 创建单元格
    public static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }



    /**
     * Walks the caption tree the same way statisticsColumnCount does and gives every leaf column
     * its default style, so cells created later without a style still show the right format.
     */
    public static void setDefaultColumnStyle(SXSSFSheet sheet, List<KeyValue> captionList, String entityId, ExportSheetStyle exportSheetStyle) {
        for (int i = 0; i < captionList.size(); i++) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.getValue() instanceof KeyValue) {
                setDefaultColumnStyle(sheet, (List<KeyValue>)((KeyValue)colInfo.getValue()).getValue(), entityId, exportSheetStyle);
            } else {
                setDcStyle(sheet, colInfo, entityId, exportSheetStyle);
            }
        }
    }

    private static void setDcStyle(SXSSFSheet sheet, KeyValue colInfo, String mainEntityName, ExportSheetStyle exportSheetStyle) {
        // The first extend entry of each leaf caption must be a FieldHeaderWriterFormat; a column
        // with no property falls back to the plain text style.
        FieldHeaderWriterFormat format = (FieldHeaderWriterFormat)colInfo.getExtend()[0];
        IDataEntityProperty property = format.getProp();
        if (ObjectUtils.isEmpty(property)) {
            sheet.setDefaultColumnStyle(colInfo.getSeq(), exportSheetStyle.getTextStyle());
            return;
        }

        // Property names ending ".id" are rewritten to "_id" so the style lookups use the same
        // field names as the "_id" keys used in formatValue.
        String fieldName = property.getName();
        if (fieldName.endsWith(".id")) {
            fieldName = fieldName.replaceAll("\\.id", "_id");
        }
        // Date and date-time columns follow the same "yyyy" mask rule as formatValue, so the
        // column default matches the style given to each cell.
        if (property instanceof DateProp) {
            String mask = exportSheetStyle.getMask(mainEntityName, fieldName);
            if ("yyyy".equalsIgnoreCase(mask)) {
                sheet.setDefaultColumnStyle(colInfo.getSeq(), exportSheetStyle.getDefContentDecimalStyle(mainEntityName, fieldName, "#"));
            } else {
                sheet.setDefaultColumnStyle(colInfo.getSeq(), exportSheetStyle.getDefContentDateStyle(mainEntityName, fieldName));
            }
        } else if (property instanceof DateTimeProp) {
            String mask = exportSheetStyle.getMask(mainEntityName, fieldName);
            if ("yyyy".equalsIgnoreCase(mask)) {
                sheet.setDefaultColumnStyle(colInfo.getSeq(), exportSheetStyle.getDefContentDecimalStyle(mainEntityName, fieldName, "#"));
            } else {
                sheet.setDefaultColumnStyle(colInfo.getSeq(), exportSheetStyle.getDefContentDatetimeStyle(mainEntityName, fieldName));
            }
        } else if (property instanceof TimeProp) {
            sheet.setDefaultColumnStyle(colInfo.getSeq(), exportSheetStyle.getDateCusStyle("time", mainEntityName, fieldName));
        }  else if (property instanceof AmountProp) {
            Map<String, Object> dataMap = Maps.newHashMap();
            // 金额精度依赖于币种精度
            if (HRStringUtils.isNotEmpty(((DecimalProp)property).getControlPropName())) {
                dataMap.put("scale", ((DecimalProp)property).getScale());
            } else {
                // 如果没有依赖，则依赖默认
                FormatObject userFormatObj = FormatFactory.getFormat(RequestContext.get().getCurrUserId());
                CurrencyFormatObject currencyFormat = userFormatObj.getCurrencyFormat();
                dataMap.put("scale", currencyFormat.getMinimumFractionDigits());
            }
            sheet.setDefaultColumnStyle(colInfo.getSeq(), exportSheetStyle.getDefContentDecimalStyle(mainEntityName, fieldName, dataMap));
        } else if (property instanceof DecimalProp) {
            Map<String, Object> dataMap = Maps.newHashMap();
            dataMap.put("scale", ((DecimalProp)property).getScale());
            sheet.setDefaultColumnStyle(colInfo.getSeq(), exportSheetStyle.getDefContentDecimalStyle(mainEntityName, fieldName, dataMap));
        } else {
            sheet.setDefaultColumnStyle(colInfo.getSeq(), exportSheetStyle.getDefContentTextStyle(mainEntityName, fieldName));
        }
    }
}

/*
 * Shared base for entry import validators that builds the lookup key of a base-data value. The key
 * must match between a loaded DynamicObject (getDyPutWhereKey) and an imported row's JSON
 * (getPutWhereKey), so both produce the main key and then append any extra unique fields. The main
 * key comes from ImportServiceHelper.getPutWhereKey applied to a JSON of number, name or id.
 * Extension values follow as comma-separated suffixes, unless a single "use key" field is
 * configured, in which case that value alone becomes the key. Subclasses inherit a no-op validate
 * and the DEFAULT validator role.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class InnerEntryBaseValidateHandler extends AbstractEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(InnerEntryBaseValidateHandler.class);

    /**
     * 处理器类型
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Every subclass that does not override this runs in the DEFAULT validator order.
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * 校验
     */
    @Override
    public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) { }

    /**
     * Rebuilds from a stored object the same JSON an imported cell would yield: the number and
     * name values are put under the names in bdFieldMainPropName, and the same key logic is then
     * applied.
     */
    protected Object getDyPutWhereKey(DynamicObject dynamicObject, IBasedataField prop, String baseDataFormat, Map<String, Object> bdFieldMainPropName, String[] extF7UniqueVal, Map<String, String> f7ExtUniqueValFieldMap, String f7ExtFieldUseKey, boolean onlyUseKeyVal) {
        String realNumber = (String) bdFieldMainPropName.get("number");
        String realName = (String) bdFieldMainPropName.get("name");
        String numberFieldKey = "";
        String nameFieldKey = "";
        // Person entities read their number and name from the properties HRPersonUtil reports for
        // that entity, while the JSON still uses the names from bdFieldMainPropName.
        if (HRPersonUtil.isHRPersonEntity(prop.getBaseEntityId())) {
            Map<String, Object> hrPersonMainProp = HRPersonUtil.getHRPersonMainProp(prop.getBaseEntityId());
            numberFieldKey = (String)hrPersonMainProp.get("number");
            nameFieldKey = (String)hrPersonMainProp.get("name");
        } else {
            numberFieldKey = (String)bdFieldMainPropName.get("number");
            nameFieldKey = (String)bdFieldMainPropName.get("name");
        }
        JSONObject jsonObject = new JSONObject();
        // A missing number or name mapping simply leaves that entry out of the JSON.
        if (HRStringUtils.isNotEmpty(realNumber)) {
            jsonObject.put(realNumber, dynamicObject.get(numberFieldKey));
        }
        if (HRStringUtils.isNotEmpty(realName)) {
            jsonObject.put(realName, dynamicObject.get(nameFieldKey));
        }
        // The number_name format adds a "$bdSplit" entry set to "##"; the id format puts the
        // object's id into the JSON.
        if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("$bdSplit", "##");
        }
        if ("id".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("id", dynamicObject.get("id"));
        }

        StringBuilder extPutWhereKey = new StringBuilder();
        // Extension values are read from the object by the last segment of each dotted path.
        if (ObjectUtils.isNotEmpty(extF7UniqueVal)) {
            for (String ext : extF7UniqueVal) {
                if (ext.contains(".")) {
                    // With a use key set and onlyUseKeyVal true, the first dotted extension
                    // returns just the use-key value, with no main key.
                    if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey) && onlyUseKeyVal) {
                        extPutWhereKey.append(dynamicObject.getString(MethodUtil.getLastKey(f7ExtFieldUseKey)));
                        LOGGER.info("InnerValidateHandler.getDyPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},f7ExtFieldUseKey:{},onlyUseKeyVal:{},extPutWhereKey:{}",baseDataFormat, bdFieldMainPropName, f7ExtFieldUseKey, onlyUseKeyVal, extPutWhereKey);
                        return extPutWhereKey.toString();
                    }
                    // Without a use key, each extension present on the object adds ",value";
                    // extensions the object lacks are skipped.
                    if (HRStringUtils.isEmpty(f7ExtFieldUseKey) && dynamicObject.containsProperty(MethodUtil.getLastKey(ext))) {
                        extPutWhereKey.append(",").append(dynamicObject.getString(MethodUtil.getLastKey(ext)));
                    }
                } else {
                    if (HRStringUtils.isEmpty(f7ExtFieldUseKey) && dynamicObject.containsProperty(MethodUtil.getLastKey(ext))) {
                        extPutWhereKey.append(",").append(dynamicObject.getString(MethodUtil.getLastKey(ext)));
                    }
                }
            }
        }
        // rowJson is null here, so getPutWhereKey skips its own extension loop and returns only
        // the main key from ImportServiceHelper.
        Object putWhereKey0 = getPutWhereKey(jsonObject, baseDataFormat, bdFieldMainPropName, null, extF7UniqueVal, f7ExtUniqueValFieldMap, f7ExtFieldUseKey);
        StringBuilder putWhereKey = new StringBuilder(String.valueOf(putWhereKey0));
        // Leading-comma removal followed by one added comma gives, for main key "K" and extensions
        // a and b, the key "K,a,b".
        if (HRStringUtils.isNotEmpty(extPutWhereKey.toString())) {
            putWhereKey.append(",").append(StringUtils.removeStart(extPutWhereKey.toString(), ","));
        }

        LOGGER.info("InnerEntryValidateHandler.getPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},f7ExtFieldUseKey:{},onlyUseKeyVal:{},putWhereKey:{}",baseDataFormat, bdFieldMainPropName, f7ExtFieldUseKey, onlyUseKeyVal, putWhereKey);
        return putWhereKey.toString();
    }



    /**
     * Key for a base-data value in an imported row. f7JsonItem holds the cell's own value, and
     * rowJson the whole row from which extension values are read.
     */
    protected Object getPutWhereKey(JSONObject f7JsonItem, String baseDataFormat, Map<String, Object> bdFieldMainPropName, JSONObject rowJson, String[] extF7UniqueVal, Map<String, String> f7ExtUniqueValFieldMap, String f7ExtFieldUseKey) {
        StringBuilder builder = new StringBuilder();
        // Extensions are handled only when both the extension list and rowJson are non-empty;
        // otherwise the result is the ImportServiceHelper key alone.
        if (ObjectUtils.isNotEmpty(extF7UniqueVal) && ObjectUtils.isNotEmpty(rowJson)) {
            for (String ext : extF7UniqueVal) {
                // An alias map can redirect an extension name to another field path before it is
                // looked up.
                if (ObjectUtils.isNotEmpty(f7ExtUniqueValFieldMap) && f7ExtUniqueValFieldMap.containsKey(ext)) {
                    ext = f7ExtUniqueValFieldMap.get(ext);
                }
                // A dotted path reads its first segment from the row, then takes the value by the
                // path's last segment.
                if (ext.contains(".")) {
                    String f7key = MethodUtil.getLevelOneKey(ext);
                    Object f7json = rowJson.get(f7key);
                    //1-n分录数据
                    if (f7json instanceof JSONArray) {
                        // A non-empty use-key value ends the method at once and becomes the whole
                        // key. If it is empty, this extension adds nothing and the loop goes on.
                        if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey)) {
                            String f7ExtFieldUseKeyVal = f7JsonItem.getString(MethodUtil.getLastKey(f7ExtFieldUseKey));
                            if (HRStringUtils.isNotEmpty(f7ExtFieldUseKeyVal)) {
                                builder.append(f7ExtFieldUseKeyVal);
                                LOGGER.info("InnerEntryBaseValidateHandler.getPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},f7ExtFieldUseKeyVal:{}",baseDataFormat, bdFieldMainPropName, builder.toString());
                                return builder.toString();
                            }
                        } else {
                            String f7FieldkeyVal = f7JsonItem.getString(MethodUtil.getLastKey(ext));
                            builder.append(",").append(f7FieldkeyVal);
                        }
                    } else if (f7json != null) {
                        // Otherwise a present row value under the first segment is cast to
                        // JSONObject before the field is read.
                        if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey)) {
                            String f7ExtFieldUseKeyVal = ((JSONObject) f7json).getString(MethodUtil.getLastKey(f7ExtFieldUseKey));
                            if (HRStringUtils.isNotEmpty(f7ExtFieldUseKeyVal)) {
                                builder.append(f7ExtFieldUseKeyVal);
                                LOGGER.info("InnerEntryBaseValidateHandler.getPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},f7ExtFieldUseKeyVal:{}",baseDataFormat, bdFieldMainPropName, builder.toString());
                                return builder.toString();
                            }
                        } else {
                            String f7FieldkeyVal = ((JSONObject) f7json).getString(MethodUtil.getLastKey(ext));
                            builder.append(",").append(f7FieldkeyVal);
                        }
                    }
                } else {
                    // Without a use key, an undotted extension is read straight from the row by its
                    // last segment.
                    if (HRStringUtils.isEmpty(f7ExtFieldUseKey)) {
                        builder.append(",").append(rowJson.getString(MethodUtil.getLastKey(ext)));
                    }
                }
            }
        }
        String bui = builder.toString();
        // Extension suffixes are appended to the main key, for example "K" and ",x" give "K,x".
        Object key = ImportServiceHelper.getPutWhereKey(f7JsonItem, baseDataFormat, bdFieldMainPropName);
        if (StringUtils.isNotEmpty(bui)) {
            key = key + bui;
        }
        LOGGER.info("InnerEntryBaseValidateHandler.getPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},key:{}",baseDataFormat, bdFieldMainPropName, key);
        return key;
    }

    /**
     * For any format but number_name, appends the mapped property to fieldKey. For example, "dept"
     * with format "number" mapped to "number" gives "dept.number". number_name leaves fieldKey
     * unchanged.
     */
    protected String getFieldKey(String fieldKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        if (!"number_name".equalsIgnoreCase(baseDataFormat)) {
            Object val = bdFieldMainPropName.get(baseDataFormat);
            String tempkey;
            // A primary-key property is addressed as "id"; any other mapping must be a String, or
            // the cast fails.
            if (val instanceof PKFieldProp) {
                tempkey = "id";
            } else {
                tempkey = (String)val;
            }
            fieldKey = fieldKey.concat(".").concat(tempkey);
        }
        return fieldKey;
    }
}

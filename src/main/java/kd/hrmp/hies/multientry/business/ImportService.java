/*
 * Turns imported multi-entry records into changes on the form's entry rows. Existing rows are
 * grouped by a composite key built from the entry's unique fields (addDyPutWhereKey), and each
 * import record gets a key in the same format (getPutWhereKey), so a record can be matched to the
 * rows it should update. addRow creates a new row and updateRow overwrites matched rows; both
 * convert each cell through getFieldValue and then run the conditional must-input validator, which
 * deletes a failing new row or restores a failing updated row from a snapshot. The key helpers
 * read extension settings from the EntryDataValidateManager registered among the starter's
 * workers.
 */
package kd.hrmp.hies.multientry.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormDataModel;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;
import kd.hrmp.hies.multientry.core.validate.EntryDataValidateManager;
import kd.hrmp.hies.multientry.core.write.EntryMustInputWithConditionValidator;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class ImportService {

	private static final Log LOGGER = LogFactory.getLog(ImportService.class);


	/**
	 * 导入数据整理
	 * @param currDataCollection 已存在数据
	 * @param importStarter 上下文
	 * @param currentEntryKey 分录key
	 * @param allCurrDataMap 整理后的已存在数据
	 */
	public static void addDyPutWhereKey(DynamicObjectCollection currDataCollection, EntryImportStarter importStarter, String currentEntryKey, Map<String, List<DynamicObject>> allCurrDataMap, boolean onlyUseKeyVal) {
		// An entry with no configured unique fields gets an empty list, so every row builds an
		// empty key and is left out of the map.
		List<String> uniqueFields = importStarter.getImportContext().getUniqueFieldsMap().getOrDefault(currentEntryKey, new ArrayList<>());

		currDataCollection.forEach(row -> {
			// The key is each unique field's value followed by '&', in the order of uniqueFields;
			// for example values A01 and X give the key A01&X&.
			StringBuilder putWhereKey = new StringBuilder();
			uniqueFields.forEach(field -> {
				String tmpField = field;
				// A unique id field may not exist on the row itself: plain 'id' is retried as
				// '<entryKey>.id', and any 'x.id' is retried as plain 'id'.
				if (!row.containsProperty(field)) {
					if (field.equals("id")) {
						tmpField = currentEntryKey + '.' + "id";
					} else if (field.endsWith(".id")) {
						tmpField = "id";
					}
				}
				// A field still missing after the remap is logged and skipped, so the key is built
				// from the remaining fields only.
				if (!row.containsProperty(tmpField)) {
					LOGGER.error("uniqueFields_not_exist_tmpField:{}", tmpField);
					return;
				}
				Object val = row.get(tmpField);
				if (val instanceof DynamicObject) {
					DynamicObject obj = (DynamicObject) val;
					String bdformat = EntryImportUtil.getF7ImptBaseDataFormat(importStarter.getImportContext(), currentEntryKey, tmpField);
					String[] extF7UniqueVal = ImportService.getExtF7UniqueVal(tmpField, importStarter);
					String f7ExtFieldUseKey = ImportService.getF7ExtFieldUseKey(tmpField, importStarter);
					// With onlyUseKeyVal set and both extension unique values and an extension key
					// field configured, the row's value of that key field alone stands for this
					// field. The return ends only this field's lambda, so the loop goes on with
					// the next unique field; an empty extension value falls through to the
					// number/name path.
					if (ObjectUtils.isNotEmpty(extF7UniqueVal) && ObjectUtils.isNotEmpty(f7ExtFieldUseKey) && onlyUseKeyVal) {
						Object extValue = row.get(f7ExtFieldUseKey);
						if (ObjectUtils.isNotEmpty(extValue)) {
							putWhereKey.append(extValue).append("&");
							LOGGER.info("ImportService.addDyPutWhereKey()_f7ExtFieldUseKey:{},onlyUseKeyVal:{},putWhereKey:{}", f7ExtFieldUseKey, onlyUseKeyVal, putWhereKey);
							return;
						}
					}
					// Number and name property names are looked up under the original field name,
					// not the remapped tmpField.
					Map<String, Object> map = importStarter.getImportContext().getBdFieldMainPropName().get(currentEntryKey).get(field);
					String numberField = (String)map.get("number");
					String nameField = (String)map.get("name");
					String baseEntityNumber = obj.getDataEntityType().getName();
					// Person entities keep number and name under other keys, so both property
					// names are translated before reading.
					if (HRPersonUtil.isHRPersonEntity(baseEntityNumber)) {
						numberField = HRPersonUtil.getHRPersonQueryF7Key(numberField, baseEntityNumber);
						nameField = HRPersonUtil.getHRPersonQueryF7Key(nameField, baseEntityNumber);
					}
					// At most one of the three format branches matches; an unknown or missing
					// format adds nothing for this field.
					if (StringUtils.isNotEmpty(numberField) && "number".equalsIgnoreCase(bdformat)) {
						putWhereKey.append(obj.getString(numberField)).append("&");
					}
					if (StringUtils.isNotEmpty(nameField) && "name".equalsIgnoreCase(bdformat)) {
						putWhereKey.append(obj.getString(nameField)).append("&");
					}
					if (StringUtils.isNotEmpty(nameField) && StringUtils.isNotEmpty(numberField) && "number_name".equalsIgnoreCase(bdformat)) {
						putWhereKey.append(obj.getString(numberField)).append("&");
						putWhereKey.append(obj.getString(nameField)).append("&");
					}
				} else if (val instanceof Date) {
					// todo:这里做处理判断导入的字段类型 如果是date类型就去时间戳，要判断时分秒的，不要忽略掉
					putWhereKey.append(((Date) val).getTime()).append("&");
				} else {
					// Any other type goes in as its string form; an empty value adds nothing, so a
					// blank field and a missing field give the same key.
					String val1 = row.getString(tmpField);
					if (StringUtils.isNotEmpty(val1)) {
						putWhereKey.append(val1).append("&");
					}
				}
			});
			// Rows whose key is empty are not grouped; rows sharing a key collect in one list in
			// their original order.
			if (StringUtils.isNotEmpty(putWhereKey.toString())) {
				List<DynamicObject> entries = allCurrDataMap.computeIfAbsent(putWhereKey.toString(), val -> new LinkedList<>());
				entries.add(row);
			}
		});
	}


	/**
	 * 获取自身分录的唯一值
	 */
	public static String getPutWhereKey(JSONObject importData, EntryImportStarter importStarter, String currentEntryKey) {
		EntryImportContext importContext = importStarter.getImportContext();
		// The key must match the format built by addDyPutWhereKey for existing rows: same field
		// order and the same '&' separators.
		List<String> uniqueFields = importContext.getUniqueFieldsMap().getOrDefault(currentEntryKey, new ArrayList<>());
		StringBuilder putWhereKey = new StringBuilder();
		uniqueFields.forEach(field -> {
			// Every id-like unique field, including any 'x.id', is read from the import record
			// under '<entryKey>_id'.
			if ("id".equalsIgnoreCase(field) || field.endsWith(".id")) {
				field = currentEntryKey + '_' + "id";
			}
			Object val = importData.get(field);
			// Base-data values arrive as JSON objects; when no number/name mapping exists for the
			// field, the text for the current request language is used instead.
			if (val instanceof JSONObject) {
				JSONObject f7Json = (JSONObject) val;
				Map<String, Object> map = importContext.getBdFieldMainPropName().get(currentEntryKey).get(field);
				if(ObjectUtils.isNotEmpty(map)) {
					String bdformat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, currentEntryKey, field);
					String[] extF7UniqueVal = ImportService.getExtF7UniqueVal(field, importStarter);
					String f7ExtFieldUseKey = ImportService.getF7ExtFieldUseKey(field, importStarter);
					// Unlike addDyPutWhereKey, this shortcut does not depend on an onlyUseKeyVal
					// flag; the extension value is read from the JSON under MethodUtil.getLastKey
					// of the configured key field.
					if (ObjectUtils.isNotEmpty(extF7UniqueVal) && ObjectUtils.isNotEmpty(f7ExtFieldUseKey)) {
						Object extValue = f7Json.get(MethodUtil.getLastKey(f7ExtFieldUseKey));
						if (ObjectUtils.isNotEmpty(extValue)) {
							putWhereKey.append(extValue).append("&");
							LOGGER.info("ImportService.getPutWhereKey()_f7ExtFieldUseKey:{},putWhereKey:{}", f7ExtFieldUseKey, putWhereKey);
							return;
						}
					}
					String numberField = (String)map.get("number");
					String nameField = (String)map.get("name");
					if (StringUtils.isNotEmpty(numberField) && "number".equalsIgnoreCase(bdformat)) {
						putWhereKey.append(f7Json.getString(numberField)).append("&");
					}
					if (StringUtils.isNotEmpty(nameField) && "name".equalsIgnoreCase(bdformat)) {
						putWhereKey.append(f7Json.getString(nameField)).append("&");
					}
					if (StringUtils.isNotEmpty(nameField) && StringUtils.isNotEmpty(numberField) && "number_name".equalsIgnoreCase(bdformat)) {
						putWhereKey.append(f7Json.getString(numberField)).append("&");
						putWhereKey.append(f7Json.getString(nameField)).append("&");
					}
				} else {
					String langVal = f7Json.getString(RequestContext.get().getLang().toString());
					putWhereKey.append(langVal).append("&");
				}
			} else if (val instanceof Timestamp) {
				// Timestamps become their millisecond value, matching the Date handling applied to
				// existing rows.
				putWhereKey.append(((Timestamp) val).getTime()).append("&");
			} else {
				String val1 = importData.getString(field);
				if (StringUtils.isNotEmpty(val1)) {
					putWhereKey.append(val1).append("&");
				}
			}
		});
		return putWhereKey.toString();
	}

	/**
	 * 插入一行
	 *
	 * @param importData     导入的数据
	 * @param comboItems     下拉项
	 * @param importContext  上下文
	 * @param currentEntryKey 当前分录
	 */

	public static boolean addRow(JSONObject importData, EntryImptBillData billData, Map<String, Map<String, Object>> comboItems, EntryImportContext importContext, String currentEntryKey) {
		IDataModel model = importContext.getFormView().getModel();
		// This row index is used for every setValue below and for deleting the row if validation
		// fails.
		int rowNumber = model.createNewEntryRow(currentEntryKey);
		// Every field known for the entry is visited, not only those in the record; getFieldValue
		// returns null for absent ones, which then keep their defaults, except TimeProp, which
		// gets "-1".
		Iterator<Map.Entry<String, IDataEntityProperty>> iterator = importContext.getEntryAllFields().get(currentEntryKey).entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, IDataEntityProperty> next = iterator.next();
			IDataEntityProperty field = next.getValue();
			Object val = getFieldValue(next.getKey(), comboItems, importData, field, billData, importContext);
			// Large text yields a map holding the field and its '_tag' companion, and both are set
			// on the row; a null map sets nothing.
			if (field instanceof LargeTextProp) {
				Map<String, Object> result = (Map<String, Object>) val;
				if (result != null) {
					result.entrySet().forEach(item -> {
						model.setValue(item.getKey(), item.getValue(), rowNumber);
					});
				}
				continue;
			}
			if (val != null) {
				// 对value做日期转换
				if (field instanceof DateTimeProp) {
					// If parsing fails the error is logged and the unconverted value is still set.
					try {
						val = HIESUtil.tranImptDateTimeProp(val, field, model.getDataEntity());
					} catch (ParseException e) {
						LOGGER.error("tranImptDateTimeProp_key:" + next.getKey(), e);
					}
				}
				model.setValue(next.getKey(), val, rowNumber);
			}
		}

		DynamicObject entryEntity = null;
		// The entry entity is fetched through the concrete model class, so the model is expected
		// to be either a FormDataModel or a BillModel.
		if (model instanceof FormDataModel) {
			entryEntity = ((FormDataModel) model).getEntryEntity(currentEntryKey, rowNumber);
		} else {
			entryEntity = ((BillModel) model).getEntryEntity(currentEntryKey, rowNumber);
		}
		// 标记分录行为已修改
		entryEntity.getDataEntityState().setBizChanged(true);
		// changeFlag 置为1
		entryEntity.getDataEntityState().setBizChangeFlags(new long[]{1});
		// Validation runs only after all values are set, so conditions between fields see the
		// final row; a failing row is deleted and false tells the caller it was not added.
		EntryMustInputWithConditionValidator mustInputWithConditionValidator =
				new EntryMustInputWithConditionValidator(entryEntity, billData, importContext);
		boolean validate = mustInputWithConditionValidator.validate();
		if (!validate) {
			model.deleteEntryRow(currentEntryKey, rowNumber);
			return false;
		}
		return true;
	}

	public static boolean updateRow(List<DynamicObject> updateDynObjs, JSONObject importData,
									EntryImportContext importContext, EntryImptBillData billData,
									Map<String, Map<String, Object>> comboItems, String currentEntryKey) {
		IDataModel model = importContext.getFormView().getModel();
		updateDynObjs.forEach(updateDynObj -> {
			// seq is 1-based while the model's row index is 0-based, so seq 3 maps to index 2.
			int rowIndex = updateDynObj.getInt("seq") - 1;
			DynamicObject entryRowEntity = model.getEntryRowEntity(currentEntryKey, rowIndex);
			// Snapshot of the row taken before any change, used to restore it if validation fails.
			DynamicObject cloneDy = new DynamicObject(entryRowEntity.getDynamicObjectType());
			HRDynamicObjectUtils.copy(entryRowEntity, cloneDy);
			Iterator<Map.Entry<String, IDataEntityProperty>> iterator = importContext.getEntryAllFields().get(currentEntryKey).entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, IDataEntityProperty> next = iterator.next();
				IDataEntityProperty field = next.getValue();
				Object val = getFieldValue(next.getKey(), comboItems, importData, field, billData, importContext);
				if (field instanceof TimeProp && !importData.containsKey(next.getKey())) {
					continue;
				}
				// 获取值为空时，判断当前字段是否在导入字段里面，若在，则把该字段置为空
				if (!ObjectUtils.isEmpty(val)) {
					if (field instanceof LargeTextProp) {
						Map<String, Object> result = (Map<String, Object>) val;
						if (result != null) {
							result.entrySet().forEach(item -> {
								model.setValue(item.getKey(), item.getValue(), rowIndex);
							});
						}
						continue;
					}
					// 对value做日期转换
					if (field instanceof DateTimeProp) {
						try {
							val = HIESUtil.tranImptDateTimeProp(val, field, model.getDataEntity());
						} catch (ParseException e) {
							LOGGER.error("tranImptDateTimeProp_key:" + next.getKey(), e);
						}
					}
					model.setValue(next.getKey(), val, rowIndex);
				} else if (importData.containsKey(next.getKey())) {
					model.setValue(next.getKey(), null, rowIndex);
				}
			}
			// The validator checks the live row entity, which already holds the new values.
			EntryMustInputWithConditionValidator validator =
					new EntryMustInputWithConditionValidator(entryRowEntity, billData, importContext);
			boolean validate = validator.validate();
			if (!validate) {
				// 校验不通过时还原为修改前的数据
				cloneDy.getDynamicObjectType().getProperties().forEach(item -> {
					// Each property is written straight onto the entity from the snapshot rather
					// than through model.setValue.
					entryRowEntity.set(item.getName(), cloneDy.get(item.getName()));
				});
			}
		});
		// Always returns true; rows that fail validation are reverted rather than reported.
		return true;
	}

	/**
	 * 根据字段类型来获取值
	 *
	 * @param fieldName 字段名
	 * @param field     字段对象
	 * @return 需要填充的值
	 */
	private static Object getFieldValue(String fieldName, Map<String, Map<String, Object>> comboItems, JSONObject importData, IDataEntityProperty field, EntryImptBillData billData, EntryImportContext importContext) {
		Object fieldData = importData.get(fieldName);
		// 获取值为空时表示该字段不需要修改，直接跳过
		if (fieldData == null) {
			if (field instanceof TimeProp) {
				return "-1";
			} else {
				return null;
			}
		}
		Object returnVal = null;
		if (field instanceof ComboProp) {
			// Combo values are mapped through comboItems; a field with no entry there leaves
			// returnVal null, so nothing is set.
			if (!comboItems.isEmpty() && comboItems.containsKey(field.getName())) {
				// 将数据库中的下拉项值转为用户编辑的下拉项的值
				Map<String, Object> fieldVal = comboItems.get(field.getName());
				String comboVal = fieldData.toString();
				if (ObjectUtils.isEmpty(fieldVal)) {
					returnVal = comboVal;
				} else {
					// 下拉框多选
					if (comboVal.contains("，")) {
						//对比字段值，将编码转换为描述
						List<String> list = getComboValue(fieldVal, comboVal, "，");
						returnVal = String.join(",", list);
						return returnVal;
					}
					if (comboVal.contains(",")) {
						//对比字段值，将编码转换为描述
						List<String> list = getComboValue(fieldVal, comboVal, ",");
						returnVal = String.join(",", list);
						return returnVal;
					}
					// A single value is looked up with the raw data object as key; no match
					// returns null.
					returnVal = fieldVal.get(fieldData);
				}
			}
		} else if (field instanceof MulBasedataProp) {
			// Only array elements carrying an id contribute; the result is an Object[] of those
			// ids.
			Object[] objArray = ((List<?>) ((JSONArray) fieldData).stream()
					.filter(ele -> ((JSONObject) ele).containsKey("id"))
					.map(ele -> ((JSONObject) ele).get("id"))
					.collect(Collectors.toList()))
					.toArray();
			returnVal = objArray;
		} else if (field instanceof BasedataProp) {
			returnVal = ((JSONObject) fieldData).get("id");
		} else if (field instanceof RefBillProp) {
			returnVal = ((JSONObject) fieldData).get("id");
		} else if (field instanceof TimeProp) {
			// Time is stored as seconds since midnight: 08:30:15 gives 8*3600 + 30*60 + 15 =
			// 30615.
			LocalTime localTime = (LocalTime) fieldData;
			returnVal = localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();
		} else if (field instanceof LargeTextProp) {
			Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
			result.put(fieldName, fieldData);
			// The companion '_tag' value is read from the record too and may be null.
			Object fieldDataTag = importData.get(fieldName + "_tag");
			result.put(fieldName + "_tag", fieldDataTag);
			returnVal = result;
		} else if (field instanceof AdminDivisionProp) {
			// 行政地点控件，按#分割后取第二段
			String temp = (String) fieldData;
			String[] split = HRStringUtils.split(temp, true, '#', '#');
			// Only a split into exactly two parts returns the second part; any other count leaves
			// returnVal null.
			if (split.length == 2) {
				return split[1];
			}
		} else {
			returnVal = fieldData;
		}
		return returnVal;
	}

	/**
	 * Splits comboVal with String.split, so dot is taken as a regex; each part is mapped through
	 * fieldVal, parts without a mapping are dropped and input order is kept.
	 */
	public static List<String> getComboValue(Map<String, Object> fieldVal, String comboVal, String dot) {
		List<String> list = Lists.newArrayListWithExpectedSize(fieldVal.size());
		String[] split = comboVal.split(dot);
		for (String str : split) {
			String val = (String) fieldVal.get(str);
			if (Objects.nonNull(val)) {
				list.add(val);
			}
		}
		return list;
	}

	/**
	 * Returns true as soon as any unique field of the entry has both extension unique values and
	 * an extension key field configured.
	 */
	public static boolean needCacheDyByf7ExtFieldUseKey(EntryImportStarter importStarter, String currentEntryKey) {
		// 获取唯一字段
		List<String> uniqueFields = importStarter.getImportContext().getUniqueFieldsMap().getOrDefault(currentEntryKey, new ArrayList<>());
		for (String fieldNum : uniqueFields) {
			String[] extF7UniqueVal = ImportService.getExtF7UniqueVal(fieldNum, importStarter);
			String f7ExtFieldUseKey = ImportService.getF7ExtFieldUseKey(fieldNum, importStarter);
			if (ObjectUtils.isNotEmpty(extF7UniqueVal) && HRStringUtils.isNotEmpty(f7ExtFieldUseKey)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Reads the mapping from the EntryDataValidateManager stored among the starter's workers under
	 * its simple class name, so that worker must be registered; returns null when the map is empty
	 * or lacks the field.
	 */
	static String getF7ExtFieldUseKey(String fieldNum, EntryImportStarter importStarter) {
		EntryDataValidateManager validateManager = (EntryDataValidateManager) importStarter.getWorkers().get(EntryDataValidateManager.class.getSimpleName());
		Map<String, String> f7ExtFieldUseKeyMap = validateManager.getDataValidateParams().getF7ExtFieldUseKeyMap();
		if (!ObjectUtils.isEmpty(f7ExtFieldUseKeyMap)) {
			return f7ExtFieldUseKeyMap.get(fieldNum);
		}
		return null;
	}

	/**
	 * The configured value for the field is split on commas into an array; null is returned when
	 * the map is empty.
	 */
	static String[] getExtF7UniqueVal(String fieldNum, EntryImportStarter importStarter) {
		EntryDataValidateManager validateManager = (EntryDataValidateManager) importStarter.getWorkers().get(EntryDataValidateManager.class.getSimpleName());
		Map<String, String> f7UniqueValMap = validateManager.getDataValidateParams().getF7ExtUniqueValMap();
		if (!ObjectUtils.isEmpty(f7UniqueValMap)) {
			return HRStringUtils.split(f7UniqueValMap.get(fieldNum), true, ',');
		}
		return null;
	}
}

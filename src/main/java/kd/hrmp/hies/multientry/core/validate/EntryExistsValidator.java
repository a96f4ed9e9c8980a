/*
 * Checks that every base-data (F7), multi-base-data, referenced-bill and administrative-division
 * value in imported entry rows exists, and writes the matched ids back into the row JSON. validate
 * runs in two passes over the same bill list. The first pass groups the lookup values into
 * BaseDataWrapping and DistinctionWrapping keys and runs one batched query per key, caching
 * results and permission id sets in the shared BaseDataContainer. The second pass resolves each
 * row value against that cache, logs a row error for missing or ambiguous matches, and applies
 * template default values. Plugin events (beforeQueryRefBd, AfterQueryRefBd, AfterF7Matched) can
 * change filters and results between these steps.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.HisModelUtil;
import kd.hr.hies.common.util.ImportDataUtil;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.BaseDataWrapping;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.dto.ImptPluginContext;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterF7MatchedEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

/**
 * 校验下F7存不存在
 */

public final class EntryExistsValidator extends InnerEntryValidateHandler {

	private static final Log LOGGER = LogFactory.getLog(EntryExistsValidator.class);

	/**
	 * Languages enabled for multilingual text; handleDynamicDefValue computes one default value
	 * per language in this list.
	 */
	private final List<EnabledLang> enabledLang = ((IInteService) ServiceFactory.getService(IInteService.class)).getMultiLangEnabledLang();

	/**
	 * Evaluates the dynamic default-value expressions in handleDynamicDefValue.
	 */
	private FunctionSubPageService functionSubPageService = new FunctionSubPageService();

	/**
	 * Bill being checked in the second pass of validate; the error-logging calls read its sheet
	 * name and start and end index, so it must be set before any check method runs.
	 */
	private EntryImptBillData curBillData;

	/**
	 * Main-organization id taken from the import context's org map, used as the fallback use
	 * organization when a field's own org value is missing or zero; stays null when the map has no
	 * value for the main org.
	 */
	private Long mainOrgValue;

	/**
	 * Passed to ImportDataUtil.getF7SelectFields each time a new wrapping is built, so it is
	 * shared by all fields and bills that this instance validates.
	 */
	private Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr = new HashMap<>();


	/**
	 * Gathers lookup keys from all bills, queries them in batches, then checks every row against
	 * the cached results; query work therefore grows with the number of distinct keys, not the
	 * number of rows.
	 */
	@Override
	public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
		// An empty or null list returns before any metadata or plugin work is done.
		if (billDataList == null || billDataList.size() == 0) {
			return;
		}
		//以basedataentity+字段构造一个key，便于后面直接从map中获得，直接从一个map中取值没那么方便
		Map<String, BaseDataWrapping> baseDataWrappingMap = Maps.newHashMapWithExpectedSize(16);
		//单据体数据中的引用单据数据
		Map<DistinctionWrapping, Set<String>> refBillNoMap = Maps.newHashMapWithExpectedSize(16);

		// The container is shared with the other validators and holds the query results and
		// permission tables that the second pass reads.
		BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
		EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
		// Template default values keyed by entry key; only read when the template type is
		// "config".
		JSONObject tplFieldDefValue = getDataValidateParams().getTplFieldDefValue();
		LOGGER.info("EntryExistsValidator.validate_tplFieldDefValue:{}", tplFieldDefValue);

		Map<String, Object> orgMap = importContext.getOrgMap();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(importContext.getFormId());
		// The main-org value is looked up under the main entity's main-org field key;
		// Long.parseLong throws if the stored value is not numeric text.
		Object org = orgMap.get(entityType.getMainOrg());
		if (Objects.nonNull(org)) {
			this.mainOrgValue = Long.parseLong(String.valueOf(org));
		}


		// First pass: collect every non-null lookup value into batch-query keys without touching
		// the database.
		billDataList.forEach((billData) ->
				// 获取单据体数据
				billData.getData().forEach((key, dataJson) -> {

					JSONObject rowJson = (JSONObject) dataJson;
					// Field metadata is taken for currentEntryKey, not for the map key of the row
					// being iterated.
					Map<String, IDataEntityProperty> entryAllFields = importContext.getEntryAllFields().get(currentEntryKey);
					Collection<IDataEntityProperty> properties = entryAllFields.values();
					for (IDataEntityProperty property : properties) {
						// Fields the row does not carry are skipped, so only supplied values are
						// looked up.
						if (rowJson.get(property.getName()) == null) {
							continue;
						}
						// Single-value base data contributes one where-condition to the wrapping
						// keyed by entity, base-data entity and field.
						if (property instanceof BasedataProp) {
							JSONObject jsonObject = rowJson.getJSONObject(property.getName());
							addBaseDataWrap(baseDataWrappingMap, rowJson, jsonObject, entityType, property);
							continue;
						}
						if (property instanceof MulBasedataProp) {
							JSONArray jsonArray = rowJson.getJSONArray(property.getName());
							// Each element of a multi-value field is added separately; elements
							// holding $imptattr are skipped here and in the second pass.
							jsonArray.forEach((itemData) -> {
								JSONObject itemJson = (JSONObject) itemData;
								if (!itemJson.containsKey("$imptattr")) {
									addBaseDataWrap(baseDataWrappingMap, rowJson, itemJson, entityType, property);
								}
							});
							continue;
						}
						// Referenced-bill numbers are collected per DistinctionWrapping so that
						// each bill type is queried once.
						if (property instanceof RefBillProp) {
							RefBillProp refBillProp = (RefBillProp) property;
							iterateRefBillProp(entityType.getName(), refBillProp, rowJson, refBillNoMap, getDataValidateParams().getBaseDataContainer());
						}
					}
				}));
		//单据上存在相同基础资料单据编码的需要校验是否存在一次而已
		Collection<BaseDataWrapping> baseDataWrappingCollection = baseDataWrappingMap.values();
		// Org-typed wrappings are ordered first so that their rows are already in the container
		// when later wrappings resolve a text use-org value through getBaseDataDy in
		// setControlledBDPermTable.
		baseDataWrappingCollection.stream().sorted((o1, o2) -> {
					// 组织要排前面
					if (!(o1.getProp() instanceof OrgProp) && o2.getProp() instanceof OrgProp) {
						return 1;
					}
					return o1.getProp() instanceof OrgProp && !(o2.getProp() instanceof OrgProp) ? -1 : 0;
				}
		).forEachOrdered((baseDataWrapping) -> {
			//预先查询出用户当前管理组织权限范围内的基础资料权限数据
			setControlledBDPermTable(baseDataContainer, baseDataWrapping);
			queryBaseDataByWrap(billDataList, baseDataContainer, importContext, baseDataWrapping);
		});
		// One query per referenced-bill key, using the default filter built from the collected
		// bill numbers.
		refBillNoMap.entrySet().stream().forEach(entry -> {
			DistinctionWrapping distinctionWrapping = entry.getKey();
			QFilter[] qFilters = ImportServiceHelper.getRefBillDefaultQFilter(distinctionWrapping, entry.getValue());
			BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(importContext, currentEntryKey);
			args.setEntityId(distinctionWrapping.getEntityId());
			args.setBaseDataName(distinctionWrapping.getBdType());
			args.setFieldId(distinctionWrapping.getFieldKey());
			args.setFilters(qFilters);
			// The plugin receives billno as its select field, but the query below always reads id
			// and billno and takes only the filters back from the event.
			LinkedHashSet<String> selectFields = new LinkedHashSet<>();
			selectFields.add("billno");
			args.setSelectFields(selectFields);
			args.setBillDataList(billDataList);
			args.setImportInvoke(true);
			args.setProp(distinctionWrapping.getProperty());

			ImptPluginContext imptPluginContext = new ImptPluginContext();
			DynamicObject tpl = importContext.getTpl();
			if (tpl != null) {
				// The template's enablepersonid flag is passed to plugins through the plugin
				// context.
				boolean enablePersonid = tpl.getBoolean("enablepersonid");
				imptPluginContext.setEnablePersonid(enablePersonid);
			}
			imptPluginContext.setAppId(importContext.getAppId());
			args.setPluginContext(imptPluginContext);
			HREntryImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStarter(), "beforeQueryRefBd", args);

			// Column 1 is billno and column 0 is id, so the cached map goes from bill number to
			// id; a map already stored for the same bill type is extended rather than replaced.
			try (DataSet dataSet = new HRBaseServiceHelper(distinctionWrapping.getBdType()).queryDataSet("EntryExistsValidator_query_refbill", "id,billno", args.getFilters())) {
				ConcurrentHashMap<Object, Object> map = (ConcurrentHashMap<Object, Object>)baseDataContainer.getBasedataIdMap().getOrDefault(distinctionWrapping.getBdType(), new ConcurrentHashMap<>());
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					map.put(row.get(1), row.get(0));
				}
				// Writing the map back is needed when getOrDefault produced a new map that the
				// container does not yet hold.
				baseDataContainer.getBasedataIdMap().put(distinctionWrapping.getBdType(), map);
			}

		});
		// Second pass: resolve every value against the cache and write ids or errors.
		billDataList.forEach((billData) -> {
			// Set before the row loop because every error path reads the sheet name and index
			// range from this field.
			curBillData = billData;
			// 获取单据体数据
			billData.getData().forEach((entryKey, value) -> {

				JSONObject rowJson = (JSONObject) value;
				Map<String, IDataEntityProperty> entryAllFields = importContext.getEntryAllFields().get(currentEntryKey);
				Collection<IDataEntityProperty> properties = entryAllFields.values();
				for (IDataEntityProperty property : properties) {
					Object propValue = rowJson.get(property.getName());
					// Single base data is resolved and rewritten in place in the row JSON.
					if (property instanceof BasedataProp && propValue != null) {
						JSONObject baseDataJson = rowJson.getJSONObject(property.getName());
						checkBaseDataExists(importLog, baseDataContainer, (BasedataProp) property, rowJson, baseDataJson);
						continue;
					}
					if (property instanceof MulBasedataProp && propValue != null) {
						JSONArray jsonArray = rowJson.getJSONArray(property.getName());
						jsonArray.forEach((dataTemp) -> {
							JSONObject itemData = (JSONObject) dataTemp;
							// Items carrying $imptattr were never gathered, so checking them would
							// find no cache entry.
							if (!itemData.containsKey("$imptattr")) {
								checkBaseDataExists(importLog, baseDataContainer, (MulBasedataProp) property, rowJson, itemData);
							}
						});
						continue;
					}
					if (property instanceof RefBillProp && propValue != null) {
						checkRefBillExists(importLog, baseDataContainer, rowJson, property);
						continue;
					}
					// Administrative divisions are matched by full path text and were not part of
					// the batched queries.
					if (property instanceof AdminDivisionProp && propValue != null) {
						handleAdminDivision(importLog, rowJson, property, propValue);
					}
				}
				//处理单据体中字段的默认值
				if ("config".equals(importContext.getTplType())) {
					// The main entity's field map is passed so that Boolean and multilingual
					// defaults can be typed by their property.
					handleDefValue(tplFieldDefValue, entryKey, rowJson, entityType.getAllFields());
				}
			});
		});


	}


	@ExcludeFromJacocoGeneratedReport
	private void checkRefBillExists(ImportLog importLog, BaseDataContainer baseDataContainer, JSONObject data, IDataEntityProperty property) {
		JSONObject baseDataJson = data.getJSONObject(property.getName());
		String billno = baseDataJson.getString("billno");
		ConcurrentHashMap<Object, Object> map = (ConcurrentHashMap<Object, Object>)baseDataContainer.getBasedataIdMap().get(((RefBillProp)property).getBillEntityId());
		if (map == null || map.get(billno) == null) {
			// The row's Excel index comes from $excelIndex in the row data.
			int rowIndex = data.getIntValue("$excelIndex");
			String cellIndex = getCellIndex(property.getName());
			DataValidateServiceHelper.writeRowErrorLog(5, importLog, curBillData.getSheetName(), curBillData.getStartIndex(), curBillData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex, property.getName()), billno});
		} else {
			baseDataJson.put("$refbillentity", ((RefBillProp)property).getBillEntityId());
			baseDataJson.put("id", map.get(billno));
		}

	}

	@ExcludeFromJacocoGeneratedReport
	private void iterateRefBillProp(String entityTypeName, RefBillProp property, JSONObject dataJson,
									Map<DistinctionWrapping, Set<String>> refBillNoMap, BaseDataContainer baseDataContainer) {
		String billEntityId = property.getBillEntityId();
		String propName = property.getName();
		JSONObject valueJson = dataJson.getJSONObject(propName);
		String billNo = valueJson.getString("billno");
		DistinctionWrapping key = new DistinctionWrapping(entityTypeName, billEntityId, propName);
		key.setProperty(property);
		Set<String> set = refBillNoMap.get(key);
		if (set == null) {
			refBillNoMap.put(key, Sets.newHashSet(billNo));
		} else {
			if (set.add(billNo)) {
				refBillNoMap.put(key, set);
			} else {
				if (baseDataContainer.getRefBillIdMap().get(entityTypeName) != null && !((ConcurrentHashMap<Object, Object>)baseDataContainer.getRefBillIdMap().get(entityTypeName)).containsKey(billNo)) {
					set.add(billNo);
					refBillNoMap.put(key, set);
				}
			}
		}
	}


	/**
	 * Resolves an administrative-division path to its id. When the container's map is empty, the
	 * permitted divisions are queried and kept only in the local variable for this call. Keys are
	 * the country name plus "/" plus the full name with "_" turned into "/", so country "X" with
	 * full name "A_B_C" gives "X/A/B/C"; on duplicate keys the first id is kept.
	 */
	private void handleAdminDivision(ImportLog importLog, JSONObject data, IDataEntityProperty property, Object propValue) {
		Map<String, Long> adminDivisionMap = getDataValidateParams().getBaseDataContainer().getAdminDivisionMap();
		if (adminDivisionMap.size() == 0) {
			String entityName = getDataValidateParams().getImportStarter().getImportContext().getEntityType().getName();
			List<QFilter> qFilters = PermissionUtil.getDefaultQFilterForImpt(entityName, property, "bd_admindivision", true);
			DynamicObjectCollection collection = new HRBaseServiceHelper("bd_admindivision").queryOriginalCollection("id,fullname,country.name", qFilters.toArray(new QFilter[0]));
			adminDivisionMap = collection.stream().collect(Collectors.toMap((dy) -> dy.getString(2) + "/" + dy.getString(1).replace("_", "/"), (dyId) -> dyId.getLong(0), (first, second) -> first));
		}
		// A path match rewrites the cell as "path##id", for example "X/A/B##17".
		if ((Long)adminDivisionMap.get(propValue) != null) {
			data.put(property.getName(), propValue + "##" + adminDivisionMap.get(propValue));
		} else if (!Pattern.compile("^[1-9]\\d*$").matcher(String.valueOf(propValue)).matches() || !adminDivisionMap.containsValue(Long.valueOf(String.valueOf(propValue)))) {
			String cellIndex = getCellIndex(property.getName());
			DataValidateServiceHelper.writeRowErrorLog(5, importLog, curBillData.getSheetName(), curBillData.getStartIndex(), curBillData.getEndIndex(), data.getIntValue("$excelIndex"), new Object[]{cellIndex, getCellName(cellIndex, property.getName()), propValue});
		}
	}

	/**
	 * 批量查询基础资料F7数据
	 */
	private void queryBaseDataByWrap(List<EntryImptBillData> billDataList, BaseDataContainer baseDataContainer, EntryImportContext importContext, BaseDataWrapping baseDataWrapping) {
		String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
		String mainEntityNum = baseDataWrapping.getEntityType().getName();
		String fieldNum = baseDataWrapping.getProp().getName();
		// The timestamp in the key keeps log lines of different runs for the same field apart.
		String logKey = "queryBaseDataByWrap_"+baseDataEntityNum+"&"+baseDataWrapping.getProp().getName()+"_"+System.currentTimeMillis();

		QFilter[] qFilters = baseDataWrapping.getQFiltrs(baseDataContainer);
		// A null filter array means the wrapping has nothing to query, so no event is fired and
		// nothing is cached.
		if (qFilters == null) {
			return;
		}
		BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(importContext, currentEntryKey);
		args.setBaseDataName(baseDataEntityNum);
		args.setEntityId(mainEntityNum);
		args.setFieldId(fieldNum);
		args.setFilters(qFilters);
		args.setSelectFields(baseDataWrapping.getSelectFields());
		args.setBillDataList(billDataList);
		args.setSourceCondition(baseDataWrapping.getSourceCondition());
		args.setImportInvoke(true);
		args.setProp((IDataEntityProperty) baseDataWrapping.getProp());

		ImptPluginContext imptPluginContext = new ImptPluginContext();
		DynamicObject tpl = importContext.getTpl();
		if (tpl != null) {
			boolean enablePersonid = tpl.getBoolean("enablepersonid");
			imptPluginContext.setEnablePersonid(enablePersonid);
		}
		imptPluginContext.setAppId(importContext.getAppId());
		args.setPluginContext(imptPluginContext);
		HREntryImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStarter(), "beforeQueryRefBd", args);
		// Filters are read back after the event, because plugins may replace them.
		qFilters = args.getFilters();

		// Reference-permission filters are applied separately in queryF7AndBdPermData, only to
		// record which ids are permitted, not to restrict the result.
		QFilter bdRefPermQFilters = baseDataWrapping.getBDRefPermQFilters();

		Set<String> selectFields = args.getSelectFields();
		LOGGER.info(logKey+"_BeforeQueryRefBdEvent_selectFields:{}", selectFields);
		LogUtil.printQfilters(qFilters,logKey+"_BeforeQueryRefBdEvent_qFilters");
		boolean isQueryProp = baseDataWrapping.getProp() instanceof IQueryProp;
		Set<Object> ids = Sets.newHashSetWithExpectedSize(16);
		// Only ids are read from the query; the try block closes the DataSet, and the permission
		// ids have already been recorded into the container by the helper.
		try (DataSet resultDataSet = queryF7AndBdPermData(mainEntityNum, baseDataEntityNum, fieldNum, selectFields, qFilters, args.getOrderbys(), isQueryProp, bdRefPermQFilters, logKey, baseDataContainer,"normally")) {
			while (resultDataSet.hasNext()) {
				Row next = resultDataSet.next();
				ids.add(next.get("id"));
			}
		}
		LOGGER.info(logKey + "_resultDataSet_idsSize:{}",ids.size());
		if (ids.size() > 0) {
			// Full objects are loaded with the wrapping's own select fields, not the set the
			// plugin may have changed.
			DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(baseDataEntityNum, baseDataWrapping.getSelectFields());
			DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), type, true);
			LOGGER.info(logKey + "_BusinessDataReader_load_dynamicObjects_size:{}",dynamicObjects == null? 0 : dynamicObjects.length);
			AfterQueryRefBdEventArgs args2 = new AfterQueryRefBdEventArgs(importContext, currentEntryKey);
			args2.setBaseDataName(baseDataEntityNum);
			args2.setDatas(dynamicObjects);
			args2.setImportInvoke(true);
			// AfterQueryRefBd may replace the loaded objects and may list extra ids in
			// addNewPkids.
			HREntryImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStarter(), "AfterQueryRefBd", args2);
			dynamicObjects = args2.getDatas();
			LOGGER.info(logKey + "_AfterQueryRefBdEventArgs_after_dynamicObjects_size:{}",dynamicObjects == null? 0 : dynamicObjects.length);
			// For plugin-added ids a second query is made so that the ids that pass the permission
			// filter are recorded as well; its DataSet is not read here.
			if (!ObjectUtils.isEmpty(args2.getAddNewPkids())) {

				LOGGER.info(logKey + "_AfterQueryRefBdEventArgs_after_addNewPkids_size:{}",args2.getAddNewPkids().size());
				QFilter[] qFilters2 = new QFilter[]{new QFilter("id", "in", args2.getAddNewPkids())};
				queryF7AndBdPermData(mainEntityNum, baseDataEntityNum, fieldNum, selectFields, qFilters2, args.getOrderbys(), isQueryProp, bdRefPermQFilters, logKey, baseDataContainer, "addNewPkids").close();
			}

			if (dynamicObjects != null) {

				Map<String, Map<String, Object>> bdFieldMainPropName = importContext.getBdFieldMainPropName().get(currentEntryKey);
				Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldNum);
				String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, currentEntryKey, fieldNum);
				String f7ExtFieldUseKey = getF7ExtFieldUseKey(fieldNum);
				// Objects are grouped by the cell key computed from the configured format and main
				// property names, so a key matching two records leaves a list of two and is
				// reported as ambiguous later.
				Arrays.stream(dynamicObjects)
						.collect(Collectors.groupingBy((DynamicObject dy) ->
								getDyPutWhereKey(dy, baseDataWrapping.getProp(), baseDataFormat, fieldMainPropName,
										getExtF7UniqueVal(fieldNum), getExtF7UniqueValFieldMap(fieldNum), f7ExtFieldUseKey, false)))
						.forEach((key, value) -> {
							baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum, key, value);
							LOGGER.info(logKey + "_mainEntityNum:{},key:{},valueSize:{}",mainEntityNum,key,value.size());
						});
				// With an extension key configured, the same objects are grouped again by the key
				// built with the extension flag, so a cell can be found by either form.
				if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey)) {

					Arrays.stream(dynamicObjects)
							.collect(Collectors.groupingBy((DynamicObject dy) ->
									getDyPutWhereKey(dy, baseDataWrapping.getProp(), baseDataFormat, fieldMainPropName,
											getExtF7UniqueVal(fieldNum), getExtF7UniqueValFieldMap(fieldNum), f7ExtFieldUseKey, true)))
							.forEach((key, value) -> baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum, key, value));
				}
			}
		}
	}


	/**
	 * bd是管控型的，查出当前用户在哪些组织有权限或当前用的纬度存在哪些组织有权限
	 */
	private void setControlledBDPermTable(BaseDataContainer baseDataContainer, BaseDataWrapping baseDataWrapping) {
		if (!baseDataWrapping.isBaseDataCtrl()) {
			LOGGER.info(this.getClass().getSimpleName() + "_setControlledBDPermTable() is not bdCtrl,BaseDataEntityNum:{},field:{}",
					baseDataWrapping.getBaseDataEntityNum(), baseDataWrapping.getProp().getName());
			return;
		}
		Set<Object> useOrgValueSet = baseDataWrapping.getUseOrgValue();
		LOGGER.info(this.getClass().getSimpleName() + "_getControlledBDPerm(),BaseDataEntityNum:{},useOrgValueSet:{}",
				baseDataWrapping.getBaseDataEntityNum(), useOrgValueSet);
		if (useOrgValueSet == null || useOrgValueSet.size() == 0) {
			return;
		}
		useOrgValueSet.forEach(useOrgValue -> {
			// The return inside the lambda skips only this value; blank or null use-org values
			// have no table.
			if (useOrgValue == null || HRStringUtils.isBlank(String.valueOf(useOrgValue))) {
				LOGGER.info(this.getClass().getSimpleName() + "_setControlledBDPermTable(),useOrgValue is empty,BaseDataEntityNum:{},useOrgValue:{}",
						baseDataWrapping.getBaseDataEntityNum(), useOrgValue);
				return;
			}
			// A Long value is an org id; zero is skipped, and an org whose table already exists is
			// not queried again.
			if (useOrgValue instanceof Long) {
				Long orgId = (Long) useOrgValue;
				if (orgId != 0L && baseDataContainer.getControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), orgId) == null) {
					QFilter permQFilter = PermissionUtil.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), orgId);
					LOGGER.info(this.getClass().getSimpleName() + "_getControlledBDPerm(),BaseDataEntityNum:{},baseDataQFilter:{}",
							baseDataWrapping.getBaseDataEntityNum(), permQFilter);
					DynamicObject[] permResults = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{permQFilter});
					Set<Long> permIds = Arrays.stream(permResults).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
					// An empty result is stored as a non-empty set holding -2, so the table is
					// treated as built and later checks still filter against it.
					if (permIds.size() == 0) {
						permIds.add(-2L);
					}
					baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), orgId, permIds);
					LOGGER.info(this.getClass().getSimpleName() + "_getControlledBDPerm(),BaseDataEntityNum:{},useOrg:{},results:{}", baseDataWrapping.getBaseDataEntityNum(), orgId, permIds);
				}
			} else {
				// A non-Long value is import text and is resolved to an org through the container,
				// which relies on org wrappings having been queried first.
				List<DynamicObject> useOrgDy = baseDataContainer.getBaseDataDy(baseDataWrapping.getEntityType().getName(), baseDataWrapping.getUseOrgEntityNum(), baseDataWrapping.getUseOrgFieldKey(), useOrgValue);
				if (org.apache.commons.lang3.ObjectUtils.isEmpty(useOrgDy)) {
					LOGGER.info(this.getClass().getSimpleName() + "_setControlledBDPermTable()_getBaseDataDy() is empty,mainEntityNum:{},baseDataEntityNum:{},fieldNum:{},useOrgValue:{}",
							baseDataWrapping.getEntityType().getName(), baseDataWrapping.getUseOrgEntityNum(), baseDataWrapping.getProp().getName(), useOrgValue);
					return;
				}
				// Only a unique org match is used; zero or several matches leave no table for that
				// value.
				if (useOrgDy == null || useOrgDy.size() != 1) {
					return;
				}
				if (baseDataContainer.getControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), useOrgDy.get(0).getLong("id")) == null) {
					long userOrgId = useOrgDy.get(0).getLong("id");
					QFilter permQFilter = PermissionUtil.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), userOrgId);
					LOGGER.info(this.getClass().getSimpleName() + "_setControlledBDPermTable(),BaseDataEntityNum:{},baseDataQFilter:{}",
							baseDataWrapping.getBaseDataEntityNum(), permQFilter);
					DynamicObject[] permResults = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{permQFilter});
					Set<Long> permIds = Arrays.stream(permResults).map((dy) -> dy.getLong("id")).collect(Collectors.toSet());
					baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), userOrgId, permIds);
					LOGGER.info(this.getClass().getSimpleName() + "_setControlledBDPermTable(),BaseDataEntityNum:{},userOrgId:{},results:{}", new Object[]{baseDataWrapping.getBaseDataEntityNum(), userOrgId, permIds});
				}
			}
		});
		// The user-level table is keyed by the current user id in the same table the org ids use.
		if (HRStringUtils.isNotEmpty(baseDataWrapping.getUseOrgFieldKey())) {
			long currUserId = RequestContext.get().getCurrUserId();
			Set<Long> controlledBDPermTable = baseDataContainer.getControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(),currUserId);
			if (controlledBDPermTable != null){
				LOGGER.info(this.getClass().getSimpleName() + "_setControlledBDPermTable(),has user org perm,controlledBDPermTable.sise:{}",controlledBDPermTable.size());
				return;
			}

			QFilter dataRuleForBdProp = PermissionUtil.getDataRuleForBdProp(baseDataWrapping.getEntityType().getName(),baseDataWrapping.getEntityType().getAppId(),baseDataWrapping.getUseOrgFieldKey(),"47150e89000000ac");
			// A null data rule means no restriction on the use-org field, so no user-level table
			// is built.
			if (dataRuleForBdProp == null) {
				LOGGER.info(this.getClass().getSimpleName() + "_getControlledBDPerm()_has all perm");
				return;
			}
			List<Long> orgID = Lists.newArrayListWithExpectedSize(16);
			// Collects the organizations the data rule permits, then the base-data ids visible in
			// any of them.
			try (DataSet dataSet = new HRBaseServiceHelper("bos_org").queryDataSet(this.getClass().getSimpleName()+".setControlledBDPermTable", "id", new QFilter[]{dataRuleForBdProp})) {
				while (dataSet.hasNext()) {
					orgID.add(dataSet.next().getLong(0));
				}
			}
			QFilter baseDataQFilter = PermissionUtil.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), orgID,true);
			DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{baseDataQFilter});
			Set<Long> collect = Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
			baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(),  currUserId, collect);
			LOGGER.info(this.getClass().getSimpleName() + "_setControlledBDPermTable(),BaseDataEntityNum:{},currUserId:{},results:{}", new Object[]{baseDataWrapping.getBaseDataEntityNum(),  currUserId, collect});
		}
	}

	/**
	 * 检查基础资料是否存在
	 */
	private void checkBaseDataExists(ImportLog importLog, BaseDataContainer baseDataContainer, IBasedataField property, JSONObject rowJson, JSONObject f7ItemJson) {
		EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
		Map<String, Map<String, Object>> bdFieldMainPropName = importContext.getBdFieldMainPropName().get(currentEntryKey);
		Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
		//将当前字段对映射出来的字段找出来
		String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, currentEntryKey, property.getName());
		// The key is computed with the same format, property names and extension settings as in
		// addBaseDataWrap, so it hits the group cached by queryBaseDataByWrap.
		Object putWhereKey =
				getPutWhereKey(f7ItemJson, baseDataFormat, fieldMainPropName, rowJson,
						getExtF7UniqueVal(property.getName()), getExtF7UniqueValFieldMap(property.getName()), getF7ExtFieldUseKey(property.getName()));
		//找不到，怎么办，来这里的都有基础资料值，不为空，为为了避免后面抛空指针
		if (putWhereKey == null) {
			LOGGER.info("EntryExistsValidator.checkBaseDataExists.putWhereKey_f7ItemJson:{},bdFieldMainPropName:{}", f7ItemJson, bdFieldMainPropName);
			return;
		}
		// Set by addBaseDataWrap during the first pass; blank when an item-class type could not be
		// resolved.
		String baseDataEntityId = f7ItemJson.getString("$basedataentity");
		List<DynamicObject> baseDataDys = baseDataContainer.getBaseDataDy(importContext.getEntityType().getName(), baseDataEntityId, property.getName(), putWhereKey);
		// Zero or several matches go to AfterF7Matched, where a plugin may choose a record; when
		// nothing matched, the plugin also receives the queried data map for that key.
		if (ObjectUtils.isEmpty(baseDataDys) || baseDataDys.size() > 1) {
			AfterF7MatchedEventArgs args = new AfterF7MatchedEventArgs(importContext, currentEntryKey);
			args.setFieldId(property.getName());
			args.setProp((IDataEntityProperty) property);
			args.setCurrentF7Key(putWhereKey);
			args.setBaseDataDys(baseDataDys);
			args.setData(rowJson);
			if (org.apache.commons.lang3.ObjectUtils.isEmpty(baseDataDys)) {
				args.setF7QueryDataMap(baseDataContainer.getBaseDataDyMap(importContext.getEntityType().getName(), baseDataEntityId, property.getName(), args.getCurrentF7Key()));
			}
			HREntryImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStarter(), "AfterF7Matched", args);
			baseDataDys = args.getBaseDataDys();
			// A plugin-supplied new record is cached under the key so later rows with the same
			// value find it.
			if (args.getAddNewDyData() != null) {
				baseDataContainer.addBaseDataDy(importContext.getEntityType().getName(), baseDataEntityId, property.getName(), putWhereKey, Collections.singletonList(args.getAddNewDyData()));
			}
		}

		// The error row index is the bill's start index, not the cell's $excelIndex.
		int rowIndex = curBillData.getStartIndex();
		String fieldKey = getFieldKey(property.getName(), baseDataFormat, fieldMainPropName);
		if (ObjectUtils.isEmpty(baseDataDys)) {
			// An item-class field whose type column produced no entity is reported against the
			// type column with error 30.
			if (property instanceof ItemClassProp && HRStringUtils.isBlank(baseDataEntityId)) {
				String cellIndex = getCellIndex(((ItemClassProp) property).getTypePropName());
				DataValidateServiceHelper.writeRowErrorLog(30, importLog, curBillData.getSheetName(), curBillData.getStartIndex(), curBillData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex)});
				return;
			}
			String cellIndex = getCellIndex(fieldKey);
			String basedataExtKey = f7ItemJson.getString("$useExtKey");
			// When an extension key is in use and its value is present, the error points at the
			// extension column instead.
			if (HRStringUtils.isNotEmpty(basedataExtKey)) {
				String extKeyVal = f7ItemJson.getString(MethodUtil.getLastKey(basedataExtKey));
				if (HRStringUtils.isNotEmpty(extKeyVal)) {
					cellIndex = getCellIndex(basedataExtKey);
				}
			}

			if (!HRObjectUtils.isEmpty(putWhereKey)) {
				String tempPutWhereKey;
				if (!(putWhereKey instanceof String)) {
					tempPutWhereKey = putWhereKey.toString();
				} else {
					tempPutWhereKey = (String) putWhereKey;
				}
				// A composite key keeps only its first part for the message, so "A01,Dept" is
				// reported as "A01".
				String[] split = tempPutWhereKey.split(",");
				if (split.length > 1) {
					tempPutWhereKey = split[0];
					LOGGER.info("putWhereKey is change,putWhereKey putWhereKey={} tempPutWhereKey:{}", putWhereKey, tempPutWhereKey);
					putWhereKey = tempPutWhereKey;
				}
			}
			DataValidateServiceHelper.writeRowErrorLog(5, importLog, curBillData.getSheetName(),
					curBillData.getStartIndex(), curBillData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex, property.getName()), putWhereKey});
		} else if (baseDataDys.size() > 1) {

			// For controlled base data, the use org comes from the org map under the field's org
			// key, or the main org when that is missing or zero, and is written to $useOrgId even
			// if the match fails. Example: three matches, and the org's table holds the id of one
			// of them, so that one is used.
			if (BaseDataServiceHelper.checkBaseDataCtrl(baseDataEntityId)) {
				Map<String, Object> orgMap = importContext.getOrgMap();
				// 管控型基础资料匹配到多条时，按使用组织的权限范围筛选
				String useOrgKey = property.getOrgProp();
				Object useOrgId = orgMap.get(useOrgKey);
				if (useOrgId != null && Long.parseLong(String.valueOf(useOrgId)) != 0L) {
					f7ItemJson.put("$useOrgId", Long.parseLong(String.valueOf(useOrgId)));
				} else {
					f7ItemJson.put("$useOrgId", this.mainOrgValue);
					useOrgId = this.mainOrgValue;
				}
				Set<Long> controlledBDPermTable = useOrgId == null ? null : baseDataContainer.getControlledBDPermTable(baseDataEntityId, Long.parseLong(String.valueOf(useOrgId)));
				if (!(controlledBDPermTable == null || controlledBDPermTable.size() <= 0)) {
					List<DynamicObject> collect = baseDataDys.stream().filter(dy -> controlledBDPermTable.contains(dy.getLong("id"))).collect(Collectors.toList());
					if (collect.size() == 1) {
						setBaseDataF7Json(property, rowJson, f7ItemJson, baseDataEntityId, collect,fieldKey);
						return;
					}
				}

			}

			// Reached when the data is not controlled, no table exists, or filtering leaves zero
			// or several records.
			String cellIndex = getCellIndex(fieldKey);
			DataValidateServiceHelper.writeRowErrorLog(6, importLog, curBillData.getSheetName(),
					rowIndex, curBillData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex), putWhereKey});
		} else {
			// For HR person entities the matched record must also pass HRPersonUtil.validateF7; a
			// failure logs error 42 and leaves the value unresolved.
			if (HRPersonUtil.isHRPersonEntity(baseDataEntityId)) {
				if (validateHRPersonNoPass(importLog, f7ItemJson, baseDataEntityId, rowIndex, fieldKey, baseDataDys)) return;
			}
			//将找到的基础资料写入到单据数据中
			setBaseDataF7Json(property, rowJson, f7ItemJson, baseDataEntityId, baseDataDys,fieldKey);
		}

	}


	/**
	 * Returns true after logging error 42 when the matched person fails validation. Cells reported
	 * are the field's cell plus the cell of every non-$ key in the value JSON, deduplicated,
	 * sorted by string order and joined with "、"; the trailing separator is cut off.
	 */
	private boolean validateHRPersonNoPass(ImportLog importLog, JSONObject f7ItemJson, String baseDataEntityId, int rowIndex, String fieldKey, List<DynamicObject> baseDataDys) {
		boolean validateF7 = HRPersonUtil.validateF7(baseDataEntityId, baseDataDys.get(0), f7ItemJson);
		if (!validateF7) {
			LinkedHashSet<String> cellIndexList = new LinkedHashSet<>();
			String cellIndex = getCellIndex(fieldKey);
			cellIndexList.add(cellIndex);
			Iterator<Map.Entry<String, Object>> iterator = f7ItemJson.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> next = iterator.next();
				if (next.getKey().startsWith("$")) {
					continue;
				}
				String levelCellIndex = getCellIndex(MethodUtil.getLevelOneKey(fieldKey) + "." + next.getKey());
				if (HRStringUtils.isNotEmpty(levelCellIndex)) {
					cellIndexList.add(levelCellIndex);
				}
			}
			// String order puts "AA" before "B", so the listed names follow column text order, not
			// column position.
			Stream<String> sortedCellIndex = cellIndexList.stream().sorted(Comparator.naturalOrder());
			StringBuilder cellNameTemp = new StringBuilder();
			sortedCellIndex.forEach(sortedIndex -> {
				String formattedName = getCellName(sortedIndex, fieldKey);
				cellNameTemp.append(formattedName).append("、");
			});
			String cellName = cellNameTemp.substring(0, cellNameTemp.length() - 1);
			DataValidateServiceHelper.writeRowErrorLog(42, importLog, curBillData.getSheetName(), curBillData.getStartIndex(), curBillData.getEndIndex(), rowIndex, new Object[]{cellIndex, cellName});
			return true;
		}
		return false;
	}


	/**
	 * Writes the match into the value JSON: entity, id, boid for history-model entities and the
	 * field key. Controlled data also gets $useOrgId, taken from the row's org value, then the org
	 * map (when non-zero), then mainOrgValue, plus $isBaseDataCtrl "1".
	 */
	private void setBaseDataF7Json(IBasedataField property, JSONObject baseDataParentJson, JSONObject baseDataJson, String baseEntityId, List<DynamicObject> baseDataDys,String fieldKey) {
		baseDataJson.put("$basedataentity", baseEntityId);
		DynamicObject dynamicObject = baseDataDys.get(0);
		baseDataJson.put("id", dynamicObject.get("id"));
		if (HisModelUtil.isHisModelEntity(baseEntityId)) {
			baseDataJson.put("boid", dynamicObject.get("boid"));
		}
		baseDataJson.put("$basedataFieldKey",fieldKey);
		Boolean dataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
		if (dataCtrl) {
			Object useOrg = baseDataParentJson.get(property.getOrgProp());
			if (!ObjectUtils.isEmpty(useOrg)) {
				// The row's org value is cast to JSONObject and its id read, so an org cell in the
				// row must already be a JSON object.
				baseDataJson.put("$useOrgId", ((JSONObject) useOrg).getLong("id"));
			} else {
				Map<String, Object> orgMap = getDataValidateParams().getImportStarter().getImportContext().getOrgMap();
				String useOrgKey = property.getOrgProp();
				Object useOrgId = orgMap.get(useOrgKey);
				if (useOrgId != null && Long.parseLong(String.valueOf(useOrgId)) != 0L) {
					baseDataJson.put("$useOrgId", useOrgId);
				} else {
					baseDataJson.put("$useOrgId", this.mainOrgValue);
				}
			}
			baseDataJson.put("$isBaseDataCtrl", "1");
		}
	}

	/**
	 * 按基础资料的实体类型和基础资料标识来得到唯一的wrapping,将相同的过滤压缩到一起
	 *
	 * @param rowJson             单据体数据
	 */
	private void addBaseDataWrap(Map<String, BaseDataWrapping> baseDataWrappingMap, JSONObject rowJson, JSONObject f7JsonItem, MainEntityType entityType, IDataEntityProperty property) {
		// Work is done on a copy, so removing the name property does not change the row's data.
		JSONObject f7JsonItemCopy = f7JsonItem.clone();
		EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
		Map<String, Map<String, Object>> bdFieldMainPropName = importContext.getBdFieldMainPropName().get(currentEntryKey);
		Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
		//将当前字段对映射出来的字段找出来
		String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, currentEntryKey, property.getName());
		// With number format and distinct number and name properties, the name is dropped so
		// matching uses the number alone; fieldMainPropName must hold a NUMBER entry here.
		if (BaseInfoFormatEnum.NUMBER.getCode().equalsIgnoreCase(baseDataFormat) &&
				!fieldMainPropName.get(BaseInfoFormatEnum.NUMBER.getCode()).equals(fieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()))) {
			f7JsonItemCopy.remove(fieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()));
		}
		//没有任何属性，无需处理
		if (f7JsonItemCopy.isEmpty()) {
			LOGGER.info("EntryExistsValidator.addBaseDataWrap_f7JsonItem:{},bdFieldMainPropName:{}", f7JsonItem, bdFieldMainPropName);
			return;
		}
		importContext.getOrgMap();
		String baseEntityId = handleMulClassBD(rowJson, entityType, property);
		// The resolved entity is written into the original item even when blank, because
		// checkBaseDataExists reads it from there.
		f7JsonItem.put("$basedataentity", baseEntityId);
		if (HRStringUtils.isBlank(baseEntityId)) {
			return;
		}
		//需要加上实体
		String bdkey = entityType.getName() + '&' + baseEntityId + '&' + property.getName();
		BaseDataWrapping baseDataWrapping = baseDataWrappingMap.get(bdkey);
		//f7需要处理一下唯一值
		String[] extF7UniqueVal = getExtF7UniqueVal(property.getName());
		String f7ExtFieldUseKey = getF7ExtFieldUseKey(property.getName());
		// The condition stored in the wrapping carries the extension values too, while the key is
		// computed from the copy without them.
		JSONObject f7JsonTempCopyClone = addExtF7UniqueVal(f7JsonItemCopy, rowJson, extF7UniqueVal, getExtF7UniqueValFieldMap(property.getName()));
		if (baseDataWrapping != null) {
			Object putWhereKey = getPutWhereKey(f7JsonItemCopy, baseDataFormat, fieldMainPropName, rowJson, extF7UniqueVal, getExtF7UniqueValFieldMap(property.getName()), f7ExtFieldUseKey);
			// A null key skips the value entirely, so it gets neither a condition nor a source
			// entry.
			if (putWhereKey == null) {
				LOGGER.info("EntryExistsValidator.putWhereKey_f7JsonItemCopy:{},bdFieldMainPropName:{}", f7JsonItemCopy, bdFieldMainPropName);
				return;
			}
			baseDataWrapping.putWhere(putWhereKey, f7JsonTempCopyClone);
			addSourceCondition(rowJson, f7JsonTempCopyClone, baseDataWrapping);
			setUseOrgInfo(property, rowJson, baseDataWrapping);
		} else {
			Object putWhereKey = getPutWhereKey(f7JsonItemCopy, baseDataFormat, fieldMainPropName, rowJson, extF7UniqueVal, getExtF7UniqueValFieldMap(property.getName()), f7ExtFieldUseKey);
			if (putWhereKey == null) {
				LOGGER.info("EntryExistsValidator.putWhereKey_f7JsonItemCopy:{},bdFieldMainPropName:{}", f7JsonItemCopy, bdFieldMainPropName);
				return;
			}
			// Select fields are computed only when the wrapping is first built, from the first row
			// seen for this key.
			LinkedHashSet<String> defaultF7SelectFields = ImportDataUtil.getF7SelectFields(entityType, property, fieldMainPropName, allRefBdSelectedAtrr, rowJson);
			addF7ExtUniqueField(defaultF7SelectFields, property.getName());
			baseDataWrapping = new BaseDataWrapping((IBasedataField) property, defaultF7SelectFields, baseDataFormat);
			baseDataWrapping.setAppId(importContext.getAppId());
			baseDataWrapping.setMainFormId(importContext.getFormId());
			baseDataWrapping.setEntityType(entityType);
			baseDataWrapping.setBaseDataEntityNum(baseEntityId);

			baseDataWrapping.putWhere(putWhereKey, f7JsonTempCopyClone);
			addSourceCondition(rowJson, f7JsonTempCopyClone, baseDataWrapping);
			baseDataWrapping.setBaseDataCtrl(BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId));
			// Fields that do not show only used data also allow disabled records to match.
			if (!((IBasedataField) property).isShowUsed()) {
				baseDataWrapping.setAllowDisableData(true);
			}
			baseDataWrapping.setExtF7UniqueVal(extF7UniqueVal);
			baseDataWrapping.setF7ExtFieldUseKey(f7ExtFieldUseKey);
			setUseOrgInfo(property, rowJson, baseDataWrapping);
			baseDataWrappingMap.put(bdkey, baseDataWrapping);
		}
	}

	/**
	 * 处理多类别的基础资料，找到对应的实体进行处理
	 */
	private String handleMulClassBD(JSONObject rowJson, MainEntityType entityType, Object property) {
		String baseEntityId = ((IBasedataField) property).getBaseEntityId();
		if (property instanceof ItemClassProp) {
			String typePropName = ((ItemClassProp) property).getTypePropName();
			String typeValue = rowJson.getString(typePropName);
			if (HRStringUtils.isBlank(typeValue)) {
				return "";
			}
			ItemClassTypeProp comboProp = (ItemClassTypeProp) entityType.getAllFields().get(typePropName);
			List<ValueMapItem> comboItems = comboProp.getComboItems();
			Optional<ValueMapItem> optional = comboItems.stream().filter(comboItem -> comboItem.getName().getLocaleValue().equals(typeValue)).findFirst();
			if (optional.isPresent()) {
				baseEntityId = optional.get().getValue();
			}
		}
		return baseEntityId;
	}

	/**
	 * 增加来源条件，必要的话，导入后外部可以处理一下基础数据的值
	 */
	private void addSourceCondition(JSONObject rowJson, JSONObject valueJson, BaseDataWrapping baseDataWrapping) {
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
		map.put("data", rowJson);
		//value就是映射字段和静态值
		Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(3);
		Set<Map.Entry<String, Object>> entries = valueJson.entrySet();
		for (Map.Entry<String, Object> entryTemp : entries) {
			String key = entryTemp.getKey();
			if (key.startsWith("$")) {
				continue;
			}
			if (baseDataWrapping.isHRPersonProp()) {
				key = HRPersonUtil.getHRPersonQueryF7Key(key, baseDataWrapping.getBaseDataEntityNum());
			}
			valueMap.put(key, entryTemp.getValue());
		}
		map.put("val", valueMap);
		baseDataWrapping.getSourceCondition().add(map);
	}


	/**
	 * 对单据体中字段设置默认值
	 */
	private void handleDefValue(JSONObject tplFieldDefValue, String entryKey, JSONObject dataJson, Map<String, IDataEntityProperty> allFieldMap) {

		JSONObject fieldDef = tplFieldDefValue.getJSONObject(entryKey);
		if (fieldDef == null || dataJson == null) {
			return;
		}
		Map<String, Object> defaultValMap = Maps.newHashMap();
		StringBuilder errorMsg = new StringBuilder();
		if (fieldDef != null) {
			fieldDef.forEach((fieldNumber, defValue) -> {
				//处理包含$dynamicFlag_的值
				if (defValue.toString().contains("$dynamicFlag_")) {
					handleDynamicDefValue(dataJson, allFieldMap, defaultValMap, errorMsg, fieldNumber, defValue);
					return;
				}
				Object value = defValue;
				IDataEntityProperty property = allFieldMap.get(fieldNumber);
				// Boolean fields take true only for "1"; "0", "true" or anything else give false.
				if (property instanceof BooleanProp) {
					if ("1".equals(String.valueOf(defValue))) {
						value = Boolean.TRUE;
					} else {
						value = Boolean.FALSE;
					}
				}
				dataJson.put(fieldNumber, value);
			});
		}
	}

	/**
	 * 处理包含$dynamicFlag_的值,因为位置的不一致，导致该值可能是其他字段的值，因此即使该字段有值也要改正
	 *
	 * @param entryDataJson 当前单据体数据
	 * @param fieldNumber   当前字段
	 * @param function      动态默认值
	 */
	@ExcludeFromJacocoGeneratedReport
	private void handleDynamicDefValue(JSONObject entryDataJson, Map<String, IDataEntityProperty> allFieldMap, Map<String, Object> defaultValMap, StringBuilder errorMsg, String fieldNumber, Object function) {
		// The map is shared across fields by handleDefValue, so it is cleared before each
		// evaluation.
		defaultValMap.clear();
		errorMsg.setLength(0);
		String valueTemp = function.toString().replace("$dynamicFlag_", "");
		IDataEntityProperty prop = allFieldMap.get(fieldNumber);
		if (prop instanceof MuliLangTextProp) {
			JSONObject valueJson = new JSONObject();
			for (EnabledLang lang : enabledLang) {
				String langNumber = lang.getNumber();
				boolean flag = false;
				for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
					if (valueTemp.contains("$" + entryTemp.getKey() + "$")) {
						if (entryTemp.getValue() instanceof JSONObject && ((JSONObject) entryTemp.getValue()).get(langNumber) != null) {
							defaultValMap.put(entryTemp.getKey(), ((JSONObject) entryTemp.getValue()).get(langNumber));
						} else if (entryTemp.getValue() instanceof String) {
							defaultValMap.put(entryTemp.getKey(), entryTemp.getValue());
						} else {
							// A referenced value that is neither text nor a JSON object holding
							// this language makes this language skip evaluation.
							flag = true;
							break;
						}
					}
				}
				if (!flag) {
					errorMsg.setLength(0);
					Object executeResult = functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
					// A null result with error text skips only this language; the others are still
					// written.
					if (executeResult == null && errorMsg.length() > 0) {
						LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
						continue;
					}
					valueJson.put(langNumber, String.valueOf(executeResult));
				}
			}
			entryDataJson.put(fieldNumber, valueJson);
			return;
		}

		if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
			for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
				if (valueTemp.contains("." + entryTemp.getKey() + ".")) {
					entryDataJson.put(fieldNumber, entryTemp.getValue());
					return;
				}
			}
			return;
		}

		// Row keys are matched as plain substrings of the expression text.
		if (entryDataJson != null) {
			for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
				if (valueTemp.contains(entryTemp.getKey())) {
					defaultValMap.put(entryTemp.getKey(), entryTemp.getValue());
				}
			}
		}
		Object executeResult = functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
		// On failure the existing value is kept and only a log line is written.
		if (executeResult == null && errorMsg.length() > 0) {
			LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
		} else {
			entryDataJson.put(fieldNumber, executeResult);
		}
	}


	/**
	 * 将额外增加的字段加入到查询中
	 */
	private void addF7ExtUniqueField(Set<String> defaultF7SelectFields, String fieldNum) {
		String[] extF7UniqueVal = getExtF7UniqueVal(fieldNum);
		if (!ObjectUtils.isEmpty(extF7UniqueVal)) {
			Collections.addAll(defaultF7SelectFields, extF7UniqueVal);
		}
	}

	/**
	 * 给定的对象增加f7的唯一字段，这个不是基础资料实际的查询条件，增加了对应的字段数据，就能根据这些字段来做支持
	 */
	private JSONObject addExtF7UniqueVal(JSONObject valueJson, JSONObject billJson, String[] extF7UniqueVal, Map<String, String> f7ExtUniqueValFieldMap) {
		JSONObject clone = valueJson.clone();
		if (!ObjectUtils.isEmpty(extF7UniqueVal) && !ObjectUtils.isEmpty(billJson)) {
			for (String ext : extF7UniqueVal) {
				if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMap) && f7ExtUniqueValFieldMap.containsKey(ext)) {
					String mappedExt = f7ExtUniqueValFieldMap.get(ext);
					clone.put(ext, billJson.get(mappedExt));
				} else {
					clone.put(ext, billJson.get(ext));
				}
			}
		}
		return clone;
	}

	/**
	 * For controlled base data, stores on the wrapping the use-org value and entity that
	 * setControlledBDPermTable resolves. The value comes from the row's org cell (as a match key),
	 * else from the org map under the field's org key, else from the main org.
	 */
	private void setUseOrgInfo(IDataEntityProperty property, JSONObject rowJson, BaseDataWrapping baseDataWrapping) {
		Boolean dataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseDataWrapping.getBaseDataEntityNum());
		if (!dataCtrl) {
			return;
		}
		baseDataWrapping.setUseOrgEntityNum("");
		EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(importContext.getFormId());
		Object useOrg = "";
		Map<String, Object> orgMap = importContext.getOrgMap();
		String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
		if (HRStringUtils.isNotEmpty(useOrgFieldKey) && rowJson.containsKey(useOrgFieldKey)) {
			JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
			String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, currentEntryKey, useOrgFieldKey);
			Map<String, Map<String, Object>> bdFieldMainPropName = importContext.getBdFieldMainPropName().get(currentEntryKey);
			baseDataWrapping.setUseOrgValue(getPutWhereKey(useOrgJson, baseDataFormat, bdFieldMainPropName.get(useOrgFieldKey), rowJson, getExtF7UniqueVal(useOrgFieldKey), getExtF7UniqueValFieldMap(useOrgFieldKey), getF7ExtFieldUseKey(useOrgFieldKey)));
		} else {
			//useOrgFieldKey可能为空，意味着没有使用组织字段
			if (!HRStringUtils.isBlank(useOrgFieldKey) && (orgMap.get(useOrgFieldKey) != null && Long.parseLong(String.valueOf(orgMap.get(useOrgFieldKey))) != 0L)) {
				Object org = orgMap.get(useOrgFieldKey);
				if (Objects.nonNull(org)) {
					useOrg = org;
				}
			} else {
				useOrgFieldKey = entityType.getMainOrg();
				Object org = orgMap.get(useOrgFieldKey);
				if (Objects.nonNull(org)) {
					useOrg = org;
				}
			}
			baseDataWrapping.setUseOrgValue(useOrg);
		}
		if (HRStringUtils.isNotEmpty(useOrgFieldKey)) {
			// The field named by useOrgFieldKey must be an OrgProp of the main entity, because its
			// base entity id is read through that cast.
			baseDataWrapping.setUseOrgEntityNum(((OrgProp) entityType.getAllFields().get(useOrgFieldKey)).getBaseEntityId());
			baseDataWrapping.setUseOrgFieldKey(useOrgFieldKey);
		}
		LOGGER.info("EntryExistsValidator_add_BaseDataWrapping,baseEntityId:{},useOrgFieldKey:{}", baseDataWrapping.getBaseDataEntityNum(), useOrgFieldKey);
	}

	/**
	 * 查询基础资料，并记录其中满足引用权限的数据
	 */
	private DataSet queryF7AndBdPermData(String mainEntityNum, String baseDataEntityNum, String fieldNum, Set<String> selectFields, QFilter[] qFilters, String orderbys, boolean isQueryProp, QFilter bdRefPermQFilters, String logKey, BaseDataContainer baseDataContainer,String source) {
		DataSet resultDataSet = HIESUtil.smartQueryF7(baseDataEntityNum, selectFields, qFilters, orderbys, isQueryProp,logKey);
		if (bdRefPermQFilters != null) {
			LogUtil.printQfilters(new QFilter[]{bdRefPermQFilters}, logKey+"_"+source+"_bdRefPermQFilters_");
			Set<Object> hasPermId = Sets.newHashSetWithExpectedSize(16);
			try (DataSet dataSet = resultDataSet.copy().filter(bdRefPermQFilters.tryConvertToAlgoExpression())) {
				while (dataSet.hasNext()) {
					Row next = dataSet.next();
					hasPermId.add(next.get("id"));
				}
			}
			baseDataContainer.addDataRulePermBasedata(mainEntityNum, baseDataEntityNum, fieldNum, hasPermId);
			LOGGER.info(logKey+"_"+source+"_AfterQueryRefBdEventArgs_before_addDataRulePermBasedata,fieldNum:{},hasPermId:{}",fieldNum,hasPermId);
		}
		return resultDataSet;
	}

}

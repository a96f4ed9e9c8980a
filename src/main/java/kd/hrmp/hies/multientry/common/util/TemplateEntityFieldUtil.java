/*
 * Builds, restores and reorders the field tree of a multi-entry import/export template, and builds
 * plain TreeNode field trees for query entities. The rebuild methods snapshot the
 * tpltreeentryentity rows into maps keyed "entity:entry" and then "entity.field"
 * (getEntityFieldDataMap), optionally reorder them (sortField), and clear the grid. For each entry
 * a fresh instance then runs addTreeEntryRow, which creates a root row, an entry row and one row
 * per importable or exportable field, and resetCustomStyles, which writes the saved flags and
 * defaults back. Instance maps hold state for one entry build only, and the page cache carries
 * rootEntityNumber and cached custom fields between steps.
 */
package kd.hrmp.hies.multientry.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.HisModelUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.hies.common.util.TemplateUtil;
import kd.hrmp.hies.multientry.common.EntryConstant;
import kd.hrmp.hies.multientry.common.HiesEntryRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 导入导出通用
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateEntityFieldUtil implements TemplateConfConst, EntryConstant {

	private static final Log logger = LogFactory.getLog(TemplateEntityFieldUtil.class);

	/**
	 * Column keys of the tree entry rows, reused as keys of the per-field data maps;
	 * FIELD_HIS_BSED is compared with the entity number in buildFldTreeNode, and FIELD_ENTITYFID
	 * holds the main entity number on every row.
	 */
	private static final String FIELD_HIS_BSED = "bsed";
	private static final String FIELD_ENTITYNAME = "tplentityname";
	private static final String FIELD_NAME = "fieldname";
	private static final String FIELD_ENTITYNUMBER = "fieldnumber";
	private static final String FIELD_ENTITYFID = "childentity";
	private static final String FIELD_ISFIELD = "isfield";
	private static final String FIELD_ISIMPORT = "isimport";
	private static final String FIELD_ISMUSTINPUT = "ismustinput";
	private static final String FIELD_ISDOWNLOADCOND = "isdownloadcond";
	private static final String FIELD_ISCONDGETDATA = "iscondgetdata";
	private static final String FIELD_FIELDIMPORTDESC = "fieldimportdesc";
	private static final String FIELD_ID = "id";
	private static final String FIELD_PID = "pid";
	// 序号字段
	private static final String FIELD_SEQ = "seq";

	public final String RES_BILLHEAD_NAME;
	public final String RES_ID_NAME;
	public final String RES_SUPERIOR_ID_NAME;

	/**
	 * Labels are loaded per instance through ResManager, so each fresh instance picks up the
	 * current language; RES_ID_NAME and RES_SUPERIOR_ID_NAME replace the display names of the
	 * primary key row and the tree pid row in buildFldTreeNode.
	 */
	public TemplateEntityFieldUtil() {
		RES_BILLHEAD_NAME = ResManager.loadKDString("单据头",
				HiesEntryRes.TemplateEntityFieldUtil_0.resId(), "hrmp-hies-multientry");
		RES_ID_NAME = ResManager.loadKDString("内码",
				HiesEntryRes.TemplateEntityFieldUtil_1.resId(), "hrmp-hies-multientry");
		RES_SUPERIOR_ID_NAME = ResManager.loadKDString("上级内码",
				HiesEntryRes.TemplateEntityFieldUtil_2.resId(), "hrmp-hies-multientry");
	}

	/**
	 * Maps "parent.field" of a date or time range start or end field to the key of its range
	 * control; isPropertyImport fills it, and getSortProperties and sortPropertiesByDataMap use it
	 * so both ends move to where the range control or its saved key sits.
	 */
	private Map<String, String> dataRangeMap = new HashMap<String, String>(16);

	/**
	 * Filled by getNewPropMap with the current entry's properties whose full name (see
	 * setPropFullName) is not among the saved tree keys, that is, fields absent from the saved
	 * template; buildFldTreeNode does not auto-tick must-input for them.
	 */
	private Map<String, IDataEntityProperty> newPropMap = new HashMap<String, IDataEntityProperty>();

	/**
	 * Entry and sub-entry keys seen during a build, written to the page cache as their toString
	 * text by buildEntryTreeRow.
	 */
	private Set<String> entryCollection = new HashSet<>();
	private Set<String> subEntryCollection = new HashSet<>();

	/**
	 * Entry key to {parent row index, last child row index}; buildFldTreeRowExt stores the root
	 * row with a null second slot under the entry number, and entitySortAndBuild reads it back to
	 * insert the entry row beneath that root.
	 */
	private Map<String, Integer[]> entityIndexMapping = new HashMap<>();

	/**
	 * Callers take a new instance per entry so the maps above start empty for every build.
	 */
	public static TemplateEntityFieldUtil newInstance() {
		return new TemplateEntityFieldUtil();
	}

	/**
	 * 刷新已有的实体字段tree
	 *
	 * @param view
	 * @param model
	 * @param allEntity
	 * @param operationStatus
	 */
	public static void buildAndRestoreFieldTree(IFormView view, IDataModel model,
			LinkedHashMap<String, String> allEntity, OperationStatus operationStatus) {

		// tmpltype "IMPT" marks an import template and enabledowncond "1" enables download
		// conditions; the three helpers derive the must-input and edit rules from importtype.
		String templateType = (String) model.getValue("tmpltype");
		String downloadCond = (String) model.getValue("enabledowncond");
		boolean isImport = "IMPT".equals(templateType);
		boolean isDownloadCond = "1".equals(downloadCond);
		boolean isOpen = TemplateEntityFieldUtil.mustInputIsOpen(model);
		boolean canEdit = TemplateEntityFieldUtil.mustInputCanEdit(model);
		boolean baseCanEdit = TemplateEntityFieldUtil.baseCanEdit(model);
		DynamicObject bizobject = (DynamicObject) model.getValue("entity");
		// Without a selected business entity there is nothing to rebuild, so the grid is left
		// untouched.
		if (Objects.nonNull(bizobject)) {
			// Maps each entry number to its unique-identifier data, whose "uniqueVal" value is a
			// comma list of field numbers used during the rebuild.
			Map<String, Map<String, Object>> importTypeUniqueMap = TemplateFormCommonUtil.getAllEntityUnique(model);

			for (Entry<String, Map<String, Object>> entityEntry : importTypeUniqueMap.entrySet()) {
				String entityNumber = entityEntry.getKey();
				Map<String, Object> uniqueDataMap = entityEntry.getValue();

				String uniqueVal = (String) uniqueDataMap.get("uniqueVal");

				uniqueDataMap.put("uniqueVal", uniqueVal);
			}

			// isClear false makes the rebuild repaint saved values through resetCustomStyles, and
			// a null orderObj keeps the snapshot's field order.
			rebuildEntryEntityAndInit(view, model, isImport, isDownloadCond, isOpen, false, canEdit, baseCanEdit,
					allEntity, operationStatus, null, importTypeUniqueMap);
		}
	}

	/**
	 * True only for importtype "delete"; any other value, including null, gives false.
	 */
	public static boolean baseCanEdit(IDataModel model) {
		String value = (String) model.getValue("importtype");
		return "delete".equals(value);
	}

	/**
	 * False for "new" and "updateandnew"; every other value, including null and "update", returns
	 * true.
	 */
	public static boolean mustInputCanEdit(IDataModel model) {
		String value = (String) model.getValue("importtype");
		return !"new".equals(value) && !"updateandnew".equals(value);
	}

	/**
	 * Must-input handling is open for "new", "updateandnew" and "update"; "delete" or a null
	 * import type returns false.
	 */
	public static boolean mustInputIsOpen(IDataModel model) {

		String value = (String) model.getValue("importtype");
		return "new".equals(value) || "updateandnew".equals(value)
				|| "update".equals(value);
	}

	/**
	 * Rebuilds the whole tree from the current rows: snapshot, clear, reorder, then for each
	 * "entity:entry" group add the tree rows, repaint saved values unless isClear is set, and add
	 * a tab page for the entry. isClear must be non-null because it is unboxed, and uniqueVal must
	 * be non-null; it maps entry numbers to maps carrying "uniqueVal".
	 */
	public static void rebuildEntryEntityAndInit(IFormView view, IDataModel model, boolean isImport,
			boolean isDownloadCond, boolean isOpen, Boolean isClear, Boolean canEdit, Boolean baseCanEdit,
			LinkedHashMap<String, String> allEntity, OperationStatus operationStatus, JSONObject orderObj,
			Map<String, Map<String, Object>> uniqueVal) {
		// The snapshot is read from the grid rows, so it has to be taken before deleteEntryData
		// clears them below.
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = getEntityFieldDataMap(view, model,
				operationStatus);
		DynamicObject bizobject = (DynamicObject) model.getValue("entity");
		String entityNumber = bizobject.getString("number");
		// Also reads the grid rows, caching custom field numbers in the page cache so
		// registerCusField can recreate them after the clear.
		cacheCusField(view);
		model.beginInit();
		// Clearing runs between beginInit and endInit, so it is applied as model initialisation
		// rather than as a user edit.
		model.deleteEntryData("tpltreeentryentity");
		model.endInit();

		MainEntityType newMainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
		// Collects every entity except the main one by key; the loop below takes each entry's tab
		// title from here, so every entry number in orderEntityMap must be present.
		Set<Entry<String, EntityType>> entries = newMainType.getAllEntities().entrySet();
		Map<String, EntityType> entrys = new HashMap<>(entries.size());
		for (Entry<String, EntityType> entry : entries) {
			if (!entityNumber.equals(entry.getKey())) {
				entrys.put(entry.getKey(), entry.getValue());
			}
		}

		Map<String, Map<String, LinkedHashMap<String, Object>>> orderEntityMap = sortField(allEntity, orderObj, entityMap,
				true);

		List<String> emptyList = new ArrayList<>();
		// A template not yet loaded from the database counts as new.
		boolean isNew = !model.getDataEntity().getDataEntityState().getFromDatabase();
		for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap : orderEntityMap.entrySet()) {
			// Keys have the form "entityNumber:entryNumber", as produced by getEntityFieldDataMap.
			String[] entityAndEntryArr = entryMap.getKey().split(":");

			String entityId = entityAndEntryArr[0];
			String entryNumber = entityAndEntryArr[1];
			Map<String, LinkedHashMap<String, Object>> dataMap = entryMap.getValue();
			Map<String, Object> data = uniqueVal.get(entryNumber);
			// Entries without unique-identifier data get an empty uniqueval, which leaves every
			// field row editable.
			String uniqueval = ObjectUtils.isEmpty(data) ? "" : (String) data.get("uniqueVal");
			List<String> cancelUnique = ObjectUtils.isEmpty(data) ? emptyList : (List<String>) data.get("cancelUnique");

			// Example: uniqueval "number,name" on entity e sets isimport and ismustinput to true
			// in the data for keys "e.number" and "e.name"; blank pieces and keys missing from
			// dataMap are skipped.
			if (isNew && StringUtils.isNotBlank(uniqueval)) {// 新增操作，并且存在唯一标识字段
				for (String fieldNumber : uniqueval.split(",")) {
					if (StringUtils.isNotBlank(fieldNumber)) {
						String dataKey = entityId + "." + fieldNumber;
						LinkedHashMap<String, Object> dataValue = dataMap.get(dataKey);
						if (!ObjectUtils.isEmpty(dataValue)) {
							dataValue.put(FIELD_ISIMPORT, Boolean.TRUE);
							dataValue.put(FIELD_ISMUSTINPUT, Boolean.TRUE);
						}
					}
				}
			}

			// One context per entry; entryNumber is set before addTreeEntryRow because
			// buildFldTreeRowExt and buildEntryTreeRow select the entry by it.
			EntityFieldContext entityFieldContext = new EntityFieldContext(view, entityId, "tpltreeentryentity", isImport,
					isOpen, canEdit, baseCanEdit, uniqueval, dataMap);
			entityFieldContext.setEntryNumber(entryNumber);
			// A fresh instance per entry keeps entityIndexMapping, newPropMap and dataRangeMap
			// from carrying rows of one entry into the next.
			TemplateEntityFieldUtil.newInstance().addTreeEntryRow(entityFieldContext);

			if (!isClear) {
				TemplateEntityFieldUtil.newInstance().resetCustomStyles(view, model, "tpltreeentryentity", entityId,
						dataMap, isImport);
			}
			// Each entry becomes a tab titled by the entry's display name and receives the same
			// flags and field data.
			TemplateFormCommonUtil.addTabPage(view,
					new CustomTabPage(entryNumber, entrys.get(entryNumber).getDisplayName().toString()), entityId,
					isImport, isDownloadCond, isOpen, isClear, canEdit, baseCanEdit, uniqueval, dataMap, operationStatus);
		}
	}

	/**
	 * 对字段重新排序
	 * 
	 * @param allEntity
	 * @param orderObj
	 * @param entityMap
	 * @param isEntryTpl
	 * @return
	 */
	public static Map<String, Map<String, LinkedHashMap<String, Object>>> sortField(
			LinkedHashMap<String, String> allEntity, JSONObject orderObj,
			Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap, boolean isEntryTpl) {
		// Output order follows entityMap, not allEntity; groups whose key is absent from allEntity
		// are dropped. Example: entityMap keys [e:a, e:b] with allEntity keys {e:b} return only
		// e:b.
		Map<String, Map<String, LinkedHashMap<String, Object>>> orderEntityMap = new LinkedHashMap<>(allEntity.size());
		for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap : entityMap.entrySet()) {
			String entityAndEntryArrKey = entryMap.getKey();
			if (!allEntity.keySet().contains(entityAndEntryArrKey)) {
				continue;
			}
			// orderObj maps an entry number to a JSON array of field names; an entry with no array
			// or an empty one keeps its current map.
			if (!ObjectUtils.isEmpty(orderObj)) {
				String[] entityAndEntryArr = entityAndEntryArrKey.split(":");
				String entityId = entityAndEntryArr[0];
				String entryNumber = entityAndEntryArr[1];
				List<String> fieldOrder = JSON.parseObject(orderObj.getString(entryNumber), List.class);
				if (CollectionUtils.isNotEmpty(fieldOrder)) {
					orderEntityMap.put(entityAndEntryArrKey,
							getOrderedFieldMap(fieldOrder, entryMap, entityId, isEntryTpl));
				} else {
					orderEntityMap.put(entityAndEntryArrKey, entryMap.getValue());
				}
			} else {
				orderEntityMap.put(entityAndEntryArrKey, entryMap.getValue());
			}
		}
		return orderEntityMap;
	}

	/**
	 * 重新排序单个实体的字段,排序结果需要符合树结构
	 * 
	 * @param fieldOrder
	 * @param entryMap
	 * @param entityId
	 * @param isEntryTpl
	 * @return
	 */
	private static Map<String, LinkedHashMap<String, Object>> getOrderedFieldMap(List<String> fieldOrder,
			Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap, String entityId, boolean isEntryTpl) {

		// Shared counter, so seq values run from 1 upward across the whole entry in output order.
		int index = 0;

		Map<String, LinkedHashMap<String, Object>> fieldMap = entryMap.getValue();

		// 构建顺序Map，格式为<parentId，List<fieldName>>
		ArrayListMultimap<Long, String> fieldOrderMultimap = ArrayListMultimap.create();
		// Groups the requested order by each field's pid (the id of its parent tree row), so
		// siblings keep the requested order within their parent.
		for (String field : fieldOrder) {
			LinkedHashMap<String, Object> fieldInfo = fieldMap.get(entityId + "." + field);
			if (MapUtils.isEmpty(fieldInfo)) {
				// Names ending in "_id" are retried with every "_id" turned into ".id"; for
				// example "treeentry_id" on entity e is looked up as "e.treeentry.id".
				if (field.endsWith("_id")) {
					fieldInfo = fieldMap.get(entityId + "." + field.replaceAll("_id", "\\."+FIELD_ID));
				}
			}
			// Every name in fieldOrder must resolve to a field row here, since its pid is read
			// without a null check.
			fieldOrderMultimap.put((Long) fieldInfo.get("pid"), field);
		}

		// 排序结果保存在seqFieldMap中
		Map<String, LinkedHashMap<String, Object>> seqFieldMap = new LinkedHashMap<>(fieldMap.size());
		// 1.根据节点父子关系生成序号
		for (Entry<String, LinkedHashMap<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
			// 同一父节点的子节点，已在同一分支中处理完，跳过
			String key = fieldMapEntry.getKey();
			// A key already placed as part of an earlier sibling group keeps its slot and seq.
			if (seqFieldMap.containsKey(key)) {
				continue;
			}
			// 取得子节点列表时，只在节点为某字段父节点时，才需要对其子节点列表进行排序
			LinkedHashMap<String, Object> value = fieldMapEntry.getValue();
			// fields is the requested order of the siblings that share this node's parent.
			Long id = (Long) value.get("pid");
			List<String> fields = fieldOrderMultimap.get(id);

			String entityField = "";
			// Only two-part keys "entity.field" yield a field name; longer keys such as
			// "e.entry.id" leave it blank and are matched by the ".id" test instead.
			String[] split = key.split("\\.");
			if (split.length == 2) {
				entityField = split[1];
			}
			// 判断当前节点是否为父节点，若为父节点，则对子节点同样进行排序；若不是父节点，则直接加入排序Map中
			if (needGenerateSeq(key, fields, entityField)) {
				// Example: siblings requested as [b, a] under one pid, with a met first in
				// fieldMap: b gets seq 1 and a gets 2 while the group is placed, then a is stamped
				// 3 and re-put, keeping its slot after b because a LinkedHashMap keeps the first
				// insertion position; b is later skipped.
				for (String field : fields) {
					LinkedHashMap<String, Object> fieldDetail = fieldMap.get(entityId + "." + field);
					if (ObjectUtils.isEmpty(fieldDetail)) {
						continue;
					}
					index++;
					fieldDetail.put("seq", index);
					seqFieldMap.put(entityId + "." + field, fieldDetail);
				}
				index++;
				value.put("seq", index);
				seqFieldMap.put(key, value);
			} else {
				// Nodes outside any requested group simply take the next seq in fieldMap order.
				index++;
				value.put("seq", index);
				seqFieldMap.put(key, value);
			}
		}
		return seqFieldMap;
	}

	/**
	 * True for the id field, for any key ending in ".id", or for a field listed in the requested
	 * sibling order; key "e.name" with fields [name, code] gives true, while an empty list gives
	 * false.
	 */
	public static boolean needGenerateSeq(String key, List<String> fields, String entityField) {
		return FIELD_ID.equals(entityField)
				|| key.endsWith(".id") || (StringUtils.isNotBlank(entityField) 
				&& CollectionUtils.isNotEmpty(fields) && fields.contains(entityField));
	}

	/**
	 * Same rebuild as rebuildEntryEntityAndInit, but it neither caches custom fields before
	 * clearing nor adds tab pages for the entries.
	 */
	public static void rebuildEntryEntityAndInitPage(IFormView view, IDataModel model, boolean isImport,
			boolean isDownloadCond, boolean isOpen, Boolean isClear, Boolean canEdit, Boolean baseCanEdit,
			LinkedHashMap<String, String> allEntity, OperationStatus operationStatus, JSONObject orderObj,
			Map<String, Map<String, Object>> uniqueVal) {
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = getEntityFieldDataMap(view, model,
				operationStatus);
		DynamicObject bizobject = (DynamicObject) model.getValue("entity");
		String entityNumber = bizobject.getString("number");

		model.beginInit();
		model.deleteEntryData("tpltreeentryentity");
		model.endInit();

		Map<String, Map<String, LinkedHashMap<String, Object>>> orderEntityMap = sortField(allEntity, orderObj, entityMap,
				true);

		List<String> emptyList = new ArrayList<>();
		boolean isNew = !model.getDataEntity().getDataEntityState().getFromDatabase();
		for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap : orderEntityMap.entrySet()) {
			String[] entityAndEntryArr = entryMap.getKey().split(":");

			String entityId = entityAndEntryArr[0];
			String entryNumber = entityAndEntryArr[1];
			Map<String, LinkedHashMap<String, Object>> dataMap = entryMap.getValue();
			Map<String, Object> data = uniqueVal.get(entryNumber);
			String uniqueval = ObjectUtils.isEmpty(data) ? "" : (String) data.get("uniqueVal");
			List<String> cancelUnique = ObjectUtils.isEmpty(data) ? emptyList : (List<String>) data.get("cancelUnique");

			if (isNew && StringUtils.isNotBlank(uniqueval)) {// 新增操作，并且存在唯一标识字段
				for (String fieldNumber : uniqueval.split(",")) {
					if (StringUtils.isNotBlank(fieldNumber)) {
						String dataKey = entityId + "." + fieldNumber;
						LinkedHashMap<String, Object> dataValue = dataMap.get(dataKey);
						if (!ObjectUtils.isEmpty(dataValue)) {
							dataValue.put(FIELD_ISIMPORT, Boolean.TRUE);
							dataValue.put(FIELD_ISMUSTINPUT, Boolean.TRUE);
						}
					}
				}
			}

			EntityFieldContext entityFieldContext = new EntityFieldContext(view, entityId, "tpltreeentryentity", isImport,
					isOpen, canEdit, baseCanEdit, uniqueval, dataMap);
			entityFieldContext.setEntryNumber(entryNumber);
			TemplateEntityFieldUtil.newInstance().addTreeEntryRow(entityFieldContext);

			if (!isClear) {
				TemplateEntityFieldUtil.newInstance().resetCustomStyles(view, model, "tpltreeentryentity", entityId,
						dataMap, isImport);
			}
		}
	}

	/**
	 * Collects, per tab page, the imported field rows of the current grid with their names, a
	 * running pid counter and a 1-based seq, ordered by allEntity. Throws when no business entity
	 * is selected.
	 */
	public static Map<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> getEntityCssMap(IDataModel model,
			LinkedHashMap<String, String> allEntity) {
		DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
		String entryEntityKey = (String) model.getValue("entrytype");
		DynamicObject bizobject = (DynamicObject) model.getValue("entity");
		if (Objects.isNull(bizobject)) {
			throw new KDBizException("please select entity");
		}
		String entityNumber = bizobject.getString("number");

		MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
		// Full key of the entry's primary key: pk name "id" on entry "entry" gives "entry.id", and
		// a name that already contains a dot is used as is. entrytype must name an entity of the
		// main type.
		String entryPrimaryKeyName = mainType.getAllEntities().get(entryEntityKey).getPrimaryKey().getName();
		String entryPrimaryKeyAllName = entryPrimaryKeyName.contains(".") ? entryPrimaryKeyName
				: entryEntityKey.concat(".").concat(entryPrimaryKeyName);

		String root = "";
		CustomTabPage entityMapKey = null;
		int index = 0;

		Map<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> entityMap = new LinkedHashMap<>(16);
		for (DynamicObject dyn : dynColl) {
			Long pid = dyn.getLong("pid");
			boolean isField = dyn.getBoolean(FIELD_ISFIELD);
			boolean isImport = dyn.getBoolean(FIELD_ISIMPORT);
			// index grows for every row isSubField accepts, before the import filter below, so
			// skipped rows still advance the pid numbering.
			if (kd.hr.hies.common.util.TemplateEntityFieldUtil.isSubField(pid, isField)) {
				index++;
			}
			// Field rows that are not imported are left out; entity and entry rows always pass.
			if (!isImport && isField) {
				continue;
			}
			LinkedHashMap<String, Object> data = new LinkedHashMap<>(16);
			data.put("fieldname", dyn.get(FIELD_NAME));
			data.put("pid", index);

			// A row with null or zero pid starts a new tab page keyed by its field number;
			// following rows go into the latest page, so a field row must not come before the
			// first root row.
			if (pid == null || pid == 0L) {
				root = dyn.getString(FIELD_ENTITYNUMBER);
				String entityName = dyn.getString(FIELD_ENTITYNAME);
				entityMapKey = new CustomTabPage(root, entityName);
				Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>(16);
				entityMap.put(entityMapKey, dataMap);
			} else {
				Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
				String fieldNumber = dyn.getString(FIELD_ENTITYNUMBER);
				// The "billhead" node maps to a blank number and so is never stored.
				fieldNumber = "billhead".equals(fieldNumber) ? "" : fieldNumber;
				// Only real fields other than id keys are kept under their own number; the entry
				// primary key is kept under its underscore form, so "entry.id" becomes "entry_id".
				boolean isSupportField = isField && StringUtils.isNotBlank(fieldNumber)
						&& !FIELD_ID.equals(fieldNumber) && !fieldNumber.endsWith(".id");
				if (isSupportField) {
					dataMap.put(fieldNumber, data);
				} else if (entryPrimaryKeyAllName.equals(fieldNumber)) {
					dataMap.put(entryPrimaryKeyAllName.replaceAll("\\.", "_"), data);
				}
			}
		}

		for (Entry<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> customTabPageMapEntry : entityMap
				.entrySet()) {
			// 为每个实体的字段依次设置序号
			Map<String, LinkedHashMap<String, Object>> value = customTabPageMapEntry.getValue();
			// seq restarts at 1 for each tab page and follows insertion order.
			int i = 1;
			for (Entry<String, LinkedHashMap<String, Object>> field : value.entrySet()) {
				LinkedHashMap<String, Object> data = field.getValue();
				data.put("seq", i++);
			}
		}

		// entityMap按照树型页签预先排序
		Map<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> linkedEntityMap = new LinkedHashMap<>(16);
		// Reorders pages by allEntity: the entry part of each "entity:entry" key selects the pages
		// whose tab key equals it, and pages that match no key are dropped.
		for (Entry<String, String> entryMap : allEntity.entrySet()) {
			String[] entityAndEntryArr = entryMap.getKey().split(":");
			String entryNumber = entityAndEntryArr[1];
			for (Entry<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> customTabPageMapEntry : entityMap
					.entrySet()) {
				String tabPageKey = customTabPageMapEntry.getKey().getTabPageKey();
				if (entryNumber.equals(tabPageKey)) {
					linkedEntityMap.put(customTabPageMapEntry.getKey(), customTabPageMapEntry.getValue());
				}
			}
		}

		return linkedEntityMap;
	}

	/**
	 * Snapshots the grid into "entity:entry" groups, each mapping the entry row's own field number
	 * and then "entity.field" keys to the row's values, and works out readable default values
	 * (defvalname) by field type. Along the way it reads or rewrites the saved display names for
	 * the template id, so on a new template it assigns that id first.
	 */
	public static Map<String, Map<String, LinkedHashMap<String, Object>>> getEntityFieldDataMap(IFormView view,
			IDataModel model, OperationStatus operationStatus) {
		DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
		Long entryRootId = 0L;
		String entityMapKey = "";
		String clickBtn = (String) view.getFormShowParameter().getCustomParam("clickBtn");
		Object tplId = model.getDataEntity().getPkValue();

		Boolean isCopy = Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("iscopy"));
		boolean isNew = !model.getDataEntity().getDataEntityState().getFromDatabase();
		// When the form is opened by the copy button, display names are read from the source
		// template in view mode instead of being saved for a new id.
		if ("copy".equals(clickBtn)) {
			tplId = ((BillShowParameter) view.getFormShowParameter()).getPkId();
			isNew = false;
			operationStatus = OperationStatus.VIEW;
		}
		// A new template without a primary key gets one now, so the display-name records handled below
		// already point at the id the model holds.
		if (isNew && (tplId == null || "0".equals(tplId.toString()))) {
			tplId = ORM.create().genLongId(model.getDataEntityType().getName());
			model.setValue("id", tplId);
		}

		// Saved display-name records for this template, loaded once and handed to each row's
		// display-name lookup.
		Map<String, List<DynamicObject>> fieldShowNameMap = kd.hr.hies.common.util.TemplateEntityFieldUtil
				.getFieldShowNameCollection("hies_mentry_fieldshowname", tplId);

		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = new LinkedHashMap<String, Map<String, LinkedHashMap<String, Object>>>(
				16);
		for (DynamicObject dyn : dynColl) {

			long pid = dyn.getLong("pid");
			// The row with pid 0 is the root; its id identifies entry rows, whose pid equals it.
			if (pid == 0L) {
				entryRootId = dyn.getLong("id");
			} else {
				LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>(16);
				data.put("id", dyn.getPkValue());
				data.put("pid", pid);
				String entitydescription = HIESUtil.trimTplFieldEntitydescription(dyn.getString("entitydescription"));
				String fieldNumber = dyn.getString("fieldnumber");
				String entityNumber = dyn.getString("childentity");
				String fieldAllNumber = entityNumber + "." + fieldNumber;

				List<String> displayNames = kd.hr.hies.common.util.TemplateEntityFieldUtil.getAndSetDisplayNames(
						clickBtn, fieldAllNumber, operationStatus, tplId, entitydescription, dyn, fieldShowNameMap);
				// Several display names are stored joined by commas.
				data.put("displayname", String.join(",", displayNames));

				entitydescription = HIESUtil.trimTplFieldEntitydescription(dyn.getString("entitydescription"));
				data.put("entitydescription", entitydescription);

				// defvalprop holds the stored default; the branches below turn it into readable
				// defvalname text according to the field's property type.
				if (StringUtils.isNotBlank(dyn.get("defvalprop"))) {
					String defVal = dyn.getString("defvalprop");

					MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
					Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
					IDataEntityProperty property = allFields.get(fieldNumber);

					// Dynamic defaults embed placeholders for other fields: each "$field$" or
					// "$entry.field$" becomes "[display name]", and base data placeholders ending
					// in ".id$", ".number$" or ".name$" use localised label formats. Example:
					// "$dynamicFlag_$age$" with a field age displayed as Age yields "[Age]".
					if (defVal.contains("$dynamicFlag_")) {
						String finalDefVal = defVal.replace("$dynamicFlag_", "");
						for (Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
							String localeValue = entry.getValue().getDisplayName() == null ? ""
									: entry.getValue().getDisplayName().getLocaleValue();
							// Fields inside entries are referenced with their entry prefix, header
							// fields by key alone.
							if (entry.getValue().getParent() instanceof EntryType) {
								if (entry.getValue() instanceof BasedataProp
										|| entry.getValue() instanceof MulBasedataProp) {
									finalDefVal = finalDefVal.replace(
											"$" + entry.getValue().getParent().getName() + "." + entry.getKey()
													+ ".id$",
											"[" + localeValue + "]");
									finalDefVal = finalDefVal.replace(
											"$" + entry.getValue().getParent().getName() + "." + entry.getKey()
													+ ".number$",
											String.format(ResManager.loadKDString("[%s编码]",
													HiesEntryRes.TemplateEntityFieldUtil_3.resId(),
													"hrmp-hies-multientry"), localeValue));
									finalDefVal = finalDefVal.replace(
											"$" + entry.getValue().getParent().getName() + "." + entry.getKey() + ".name$",
											String.format(ResManager.loadKDString("[%s名称]",
													HiesEntryRes.TemplateEntityFieldUtil_4.resId(),
													"hrmp-hies-multientry"), localeValue));
								}
								finalDefVal = finalDefVal.replace(
										"$" + entry.getValue().getParent().getName() + "." + entry.getKey() + "$",
										"[" + localeValue + "]");
							} else {
								if (entry.getValue() instanceof BasedataProp
										|| entry.getValue() instanceof MulBasedataProp) {
									finalDefVal = finalDefVal.replace("$" + entry.getKey() + ".id$",
											"[" + localeValue + "]");
									finalDefVal = finalDefVal.replace("$" + entry.getKey() + ".number$",
											String.format(ResManager.loadKDString("[%s编码]",
													HiesEntryRes.TemplateEntityFieldUtil_3.resId(),
													"hrmp-hies-multientry"), localeValue));
									finalDefVal = finalDefVal.replace("$" + entry.getKey() + ".name$",
											String.format(ResManager.loadKDString("[%s名称]",
													HiesEntryRes.TemplateEntityFieldUtil_4.resId(),
													"hrmp-hies-multientry"), localeValue));
								}
								finalDefVal = finalDefVal.replace("$" + entry.getKey() + "$", "[" + localeValue + "]");
							}
						}
						data.put("defvalname", finalDefVal);
					} else if (property instanceof MulBasedataProp) {
						if (StringUtils.isNotBlank(defVal)) {
							String[] ids = defVal.split(",");
							DynamicObjectCollection collection = new DynamicObjectCollection();
							String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
							MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache
									.getDataEntityType(baseEntityId);
							Map<String, Object> bdMainProp;
							if (property instanceof MulQueryProp) {
								bdMainProp = HRPersonUtil.getHRPersonMainProp(baseEntityId);
							} else {
								bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
							}
							String bdName = (String) bdMainProp.get("name");
							List<String> mulBaseVal = Lists.newArrayListWithExpectedSize(ids.length);
							for (String tempId : ids) {
								DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(tempId,
										dataEntityType);
								collection.add(dynamicObject);
								mulBaseVal.add(dynamicObject.getString(bdName));
							}
							String collect = mulBaseVal.stream().collect(Collectors.joining(";"));

							data.put("defvalname", collect);
						}
					} else if (property instanceof BasedataProp) {
						String baseEntityId = ((BasedataProp) property).getBaseEntityId();
						if (property instanceof QueryProp) {
							Map<String, Object> bdMainProp = HRPersonUtil.getHRPersonMainProp(baseEntityId);
							String bdName = (String) bdMainProp.get("name");

							HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(baseEntityId);
							DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
							data.put("defvalname", dynamicObject.getString(bdName));
						} else {
							Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
							String bdName = (String) bdMainProp.get("name");

							HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(baseEntityId);
							DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
							data.put("defvalname", dynamicObject.getString(bdName));
						}
					} else if (property instanceof ComboProp) {
						String comboItems = dyn.getString("defvalprop");
						ComboProp comboProp = (ComboProp) mainType.getAllFields().get(fieldNumber);
						List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems)
								.map(str -> comboProp.getItemByName(str))
								.collect(Collectors.toList());
						data.put("defvalname", Joiner.on(";").skipNulls().join(comboItem));
					} else if (property instanceof BooleanProp) {
						String comboItems = dyn.getString("defvalprop");
						List<String> itemList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(comboItems);
						StringBuilder sb = new StringBuilder();
						for (String s : itemList) {
							if ("1".equals(s)) {
								sb.append(ResManager.loadKDString("是",
										HiesEntryRes.TemplateEntityFieldUtil_5.resId(), "hrmp-hies-multientry"));
							} else {
								sb.append(ResManager.loadKDString("否",
										HiesEntryRes.TemplateEntityFieldUtil_6.resId(), "hrmp-hies-multientry"));
							}
						}
						data.put("defvalname", sb.toString());
					} else if (property instanceof DateProp) {
						data.put("defvalname", HRDateTimeUtils.getDateStrWithoutMin(new Date(dyn.getLong("defvalprop"))));
					} else if (property instanceof DateTimeProp) {
						data.put("defvalname", DateUtils.dateToString(new Date(dyn.getLong("defvalprop")),
								DatePattern.YYYY_MM_DD_HH_MM_SS));
					} else if (property instanceof TimeProp) {
						data.put("defvalname", MethodUtil.formatTimeStr(dyn.getInt("defvalprop")));
					} else if (property instanceof CreateDateProp || property instanceof ModifyDateProp) {
						data.put("defvalname", DateUtils.dateToString(new Date(dyn.getLong("defvalprop")),
								DatePattern.YYYY_MM_DD_HH_MM_SS));
					} else if (property instanceof MuliLangTextProp) {
						LocaleString localeString = (LocaleString) SerializationUtils
								.fromJsonString(dyn.getString("defvalprop"), LocaleString.class);
						data.put("defvalname", localeString.getLocaleValue());
					} else {
						data.put("defvalname", dyn.get("defvalprop"));
					}
				}

				// The row's flags and settings are copied as they are so resetCustomStyles can
				// write them back after the grid is rebuilt.
				data.put("defvalprop", dyn.getString("defvalprop"));
				data.put(FIELD_ISMUSTINPUT, dyn.getBoolean(FIELD_ISMUSTINPUT));
				data.put(FIELD_ISIMPORT, dyn.getBoolean(FIELD_ISIMPORT));
				data.put(FIELD_ISDOWNLOADCOND, dyn.getBoolean(FIELD_ISDOWNLOADCOND));
				data.put(FIELD_ISCONDGETDATA, dyn.getBoolean(FIELD_ISCONDGETDATA));
				data.put(FIELD_FIELDIMPORTDESC, dyn.get(FIELD_FIELDIMPORTDESC));
				data.put(FIELD_ISFIELD, dyn.getBoolean(FIELD_ISFIELD));
				data.put("ischecked", dyn.getBoolean("ischecked"));
				data.put("iscusfield", dyn.getBoolean("iscusfield"));
				data.put(FIELD_SEQ, dyn.getInt("seq"));
				data.put("imptattr", dyn.getString("imptattr"));
				data.put("exptattr", dyn.getString("exptattr"));
				data.put("issheet", dyn.getString("issheet"));
				data.put("sheetbdfields", dyn.getString("sheetbdfields"));
				data.put("fieldname", dyn.get("fieldname"));
				data.put("cusfieldid", dyn.getLong("cusfieldid"));

				// A direct child of the root is an entry row: it opens a new group keyed
				// "entity:entry" and is stored under its own field number. Later field rows join
				// the most recent group under "entity.field", so rows must arrive in tree order
				// with the entry row first.
				if (entryRootId == dyn.getLong("pid")) {
					entityMapKey = entityNumber + ":" + dyn.getString("fieldnumber");
					Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<String, LinkedHashMap<String, Object>>(
							16);
					dataMap.put(dyn.getString("fieldnumber"), data);
					entityMap.put(entityMapKey, dataMap);
				} else {
					Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
					dataMap.put(entityNumber + "." + fieldNumber, data);
				}
			}

		}
		return entityMap;
	}

	/**
	 * 遍历重新设置
	 *
	 * @param view
	 * @param model
	 * @param treeentryentity
	 * @param entityId
	 * @param dataMap
	 * @param isImport
	 */
	public void resetCustomStyles(IFormView view, IDataModel model, String treeentryentity, String entityId,
			Map<String, LinkedHashMap<String, Object>> dataMap, boolean isImport) {
		DynamicObjectCollection dynColl = model.getEntryEntity(treeentryentity);
		// Per-field base data format settings of the entity, keyed by field name; canEdit TRUE
		// re-enables the format columns below.
		Map<String, Map<String, Object>> importF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil
				.getImportF7BdFormatConfig(entityId);
		// Columns of the cusfieldentryentity rows: field number, "name(number)" label, readable
		// default and stored default.
		TableValueSetter vs = new TableValueSetter();
		vs.addField("deffieldnumber");
		vs.addField("deffieldname");
		vs.addField("deffieldvalname");
		vs.addField("deffieldvalprop");
		int i = 0;
		model.beginInit();
		String cusfieldName = ResManager.loadKDString("自定义字段",
				HiesEntryRes.TemplateEntityFieldUtil_7.resId(), "hrmp-hies-multientry");
		for (DynamicObject dyn : dynColl) {
			if (dataMap != null) {
				String propName = dyn.getString(FIELD_ENTITYNUMBER);
				String entityNumber = dyn.getString(FIELD_ENTITYFID);
				long pid = dyn.getLong(FIELD_PID);
				String fullPropName = propName;
				// A root row (pid 0) switches entityId to its field number, so the rows after it
				// are looked up as "root.field".
				if (pid == 0L) {
					entityId = propName;
				} else {
					fullPropName = entityId + "." + propName;
				}

				boolean isCusField = false;
				Map<String, Object> data = dataMap.get(fullPropName);
				if (data != null) {
					String defValProp = (String) data.get("defvalprop");
					// Only fields with a stored default get a custom-default row, labelled as
					// display name followed by the number in brackets, such as "Age(age)".
					if (StringUtils.isNotBlank(defValProp)) {
						String fieldName = TemplateFormCommonUtil.getDisplayName(entityNumber, propName);
						String displayName = String.format(Locale.ROOT,
								ResManager.loadKDString("%1$s(%2$s)",
										HiesEntryRes.TemplateEntityFieldUtil_8.resId(), "hrmp-hies-multientry"),
								fieldName, propName);
						vs.addRow(new Object[] { propName, displayName, data.get("defvalname"), defValProp });
					}

					// iscusfield must be present in the data as a Boolean, as
					// getEntityFieldDataMap always sets it; custom fields take their saved name
					// and the fixed custom-field entity label.
					isCusField = (boolean) data.get("iscusfield");
					model.setValue("entitydescription", data.get("entitydescription"), i);
					model.setValue("displayname", data.get("displayname"), i);

					if (isCusField) {
						model.setValue(FIELD_NAME, data.get(FIELD_NAME), i);
						model.setValue(FIELD_ENTITYNAME, cusfieldName, i);
					}
					// Defaults are restored only for the tpltreeentryentity grid.
					if (treeentryentity.equals("tpltreeentryentity")) {
						model.setValue("defvalprop", data.get("defvalprop"), i);
						model.setValue("defvalname", data.get("defvalname"), i);
					}

					// Must-input and import flags go through TemplateUtil rather than setValue; an
					// imported field is always re-ticked.
					TemplateUtil.setIsMustInput(model, (boolean) data.get(FIELD_ISMUSTINPUT), i);
					TemplateUtil.setIsImport(model, (boolean) data.get(FIELD_ISIMPORT), i);
					model.setValue("ischecked", data.get("ischecked"), i);
					model.setValue(FIELD_ISFIELD, data.get(FIELD_ISFIELD), i);
					model.setValue("iscusfield", data.get("iscusfield"), i);
					model.setValue("cusfieldid", data.get("cusfieldid"), i);
					model.setValue(FIELD_ISDOWNLOADCOND, data.get(FIELD_ISDOWNLOADCOND), i);
					model.setValue(FIELD_ISCONDGETDATA, data.get(FIELD_ISCONDGETDATA), i);
					boolean fieldIsImport = (boolean) data.get(FIELD_ISIMPORT);
					if (fieldIsImport) {
						model.setValue("ischecked", true, i);
					}
					// Import-only settings: import attribute, data source sheet and its base data
					// fields, whose display names are rebuilt from the stored numbers.
					if ((boolean) data.get(FIELD_ISIMPORT)) {
						model.setValue("imptattr", data.get("imptattr"), i);
						model.setValue("issheet", data.get("issheet"), i);
						String selectFieldValues = (String) data.get("sheetbdfields");
						if (StringUtils.isNotBlank(selectFieldValues)) {
							String tranSortF7fieldNames = MethodUtil.tranSortF7fieldNames(entityId, propName,
									selectFieldValues);
							model.setValue("sheetbdfieldnames", tranSortF7fieldNames, i);
						}
						model.setValue("sheetbdfields", selectFieldValues, i);

						// 导入导出模板字段名称、描述等显示字段设置
						String exptattr = (String) data.get("exptattr");
						model.setValue("exptattr", exptattr, i);

						// On the hies_mentrytplfieldconf view, fields whose format config allows
						// editing get the imptattr and issheet cells enabled again after the
						// earlier build steps locked them.
						if (view.getEntityId().equalsIgnoreCase("hies_mentrytplfieldconf")) {
							// 导入基础资料格式控制配置
							Map<String, Object> imptFormatConfig = importF7BdFormatConfig.get(propName);
							if (imptFormatConfig != null && imptFormatConfig.get("canEdit") == Boolean.TRUE) {
								view.setEnable(Boolean.TRUE, i, new String[] { "imptattr" });
								view.setEnable(Boolean.TRUE, i, new String[] { "issheet" });
							}
						}

						if (view.getEntityId().equalsIgnoreCase("hies_mentrytplfieldconf")) {
							// exptattr is stored as a comma list of property keys; the cell shows
							// their display names and the raw list is kept in exptattrtemp.
							if (StringUtils.isNotEmpty(exptattr)) {
								// 设置导出显示属性
								List<String> lists = Arrays.asList(StringUtils.split(exptattr, ","));
								String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityId, view,
										lists, i);
								model.setValue("exptattr", displayName, i);
								model.setValue("exptattrtemp", exptattr, i);
								view.setEnable(Boolean.TRUE, i, new String[] { "exptattr" });
							}
						}

						// Applied after the restore above, so a custom field always ends with an
						// empty data source.
						if (isCusField) {// 自定义字段不允许设置数据来源
							model.setValue("issheet", "", i);
							model.setValue("sheetbdfields", "", i);
							model.setValue("sheetbdfieldnames", "", i);
						}

						// Import description order: the saved value when it resolves to something
						// non-empty, else the row's current text when not blank, else the saved
						// raw value.
						String fieldImportDesc = (String) dyn.getString(FIELD_FIELDIMPORTDESC);
						Object val = data.get("fieldimportdesc");
						Object importDescRealVal = TemplateUtil.getImportDescRealVal(val);
						if (ObjectUtils.isEmpty(importDescRealVal)) {
							if (StringUtils.isBlank(fieldImportDesc)) {
								TemplateUtil.setImportDesc(model, val, i);
							} else {
								TemplateUtil.setImportDesc(model, fieldImportDesc, i);
							}
						} else {
							TemplateUtil.setImportDesc(model, val, i);
						}
					}
				}
			}
			i++;
		}
		// Only for the treeentryentity grid are the collected default rows created in bulk and the
		// custom-default grid refreshed; for other grid names they are not used.
		model.endInit();
		if ("treeentryentity".equals(treeentryentity)) {
			model.beginInit();
			((AbstractFormDataModel) model).batchCreateNewEntryRow("cusfieldentryentity", vs);
			model.endInit();
			view.updateView("cusfieldentryentity");
		}

	}

	/**
	 * 设置树字段（pc）
	 * 
	 * @param entityFieldContext
	 */
	public void addTreeEntryRow(EntityFieldContext entityFieldContext) {
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		IFormView view = entityFieldContext.getView();
		// Makes getSortProperties prepend the primary key row (and the pid row for tree entries),
		// except on export templates.
		entityFieldContext.setNeedPrimaryKey(true);

		TreeEntryGrid treeEntryGrid = entityFieldContext.getView().getControl(entityFieldContext.getTreeEntryEntity());
		treeEntryGrid.queryTreeNodeChildren();
		MainEntityType mainType = (MainEntityType) EntityMetadataCache
				.getDataEntityType(entityFieldContext.getEntityNumber());

		// Only the main type is listed, so the loop below runs once.
		List<MainEntityType> entityTypes = new ArrayList<>();
		boolean inhRelation = HisModelUtil.isSequenceHisModelEntity(entityFieldContext.getEntityNumber());
		entityFieldContext.setInhRelation(inhRelation);
		entityTypes.add(mainType);

		for (MainEntityType mainEntityType : entityTypes) {
			// rootEntityNumber must be cached before building because setPropFullName and
			// sortPropertiesByDataMap read it.
			entityFieldContext.getView().getPageCache().put("rootEntityNumber", mainEntityType.getName());// 根实体标识
			buildFldTreeRowExt(entityFieldContext, mainEntityType);
		}
		entityFieldContext.getView().updateView(treeEntryEntity);
		TreeEntryGrid grid = (TreeEntryGrid) view.getControl(treeEntryEntity);
		// Expands the whole tree after the refresh.
		grid.setCollapse(false);
	}

	/**
	 * 设置树字段
	 * 
	 * @param entityFieldContext
	 */
	public void buildBillTreeFieldsExt(EntityFieldContext entityFieldContext) {
		// 查找实体
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		IFormView view = entityFieldContext.getView();
		IDataModel model = entityFieldContext.getModel();
		String entityNumber = entityFieldContext.getEntityNumber();
		entityFieldContext.setNeedPrimaryKey(true);

		model.beginInit();
		model.deleteEntryData(treeEntryEntity);
		MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);

		List<MainEntityType> entityTypes = new ArrayList<>();
		Boolean inhRelation = HisModelUtil.isSequenceHisModelEntity(entityNumber);
		entityFieldContext.setInhRelation(inhRelation);
		entityTypes.add(mainType);

		for (MainEntityType mainEntityType : entityTypes) {
			view.getPageCache().put("rootEntityNumber", mainEntityType.getName());// 根实体标识
			buildFldTreeRowExt(entityFieldContext, mainEntityType);
		}

		view.updateView(treeEntryEntity);
		model.updateCache();
		TreeEntryGrid grid = (TreeEntryGrid) view.getControl(treeEntryEntity);
		grid.setCollapse(false);

		model.endInit();
	}

	/**
	 * 构建实体树行（pc）
	 * 
	 * @param entityFieldContext
	 * @param mainType
	 */
	private void buildFldTreeRowExt(EntityFieldContext entityFieldContext, MainEntityType mainType) {

		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();
		String entityNumber = entityFieldContext.getEntityNumber();
		String entryNumber = entityFieldContext.getEntryNumber();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		Map<String, LinkedHashMap<String, Object>> dataMap = entityFieldContext.getDataMap();

		model.beginInit();
		// The second slot is meant for the last child row; for the root row it stays null.
		Integer[] pRow = { model.createNewEntryRow(treeEntryEntity), null };
		model.endInit();

		entityIndexMapping.put(entryNumber, pRow);
		// 填充节点
		fillPartialFieldsInfo(view, entityNumber, model, mainType.getDisplayName().toString(), mainType.getName(),
				entryNumber, pRow[0]);
		// 创建实体下字段
		buildEntryTreeRow(entityFieldContext, mainType, pRow);

	}

	/**
	 * 构建单据体树行
	 * 
	 * @param entityFieldContext
	 * @param mainType
	 * @param pRow
	 */
	private void buildEntryTreeRow(EntityFieldContext entityFieldContext, MainEntityType mainType, Integer[] pRow) {

		IFormView view = entityFieldContext.getView();
		IDataModel model = entityFieldContext.getModel();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();

		// 全部组件检查
		boolean[] isAllCheck = new boolean[1];
		isAllCheck[0] = true;
		int[] row = new int[1];
		row[0] = -1;

		boolean isImport = entityFieldContext.isImportFlag();
		// Candidate items are the importable fields for import templates and the exportable ones
		// otherwise.
		List<EntityItem<?>> newItems = TemplateEntityFieldUtil.filterEntityItems(mainType, isImport);

		String mainEntityNumber = mainType.getName();

		List<ControlAp<?>> aps = getFormMetadata(mainEntityNumber);

		for (Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			EntityType entityType = entry.getValue();
			// Sub-entries, link entries, name-version entries and every entry other than the
			// context's are skipped.
			if (entityType instanceof SubEntryType || entityType instanceof LinkEntryType
					|| entityType instanceof NameVersionEntryType
					|| !entityFieldContext.getEntryNumber().equals(entityType.getName())) {
				continue;
			}

			buildEntryCollection(entry);

			entitySortAndBuild(entityFieldContext, mainType, newItems, aps, pRow, row, isAllCheck, entry);
		}

		// Stored as the sets' toString text, such as "[entryA]".
		view.getPageCache().put("entryCollection", entryCollection.toString());
		view.getPageCache().put("subEntryCollection", subEntryCollection.toString());

		// 删除最后插入的空行
		if (row[0] > 0) {
			model.beginInit();
			model.deleteEntryRow(treeEntryEntity, row[0]);
			model.endInit();
		}

		// 设置单据头必填字段组件的行状态是否全选
		if (isAllCheck[0]) {
			TemplateUtil.setIsMustInputTrue(model, pRow[0]);
			model.setValue(FIELD_ISDOWNLOADCOND, Boolean.TRUE, pRow[0].intValue());
			model.setValue(FIELD_ISCONDGETDATA, Boolean.TRUE, pRow[0].intValue());
		}
	}

	/**
	 * Inserts the entry row under the root row, then filters the fields, adds custom fields, sorts
	 * them and builds the field rows.
	 */
	private void entitySortAndBuild(EntityFieldContext entityFieldContext, MainEntityType mainType,
			List<EntityItem<?>> newItems, List<ControlAp<?>> aps, Integer[] pRow, int[] row, boolean[] isAllCheck,
			Entry<String, EntityType> entry) {
		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();
		Map<String, LinkedHashMap<String, Object>> dataMap = entityFieldContext.getDataMap();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		boolean isNeedPrimaryKey = entityFieldContext.isNeedPrimaryKey();

		EntityType entryType = entry.getValue();
		if (entryType instanceof LinkEntryType || entryType instanceof NameVersionEntryType) {
			return;
		}
		String entityNodeId = entryType.getName();
		String entityNodeName = "";
		if (entryType.getDisplayName() != null) {
			entityNodeName = entryType.getDisplayName().toString();
		}
		// The parent row comes from entityIndexMapping by entry name, which equals the context's
		// entry number because buildEntryTreeRow filtered by it.
		pRow = entityIndexMapping.get(entityNodeId);
		// A pending row is reused; otherwise a new row is inserted as a child of the root row.
		if (row[0] < 0) {
			model.beginInit();
			row[0] = model.insertEntryRow(treeEntryEntity, pRow[0]);
			model.endInit();
		}
		// 过滤不符合条件的字段
		List<IDataEntityProperty> properties = entryType.getFields().values().stream()
				.filter(prop -> prop.getName() != null && isPropertyImport(newItems, prop))
				.collect(Collectors.toList());
		// Custom fields become synthetic text properties appended after the entity's own fields.
		List<IDataEntityProperty> cusProperties = registerCusField(view, mainType, entryType);
		properties.addAll(cusProperties);
		// 分录字段排序处理
		getSortProperties(view, properties, aps, dataMap != null ? dataMap.keySet() : null, entryType,
				isNeedPrimaryKey);
		boolean isAllChildrenCheck = true;
		// With no properties the pending row stays in row[0] and buildEntryTreeRow deletes it;
		// otherwise the row now holds fields and is released by setting row[0] to -1.
		if (!properties.isEmpty()) {
			isAllChildrenCheck = buildEntryFieldTreeRow(entityFieldContext, mainType, row[0], entry.getKey(),
					entityNodeId, entityNodeName, properties, entryType);
			if (!isAllChildrenCheck) {
				isAllCheck[0] = false;
			}
			// 创建完一个分录，插入空行重置
			row[0] = -1;
		}
	}

	/**
	 * 注册自定义字段，使其在树中显示出来
	 * 
	 * @param view
	 * @param mainEntityType
	 * @param entityType
	 * @return
	 */
	private List<IDataEntityProperty> registerCusField(IFormView view, MainEntityType mainEntityType,
			EntityType entityType) {
		Pair<Map<String, LinkedHashMap>, Map<String, LinkedHashMap>> pair = getCusFields(view, mainEntityType,
				entityType);
		Map<String, LinkedHashMap> cusFields = pair.getRight();
		Map<String, LinkedHashMap> sysField = pair.getLeft();
		List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(16);
		Set<String> cusFieldSet = Sets.newHashSetWithExpectedSize(16);
		for (Entry<String, LinkedHashMap> fieldEntry : cusFields.entrySet()) {
			String key = fieldEntry.getKey();
			// Custom keys have the form "mainEntity.field"; the second part is the field name.
			String fieldName = key.split("\\.")[1];
			cusFieldSet.add(fieldName);
			properties.add(registerCusFieldProps(fieldName, fieldName));
		}
		return properties;
	}

	/**
	 * Stores, per group of the current grid, the field numbers of rows flagged iscusfield, as JSON
	 * under "cusFieldMap" in the page cache; it must run before the rows are cleared so custom
	 * fields survive a rebuild.
	 */
	public static void cacheCusField(IFormView view) {
		// 将自定义字段存储到缓存中
		Map<String, Map<String, LinkedHashMap<String, Object>>> groupFieldDataByEntryMap = EntityTreeServiceHelper
				.groupFieldDataByEntry(view.getModel().getEntryEntity("tpltreeentryentity"));

		Map<String, List<String>> cusFieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
		for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap : groupFieldDataByEntryMap
				.entrySet()) {
			List<String> cusFields = Lists.newArrayListWithCapacity(16);
			Map<String, LinkedHashMap<String, Object>> fieldMap = entryMap.getValue();
			for (Entry<String, LinkedHashMap<String, Object>> fieldEntry : fieldMap.entrySet()) {
				LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
				// iscusfield must be present as a Boolean on every row, since it is unboxed.
				boolean isCusField = (boolean) fieldData.get("iscusfield");
				String fieldNumber = (String) fieldData.get("fieldnumber");
				String fieldName = (String) (fieldData.get(FIELD_NAME));
				if (isCusField) {
					cusFields.add(fieldNumber);
				}
			}
			cusFieldMap.put(entryMap.getKey(), cusFields);
		}
		view.getPageCache().put("cusFieldMap", SerializationUtils.toJsonString(cusFieldMap));
	}

	/**
	 * Reads back the "cusFieldMap" cache, or returns an empty map when nothing is cached.
	 */
	public Map<String, List<String>> getCusFields(IFormView view) {

		String cusFields = view.getPageCache().get("cusFieldMap");
		if (StringUtils.isNotBlank(cusFields)) {
			return SerializationUtils.fromJsonString(cusFields, Map.class);
		}
		return Maps.newHashMap();
	}

	/**
	 * Splits the entry's grid rows into custom fields and checked-and-imported system fields, then
	 * adds every cached custom field from the page cache; returns Pair(system, custom).
	 */
	private Pair<Map<String, LinkedHashMap>, Map<String, LinkedHashMap>> getCusFields(IFormView view,
			MainEntityType mainEntityType, EntityType entityType) {
		// Group key "mainEntity.entry"; only the group with this key is read.
		String entityAndEntryKey = mainEntityType.getName() + "." + entityType.getName();
		Map<String, Map<String, LinkedHashMap<String, Object>>> groupFieldDataByEntryMap = groupFieldDataByEntry(view);
		Map<String, LinkedHashMap> cusField = Maps.newLinkedHashMapWithExpectedSize(16);
		Map<String, LinkedHashMap> sysField = Maps.newLinkedHashMapWithExpectedSize(16);
		for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entry : groupFieldDataByEntryMap.entrySet()) {
			Map<String, LinkedHashMap<String, Object>> fieldDataMap = entry.getValue();
			if (entityAndEntryKey.equals(entry.getKey())) {
				for (Entry<String, LinkedHashMap<String, Object>> fieldEntry : fieldDataMap.entrySet()) {
					String fieldKey = fieldEntry.getKey();
					LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
					boolean isCusField = (boolean) (fieldData.get("iscusfield"));
					boolean isChecked = (boolean) (fieldData.get("ischecked"))
							&& (boolean) (fieldData.get(FIELD_ISIMPORT));
					if (isCusField) {
						cusField.put(fieldKey, fieldData);
					} else if (isChecked) {
						sysField.put(fieldKey, fieldData);
					}
				}
			}
		}
		// Cached custom fields are added, or overwritten, with null data, so custom fields present
		// before the grid was cleared still get rows.
		Map<String, List<String>> cacheCusField = getCusFields(view);

		List<String> pageFieldList = cacheCusField.get(entityAndEntryKey);
		if (CollectionUtils.isNotEmpty(pageFieldList)) {
			if (CollectionUtils.isNotEmpty(pageFieldList)) {
				for (String fieldNum : pageFieldList) {
					cusField.put(mainEntityType.getName() + "." + fieldNum, null);
				}
			}
		}
		return Pair.of(sysField, cusField);
	}

	/**
	 * On the hies_multientry_tpl form the grid is its own; on other forms it is read from the
	 * parent view, which must then exist.
	 */
	public static Map<String, Map<String, LinkedHashMap<String, Object>>> groupFieldDataByEntry(IFormView view) {
		DynamicObjectCollection entryEntity;
		boolean isParentModel = view.getEntityId().equalsIgnoreCase("hies_multientry_tpl");
		if (isParentModel) {
			entryEntity = view.getModel().getEntryEntity("tpltreeentryentity");
		} else {
			entryEntity = view.getParentView().getModel().getEntryEntity("tpltreeentryentity");
		}
		return EntityTreeServiceHelper.groupFieldDataByEntry(entryEntity);
	}

	/**
	 * Synthetic text field of up to 255 characters that the database ignores; it is flagged
	 * must-input so the must-input checks in this class treat it as required.
	 */
	private IDataEntityProperty registerCusFieldProps(String fieldName, String displayName) {
		TextProp textProp = new TextProp();
		textProp.setMaxLenth(255);
		textProp.setMinLenth(0);
		textProp.setName(fieldName);
		textProp.setDisplayName(new LocaleString(displayName));
		textProp.setDbIgnore(true);
		textProp.setMustInput(true);
		return textProp;
	}

	/**
	 * 构建分录树行
	 * 
	 * @param entityFieldContext
	 * @param mainType
	 * @param row
	 * @param entryKey
	 * @param entityNodeId
	 * @param entityNodeName
	 * @param properties
	 * @param entryType
	 */
	private boolean buildEntryFieldTreeRow(EntityFieldContext entityFieldContext, MainEntityType mainType, int row,
			String entryKey, String entityNodeId, String entityNodeName, List<IDataEntityProperty> properties,
			EntityType entryType) {

		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();
		String entityNumber = entityFieldContext.getEntityNumber();
		String entryNumber = entityFieldContext.getEntryNumber();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();

		boolean isAllChildrenCheck = true;

		model.beginInit();
		// rows[i] is the new row index for properties.get(i).
		int[] rows = model.batchInsertEntryRow(treeEntryEntity, row, properties.size());
		model.endInit();

		// 导入模板字段上的说明提示控件
		Map<String, String> fieldTips = entityFieldContext.isImportFlag() ? MethodUtil.getFieldTips(entityNumber, false)
				: new HashMap<>(0);
		// 预先解析字段控件
		Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(entityNumber);

		model.beginInit();
		int i = 0;
		for (IDataEntityProperty property : properties) {
			if (!buildFldTreeNode(entityFieldContext, property, rows[i], mainType, entryType, fieldTips, fieldApMap)) {
				isAllChildrenCheck = false;
			}
			i++;
		}
		// 填充节点
		fillPartialFieldsInfo(view, entityNumber, model, entityNodeName, entityNodeId, entryNumber, row);

		// 设置分录头必填字段组件的行状态是否全选
		TemplateUtil.setIsMustInput(model, isAllChildrenCheck, row);
		// 设置分录头导入字段组件的行状态是否全选
		TemplateUtil.setIsImport(model, isAllChildrenCheck, row);
		model.setValue(FIELD_ISDOWNLOADCOND, isAllChildrenCheck, row);
		model.setValue(FIELD_ISCONDGETDATA, isAllChildrenCheck, row);

		// The first build of an entry key records its entry row and its last child row.
		if (!entityIndexMapping.containsKey(entryKey)) {
			entityIndexMapping.put(entryKey, new Integer[] { row, rows[rows.length - 1] });
		}
		model.endInit();
		return isAllChildrenCheck;
	}

	/**
	 * Fills one field row and returns whether the field is must-input, which drives the entry
	 * row's all-checked state.
	 */
	private boolean buildFldTreeNode(EntityFieldContext entityFieldContext, IDataEntityProperty fldProperty, int row,
			MainEntityType mainType, EntityType entryType, Map<String, String> fieldTips,
			Map<String, ControlAp<?>> fieldApMap) {

		String entityNumber = entityFieldContext.getEntityNumber();
		String entryNumber = entityFieldContext.getEntryNumber();
		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		boolean isImportTpl = entityFieldContext.isImportFlag();
		boolean isOpen = entityFieldContext.isOpenFlag();
		Map<String, LinkedHashMap<String, Object>> dataMap = entityFieldContext.getDataMap();

		DynamicProperty prop = (DynamicProperty) fldProperty;
		String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
		String fieldNumber = prop.getName();

		model.setValue(FIELD_ENTITYFID, entityNumber, row);
		model.setValue("entrykey", entryNumber, row);
		// The primary key row is labelled with RES_ID_NAME and, inside an entry, numbered
		// "entry.pk", such as "entry.id"; a tree entry's pid row likewise gets
		// RES_SUPERIOR_ID_NAME and "entry.pid".
		if (prop.getParent() != null && prop == prop.getParent().getPrimaryKey()) {
			fldNodeName = RES_ID_NAME;
			if (prop.getParent() instanceof EntryType && !fieldNumber.contains(".")) {
				fieldNumber = prop.getParent().getName() + "." + prop.getName();
			}
		} else if (prop.getName().equals(FIELD_PID) && prop.getParent() instanceof TreeEntryType) {
			fldNodeName = RES_SUPERIOR_ID_NAME;
			fieldNumber = prop.getParent().getName() + "." + prop.getName();
		}

		if (isMustInputField(fldProperty)) {
			fldNodeName = fldNodeName + "*";
		}
		model.setValue(FIELD_NAME, fldNodeName, row);
		// Must-input is read back from the label, so a display name that already ends in "*" also
		// counts.
		boolean ismustinput = fldNodeName.endsWith("*");
		
		String propFullName = setPropFullName(view, entryType, prop);
		boolean isNewProp = newPropMap.containsKey(propFullName);

		// importtype is read from this view's model, falling back to the parent view's model when
		// reading it throws.
		String importType;
		try {
			importType = (String) view.getModel().getValue("importtype");
		} catch (Exception ex) {
			importType = (String) view.getParentView().getModel().getValue("importtype");
		}

		// 默认按新增处理
		boolean isNew = true;
		boolean isUpdateType = OprCategory.isUpdate(importType);
		// Must-input fields present in the saved template are ticked on import templates whose
		// must-input handling is open.
		if (ismustinput && !isNewProp && isImportTpl && isOpen) {
			if (isNew) {
				TemplateUtil.setIsMustInputTrue(model, row);
				model.setValue("ischecked", Boolean.TRUE, row);
			}
			if (isUpdateType) {
				view.setEnable(Boolean.FALSE, row, new String[] { FIELD_ISMUSTINPUT, "isimport" });
			}
		}

		// When the context's inhRelation is set and the entity number equals FIELD_HIS_BSED, the
		// row is ticked the same way.
		if (entityFieldContext.isInhRelation() && FIELD_HIS_BSED.equals(entityNumber)) {
			if (isNew) {
				TemplateUtil.setIsMustInputTrue(model, row);
				model.setValue("ischecked", Boolean.TRUE, row);
			}
			if (isUpdateType) {
				view.setEnable(Boolean.FALSE, row, new String[] { FIELD_ISMUSTINPUT, "isimport" });
			}
		}
		// 根据唯一标识字段，设置可编辑状态为false
		if (isUniqueVal(entityFieldContext.getUniqueVal(), fieldNumber)) {
			if (isNew) {
				TemplateUtil.setIsMustInputTrue(model, row);
				model.setValue("ischecked", Boolean.TRUE, row);
			}
			if (isUpdateType) {
				view.setEnable(Boolean.FALSE, row, new String[] { FIELD_ISMUSTINPUT, "isimport" });
			}
		}
		// Data source settings apply only to imported base data fields; all other rows get empty
		// values and locked cells, and base data fields then start with issheet "0".
		Boolean isImportValue = (Boolean) model.getValue("isimport", row);
		if (Boolean.FALSE.equals(isImportValue)
				|| !(prop instanceof BasedataProp || prop instanceof MulBasedataProp)) {
			model.setValue("issheet", "", row);
			model.setValue("sheetbdfields", "", row);
			view.setEnable(Boolean.FALSE, row, new String[] { "issheet", "sheetbdfieldnames" });
		}
		if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
			model.setValue("issheet", "0", row);
		}

		// Rows that are not imported cannot edit their display name, default or import
		// description.
		if (Boolean.FALSE.equals(isImportValue)) {
			view.setEnable(Boolean.FALSE, row, new String[] { "displayname", "defvalname", "fieldimportdesc" });
		}
		model.setValue(FIELD_ENTITYNUMBER, fieldNumber, row);
		model.setValue(FIELD_ISFIELD, true, row);

		// 基础资料字段的导入导出格式配置
		initBdFormatConfig(entityFieldContext, fldProperty, row);

		// Export templates, and imports without any field tips, skip the import description step.
		if (!isImportTpl) {
			return ismustinput;
		}

		if (MapUtils.isEmpty(fieldTips)) {
			return ismustinput;
		}
		// The import description is filled only when empty: the default comment, a newline and the
		// tip; the comment alone; or the tip alone with each literal backslash followed by n
		// turned into a line break, so tip text a, backslash, n, b becomes lines a and b.
		OrmLocaleValue fieldImportDesc = (OrmLocaleValue) model.getValue("fieldimportdesc", row);
		if (ObjectUtils.isEmpty(fieldImportDesc) || StringUtils.isBlank(fieldImportDesc.toString())) {
			String defaultComment = MethodUtil.getDefaultComment(fldProperty, fieldApMap, true);
			String tips = fieldTips.get(fieldNumber);
			if (StringUtils.isNotBlank(defaultComment)) {
				if (StringUtils.isNotBlank(tips)) {
					TemplateUtil.setImportDesc(model, defaultComment.concat("\n").concat(tips), row);
				} else {
					TemplateUtil.setImportDesc(model, defaultComment, row);
				}
			} else if (StringUtils.isNotBlank(tips)) {
				String[] split = tips.split("\\\\n");
				if (split.length > 1) {
					List<String> arrayList = new ArrayList<>(split.length);
					Collections.addAll(arrayList, split);
					tips = String.join("\n", arrayList);
				}
				TemplateUtil.setImportDesc(model, tips, row);
			}
		}
		return ismustinput;
	}

	/**
	 * A field counts as must-input when it is a FieldProp, BasedataProp or MulBasedataProp whose
	 * own isMustInput is true.
	 */
	public static boolean isMustInputField(IDataEntityProperty fldProperty) {
		return (fldProperty instanceof FieldProp && ((FieldProp)fldProperty).isMustInput())
				|| (fldProperty instanceof BasedataProp && ((BasedataProp)fldProperty).isMustInput())
				|| (fldProperty instanceof MulBasedataProp && ((MulBasedataProp)fldProperty).isMustInput());
	}

	/**
	 * 实体元数据项里面有些字段被设置成了bizApp组件而非字段
	 * 
	 * @param mainType
	 * @param isImport
	 */
	public static List<EntityItem<?>> filterEntityItems(MainEntityType mainType, boolean isImport) {
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);
		List<EntityItem<?>> entityItems = entityMetadata.getItems();

		boolean isExpt = !isImport;
		return entityItems.stream().filter(
				item -> item instanceof Field && (isExpt ? ((Field) item).getFeatures().isExportable() : ((Field) item).getFeatures().isImportable()))
				.collect(Collectors.toList());
	}

	/**
	 * Reads the form metadata and orders the controls: top-level controls (null parent) first,
	 * then grouped by parent id in string order, then by index within the parent. Example: parents
	 * null, B and A give the null-parent control first, then A's, then B's.
	 */
	private List<ControlAp<?>> getFormMetadata(String formId) {
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(
				MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
		List<ControlAp<?>> aps = formMetadata.getItems();
		aps.sort((o1, o2) -> {
			int compareValue = 0;
			if (o1.getParentId() == null && o2.getParentId() == null) {
				compareValue = 0;
			} else if (o1.getParentId() == null && o2.getParentId() != null) {
				compareValue = -1;
			} else if (o1.getParentId() != null && o2.getParentId() == null) {
				compareValue = 1;
			} else {
				compareValue = o1.getParentId().compareTo(o2.getParentId());
			}
			if (compareValue != 0) {
				return compareValue;
			} else {
				return Integer.compare(o1.getIndex(), o2.getIndex());
			}
		});
		return aps;
	}

	/**
	 * Turns the row into a non-field node labelled entityName and numbered entityNumber, and locks
	 * its editable columns, including the operation column.
	 */
	private void fillPartialFieldsInfo(IFormView view, String mainEntityNumber, IDataModel model, String entityName,
			String entityNumber, String entryNumber, int row) {

		model.beginInit();
		model.setValue(FIELD_ENTITYFID, mainEntityNumber, row);
		model.setValue("entrykey", entryNumber, row);
		model.setValue(FIELD_ENTITYNAME, entityName, row);
		model.setValue(FIELD_ISFIELD, false, row);
		model.setValue(FIELD_ENTITYNUMBER, entityNumber, row);
		model.setValue("issheet", "", row);
		view.setEnable(Boolean.FALSE, row, new String[] { "entitydescription", "displayname",
				"defvalname", "defvalprop", "fieldimportdesc", "imptattr", "exptattr", "issheet", "sheetbdfieldnames" });
		view.setEnable(Boolean.FALSE, row, new String[] {"operationcolumnap"});
		model.endInit();
	}

	/**
	 * The SubEntryType test comes first, so a sub-entry lands only in subEntryCollection.
	 */
	private void buildEntryCollection(Entry<String, EntityType> entry) {
		if (entry.getValue() instanceof SubEntryType) {
			subEntryCollection.add(entry.getKey());
		} else if (entry.getValue() instanceof EntryType) {
			entryCollection.add(entry.getKey());
		}
	}


	/**
	 * 判断是否在启动导入的唯一标识字段中
	 * 
	 * @param uniqueval 已经处理好的字符串
	 * @return
	 */
	private static boolean isUniqueVal(String uniqueval, String fieldNumber) {
		boolean isEnableEdit = false;

		if (StringUtils.isNotBlank(uniqueval)) {
			String[] split = uniqueval.split(",");
			List<String> uniquevalList = Arrays.asList(split);
			if (uniquevalList.contains(fieldNumber)) {
				isEnableEdit = true;
			}
		}

		return isEnableEdit;
	}

	/**
	 * Attachment fields, id and seq are never offered. Otherwise the property must match an item
	 * key, or be the start or end of a date or time range item; FlexProp and ItemClassProp also
	 * need their controlling field among the items. Example: a FlexProp whose base key is missing
	 * from newItems returns false even when its own key is present.
	 */
	public boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
		if (prop instanceof AttachmentProp || prop instanceof AttachmentCountProp
				|| "id".equalsIgnoreCase(prop.getName()) || "seq".equalsIgnoreCase(prop.getName())) {
			return false;
		} else {
			String controlKey = null;
			if (prop instanceof FlexProp) {
				controlKey = ((FlexProp) prop).getBasePropertyKey();
			} else if (prop instanceof ItemClassProp) {
				controlKey = ((ItemClassProp) prop).getTypePropName();
			}
			boolean existControlField = false;
			boolean existProp = false;
			for (EntityItem<?> item : newItems) {
				// A range end counts as present and is mapped, for example "entry.startdate" to
				// the range key, for the sorting steps; the loop stops at once.
				if (item instanceof DateRangeField) {
					DateRangeField field = (DateRangeField) item;
					if (field.getStartDateFieldKey().equals(prop.getName())
							|| field.getEndDateFieldKey().equals(prop.getName())) {
						dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
						existProp = true;
						break;
					}
				} else if (item instanceof TimeRangeField) {
					TimeRangeField field = (TimeRangeField) item;
					if (field.getStartDateFieldKey().equals(prop.getName())
							|| field.getEndDateFieldKey().equals(prop.getName())) {
						dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
						existProp = true;
						break;
					}
				}
				if (controlKey != null && controlKey.equals(item.getKey())) {
					existControlField = true;
				}
				if (prop.getName().equals(item.getKey())) {
					existProp = true;
					// 有控制字段时，需继续查找控制字段
					if (controlKey == null || existControlField) {
						break;
					}
				}
			}
			return existProp && (controlKey == null || existControlField);
		}
	}

	/**
	 * Orders properties in place: first by form layout, then must-input fields ahead of the rest
	 * keeping their relative order, then with the primary key (and a tree entry's pid) prepended
	 * unless the page cache marks an export template, and finally by the saved keys when currSort
	 * is given.
	 */
	private void getSortProperties(IFormView formView, List<IDataEntityProperty> properties, List<ControlAp<?>> aps,
			Set<String> currSort, EntityType entryType, boolean isNeedPrimaryKey) {
		IDataEntityProperty prop;
		IDataEntityType rootEntityType;
		int j = 0;
		// For each field control in layout order, its property is swapped into the next front
		// slot; range ends whose range control is this control move too, without stopping the
		// scan.
		for (ControlAp<?> ap : aps) {
			if (!(ap instanceof FieldAp)) {
				continue;
			}
			for (int i = 0; i < properties.size(); i++) {
				prop = properties.get(i);
				if (ap.getKey().equals(prop.getName())) {
					Collections.swap(properties, i, j++);
					break;
				}
				rootEntityType = prop.getParent();
				if (rootEntityType != null) {
					while (rootEntityType.getParent() != null) {
						rootEntityType = rootEntityType.getParent();
					}
					String propFullName = rootEntityType.getName() + "." + prop.getName();
					if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(ap.getKey())) {
						Collections.swap(properties, i, j++);
					}
				}
			}
		}
		// 将必填属性移动到列表前面
		List<IDataEntityProperty> mustInputProps = new ArrayList<>();
		List<IDataEntityProperty> notMustInputProps = new ArrayList<>();
		// Stable split: must-input properties keep their layout order and come before the others.
		for (IDataEntityProperty propertie : properties) {
			if (propertie instanceof FieldProp && ((FieldProp) propertie).isMustInput()) {
				mustInputProps.add(propertie);
			} else {
				notMustInputProps.add(propertie);
			}
		}

		mustInputProps.addAll(notMustInputProps);
		properties.clear();
		properties.addAll(mustInputProps);

		// 创建实体树行，默认添加 id字段和 上级内码字段
		if (isNeedPrimaryKey) {
			// 导出模板不添加
			String templateType = (String) formView.getPageCache().get("tmpltype");
			// tmpltype comes from the page cache here, and "EXPT" in any case skips the key rows.
			// The pid row is inserted first so the primary key ends up in front of it.
			if (entryType != null && !"EXPT".equalsIgnoreCase(templateType)) {
				if (entryType instanceof TreeEntryType) {
					properties.add(0, entryType.getProperty(FIELD_PID));
				}
				properties.add(0, entryType.getPrimaryKey());
			}
		}
		// Saved keys reorder the list, then getNewPropMap records which properties are not among
		// them.
		if (currSort != null) {
			sortPropertiesByDataMap(formView, properties, currSort, entryType);
			getNewPropMap(formView, properties, currSort, entryType);
		}
	}

	/**
	 * 重新排序
	 * 
	 * @param properties
	 * @param currSort
	 * @param entryType 
	 */
    private void sortPropertiesByDataMap(IFormView formView, List<IDataEntityProperty> properties,
            Set<String> currSort, EntityType entryType) {
        String rootEntityNumber = (String) formView.getPageCache().get("rootEntityNumber");
        int j = 0;
        List<String> currSortList = new ArrayList<>(currSort);
        if (currSortList.size() > 0) {
            for (String key : currSortList) {
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty prop = properties.get(i);
                    String propFullName = null;
                    if("FID".equals(prop.getAlias())) {
                        if (prop.getParent() == null) {
                            propFullName = entryType.getName() + "." + prop.getName();
                        } else {
                            propFullName = prop.getParent().getName() + "." + prop.getName();
                        }
                    } else {
                        propFullName = rootEntityNumber + "." + prop.getName();
                    }
                    
                    if (key.equals(propFullName)) {
                        Collections.swap(properties, i, j++);
                        break;
                    } else if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(key)) {
                        Collections.swap(properties, i, j++);
                    }
                }
            }
        }
    }

	/**
	 * 获取新增属性列表
	 * 
	 * @param properties
	 * @param currSort
	 */
	private void getNewPropMap(IFormView formView, List<IDataEntityProperty> properties, Set<String> currSort,
			EntityType entryType) {
		List<String> currSortList = new ArrayList<String>(currSort);
		if (currSortList.size() > 0) {
			boolean isNewPropMap = false;
			for (String key : currSortList) {
				for (int i = 0; i < properties.size(); i++) {
					IDataEntityProperty prop = properties.get(i);
					String propFullName = setPropFullName(formView, entryType, prop);
					if (!isNewPropMap && !newPropMap.containsKey(propFullName)) {
						newPropMap.put(propFullName, prop);
					}
				}
				// 开始比较newPropMap，newPropMap中存在key则为原有字段，反之为新增字段
				isNewPropMap = true;
				if (newPropMap.containsKey(key)) {
					newPropMap.remove(key);
				}
			}
		}
	}

	/**
	 * 取得属性全名，主键取其全名
	 * @param formView
	 * @param entryType
	 * @param prop
	 * @return
	 */
	private String setPropFullName(IFormView formView, EntityType entryType, IDataEntityProperty prop) {
		String rootEntityNumber = (String) formView.getPageCache().get("rootEntityNumber");
		String pkName = entryType.getPrimaryKey().getName();
		String pkFullName = pkName.contains(".") ? pkName : entryType.getName() + "." + pkName;
		if (!(entryType instanceof MainEntityType)) {
			pkFullName = rootEntityNumber + "." + pkFullName;
		}
		String propFullName = prop.getName().equals(pkName) ? pkFullName : rootEntityNumber + "." + prop.getName();
		return propFullName;
	}

	/**
	 * 分录字段处理
	 *
	 * @param newItems
	 * @param entryProperties
	 * @param filter
	 * @return
	 */
	private static List<IDataEntityProperty> getValidProperties(List<EntityItem<?>> newItems,
			List<IDataEntityProperty> entryProperties, List<String> filter) {
		TemplateEntityFieldUtil templateEntityFieldUtil = TemplateEntityFieldUtil.newInstance();
		List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(entryProperties.size());
		for (IDataEntityProperty entryProperty : entryProperties) {
			String entryPropertyName = entryProperty.getName();
			if ("id".equals(entryPropertyName) || "seq".equals(entryPropertyName)
					|| (entryPropertyName.endsWith("_id") && entryProperty instanceof LongProp)) {
				continue;
			}
			if (entryProperty instanceof IFieldHandle && !((IFieldHandle) entryProperty).isSysField()
					&& templateEntityFieldUtil.isPropertyImport(newItems, entryProperty)
					&& !(entryProperty instanceof CreateDateProp) && !(entryProperty instanceof ModifyDateProp)
					&& !(entryProperty instanceof CreaterProp) && !(entryProperty instanceof ModifierProp)) {
				// 属性是否包括在过滤列表中
				String name = entryProperty.getName();
				if (CollectionUtils.isNotEmpty(filter) && filter.contains(name)) {
					continue;
				}
				properties.add(entryProperty);
			}
		}
		return properties;
	}

	/**
	 * Field kinds listed when no filter is given: text, base data and multilingual text.
	 */
	private static Boolean isIncludeField(IDataEntityProperty entryProperty) {
		return entryProperty instanceof TextProp || entryProperty instanceof BasedataProp
				|| entryProperty instanceof MuliLangTextProp;
	}

	/**
     * 构建基础数据字段(包含基础类型字段)引用的字段列表
     * @param view
     * @param bdType
     * @param bdFldNode
     * @param isImport
     * @param filter
     * @return
     */
	private static List<TreeNode> buildBDFldRefPropNodes(IFormView view, MainEntityType bdType,
			// 以下参数用于在不同情况下进行类型匹配
			IDataEntityProperty matchedProperty, Class<?> matchedClassType, TreeNode bdFldNode, String prefix,
			boolean isDynamicText,  boolean isShowId, boolean isImport, List<String> filter) {
		List<EntityItem<?>> entityItems = filterEntityItems(bdType, isImport);

		List<TreeNode> refNodes = new ArrayList<>();

		List<IDataEntityProperty> properties = Lists.newArrayList(bdType.getFields().values());

		List<ControlAp<?>> aps = TemplateEntityFieldUtil.newInstance().getFormMetadata(bdType.getName());
		TemplateEntityFieldUtil templateEntityFieldUtil = TemplateEntityFieldUtil.newInstance();
		templateEntityFieldUtil.getSortProperties(view, properties, aps, null, bdType, false);
		List<EntityItem<?>> newItems = filterEntityItems(bdType, isImport);
		for (IDataEntityProperty property : properties) {

			if (CollectionUtils.isEmpty(filter)) {

				if (!(property instanceof IFieldHandle) || ((IFieldHandle) property).isSysField()
						|| StringUtils.isBlank(property.getAlias()) || !isIncludeField(property)) {
					continue;
				}
			} else {
				String propertyName = property.getName();
				if ("id".equals(propertyName) || "seq".equals(propertyName)
						|| (propertyName.endsWith("_id") && property instanceof LongProp)) {
					continue;
				}
				if (!(property instanceof IFieldHandle) || ((IFieldHandle) property).isSysField()
						|| property instanceof CreateDateProp || property instanceof ModifyDateProp
						|| property instanceof CreaterProp || property instanceof ModifierProp) {
					continue;
				}
			}

			if (!templateEntityFieldUtil.isPropertyImport(newItems, property)) {
				continue;
			}

			String name = property.getName();
			if (CollectionUtils.isNotEmpty(filter) && filter.contains(name)) {
				continue;
			}

			boolean existProp = false;
			if (CollectionUtils.isEmpty(filter)) {
				for (EntityItem<?> entityItem : entityItems) {
					if (property.getName().equals(entityItem.getKey())) {
						existProp = true;
					}
				}
				if (!existProp) {
					continue;
				}
			}
			if (property instanceof EntryProp) {
				continue;
			}
			TreeNode fldNode = buildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix,
					isDynamicText);
			// 若为基础资料类型，继续构建其引用的字段
			if (property instanceof BasedataProp) {
				// A base data field that fails the type match still gets a node so its children
				// can hang under it; it is added only when its complex type is known, with the
				// prefix extended, so field org under prefix m gives "m.org".
				if (fldNode == null) {
					fldNode = buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
				}
				BasedataProp bdProp2 = (BasedataProp) property;
				MainEntityType bdType2 = (MainEntityType) bdProp2.getComplexType();
				String prefix2 = prefix + "." + property.getName();
				if (bdType2 != null) {
					if (CollectionUtils.isEmpty(filter)) {
						List<TreeNode> refNodes2 = buildBDFldRefPropNodes(view, bdType2, matchedProperty,
								matchedClassType, fldNode, prefix2, isDynamicText, isShowId, isImport, filter);
						if (refNodes2.size() > 0) {
							fldNode.addChildren(refNodes2);
						}
					}
					refNodes.add(fldNode);
				}
			} else if (fldNode != null) {
				refNodes.add(fldNode);
			}
		}
		return refNodes;
	}

	/**
	 * 构建字段树元素
	 * 
	 * @param fldProperty       字段属性
	 * @param matchedProperty   匹配类型的字段属性
	 * @param matchedClassType  匹配的类型
	 * @param parentNode        父节点
	 * @param prefix            给定的前缀
	 * @param isDymanicTextCell 是否为动态区域的文本单元格
	 * @return
	 */
	private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode parentNode, String prefix, boolean isDymanicTextCell) {
		TreeNode fldNode = null;
		boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType);
		DynamicProperty prop = (DynamicProperty) fldProperty;

		if (isMatch && prop != null) {
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();

			String fldNodeId = fullPropName;
			// 动态文本单元格的节点标识加上动态标签
			if (isDymanicTextCell) {
				fldNodeId = "{" + fullPropName + "}";
			}
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();

			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
			fldNode.setIsOpened(false);
		}
		return fldNode;
	}

	/**
	 * 是否当前节点的类型匹配
	 * 
	 * @param fldProperty
	 * @param matchedProperty
	 * @param matchedClassType
	 * @return
	 */
	private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType) {
		boolean isMatch = true;
		if (matchedClassType != null && !matchedClassType.isInstance(fldProperty)) {
			isMatch = false;
		}
		if (matchedProperty != null) {
			if (matchedProperty instanceof BasedataProp) {
				if (!((BasedataProp) matchedProperty).isFromSampleMaster(fldProperty)) {
					isMatch = false;
				}

			} else if (!matchedProperty.getClass().isInstance(fldProperty)) {
				isMatch = false;
			}
		}

		return isMatch;
	}

	/**
	 * 初始化被导入的配置
	 *
	 * @param field 字段
	 * @return 初始化数据
	 */
	public static Map<String, Object> getImptInitF7BdFormatConfig(IDataEntityProperty field) {
		// Import-side default format settings for a base data field.
		return kd.hr.hies.common.util.TemplateEntityFieldUtil.getInitF7BdFormatConfig(field,
				TemplateTypeEnum.IMPT.getCode());
	}

	/**
	 * 初始化被导出的配置
	 *
	 * @param field 字段
	 * @return 初始化数据
	 */
	public static Map<String, Object> getExptInitF7BdFormatConfig(IDataEntityProperty field) {
		// Export-side default format settings for a base data field.
		return kd.hr.hies.common.util.TemplateEntityFieldUtil.getInitF7BdFormatConfig(field,
				TemplateTypeEnum.EXPT.getCode());
	}

	/**
	 * 根据基础资料字段的类型，初始化基础资料配置
	 *
	 * @param entityFieldContext
	 * @param fldProperty
	 * @param row
	 */
	private static void initBdFormatConfig(EntityFieldContext entityFieldContext, IDataEntityProperty fldProperty,
			int row) {

		if (!(fldProperty instanceof IBasedataField)) {
			return;
		}

		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();

		boolean isParentModel = entityFieldContext.getView().getEntityId().equalsIgnoreCase("hies_diaetplconf");

		// 导出模板初始化导出显示字段配置值
		if (isParentModel) {
			TemplateExportAttrUtil.cacheRefProps(entityFieldContext.getModel(), entityFieldContext.getEntityNumber(),
					fldProperty, entityFieldContext.getView());
		}

		view.setEnable(Boolean.FALSE, row, new String[] { "imptattr", "exptattr" });
		// 初始化导入基础资料字段配置，如果配置过不再重新初始化
		if (entityFieldContext.isImportFlag()) {
			if (StringUtils.isNotBlank(model.getValue("imptattr", row))) {
				return;
			}
			Map<String, Object> imptFormatConfig = getImptInitF7BdFormatConfig(fldProperty);

			if (imptFormatConfig != null) {
				model.setValue("imptattr", imptFormatConfig.get("val"), row);
			}
		} else {
			if (StringUtils.isNotBlank(model.getValue("exptattr", row))) {
				return;
			}
			Map<String, Object> exptFormatConfig = getExptInitF7BdFormatConfig(fldProperty);
			if (exptFormatConfig != null) {
				String val = (String) exptFormatConfig.get("val");
				// The main template stores the raw comma list; other forms show display names and
				// keep the raw list in exptattrtemp.
				if (isParentModel) {
					// 主模板
					model.setValue("exptattr", val, row);
				} else {
					List<String> lists = Arrays.asList(StringUtils.split(val, ","));
					String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(
							entityFieldContext.getEntityNumber(), view, lists, row);
					model.setValue("exptattrtemp", val, row);
					model.setValue("exptattr", displayName, row);
				}
			}
		}

	}

	/**
	 * 构建引用属性的树节点
	 * 
	 * @param view
	 * @param parameter
	 * @return
	 */
	public static TreeNode buildBillTreeNodes(IFormView view, QueryEntityTreeBuildParameter parameter, boolean isShowId,
			String val, boolean isImport, List<String> filter) {
		MainEntityType mainType = parameter.getMainType();
		TreeNode billNode = new TreeNode("", (mainType.getName() + val), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		// 基本字段节点
		List<TreeNode> fldNodes = buildFldTreeNodes(view, parameter, isShowId, isImport, filter);
		Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>(16);
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}
		// 分录节点
		List<TreeNode> entryNodes = buildEntryFldRefPropNodes(view, mainType, null, null, billNode, mainType.getName(),
				parameter.isDynamicText(), isShowId, filter);
		billNode.addChildren(entryNodes);
		for (TreeNode node : fldNodes) {
			TreeNode parentNode = nodeMap.get(node.getParentid());
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {

				parentNode.addChild(node);
			}

		}
		return billNode;
	}

	/**
	 * 单据体字段在字段树中的构建
	 * 
	 * @param view
	 * @param bdType
	 * @param bdFldNode
	 * @param filter
	 * @return
	 */
	private static List<TreeNode> buildEntryFldRefPropNodes(IFormView view, MainEntityType bdType,
			IDataEntityProperty matchedProperty, Class<?> matchedClassType, TreeNode bdFldNode, String prefix,
			boolean isDynamicText, boolean isShowId, List<String> filter) {
		List<TreeNode> refNodes = new ArrayList<>();
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdType.getName());
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		TemplateEntityFieldUtil templateEntityFieldUtil = TemplateEntityFieldUtil.newInstance();
		String entryEntityKey = (String) view.getFormShowParameter().getCustomParam("entryId");
		for (IDataEntityProperty property : properties) {
			if (property instanceof EntryProp) {
				EntryProp entryProp = (EntryProp) property;
				if (HRStringUtils.equals(entryProp.getParent().getName(), dataEntityType.getName())) {
					IDataEntityType entryEntitytype = entryProp.getItemType();
					if (!entryEntityKey.equals(entryEntitytype.getName())) {
						continue;
					}

					List<EntityItem<?>> newItems = filterEntityItems(bdType, Boolean.TRUE);
					DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
					// 过滤字段
					List<IDataEntityProperty> validProperties = getValidProperties(newItems, entryProperties, filter);
					// 排序分录字段
					List<ControlAp<?>> aps = TemplateEntityFieldUtil.newInstance().getFormMetadata(bdType.getName());
					TemplateEntityFieldUtil.newInstance().getSortProperties(view, validProperties, aps, null, bdType,
							false);

					if (CollectionUtils.isEmpty(validProperties)) {
						return refNodes;
					}
					TreeNode entityNode = new TreeNode(bdFldNode.getId(), prefix + "." + property.getName(),
							property.getDisplayName().toString());
					entityNode.setIsOpened(true);
					// 分录节点
					String prefixEntrty = prefix + "." + property.getName();
					for (IDataEntityProperty entryProperty : validProperties) {

						String entryPropertyName = entryProperty.getName();
						if ("id".equals(entryPropertyName) || "seq".equals(entryPropertyName)
								|| (entryPropertyName.endsWith("_id") && entryProperty instanceof LongProp)) {
							continue;
						}
						if (entryProperty instanceof IFieldHandle && !((IFieldHandle) entryProperty).isSysField()
								&& !(property instanceof CreateDateProp) && !(property instanceof ModifyDateProp)
								&& !(property instanceof CreaterProp) && !(property instanceof ModifierProp)
								&& templateEntityFieldUtil.isPropertyImport(newItems, entryProperty)) {

							String name = entryProperty.getName();
							if (CollectionUtils.isNotEmpty(filter) && filter.contains(name)) {
								continue;
							}
							if (entryProperty instanceof EntryProp) {
								continue;
							}

							TreeNode fldNode = buildFldTreeNode(entryProperty, matchedProperty, matchedClassType,
									entityNode, prefixEntrty, isDynamicText);
							if (entryProperty instanceof BasedataProp) {
								if (fldNode == null) {
									fldNode = buildFldTreeNode(entryProperty, null, null, entityNode, prefixEntrty,
											isDynamicText);
								}
								BasedataProp bdProp2 = (BasedataProp) entryProperty;
								// 分录下的基础资料字段不再展开引用字段
								entityNode.addChild(fldNode);
							} else if (fldNode != null) {
								entityNode.addChild(fldNode);
							}
						}
					}
					refNodes.add(entityNode);
				}

			}
		}
		return refNodes;
	}

	/**
	 * 构建简单字段
	 * 
	 * @param view
	 * @param parameter
	 * @param isShowId
	 * @return
	 */
	public static List<TreeNode> buildFldTreeNodes(IFormView view, QueryEntityTreeBuildParameter parameter,
			boolean isShowId, boolean isImport, List<String> filter) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		List<TreeNode> entityFldNodes = new ArrayList<TreeNode>();
		if (parameter.getQueryEntityList() != null) {
			List<QueryEntityTreeNode> queryChildEntityList = ((QueryEntityTreeNode) parameter.getQueryEntityList()
					.get(0)).getChildList();
			if (queryChildEntityList != null) {
				for (QueryEntityTreeNode queryEntityTreeNode : queryChildEntityList) {
					MainEntityType queryentityType = (MainEntityType) EntityMetadataCache
							.getDataEntityType(queryEntityTreeNode.getEntityNumber());
					TreeNode queryentityNode = new TreeNode(
							((QueryEntityTreeNode) parameter.getQueryEntityList().get(0)).getEntityAlias(),
							queryEntityTreeNode.getEntityAlias(), queryentityType.getDisplayName().toString());
					entityFldNodes.add(queryentityNode);
					TreeNode entityNode = new TreeNode(queryEntityTreeNode.getEntityAlias(),
							queryEntityTreeNode.getEntityAlias() + "billhead",
							ResManager.loadKDString("单据头",
									HiesEntryRes.TemplateEntityFieldUtil_0.resId(),
									"hrmp-hies-multientry"));
					entityNode.setIsOpened(false);
					// 分录节点
					List<TreeNode> entryNodes = buildEntryFldRefPropNodes(view, queryentityType, null, null,
							queryentityNode, queryEntityTreeNode.getEntityAlias(), parameter.isDynamicText(), isShowId,
							filter);
					// 将基础资料加到查询实体下
					List<TreeNode> refNodes = buildBDFldRefPropNodes(view, queryentityType, null, null, queryentityNode,
							queryEntityTreeNode.getEntityAlias(), parameter.isDynamicText(), isShowId, isImport, filter);
					// Adds an "id" node under the query entity when ids are shown; reference nodes
					// and entry nodes follow.
					if (isShowId) {
						TreeNode idNode = new TreeNode(queryEntityTreeNode.getEntityAlias(),
								queryentityType.getName() + ".id", "id");
						entityFldNodes.add(idNode);
					}
					if (refNodes.size() > 0) {
						entityFldNodes.addAll(refNodes);
					}

					if (entryNodes.size() > 0) {
						entityFldNodes.addAll(entryNodes);

					}

				}
			}
		}
		nodes.addAll(entityFldNodes);
		// 补充额外的
		if (parameter.getQueryEntityList() != null && parameter.getQueryEntityList().size() > 1) {
			parameter.getQueryEntityList().remove(0);
			List<TreeNode> nextNodes = buildFldTreeNodes(view, parameter, isShowId, isImport, filter);
			nodes.addAll(nextNodes);

		}
		return nodes;
	}

	/**
	 * 计算单据中 带F7的字段的数量
	 * 
	 * @param tpl
	 * @return
	 * 
	 */
	public static Map<String, Integer> computeF7CountByTpl(DynamicObject tpl) {
		Map<String, Integer> result = Maps.newHashMapWithExpectedSize(3);
		result.put("queryF7", 0);
		result.put("allF7", 0);
		DynamicObjectCollection tpltreeentryentity = tpl.getDynamicObjectCollection("tpltreeentryentity");
		String entityId = tpl.getString("entity.id");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		tpltreeentryentity.forEach(item -> {
			if (item.getBoolean("isimport")) {
				String ffieldnumber = item.getString("fieldnumber");
				IDataEntityProperty property = dataEntityType.getAllFields().get(ffieldnumber);
				if (property instanceof IQueryProp) {
					Integer count = result.computeIfAbsent("queryF7", k -> {
						return 0;
					});
					result.put("queryF7", ++count);
				}
				if (property instanceof IBasedataField) {
					Integer count = result.computeIfAbsent("allF7", k -> {
						return 0;
					});
					result.put("allF7", ++count);
				}
			}
		});
		return result;
	}

	/**
	 * In view mode returns the saved localised names for the template and field. Otherwise
	 * replaces the saved records with ones parsed from entitydescription, a JSON map of number to
	 * LocaleString JSON, and returns their current-language texts; the delete runs before the save
	 * so each edit leaves one set per field.
	 */
	private static List<String> getDisplayNames(String fieldAllNumber, OperationStatus operationStatus, Object tplId,
			String entitydescription) {
		List<String> displayNames = new LinkedList<>();
		HRBaseServiceHelper fieldShowNameDBService = new HRBaseServiceHelper("hies_mentry_fieldshowname");
		QFilter[] filters = { HRQFilterHelper.buildEql("reltplId", tplId),
				HRQFilterHelper.buildEql("relfieldnumber", fieldAllNumber) };
		if (operationStatus.equals(OperationStatus.VIEW)) {
			DynamicObject[] dyns = fieldShowNameDBService.loadDynamicObjectArray(filters);
			if (dyns != null && dyns.length > 0) {
				for (DynamicObject dynObj : dyns) {
					OrmLocaleValue displayName = (OrmLocaleValue) dynObj.get("name");
					if (displayName.size() > 0) {
						displayNames.add(displayName.getLocaleValue());
					}
				}
			}
		} else {
			Map<String, String> map = SerializationUtils.fromJsonString(entitydescription, Map.class);
			List<DynamicObject> dyns = new ArrayList<>(4);
			fieldShowNameDBService.deleteByFilter(filters);
			Object finalTplId = tplId;
			map.entrySet().stream().forEach(item -> {
				DynamicObject dynObj = fieldShowNameDBService.generateEmptyDynamicObject();
				dynObj.set("reltplId", finalTplId);
				dynObj.set("relfieldnumber", fieldAllNumber);
				dynObj.set("number", item.getKey());
				LocaleString lang = (LocaleString) SerializationUtils.fromJsonString(item.getValue(),
						LocaleString.class);
				dynObj.set("name", lang);
				dyns.add(dynObj);

				displayNames.add(lang.getLocaleValue());
			});
			fieldShowNameDBService.save(dyns.toArray(new DynamicObject[0]));
		}
		return displayNames;
	}

}

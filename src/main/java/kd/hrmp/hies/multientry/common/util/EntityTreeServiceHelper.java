/*
 * Builds and maintains a field-selection tree for one entry of an import template form, and keeps
 * the tree's check state in the form's page cache. The build path reads entity metadata and keeps
 * the one named entry. It orders that entry's fields by form layout and must-input flag, puts the
 * primary key first, and turns them into tree nodes under a fixed root. Check state flows through
 * page-cache keys holding JSON node sets (checked, unchecked, unselected), the serialized root and
 * serialized rows of disabled fields. The reset methods read that state back to re-check nodes and
 * to lock or disable rows of the "treeentryentity" grid, while groupFieldDataByEntry separately
 * flattens template field rows into per-entry maps.
 */
package kd.hrmp.hies.multientry.common.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.common.HiesEntryRes;

import org.apache.commons.collections4.MapUtils;

/**
 * An instance is bound to one TreeView, one main entity and one entry key, while the static
 * members work on whatever view's page cache or rows they are given.
 */
@ExcludeFromJacocoGeneratedReport
public class EntityTreeServiceHelper implements TemplateConfConst {
	private static final Log LOGGER = LogFactory.getLog(EntityTreeServiceHelper.class);

	private final TreeView treeView;
	/**
	 * Maps a property's full name ("root.prop") to a control or sort key; both sort passes also
	 * pull a property forward when its value here equals the key being placed.
	 */
	private final Map<String, String> dataRangeMap = new HashMap<>(16);
	private final String mainEntityNumber;
	private final String entryNumber;
	/**
	 * Held only through getRootNode and setRootNode; the build methods return their root instead
	 * of storing it here.
	 */
	private TreeNode rootNode;

	/**
	 * <p>
	 * 导入模板实体树构造函数
	 * </p>
	 *
	 * @param treeView 树
	 */
	public EntityTreeServiceHelper(TreeView treeView, String mainEntityNumber, String entryNumber) {
		// These three values stay fixed for the helper's life: each rebuild reads metadata for
		// mainEntityNumber and keeps only the entry whose name equals entryNumber.
		this.treeView = treeView;
		this.mainEntityNumber = mainEntityNumber;
		this.entryNumber = entryNumber;
	}

	/**
	 * The root carries an empty parent id and index 0, so the shared build counter starts entity
	 * nodes at 1; it is created opened so its children show at once.
	 */
	public static TreeNode buildRootNode() {
		String rootName = ResManager.loadKDString("全部", HiesEntryRes.EntityTreeServiceHelper_0.resId(), "hrmp-hies-multientry");
		TreeNode rootNode = new TreeNode("", "1010", rootName, true, 0);
		rootNode.setIsOpened(true);
		return rootNode;
	}


	/**
	 * Reads the "checkedNode" page-cache entry, a JSON array of nodes; a missing or blank entry
	 * yields an empty insertion-ordered set, so callers never get null.
	 */
	public static Set<TreeNode> getCheckedNode(IFormView view) {
		String json = view.getPageCache().get("checkedNode");
		Set<TreeNode> treeNodes;
		if (StringUtils.isBlank(json)) {
			treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
		} else {
			treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
		}

		return treeNodes;
	}

	/**
	 * Depth-first, pre-order walk: a node is added when its id is in checkedField, and its
	 * children are searched whether or not it matched, so a checked field under an unmatched
	 * parent is still found. A null or empty list ends the recursion.
	 */
	public static void checkNodes(List<TreeNode> nodes, List<String> checkedField, Set<TreeNode> checkedTreeNode) {
		if (!CollectionUtils.isEmpty(nodes)) {
			nodes.forEach(x -> {
				if (checkedField.contains(x.getId())) {
					checkedTreeNode.add(x);
				}
				List<TreeNode> children = x.getChildren();
				checkNodes(children, checkedField, checkedTreeNode);
			});
		}
	}

	/**
	 * Serializes the one grid row at targetIndex and stores it under fieldNumber in the
	 * "disableEntry" cache map, replacing any earlier row for that field; the whole map is read,
	 * changed and written back.
	 */
	private static void cacheDisableEntry(IFormView view, String fieldNumber, int targetIndex) {
		DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
		DynamicObject dynamicObject = (DynamicObject) view.getModel().getEntryEntity("treeentryentity").get(targetIndex);

		String jsonStr = view.getPageCache().get("disableEntry");
		Map<String, String> disableEntryMap;
		if (StringUtils.isNotBlank(jsonStr)) {
			disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
		} else {
			disableEntryMap = new HashMap<>(16);
		}
		String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject}, dynamicObjectType);
		disableEntryMap.put(fieldNumber, objectSerialization);
		view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
	}

	/**
	 * Groups flat template field rows into a map keyed by "entity.entry" whose values map
	 * "entity.field" keys to field data. Row order matters: the row with pid 0 sets the root id, a
	 * row whose pid is that root id opens a new group and is its own first member, and each later
	 * row joins the group opened last. An empty collection, or one of exactly two rows, returns an
	 * empty map.
	 */
	public static Map<String, Map<String, LinkedHashMap<String, Object>>> groupFieldDataByEntry(DynamicObjectCollection fieldDynColl) {
		long entryRootId = 0;
		// 实体标识.分录标识
		String entityAndEntryKey = "";
		// 实体标识.分录标识，属性标识
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = new LinkedHashMap<>(16);
		if (!CollectionUtils.isEmpty(fieldDynColl) && fieldDynColl.size() != 2) {
			for (DynamicObject dyn : fieldDynColl) {
				long pid = dyn.getLong("pid");
				if (pid == 0) {
					entryRootId = dyn.getLong("id");
					continue;
				}
				LinkedHashMap<String, Object> data = new LinkedHashMap<>(16);
				data.put("id", dyn.getPkValue());
				data.put("pid", pid);

				// The trimmed description is read as a JSON map whose values are JSON
				// LocaleStrings. Their non-empty current-locale values are joined by commas into
				// "displayname", e.g. values "A" and "B" give "A,B". Any parse failure is logged
				// and leaves "displayname" unset.
				String entitydescription = HIESUtil.trimTplFieldEntitydescription(dyn.getString("entitydescription"));
				data.put("entitydescription", entitydescription);
				if (StringUtils.isNotEmpty(entitydescription)) {
					try {
						Map<String, String> map = SerializationUtils.fromJsonString(entitydescription, Map.class);
						List<String> list = new ArrayList<>(4);
						map.values().forEach(x -> {
							LocaleString lang = SerializationUtils.fromJsonString(x, LocaleString.class);
							if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
								list.add(lang.getLocaleValue());
							}
						});
						data.put("displayname", String.join(",", list));
					} catch (Throwable e) {
						LOGGER.warn(e);
					}
				}

				//根据默认值不同类型、不同类型值，获取默认值字段
				String fieldNumber = dyn.getString("fieldnumber");
				// childentity names the entity whose metadata resolves fieldnumber for the
				// default-value lookup, and forms the entity part of the map keys below.
				String entityNumber = dyn.getString("childentity");

				// Builds a readable "defvalname" from the stored default according to the field's
				// property type; any exception falls back to the raw stored value, so the row is
				// never dropped.
				if (StringUtils.isNotBlank(dyn.get("defvalprop"))) {
					try {
						MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
						IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
						if (property instanceof BasedataProp) {
							// For a QueryProp the loaded record's "person.name" is shown; other
							// basedata fields show the main name property reported for their base
							// entity.
							if (property instanceof QueryProp) {
								HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId());
								// 加载对应基础资料
								DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
								// 获取主属性
								data.put("defvalname", dynamicObject.getString("person.name"));
							} else {
								HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId());
								// 加载对应基础资料
								DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
								Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp) property).getBaseEntityId());
								String bdName = (String) bdMainProp.get("name");
								// 获取主属性
								data.put("defvalname", dynamicObject.getString(bdName));
							}
						} else if (property instanceof ComboProp) {
							String comboItems = dyn.getString("defvalprop");

							ComboProp comboProp = (ComboProp) mainType.getAllFields().get(fieldNumber);
							// The combo default is a comma list of item values; each is mapped
							// through getItemByName and the results are joined with ";" while
							// nulls are skipped, so "a, ,b" gives the names of a and b joined by
							// ";".
							List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems).map(comboProp::getItemByName).collect(Collectors.toList());
							data.put("defvalname", Joiner.on(";").skipNulls().join(comboItem));
						} else if (property instanceof BooleanProp) {
							String comboItems = dyn.getString("defvalprop");
							// Each "1" becomes the localized yes text and any other value the no
							// text, appended with no separator; "1,0" yields the yes text directly
							// followed by the no text.
							List<String> itemList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(comboItems);
							StringBuilder sb = new StringBuilder();
							for (String s : itemList) {
								if ("1".equals(s)) {
									sb.append(ResManager.loadKDString("是", HiesEntryRes.EntityTreeServiceHelper_2.resId(), "hrmp-hies-multientry"));
								} else {
									sb.append(ResManager.loadKDString("否", HiesEntryRes.EntityTreeServiceHelper_3.resId(), "hrmp-hies-multientry"));
								}
							}
							data.put("defvalname", sb.toString());
						} else if (property instanceof DateProp) {
							// Date defaults are stored as epoch milliseconds; DateProp formats
							// them without minutes and CreateDateProp as year down to seconds.
							data.put("defvalname", HRDateTimeUtils.getDateStrWithoutMin(new Date(dyn.getLong("defvalprop"))));
						} else if (property instanceof CreateDateProp) {
							data.put("defvalname", DateUtils.dateToString(new Date(dyn.getLong("defvalprop")), DatePattern.YYYY_MM_DD_HH_MM_SS));
						} else if (property instanceof MuliLangTextProp) {
							// Multilingual defaults are stored as a JSON LocaleString and shown in
							// the current locale.
							LocaleString localeString = SerializationUtils.fromJsonString(dyn.getString("defvalprop"), LocaleString.class);
							data.put("defvalname", localeString.getLocaleValue());
						} else {
							data.put("defvalname", dyn.get("defvalprop"));
						}
					} catch (Exception exception) {
						data.put("defvalname", dyn.get("defvalprop"));
					}
				}
				// The raw default and the flags are copied whether or not a default exists, so
				// every field row carries the same keys apart from displayname and defvalname.
				data.put("defvalprop", dyn.getString("defvalprop"));
				data.put("ismustinput", dyn.getBoolean("ismustinput"));
				data.put("isimport", dyn.getBoolean("isimport"));
				data.put("isdownloadcond", dyn.getBoolean("isdownloadcond"));
				data.put("iscondgetdata", dyn.getBoolean("iscondgetdata"));
				data.put("fieldimportdesc", dyn.getString("fieldimportdesc"));
				data.put("isfield", dyn.getBoolean("isfield"));
				data.put("ischecked", dyn.getBoolean("ischecked"));
				data.put("iscusfield", dyn.getBoolean("iscusfield"));
				data.put("seq", dyn.getInt("seq"));
				data.put("imptattr", dyn.getString("imptattr"));
				data.put("exptattr", dyn.getString("exptattr"));
				data.put("issheet", dyn.getString("issheet"));
				data.put("sheetbdfields", dyn.getString("sheetbdfields"));
				data.put("fieldnumber", dyn.getString("fieldnumber"));
				data.put("fieldname", dyn.getString("fieldname"));
				dyn.getBoolean("isfield");
				// A row whose pid is the root id opens a group: with root id 10, a row (pid 10,
				// childentity e, fieldnumber x) gets key "e.x", and a following row for field f of
				// entity e lands under "e.x" as "e.f". This relies on each entry row arriving
				// directly before its fields.
				if (entryRootId == dyn.getLong("pid")) {
					entityAndEntryKey = entityNumber + "." + dyn.getString("fieldnumber");
					Map<String, LinkedHashMap<String, Object>> fieldMap = new LinkedHashMap<>(16);
					fieldMap.put(entityAndEntryKey, data);
					entityMap.put(entityAndEntryKey, fieldMap);
				} else {
					Map<String, LinkedHashMap<String, Object>> fieldMap = entityMap.get(entityAndEntryKey);
					fieldMap.put(entityNumber + "." + fieldNumber, data);
				}
			}
			return entityMap;
		}
		return entityMap;

	}

	public TreeNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(TreeNode rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * <p>
	 * 重新构建完整树
	 * </p>
	 */
	public TreeNode reBuildWholeTree(boolean isImport, String searchText, boolean isInit) {
		// Clears the view, builds the tree for the bound entry, shows it focused with a click on
		// the root, and caches its JSON under "rootNode" for resetEdit; isInit is passed through
		// so must-input fields are recorded as checked on the first build.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
		treeView.deleteAllNodes();
		TreeNode rootNode = buildEntityTreeNodes(mainType, isImport, searchText, isInit, entryNumber);
		treeView.addNode(rootNode);
		treeView.focusNode(rootNode);
		treeView.treeNodeClick(StringUtils.EMPTY, rootNode.getId());
		treeView.getView().getPageCache().put("rootNode", SerializationUtils.toJsonString(rootNode));
		return rootNode;
	}

	public void resetCheckedNode(IFormView fieldView) {
		// Re-checks the cached checked nodes first; the removal below runs only when the
		// "uncheckedNode" cache holds at least one node.
		Set<TreeNode> treeNodes = getCheckedNode(fieldView);
		List<TreeNode> treeNodeList = Lists.newArrayList(treeNodes);
		treeView.checkNodes(treeNodeList);

		Set<TreeNode> unTreeNodes = getUnCheckedNode(fieldView);
		int unTreeNodeSize = unTreeNodes.size();
		if (unTreeNodeSize == 0) {
			return;
		}
		List<DynamicObject> unCheckedDyns = new ArrayList<>(unTreeNodeSize);
		List<Integer> unCheckedRowIndexs = new ArrayList<>(unTreeNodeSize);
		IDataModel model = fieldView.getModel();

		List<TreeNode> unCheckedNodes = new ArrayList<>(unTreeNodes);
		Set<String> unCheckedNodeIds = unCheckedNodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
		DynamicObjectCollection entryEntityDyns = model.getEntryEntity("treeentryentity");
		for (DynamicObject dynamicObject : entryEntityDyns) {
			boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
			boolean isFieldNumber = unCheckedNodeIds.contains(dynamicObject.getString("fieldnumber"));
			boolean isChecked = dynamicObject.getBoolean("ischecked") && dynamicObject.getBoolean("isimport");
			// A row is removed only when it belongs to the main entity, its field is an unchecked
			// node, and it is not both checked and imported.
			if (isEntityId && isFieldNumber && !isChecked) {
				unCheckedDyns.add(dynamicObject);
				// The row index is taken as seq minus one, which relies on seq being the 1-based
				// position of the row in the grid.
				unCheckedRowIndexs.add((Integer) dynamicObject.get("seq") - 1);
			}
		}
		if (!CollectionUtils.isEmpty(unCheckedDyns)) {
			// The rows are serialized into "disableEntry" before deleteEntryRows removes them from
			// the model.
			cacheDisableEntrys(fieldView, unCheckedDyns);
			model.deleteEntryRows("treeentryentity", unCheckedRowIndexs.stream().mapToInt(Integer::valueOf).toArray());
		}
		// After deletion the grid is tidied by the form utility, its entry cache refreshed and the
		// view redrawn, in that order, then child entry field display is refreshed.
		TemplateFormCommonUtil.deleteParentNode(fieldView);
		fieldView.getModel().updateEntryCache(entryEntityDyns);
		fieldView.updateView("treeentryentity");
		TemplateFormCommonUtil.refreshChildEntryFieldDisplay(fieldView);
	}

	/**
	 * <p>
	 * 重置状态下，记录置灰的字段
	 * </p>
	 */
	private static void cacheDisableEntrys(IFormView view, List<DynamicObject> unCheckedDyns) {
		DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();

		String jsonStr = view.getPageCache().get("disableEntry");
		Map<String, String> disableEntryMap;
		if (StringUtils.isNotBlank(jsonStr)) {
			disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
		} else {
			disableEntryMap = new HashMap<>(16);
		}
		for (DynamicObject unCheckedDyn : unCheckedDyns) {
			String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{unCheckedDyn}, dynamicObjectType);
			String fieldNumber = unCheckedDyn.getString("fieldnumber");
			disableEntryMap.put(fieldNumber, objectSerialization);
		}
		view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
	}

	/**
	 * Builds a filtered tree off-screen first; the displayed tree is replaced only when at least
	 * one entry node kept a field, otherwise a tip is shown and the old tree stays. Returns true
	 * when nothing matched, and works on the treeView argument, not the bound one.
	 */
	public boolean reBuildTreeBySearchKey(TreeView treeView, Boolean isImport, String searchText) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
		TreeNode rootNode = this.buildEntityTreeNodes(mainType, isImport, searchText, false, entryNumber);
		List<TreeNode> children = rootNode.getChildren();
		// A root whose entry nodes all have empty child lists counts as no match, and so does a
		// root with no entry nodes at all.
		boolean isEmpty = true;
		for (TreeNode child : children) {
			if (!CollectionUtils.isEmpty(child.getChildren())) {
				isEmpty = false;
			}
		}
		if (isEmpty) {
			treeView.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", HiesEntryRes.EntityTreeServiceHelper_1.resId(), "hrmp-hies-multientry"));
		} else {
			treeView.deleteAllNodes();
			treeView.addNode(rootNode);
			treeView.focusNode(rootNode);
			treeView.treeNodeClick(StringUtils.EMPTY, rootNode.getId());
		}
		return isEmpty;
	}

	/**
	 * <p>
	 * 构建实体树
	 * </p>
	 *
	 */
	public TreeNode buildEntityTreeNodes(MainEntityType mainEntityType, boolean isImport, String searchText, boolean isInit, String entryEntityKey) {
		TreeNode rootNode = buildRootNode();
		// One-slot array so the nested builder shares and advances a single counter: the entry
		// node gets 1 and its fields 2, 3, ... in sort order.
		int[] index = {1};

		List<MainEntityType> entityTypes = new ArrayList<>();
		entityTypes.add(mainEntityType);
		// 根节点、实体、分录、字段
		List<TreeNode> entityNodeList = Lists.newArrayListWithExpectedSize(16);
		// The filtered items are computed once and reused for every property's import check below.
		List<EntityItem<?>> newItems = TemplateEntityFieldUtil.filterEntityItems(mainEntityType, isImport);
		for (MainEntityType mainEntity : entityTypes) {
			// 每个实体下的分录信息
			for (Map.Entry<String, EntityType> entry : mainEntity.getAllEntities().entrySet()) {
				EntityType entryType = entry.getValue();
				// Sub-entries, link entries and name-version entries are never shown; of the rest,
				// only the entry named entryEntityKey is built.
				if (entryType instanceof SubEntryType || entryType instanceof LinkEntryType || entryType instanceof NameVersionEntryType) {
					continue;
				}
				if (!entryEntityKey.equals(entryType.getName())) {
					continue;
				}

				String entityNodeId = entryType.getName();
				String entityNodeName = StringUtils.EMPTY;
				if (entryType.getDisplayName() != null) {
					// The label wraps the entry's display name in the localized "(entry)" pattern;
					// without a display name it stays empty.
					entityNodeName = String.format(Locale.ROOT, ResManager.loadKDString("%s(分录)", HiesEntryRes.EntityTreeServiceHelper_4.resId(), "hrmp-hies-multientry"), entryType.getDisplayName().toString());
				}
				// Keeps only named properties that the template util accepts for import against
				// the filtered items.
				List<IDataEntityProperty> properties = entryType.getFields().values().stream().filter(prop -> null != prop.getName() && TemplateEntityFieldUtil.newInstance().isPropertyImport(newItems, prop)).collect(Collectors.toList());
				// 按表单布局和必录对字段排序，主键放到首位
				getSortProperties(mainEntityNumber, properties, null, entryType);
				// Because getSortProperties prepends the primary key whenever an entry type is
				// given, this list is non-empty for any matched entry.
				if (!CollectionUtils.isEmpty(properties)) {
					TreeNode entityNode = new TreeNode(rootNode.getId(), entityNodeId, entityNodeName, index[0]);
					index[0]++;
					entityNode.setIsOpened(true);
					buildEntryFieldTreeNode(properties, entityNode, searchText, index, isInit);
					entityNodeList.add(entityNode);
				}
			}
			rootNode.setChildren(entityNodeList);
		}
		return rootNode;
	}

	/**
	 * <p>
	 * 构建分录字段
	 * </p>
	 *
	 */
	private void buildEntryFieldTreeNode(List<IDataEntityProperty> properties, TreeNode entityNode,
										 String searchText, int[] index, boolean isInit) {
		// Labels are the display name (or the name), a "*" when must-input, then the id in
		// brackets, e.g. "Name*(name)". With a search text, only fields whose label or id contains
		// it ignoring case get a node and consume an index, so numbering stays contiguous.
		List<TreeNode> childrenNode = Lists.newArrayListWithExpectedSize(properties.size());
		for (IDataEntityProperty property : properties) {
			// 此属性是否必录
			boolean isMustInputField = TemplateEntityFieldUtil.isMustInputField(property);
			// 获取节点属性名称
			DynamicProperty prop = (DynamicProperty) property;
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
			// 字段属性号
			String fldNodeId = property.getName();
			if (isMustInputField) {
				fldNodeName += "*";
			}
			TreeNode treeNode = null;
			if (StringUtils.isBlank(searchText)) {
				treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")", index[0]);
				index[0]++;
				treeNode.setIsOpened(true);
				childrenNode.add(treeNode);
			} else {
				if (StringUtils.containsIgnoreCase(fldNodeName, searchText)
						|| StringUtils.containsIgnoreCase(fldNodeId, searchText)) {
					treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")", index[0]);
					index[0]++;
					treeNode.setIsOpened(true);
					childrenNode.add(treeNode);
				}
			}
			// On the initial build each must-input field is merged into the "checkedNode" cache
			// one at a time, so it starts checked.
			if (isMustInputField && isInit) {
				addCheckedNodeToCache(treeView.getView(), Sets.newHashSet(treeNode));
			}
		}
		entityNode.addChildren(childrenNode);
	}

	public static void putCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
		// Overwrites the whole "checkedNode" entry with the given set, unlike
		// addCheckedNodeToCache, which merges.
		view.getPageCache().put("checkedNode", SerializationUtils.toJsonString(treeNodes));
	}

	public void addCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
		// Reads, merges and writes back the cached checked set; a blank entry starts from an empty
		// ordered set.
		String json = view.getPageCache().get("checkedNode");
		Set<TreeNode> treeNodeSet;
		if (StringUtils.isBlank(json)) {
			treeNodeSet = Sets.newLinkedHashSetWithExpectedSize(16);
		} else {
			treeNodeSet = SerializationUtils.fromJsonString(json, Set.class);
		}
		treeNodeSet.addAll(treeNodes);
		putCheckedNodeToCache(view, treeNodeSet);
	}

	public Set<TreeNode> getUnCheckedNode(IFormView view) {
		// Same read as getCheckedNode but on the "uncheckedNode" entry; blank yields an empty
		// ordered set.
		String json = view.getPageCache().get("uncheckedNode");
		Set<TreeNode> treeNodes;
		if (StringUtils.isBlank(json)) {
			treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
		} else {
			treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
		}

		return treeNodes;
	}

	/**
	 * <p>
	 * 分组既相关字段，防万一排序
	 * </p>
	 *
	 */
	private void getSortProperties(String rootEntityNumber, List<IDataEntityProperty> properties, Set<String> currSort, EntityType entryType) {
		// Walks field controls in layout order and swaps each matching property into the next
		// front slot j. Example: properties [c, a, b] with layout a then b: a swaps to 0 giving
		// [a, c, b], then b swaps to 1 giving [a, b, c]. Properties without a control keep the
		// remaining slots.
		List<ControlAp<?>> aps = getFormMetadata(rootEntityNumber);
		int j = 0;
		for (ControlAp<?> ap : aps) {
			if (ap instanceof FieldAp) {
				for (int i = 0; i < properties.size(); i++) {
					IDataEntityProperty prop = properties.get(i);
					if (ap.getKey().equals(prop.getName())) {
						Collections.swap(properties, i, j++);
						break;
					} else {
						IDataEntityType rootEntityType = prop.getParent();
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
		}
		// 把必填字段移前方
		List<IDataEntityProperty> mustInputProps = new ArrayList<>();
		// Stable split: must-input FieldProps first, everything else after, each group keeping the
		// layout order just set.
		List<IDataEntityProperty> notMustInputProps = new ArrayList<>();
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

		if (currSort != null) {
			sortPropertiesByDataMap(rootEntityNumber, properties, currSort, entryType);
		}

		if (entryType != null) {
			// 当前实体主键（树形分录取pid），命名为“内码”并放到首位
			DynamicProperty primaryKey;
			// The key (pid for tree entries) is renamed to "parent.name" unless it already holds a
			// dot, so repeated builds don't prefix it twice; it then gets the localized display
			// name and goes to index 0.
			if (entryType instanceof TreeEntryType) {
				primaryKey = entryType.getProperty("pid");
			} else {
				primaryKey = (DynamicProperty) entryType.getPrimaryKey();
			}
			String pkName = primaryKey.getName();
			if (!pkName.contains(".")) {
				primaryKey.setName(primaryKey.getParent().getName() + "." + pkName);
			}
			primaryKey.setDisplayName(new LocaleString(ResManager.loadKDString("内码", HiesEntryRes.EntityTreeServiceHelper_5.resId(), "hrmp-hies-multientry")));
			properties.add(0, primaryKey);
		}
	}

	private List<ControlAp<?>> getFormMetadata(String formId) {
		// Loads the runtime form metadata by form number and sorts its controls in place:
		// parentless controls first, then by parent id, then by index within the parent, giving
		// layout order.
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
		List<ControlAp<?>> aps = formMetadata.getItems();
		aps.sort((o1, o2) -> {
			int compareValue;
			if (null == o1.getParentId() && null == o2.getParentId()) {
				compareValue = 0;
			} else if (null == o1.getParentId() && null != o2.getParentId()) {
				compareValue = -1;
			} else if (null != o1.getParentId() && null == o2.getParentId()) {
				compareValue = 1;
			} else {
				compareValue = o1.getParentId().compareTo(o2.getParentId());
			}
			if (compareValue != 0) {
				return compareValue;
			}
			compareValue = Integer.compare(o1.getIndex(), o2.getIndex());
			return compareValue;
		});
		return aps;
	}

	private void sortPropertiesByDataMap(String rootEntityNumber, List<IDataEntityProperty> properties, Set<String> currSort, EntityType entryType) {
		// Applies the caller's order of "root.prop" names: the entry's primary-key full name is
		// inserted at position 1 when missing, then each key swaps its matching property into the
		// next front slot. Example: currSort [x.a, x.b], entry e with key id under root x gives
		// keys [x.a, x.e.id, x.b], so a, id, b lead the list.
		int j = 0;
		List<String> currSortList = new ArrayList<>(currSort);
		// 按照dataMap顺序，动态排序(必填项放前面)
		if (currSortList.size() > 0) {
			// 在第二个下标位置增加内码/主键字段
			String pkFullName = entryType.getName() + "." + entryType.getPrimaryKey().getName();
			// A main entity's key name is "entity.pk"; any other entry gets the root number
			// prefixed as well.
			if (!(entryType instanceof MainEntityType)) {
				pkFullName = rootEntityNumber + "." + pkFullName;
			}
			if (!currSortList.contains(pkFullName)) {
				// The size check above guarantees that index 1 exists.
				currSortList.add(1, pkFullName);
			}
			for (String key : currSortList) {
				for (int i = 0; i < properties.size(); i++) {
					IDataEntityProperty prop = properties.get(i);
					String propFullName;
					// 主键concat实体name，排序前置
					if (prop.getName().equals(entryType.getPrimaryKey().getName())) {
						propFullName = pkFullName;
					} else {
						// 非主键concat根实体
						propFullName = rootEntityNumber + "." + prop.getName();
					}
					if (key.equals(propFullName)) {
						Collections.swap(properties, i, j++);
						break;
					} else {
						if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(key)) {
							Collections.swap(properties, i, j++);
						}
					}
				}
			}
		}
	}

	// 初始化选中属性叶子节点checked=true, 并存入pagecache
	public void initCheckedNodeMap(IFormView view, TreeNode rootNode) {
		// Reads the parent form's "tpltreeentryentity" rows; field rows of the main entity split
		// into checked (ischecked and isimport both true) and unchecked lists, and tree nodes are
		// matched by id. "unselectedNode" is always written as an empty set here.
		IDataModel model = view.getParentView().getModel();
		DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
		List<String> checkedField = Lists.newArrayListWithExpectedSize(16);
		List<String> unCheckedField = Lists.newArrayListWithExpectedSize(16);
		for (DynamicObject dyn : dynColl) {
			String fieldNumber = dyn.getString("fieldnumber");
			String entityNumber = dyn.getString("childentity");
			boolean isEntity = entityNumber.equals(mainEntityNumber);
			boolean isChecked = dyn.getBoolean("ischecked") && dyn.getBoolean("isimport");
			boolean isField = dyn.getBoolean("isfield");
			if (isEntity && isField) {
				if (isChecked) {
					checkedField.add(fieldNumber);
				} else {
					unCheckedField.add(fieldNumber);
				}
			}
		}
		Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
		Set<TreeNode> uncheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
		Set<TreeNode> unSelectFieldTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
		List<TreeNode> children = rootNode.getChildren();
		if (!CollectionUtils.isEmpty(children)) {
			checkNodes(children, checkedField, checkedTreeNode);
		}
		if (!CollectionUtils.isEmpty(children)) {
			checkNodes(children, unCheckedField, uncheckedTreeNode);
		}
		putCheckedNodeToCache(view, checkedTreeNode);
		putUnCheckedNodeToCache(view, uncheckedTreeNode);
		putUnSelectFieldNodeToCache(view, unSelectFieldTreeNode);
	}

	public void putUnCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
		view.getPageCache().put("uncheckedNode", SerializationUtils.toJsonString(treeNodes));
	}

	public void putUnSelectFieldNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
		view.getPageCache().put("unselectedNode", SerializationUtils.toJsonString(treeNodes));
	}

	//重置操作
	public void resetEdit(IFormView view) {
		// Does nothing until reBuildWholeTree has cached "rootNode".
		String rootNodeStr = view.getPageCache().get("rootNode");
		if (StringUtils.isBlank(rootNodeStr)) {
			return;
		}
		TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
		Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
		List<TreeNode> children = rootNode.getChildren();
		IFormView parentView = view.getParentView();
		// The lock set is the entry's must-input fields from the parent model, plus
		// formula-related fields, plus type properties of item-class properties when both are
		// checked in the tree.
		String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(parentView.getModel(), entryNumber);
		List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
		Set<String> formulaRelFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(mainEntityNumber, view);
		if (!CollectionUtils.isEmpty(formulaRelFieldNumbers)) {
			checkFields.addAll(formulaRelFieldNumbers);
		}

		// Uses the view's "treeviewap" control, not the bound treeView field.
		TreeView treeView = (TreeView) view.getControl("treeviewap");
		if (!CollectionUtils.isEmpty(children)) {
			List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
			Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(mainEntityNumber);
			if (MapUtils.isNotEmpty(itemClassPropMapTypes)) {

				Set<String> itemClassProps = new HashSet<>(itemClassPropMapTypes.keySet());
				// Example: with a mapping p to t, t is added only when both p and t are checked;
				// if t is unchecked the second retain drops it.
				itemClassProps.retainAll(checkedNodeIds);

				if (!CollectionUtils.isEmpty(itemClassProps)) {
					Set<String> itemClassTypeProps = itemClassProps.stream()
							.map(itemClassPropMapTypes::get)
							.collect(Collectors.toSet());

					itemClassTypeProps.retainAll(checkedNodeIds);

					checkFields.addAll(itemClassTypeProps);
				}
			}
			checkNodes(children, checkFields, checkedTreeNode);
		}
		// Each matched node is checked, its check event fired, disabled and redrawn, so it cannot
		// be unticked.
		for (TreeNode treeNode : checkedTreeNode) {
			treeView.checkNode(treeNode);
			treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
			treeNode.setDisabled(true);
			treeView.updateNode(treeNode);
		}
		//将类型集合属性对应类型属性的必填选项置灰
		dealItemClassTypePropMustInput(view);

		// Only the plain must-input list is locked here; the formula and item-class additions are
		// not.
		lockMustInputField(view, mustInputField);
	}

	public static void lockMustInputField(IFormView view, String mustInputField) {
		// Acts only when the parent's "importtype" is an update category; then each row whose
		// fieldnumber is in the comma list gets its ismustinput and isimport cells disabled at
		// that row index.
		String importType = (String) view.getParentView().getModel().getValue("importtype");
		boolean isUpdateType = OprCategory.isUpdate(importType);
		//只有选择修改导入类型时才需要锁定必填项和导入选项选项
		if (!isUpdateType) {
			return;
		}
		DynamicObjectCollection dynColl = view.getModel().getEntryEntity("treeentryentity");
		if (!ObjectUtils.isEmpty(dynColl)) {
			List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
			for (int i = 0; i < dynColl.size(); i++) {
				DynamicObject dyn = (DynamicObject) dynColl.get(i);
				String fieldNumber = (String) dyn.get("fieldnumber");
				if (checkFields.contains(fieldNumber)) {
					view.setEnable(Boolean.FALSE, i, "ismustinput", "isimport");
				}
			}
		}
	}

	public void dealItemClassTypePropMustInput(IFormView view) {
		//查找必填的类型集合属性,将类型取出
		DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
		// Maps each item-class property to its type property; type rows of must-input item-class
		// properties that are themselves must input get their ismustinput cell disabled.
		Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(mainEntityNumber);
		Set<String> itemClassPropIds = itemClassPropMapTypes.keySet();
		// 已设为必填的类型集合属性所对应的类型属性
		List<String> itemClassTypePropMustInputIds = collection.stream()
				.filter(item -> itemClassPropIds.contains(item.getString("fieldnumber")) && item.getBoolean("ismustinput"))
				.map(item -> itemClassPropMapTypes.get(item.getString("fieldnumber")))
				.collect(Collectors.toList());


		// An empty list means no item-class property is must input, so no row is touched.
		if (!CollectionUtils.isEmpty(itemClassTypePropMustInputIds)) {
			for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
				DynamicObject dynamicObject = (DynamicObject) collection.get(rowNum);
				boolean isFieldNumber = itemClassTypePropMustInputIds.contains(dynamicObject.getString("fieldnumber"));
				if (isFieldNumber && dynamicObject.getBoolean("ismustinput")) {
					view.setEnable(Boolean.FALSE, rowNum, "ismustinput");
				}
			}
		}
	}

}

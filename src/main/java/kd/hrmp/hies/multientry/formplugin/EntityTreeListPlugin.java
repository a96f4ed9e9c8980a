/*
 * Drives a field-selection page opened from a parent template form: a check tree of the main
 * entity's fields on one side, and a tree-entry grid ("treeentryentity") of chosen fields on the
 * other, mirrored row by row into the parent's "tpltreeentryentity". The tree is built by
 * EntityTreeServiceHelper in afterBindData and serialized into the page cache as "rootNode". Check
 * events, confirm dialogs and grid operations all read that cached tree and the cached
 * checked-node set, change grid rows through TemplateFormCommonUtil, and push matching changes to
 * the parent model. Custom fields are linked across both grids by a shared generated "cusfieldid".
 * Item-class fields also pull in their type field, which stays locked while they are selected.
 */
package kd.hrmp.hies.multientry.formplugin;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.util.EntityTreeServiceHelper;
import kd.hrmp.hies.multientry.common.util.TemplateFormCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 实体字段树
 *
 */
@ExcludeFromJacocoGeneratedReport
public final class EntityTreeListPlugin extends StandardTreeListPlugin
    implements TreeNodeCheckListener, TemplateConfConst {

  /**
   * Key of the field tree control; the check listener is attached to this control, and focus,
   * check and update calls are made on it.
   */
  public static final String TREEVIEW = "treeviewap";
  /**
   * Key of the search box, enabled only when the page was not opened in VIEW status.
   */
  public static final String SEARCHAP = "searchap";
  /**
   * Prefix of the confirm callback id for the "field already has a default value" prompt; the id
   * is this prefix, a colon, then comma-joined field numbers. The same value is also matched as a
   * close-callback action id in closedCallBack.
   */
  private static final String CONFIRMCALLBACK_SAVE = "confirmcallback_save";
  /** 候选业务字段选择页面关闭回调标识 */
  private static final String CONFIRMCALLBACK_SELECTBDFIELD =
      "confirmcallback_selectbdfield";

  /** 快速移动页面关闭回调标识 */
  private static final String CONFIRMCALLBACK_QUICKMOVE =
      "confirmcallback_quickmove";

  /**
   * Unit used to build custom field numbers: getCusFieldNumber repeats it until the result matches
   * no "fieldnumber" already in the grid.
   */
  private static final String CUSFIELD_FIELDNUMBER = " ";

  /**
   * Page cache key that records whether the tree currently shows search results ("true") or the
   * whole tree ("false").
   */
  String PAGECACHE_SEARCH_MODE_KEY = "lefttree_search_mode";

  /**
   * Builds and resets the field tree; created in initialize, so every other handler depends on
   * initialize having run first.
   */
  private EntityTreeServiceHelper treeHelper;

  /**
   * Main entity number taken from the "entityId" custom parameter; used for metadata lookups and
   * as the "childentity" value of rows this page creates.
   */
  private String mainEntityNumber;

  /**
   * Entry key taken from the "entryId" custom parameter; used to look up the must-input fields of
   * the parent model and stamped on new rows as "entrykey".
   */
  private String entryNumber;

  /**
   * Also routes clicks on the candidate business field cell and the field toolbar to beforeClick
   * and beforeItemClick.
   */
  @Override
  public void registerListener(EventObject eventObject) {
    // The base class registers its own listeners first; the two additions here are on top of
    // those.
    super.registerListener(eventObject);
    // 注册页面标签卡事件监听
    this.addClickListeners("sheetbdfieldnames");
    this.addItemClickListeners("fieldcoftoolbar");
  }

  /**
   * 同步父界面实体树对应行的属性值
   *
   * @param view view
   * @param rowIndex 当前行
   * @param propertyName 属性名
   * @param newValue 新值
   * @param oldValue 旧值
   */
  public void updateParentEntry(
      IFormView view, int rowIndex, String propertyName, Object newValue, Object oldValue) {
    // 获取模板实体字段实体
    DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
    // 实体
    String entityId = rowEntity.getString("childentity");
    // 自定义字段ID
    long cusFieldId = rowEntity.getLong("cusfieldid");
    // 导入模板实体树实体
    IDataModel parentDataModel = view.getParentView().getModel();
    // Second pass uses this iterator; it is created before the first loop and left untouched, so
    // the fallback scan still starts at the first parent row.
    DynamicObjectCollection collection =
        parentDataModel.getEntryEntity("tpltreeentryentity");
    Iterator<DynamicObject> iterator =
        collection.iterator();
    // 是否已经赋值
    boolean isInit = false;
    // Set only when a parent row matched by cusfieldid, which decides whether the fallback match
    // by entity and field number runs.
    boolean isTarget = Boolean.FALSE;
    // 根据自定义字段ID查找是否满足条件
    Iterator<DynamicObject> idIterator =
        parentDataModel.getEntryEntity("tpltreeentryentity").iterator();
    // First pass: every parent row with the same cusfieldid gets the new value, so a custom field
    // created by createEntry stays linked even after its number changes.
    while (idIterator.hasNext()) {
      DynamicObject dynamicObject = idIterator.next();
      boolean isTargetId = dynamicObject.getLong("cusfieldid") == cusFieldId;
      if (isTargetId) {
        Object obj = dynamicObject.get(propertyName);
        // Locale values are copied as the whole ILocaleString from this page's row rather than as
        // newValue, so every language of a name carries over, not only the edited one.
        if (obj instanceof OrmLocaleValue) {
          ILocaleString localeString = rowEntity.getLocaleString(propertyName);
          // 为parentDataModel赋值
          dynamicObject.set(propertyName, localeString);
        } else {
          // 开始初始化
          parentDataModel.beginInit();
          // Plain values are written between beginInit and endInit, so the parent model takes them
          // as initialization rather than as user edits.
          dynamicObject.set(propertyName, newValue);
          // 结束初始化
          parentDataModel.endInit();
        }
        // 赋值完成
        isInit = true;
        // 找到当前对象
        isTarget = Boolean.TRUE;
      }
    }
    // 根据实体和字段编码
    if (!isTarget) {
      // Fallback for rows without a matching cusfieldid: finds custom-field rows of the same
      // entity whose "fieldnumber" still equals the old value, which is the case when the field
      // number itself was just edited.
      while (iterator.hasNext()) {
        DynamicObject dynamicObject = iterator.next();
        boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
        boolean isCusField = dynamicObject.getBoolean("iscusfield");
        boolean isFieldNumber = dynamicObject.getString("fieldnumber").equals(oldValue);
        if (isCusField && isEntityId && isFieldNumber) {
          // 开始初始化
          parentDataModel.beginInit();
          // 为parentDataModel赋值
          dynamicObject.set(propertyName, newValue);
          // 结束初始化
          parentDataModel.endInit();
          // 赋值完成
          isInit = true;
        }
      }
    }
    // 同步两个标签卡的变化
    view.getParentView().updateView("tpltreeentryentity");
    // updateView only queues the refresh on the parent; sending its form action is what makes the
    // parent page show the new value.
    view.sendFormAction(view.getParentView());
  }

  /**
   * Runs before afterBindData, which uses treeHelper; the custom parameters must carry "entityId"
   * and "entryId" for the helper to be built for the right entity and entry.
   */
  @Override
  public void initialize() {
    // Base tree-list initialisation runs first, before the tree control is looked up.
    super.initialize();
    IFormView view = this.getView();
    String mainEntityNumber = (String) view.getFormShowParameter().getCustomParam("entityId");
    this.mainEntityNumber = mainEntityNumber;
    String entryNumber = (String) view.getFormShowParameter().getCustomParam("entryId");
    this.entryNumber = entryNumber;
    TreeView treeView = view.getControl("treeviewap");
    this.treeHelper = new EntityTreeServiceHelper(treeView, mainEntityNumber, entryNumber);
    // Makes treeNodeCheck receive check and uncheck events from the field tree.
    treeView.addTreeNodeCheckListener(this);
  }

  /**
   * Builds the whole tree, caches it, restores the checked state and names, then locks the tree
   * when required.
   */
  @Override
  public void afterBindData(EventObject e) {
    IFormView view = this.getView();
    // 是否导入
    Boolean isImport = (Boolean) view.getFormShowParameter().getCustomParam("isImport");
    // Builds with an empty search key and collapses nothing; the second argument "" means no
    // filter.
    TreeNode treeNode = this.treeHelper.reBuildWholeTree(isImport, "", true);
    // Other handlers deserialize the tree from this cache entry instead of asking the helper, so
    // it must be written before any check event can occur.
    view.getPageCache().put("rootNode", SerializationUtils.toJsonString(treeNode));
    // Order matters: the checked-node map is seeded from this tree before it becomes the helper's
    // root and before the checked state and edit state are reapplied.
    this.treeHelper.initCheckedNodeMap(view, treeNode);
    this.treeHelper.setRootNode(treeNode);
    this.treeHelper.resetCheckedNode(view);
    this.treeHelper.resetEdit(view);
    TreeEntryGrid entryGrid = view.getControl("treeentryentity");
    // 默认展开所有节点
    entryGrid.setCollapse(false);

    String operationStatus = (String) view.getFormShowParameter().getCustomParam("operationStatus");

    // Despite its name, this is true when the status is anything other than VIEW, so search stays
    // enabled only outside view mode.
    boolean isView = !OperationStatus.VIEW.toString().equals(operationStatus);

    view.setEnable(isView, SEARCHAP);

    // Default lock rule: a page opened in VIEW status has every tree node disabled.
    boolean isTreeLock = OperationStatus.VIEW.toString().equals(operationStatus);

    // The parent page's cache can override the default; a non-blank flag wins over the operation
    // status.
    String treeLockFlag = view.getParentView().getPageCache().get("treeLockFlag");
    // 主界面的不加锁批量选择标志
    if (StringUtils.isNotBlank(treeLockFlag)) {
      // Only "Y" locks; any other non-blank value unlocks even in VIEW status, and the operation
      // column is shown exactly when the tree is unlocked.
      isTreeLock = "Y".equals(treeLockFlag);
      view.setVisible(!isTreeLock, "operationcolumnap");
    }

    // 仅导入时显示插入自定义字段工具栏
    view.setVisible(isImport, "insertcusfieldbar");
    // The lock is applied to the helper's root, which was set a few lines above, and pushed down
    // to every descendant.
    TreeNode treeNodeRoot = this.treeHelper.getRootNode();
    treeNodeRoot.setDisabled(isTreeLock);
    List<TreeNode> children = treeNodeRoot.getChildren();
    updateChildNodes(children, isTreeLock);
  }

  /**
   * Depth-first walk that sets the same disabled flag on every node below the given list; a null
   * or empty list ends that branch.
   */
  private void updateChildNodes(List<TreeNode> nodes, boolean flag) {
    if (!CollectionUtils.isEmpty(nodes)) {
      nodes.forEach(
          x -> {
            x.setDisabled(flag);
            List<TreeNode> children = x.getChildren();
            updateChildNodes(children, flag);
          });
    }
  }

  /**
   * 搜索数据
   *
   * @param evt 搜索数据
   */
  public void search(SearchEnterEvent evt) {
    // Rebuilds the tree from the search box text; the import flag is always true here, whatever
    // the page was opened with.
    IFormView view = this.getView();
    boolean isImport = Boolean.TRUE;
    String searchText = evt.getText();
    // Empty text restores the whole tree and leaves search mode, so the checked state must be
    // reapplied to the rebuilt nodes.
    if (HRStringUtils.isEmpty(searchText)) {
      // 为空时,使用先前使用的,不折叠树节点,重新构建树节点
      this.treeHelper.reBuildWholeTree(isImport, searchText, false);
      this.treeHelper.resetCheckedNode(view);
      this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "false");
      view.updateView(TREEVIEW);
    } else {
      // 不为空
      TreeView treeView = view.getControl("treeviewap");
      // The helper swaps the tree to the filtered nodes; only when it returns false is the checked
      // state reapplied and search mode recorded, otherwise the page is left unchanged.
      boolean flag = this.treeHelper.reBuildTreeBySearchKey(treeView, isImport, searchText);
      if (!flag) {
        // 使用搜索状态的树,使用先前选中的
        this.treeHelper.resetCheckedNode(view);
        this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "true");
        view.updateView(TREEVIEW);
      }
    }
    // Explicit return at the end of a void method; it has no effect.
    return;
  }

  /**
   * 结构树节点改变事件
   *
   * @param event event
   */
  @Override
  public void treeNodeCheck(TreeNodeCheckEvent event) {
    // Handles one tree check event: the "1010" node pushes the state to every field under every
    // entity, any other id goes through checkTreeNode, and the resulting set is saved and shown.
    IFormView view = this.getView();
    // 已勾选的节点
    Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(view);
    // Node ids are strings; entity nodes use the entity key and field nodes the field number,
    // which is how checkTreeNode tells them apart.
    String nodeId = (String) event.getNodeId();
    Boolean checked = event.getChecked();
    // For id "1010" the cached tree is walked two levels down and each third-level node is updated
    // with the same checked value.
    if ("1010".equals(nodeId)) {
      // 如果是选中所有
      TreeNode rootNode =
          (TreeNode) SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"),
              TreeNode.class);
      List<TreeNode> childrenLv2 = rootNode.getChildren();
      for (TreeNode child : childrenLv2) {
        List<TreeNode> childrenLv3 = child.getChildren();
        for (TreeNode treeNode : childrenLv3) {
          // This branch expects each third-level id to contain a dot; the part after the first dot
          // is the field number, e.g. "a.b" yields "b". An id without a dot would throw here.
          String[] split = treeNode.getId().split("\\.");
          String entityNubmer = split[0];
          String fieldNubmer = split[1];
          int rowIndex = (int) treeNode.getData();
          TemplateFormCommonUtil.updateEntryField(
              checkedNode, treeNode, view, fieldNubmer, checked);
        }
      }
    } else {
      // checkTreeNode may return the set unchanged when it opens a confirm dialog or shows a tip
      // instead of acting.
      checkedNode = this.checkTreeNode(checkedNode, nodeId, checked);
    }
    // Runs for both branches, so the cache and grid display always reflect the latest set.
    dealChildEntryFieldDisplay(checkedNode);
  }

  /**
   * Stores the set in the page cache, refreshes the grid from it, moves tree focus to the node
   * checkTreeNode or batchDealNodes recorded, and redraws the grid.
   */
  private void dealChildEntryFieldDisplay(Set<TreeNode> checkedNode) {
    IFormView view = this.getView();
    // Must come before the refresh, which reads the checked nodes back from the cache.
    EntityTreeServiceHelper.putCheckedNodeToCache(view, checkedNode);
    // 刷新勾选数据
    TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
    // 设置树聚焦到选中的节点
    String focusNodeStr = view.getPageCache().get("focusNode");
    // "focusNode" is written by the check handlers; when it is blank, no focus change is made.
    if (StringUtils.isNotBlank(focusNodeStr)) {
      TreeNode focusNode = (TreeNode) SerializationUtils.fromJsonString(focusNodeStr,
          TreeNode.class);
      TreeView treeView = view.getControl(TREEVIEW);
      treeView.focusNode(focusNode);
    }
    // Redraws the grid so the refreshed checked state appears on the client.
    view.updateView("treeentryentity");
    IFormView parentView = view.getParentView();
  }

  /**
   * 在叶子节点中查找指定id的节点
   */
  public void search(TreeNode treeNode, String targetNodeId, List<TreeNode> targetNode) {
    // Recursive leaf search: a node with a non-null child list is only descended into, never
    // compared, and each matching leaf is appended to targetNode. Callers rely on the append
    // order, e.g. searching a field and then its type field gives the field at index 0 and the
    // type field at index 1.
    for (TreeNode node : treeNode.getChildren()) {
      if (node.getChildren() != null) {
        this.search(node, targetNodeId, targetNode);
      } else {
        if (node.getId().equals(targetNodeId)) {
          targetNode.add(node);
        }
      }
    }
  }

  /**
   * Decides whether nodeId is an entity or a field by looking it up among the main entity's
   * entities; any id not found there is treated as a field number.
   */
  private Set<TreeNode> checkTreeNode(Set<TreeNode> checkedNode, String nodeId, Boolean checked) {
    IFormView view = this.getView();
    // Both metadata lookups use the main entity number stored in initialize.
    MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
    Map<String, EntityType> allEntities = mainType.getAllEntities();
    EntityType entityType = allEntities.get(nodeId);
    // 1.判断当前选择的节点是实体还是字段
    if (Objects.isNull(entityType)) {
      // A.实体为空时,则是选择的字段
      String fieldNumber = nodeId;
      // a.判断是取消勾选还是选中
      if (Boolean.TRUE.equals(checked)) {
        // 判断是否已维护字段默认值
        if (this.isDefField(fieldNumber)) {
          // Checking a field that already has a default value only asks for confirmation and
          // returns the set unchanged; the field is carried in the callback id, and the actual
          // check happens in confirmCallBack.
          String message =
              String.format(
                  Locale.ROOT,
                  ResManager.loadKDString(
                      "字段“%s”已在“字段默认值配置”维护，若添加为导入模板字段，将清空已维护的默认值配置，确认要添加吗？",
                      HiesEntryRes.EntityTreeListPlugin_2.resId(),
                      "hrmp-hies-multientry",
                      new Object[] {}),
                  fieldNumber);
          view.showConfirm(
              message,
              MessageBoxOptions.YesNo,
              new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumber, this));
          return checkedNode;
        }
        // 勾选操作
        String entityNumber = this.mainEntityNumber;
        // The tree comes from the page cache written in afterBindData, not from the helper.
        TreeNode rootNode =
            (TreeNode) SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"),
                TreeNode.class);
        // Collects the clicked field node first, so it is always element 0 when the search finds
        // it.
        List<TreeNode> nodes = new ArrayList(10);
        this.search(rootNode, nodeId, nodes);
        // 联动主单据实体字段
        Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
        IDataEntityProperty property = allFields.get(fieldNumber);
        // An item-class field needs its type field as well; searching the type field appends it as
        // element 1.
        if (property instanceof ItemClassProp) {
          String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
          this.search(rootNode, typePropFieldNumber, nodes);
          // Any count other than two, e.g. one when the type field is missing from the tree, stops
          // with a tip naming the type field, and nothing is checked.
          if (nodes.size() != 2) {
            property = allFields.get(typePropFieldNumber);
            String message =
                String.format(
                    Locale.ROOT,
                    ResManager.loadKDString(
                        "字段“%1$s”为多类别基础资料，请将其关联基础资料类型“%2$s”配置为可导入。",
                        HiesEntryRes.EntityTreeListPlugin_5.resId(),
                        "hrmp-hies-multientry",
                        new Object[] {}),
                    fieldNumber,
                    property.getName());
            view.showTipNotification(message);
            return checkedNode;
          }
          // The checked set is searched by node id, so a type field already checked is neither
          // checked again nor updated a second time.
          boolean isTypeFieldChecked =
              checkedNode.stream().anyMatch(item -> item.getId().equals(typePropFieldNumber));
          TreeView treeView = view.getControl("treeviewap");
          TreeNode treeNode = nodes.get(1);
          if (!isTypeFieldChecked) {
            treeView.checkNode(treeNode);
            TemplateFormCommonUtil.updateEntryField(
                checkedNode, treeNode, view, typePropFieldNumber, true);
          }
          // The type field node is disabled whether or not it was already checked, so it cannot be
          // unchecked while the item-class field is selected.
          treeNode.setDisabled(true);
          treeView.updateNode(treeNode);

          // 勾选
          TemplateFormCommonUtil.updateEntryField(
              checkedNode, nodes.get(0), view, fieldNumber, true);
          // Called after both the type field and the item-class field are updated.
          this.treeHelper.dealItemClassTypePropMustInput(view);
        } else {
          // Ordinary fields are simply added with checked true.
          TemplateFormCommonUtil.updateEntryField(
              checkedNode, nodes.get(0), view, fieldNumber, true);
        }
        // 记录需聚焦的节点
        view.getPageCache().put("focusNode", SerializationUtils.toJsonString(nodes.get(0)));
      } else {
        // 取消勾选操作
        String entityNumber = this.mainEntityNumber;
        // Uncheck path: same lookup as the check path, so the same two-node rule for item-class
        // fields applies.
        TreeNode rootNode =
            (TreeNode) SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"),
                TreeNode.class);
        List<TreeNode> nodes = new ArrayList(10);
        this.search(rootNode, nodeId, nodes);
        // 联动主单据实体字段
        Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
        IDataEntityProperty property = allFields.get(fieldNumber);
        if (property instanceof ItemClassProp) {
          String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
          this.search(rootNode, typePropFieldNumber, nodes);
          if (nodes.size() != 2) {
            property = allFields.get(typePropFieldNumber);
            String message =
                String.format(
                    Locale.ROOT,
                    ResManager.loadKDString(
                        "字段“%1$s”为多类别基础资料，请将其关联基础资料类型“%2$s”配置为可导入。",
                        HiesEntryRes.EntityTreeListPlugin_5.resId(),
                        "hrmp-hies-multientry",
                        new Object[] {}),
                    fieldNumber,
                    property.getName());
            view.showTipNotification(message);
            return checkedNode;
          }
          // 如果多类别字段类型字段为必填字段
          String entityMustInputField =
              TemplateFormCommonUtil.getEntityMustInputField(
                  view.getParentView().getModel(), this.entryNumber);
          // The parent's must-input setting is one comma-separated string; blanks are trimmed and
          // empty parts dropped, e.g. "a, ,b" becomes [a, b].
          List<String> mustInputFieldList =
              Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);
          if (!mustInputFieldList.contains(typePropFieldNumber)) {
            TreeView treeView = view.getControl("treeviewap");
            TreeNode treeNode = nodes.get(1);
            treeNode.setDisabled(false);
            treeView.updateNode(treeNode);
          }
          // 取消勾选
          TemplateFormCommonUtil.updateEntryField(
              checkedNode, nodes.get(0), view, fieldNumber, checked);
          // Runs after the item-class field itself is unchecked, so it sees the updated state.
          this.treeHelper.dealItemClassTypePropMustInput(view);
        } else {
          // Ordinary fields are updated with the clicked state, which is false on this path.
          TemplateFormCommonUtil.updateEntryField(
              checkedNode, nodes.get(0), view, fieldNumber, checked);
        }
        // 记录需聚焦的节点
        view.getPageCache().put("focusNode", SerializationUtils.toJsonString(nodes.get(0)));
      }
    } else {
      // B.选择的是实体节点
      List<String> toCheckDefField = Lists.newArrayListWithExpectedSize(16);
      // 先判断是否需要弹框确认
      TreeNode rootNode =
          (TreeNode) SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"),
              TreeNode.class);
      // Entity path: first scans only this entity's direct field children and lists those with a
      // maintained default value.
      List<TreeNode> childrenLv2 = rootNode.getChildren();
      for (TreeNode child : childrenLv2) {
        String id = child.getId();
        if (id.equals(nodeId)) {
          List<TreeNode> childrenLv3 = child.getChildren();
          for (TreeNode treeNode : childrenLv3) {
            String fieldNumber = treeNode.getId();
            // Matches are only collected; the continue does not skip anything, since it is the
            // last statement in the loop.
            if (isDefField(fieldNumber)) {
              toCheckDefField.add(fieldNumber);
              continue;
            }
          }
        }
      }
      // If any field has a default value, one confirmation lists them all, e.g. fields a and b
      // give callback id "confirmcallback_save:a,b". The entity node id goes along as the custom
      // value that confirmCallBack passes to batchDealNodes.
      if (CollectionUtils.isNotEmpty(toCheckDefField)) {
        String fieldNumber = Joiner.on(",").join(toCheckDefField);
        String message =
            String.format(
                Locale.ROOT,
                ResManager.loadKDString(
                    "字段“%s”已在“字段默认值配置”维护，若添加为导入模板字段，将清空已维护的默认值配置，确认要添加吗？",
                    HiesEntryRes.EntityTreeListPlugin_2.resId(),
                    "hrmp-hies-multientry",
                    new Object[] {}),
                fieldNumber);
        view.showConfirm(
            message,
            null,
            MessageBoxOptions.YesNo,
            null,
            new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumber, this),
            null,
            nodeId);
        // Returns before batchDealNodes and deleteParentNode, so nothing under the entity changes
        // until the user answers.
        return checkedNode;
      }
      // a.全选/取消全选该实体下的字段
      checkedNode = this.batchDealNodes(nodeId, checked);
    }
    // Reached only when no dialog or tip stopped the flow earlier.
    TemplateFormCommonUtil.deleteParentNode(view);
    return checkedNode;
  }

  /**
   * Checks or unchecks every field under one entity node. It reads the checked set from the page
   * cache, not from the caller, and returns the updated set.
   */
  private Set<TreeNode> batchDealNodes(String entityNodeId, Boolean checked) {
    IFormView view = this.getView();
    Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(view);
    // Keys of this map are the item-class type fields of the main entity; they get the lock
    // handling below.
    Map<String, Set<String>> itemClassTypePropMapProps =
        MethodUtil.itemClassTypePropMapProps(this.mainEntityNumber);
    Set<String> itemClassTypePropMapPropKeys = itemClassTypePropMapProps.keySet();
    String entityMustInputField =
        TemplateFormCommonUtil.getEntityMustInputField(
            view.getParentView().getModel(), this.entryNumber);
    // Must-input fields are never changed by a batch action.
    List<String> mustInputFieldList =
        Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);
    // 需要聚焦的节点
    TreeNode focusNode = null;
    // 1.寻找到该实体节点
    TreeNode rootNode =
        (TreeNode) SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"),
            TreeNode.class);
    // Only the second-level node whose id equals entityNodeId is processed; the loop stops after
    // it, and if none matches no field changes.
    List<TreeNode> childrenLv2s = rootNode.getChildren();
    for (TreeNode childrenLv2 : childrenLv2s) {
      String nodeId = childrenLv2.getId();
      // 2.判断该节点是否是选择的实体
      if (!nodeId.equals(entityNodeId)) {
        continue;
      }
      // 聚焦到该实体节点
      focusNode = childrenLv2;
      // 3.遍历该实体节点下所有字段,全选/取消全选
      List<TreeNode> childrenLv3s = childrenLv2.getChildren();
      for (TreeNode treeNode : childrenLv3s) {
        String fieldNumber = treeNode.getId();

        // 如果已维护字段默认值,跳过
        if (isDefField(fieldNumber)) {
          continue;
        }
        // 如果是关联业务主键,也跳过
        if (mustInputFieldList.contains(fieldNumber)) {
          continue;
        }

        // Updates every remaining field, including type fields, before their lock state is set
        // below.
        TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, view, fieldNumber, checked);

        // Only item-class type fields go on to the lock handling.
        if (!itemClassTypePropMapPropKeys.contains(fieldNumber)) {
          continue;
        }
        // 如果全选多类别基础资料类型,该节点不能进行更改
        if (checked) {
          // 勾选
          TreeView treeView = view.getControl("treeviewap");
          // A type field checked as part of a batch is locked so it cannot be unchecked on its
          // own.
          treeNode.setDisabled(true);
          treeView.updateNode(treeNode);
        } else {
          // 取消勾选
          if (!mustInputFieldList.contains(fieldNumber)) {
            TreeView treeView = view.getControl("treeviewap");
            treeNode.setDisabled(false);
            treeView.uncheckNode(treeNode.getId());
            treeView.updateNode(treeNode);
          }
        }
      }
      break;
    }
    // Runs once after the whole batch, not per field.
    this.treeHelper.dealItemClassTypePropMustInput(view);
    // Records the entity node as the focus target; if no entity matched, null is serialized.
    view.getPageCache().put("focusNode", SerializationUtils.toJsonString(focusNode));
    return checkedNode;
  }

  /**
   * A field counts as having a default value when its number appears in the "deffieldnumber"
   * column of this page's "cusfieldentryentity" rows.
   */
  private boolean isDefField(String fieldNumber) {
    Set<String> fieldNumberList =
        TemplateFormCommonUtil.getAllListIdSet(
            this.getModel(), "cusfieldentryentity", "deffieldnumber");
    return fieldNumberList.contains(fieldNumber);
  }

  /**
   * Handles the answer to the default-value confirmation; the callback id is matched by substring,
   * so any id containing the prefix enters this branch.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    super.confirmCallBack(event);
    IFormView view = this.getView();
    String callBackId = event.getCallBackId();
    if (callBackId.contains(CONFIRMCALLBACK_SAVE)) {
      // On Yes: batch-check the entity node passed as the custom value, then, for each field named
      // in the callback id, check it, clear its default value in the parent and delete its
      // default-value row.
      if (event.getResult().equals(MessageBoxResult.Yes)) {
        if (view != null) {
          Set<TreeNode> checkedNode = this.batchDealNodes(event.getCustomVaule(), true);
          TemplateFormCommonUtil.deleteParentNode(view);
          // 将最后的系统默认值维护删除
          String[] split = callBackId.split(":");
          String fieldStr = split[1];
          String[] fieldList = fieldStr.split(",");
          for (String fieldNumber : fieldList) {
            // 树节点
            TreeNode treeNode = this.getTargetNode(fieldNumber);
            // 字段默认值定义更新
            DynamicObjectCollection entryEntity =
                view.getModel().getEntryEntity("cusfieldentryentity");
            // 找到目标行
            Iterator<DynamicObject> iterator = entryEntity.iterator();
            // i counts rows until the one whose "deffieldnumber" matches; targetIndex starts at 0,
            // so that index is used when no row matches.
            int i = 0;
            int targetIndex = 0;
            while (iterator.hasNext()) {
              DynamicObject dynamicObject = iterator.next();
              boolean isFieldNumber =
                  fieldNumber.equals(dynamicObject.getString("deffieldnumber"));
              if (!isFieldNumber) {
                i++;
                continue;
              } else {
                targetIndex = i;
                // 勾选
                TemplateFormCommonUtil.updateEntryField(
                    checkedNode, treeNode, view, fieldNumber, true);
                // An empty string written to "defvalprop" on the parent entry clears the default
                // value for this field.
                TemplateFormCommonUtil.updateParentEntry(view, fieldNumber, "defvalprop", "");
                TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
                break;
              }
            }
            // Deletion happens after the loop, so the iteration over the collection is already
            // finished when the row is removed.
            view.getModel().deleteEntryRow("cusfieldentryentity", targetIndex);
          }
          // Names are reset and the checked set cached only after every listed field is processed.
          this.treeHelper.resetEdit(view);
          EntityTreeServiceHelper.putCheckedNodeToCache(view, checkedNode);
        }
      } else {
        // 如果选择否,需要在界面上取消勾选
        if (view != null) {
          // On No: the click is undone on the tree. The parent's rows decide which nodes must go
          // back to unchecked.
          IDataModel model = view.getParentView().getModel();
          DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
          List<String> unCheckedField = Lists.newArrayListWithExpectedSize(16);
          for (DynamicObject dyn : dynColl) {
            String fieldNumber = dyn.getString("fieldnumber");
            String entityNumber = dyn.getString("childentity");
            boolean isEntity = entityNumber.equals(this.mainEntityNumber);
            // A row counts as selected only when both "ischecked" and "isimport" are true.
            boolean isChecked = dyn.getBoolean("ischecked") && dyn.getBoolean("isimport");
            boolean isField = dyn.getBoolean("isfield");
            // 如果单据下对应的实体ID一致，并且是未勾选的实体字段，则取消勾选
            if (isEntity && isField && !isChecked) {
              unCheckedField.add(fieldNumber);
            }
          }
          if (CollectionUtils.isNotEmpty(unCheckedField)) {
            TreeView treeView = view.getControl("treeviewap");
            for (String nodeId : unCheckedField) {
              treeView.uncheckNode(nodeId);
            }
          }
        }
      }
    }
  }

  /**
   * Finds the node for one field number by scanning the cached tree with
   * EntityTreeServiceHelper.checkNodes and takes any match; Optional.get throws
   * NoSuchElementException when nothing matches.
   */
  private TreeNode getTargetNode(String fieldNumber) {
    // 树节点
    String rootNodeStr = this.getView().getPageCache().get("rootNode");
    TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
    List<TreeNode> children = rootNode.getChildren();
    List<String> fieldNumberList = Lists.newArrayList(fieldNumber);
    Set<TreeNode> treeNodeList = Sets.newHashSetWithExpectedSize(1);
    EntityTreeServiceHelper.checkNodes(children, fieldNumberList, treeNodeList);
    return treeNodeList.stream().findFirst().get();
  }

  /**
   * 仅支持针对字段进行操作
   *
   * @param args args
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    // Cancels any operation whose first selected grid row is not a field row (isfield false); with
    // no selection the operation goes on, and afterDoOperation then returns early.
    EntryGrid entryentity = this.getControl("treeentryentity");
    int[] selectRows = entryentity.getSelectRows();
    if (selectRows == null || selectRows.length == 0) {
      return;
    }
    // Only the first selected row decides, even when several rows are selected.
    int rowNum = selectRows[0];
    DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
    boolean isField = dynamicObject.getBoolean("isfield");
    if (!isField) {
      args.setCancel(true);
    }
  }

  /**
   * Applies the grid operations new, delete, moveentryup and moveentrydown after they succeed,
   * keeping the parent tree, this grid and the field tree in step.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    IFormView view = this.getView();
    IDataModel parentModel = view.getParentView().getModel();
    // An "IMPT" template type, compared without regard to case, is what later tree rebuilds on
    // this page pass as the import flag.
    String tmpltype = (String) parentModel.getValue("tmpltype");
    boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);
    String operationStatus = (String) view.getFormShowParameter().getCustomParam("operationStatus");
    // In VIEW status the operations are left with no follow-up.
    if (OperationStatus.VIEW.toString().equals(operationStatus)) {
      // 查看状态下不处理
      return;
    }
    String operateKey = args.getOperateKey();
    switch (operateKey) {
      // "new" adds a custom field row with an empty name and a number that no grid row uses yet.
      case "new":
        // 判断是否选择了数据
        EntryGrid entryentity = this.getControl("treeentryentity");
        int[] selectRows = entryentity.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
          return;
        }
        // 生成系统唯一的标识,需要使用空格来区分
        String cusFieldName = "";
        // 获取字段编码
        String cusFieldNumber = this.getCusFieldNumber();
        this.createEntry(cusFieldNumber, cusFieldName);
        break;
      // "delete" has two paths: a custom field row is removed from both grids; a regular field is
      // first checked against three rules and then unselected rather than dropped from the parent.
      case "delete":
        // 判断是否选择了数据
        entryentity = this.getControl("treeentryentity");
        selectRows = entryentity.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
          return;
        }
        int rowNum = selectRows[0];
        DynamicObject dynamicObject =
            this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        boolean isCusField = dynamicObject.getBoolean("iscusfield");
        String selectFieldNumber = dynamicObject.getString("fieldnumber");
        // 自定义字段直接删除
        if (isCusField) {
          // 1.先删除树上的节点
          long cusFieldId = dynamicObject.getLong("cusfieldid");
          // The local row goes first; the parent row is then found by its cusfieldid, or by
          // entity, number and custom flag when no id matches.
          view.getModel().deleteEntryRow("treeentryentity", rowNum);
          // 2.删除关联实体树的节点
          int fieldIndex =
              this.getParentEntryIndex(this.mainEntityNumber, selectFieldNumber, cusFieldId);
          // getParentEntryIndex returns 0 when no row matches, and that index is what gets deleted
          // here.
          parentModel.deleteEntryRow("tpltreeentryentity", fieldIndex);
          // 3.重置名称
          this.treeHelper.resetEdit(view);
          // 刷新父界面实体树
          view.getParentView().updateView("tpltreeentryentity");
          // Pushes the parent refresh to the client, as in updateParentEntry.
          view.sendFormAction(view.getParentView());
        } else {
          // 判断该字段是否被使用
          // 1、判断是否是更新记录识别字段
          String entityMustInputField =
              TemplateFormCommonUtil.getEntityMustInputField(view.getParentView().getModel(),
                  this.entryNumber);

          List<String> mustInputFieldList =
              Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);
          // Rule 1: a must-input field cannot be deleted.
          if (mustInputFieldList.contains(selectFieldNumber)) {
            view.showTipNotification(
                ResManager.loadKDString(
                    "该字段为“需更新记录识别字段”，不可删除。",
                    HiesEntryRes.EntityTreeListPlugin_3.resId(),
                    "hrmp-hies-multientry",
                    new Object[] {}));
            return;
          }
          // 2、判断是否被字段默认值公式使用
          Set<String> formulaRelFieldNumbers =
              MethodUtil.getFormulaRelFieldNumbers(this.mainEntityNumber, view);
          // Rule 2: a field used by a default-value formula cannot be deleted.
          if (CollectionUtils.isNotEmpty(formulaRelFieldNumbers)
              && formulaRelFieldNumbers.contains(selectFieldNumber)) {
            view.showTipNotification(
                String.format(
                    Locale.ROOT,
                    ResManager.loadKDString(
                        "字段“%1$s”被字段默认值公式关联，请取消关联后再进行删除。",
                        HiesEntryRes.EntityTreeListPlugin_6.resId(),
                        "hrmp-hies-multientry",
                        new Object[] {}),
                    selectFieldNumber));
            return;
          }
          // 3、判断是否被多类别基础资料使用【注：取消选中时,判断是否被勾选】
          Map<String, Set<String>> itemClassTypePropMapProps =
                  MethodUtil.itemClassTypePropMapProps(this.mainEntityNumber);
          // Rule 3: item-class fields that depend on this field; deletion stops if any of them is
          // still checked.
          Set<String> relItemClassTypeProps = itemClassTypePropMapProps.get(selectFieldNumber);
          if (CollectionUtils.isNotEmpty(relItemClassTypeProps)) {
            Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(view);
            if (CollectionUtils.isNotEmpty(checkedNode)) {
              Set<String> selectedNodeIds =
                      checkedNode.stream().map(TreeNode::getId).collect(Collectors.toSet());
              // 取交集
              relItemClassTypeProps.retainAll(selectedNodeIds);
              if (CollectionUtils.isNotEmpty(relItemClassTypeProps)) {
                view.showTipNotification(
                        String.format(
                                Locale.ROOT,
                                ResManager.loadKDString(
                                        "请先删除“%1$s”关联的“%2$s”，再进行删除。",
                                        HiesEntryRes.EntityTreeListPlugin_9.resId(),
                                        "hrmp-hies-multientry",
                                        new Object[] {}),
                                selectFieldNumber,
                                String.join(",", relItemClassTypeProps)));
                return;
              }
            }
          }
          // Same two-node lookup as in checkTreeNode: element 0 is the field, element 1 its type
          // field when the field is item-class.
          TreeNode rootNode =
              (TreeNode) SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"),
                  TreeNode.class);
          List<TreeNode> nodes = new ArrayList(10);
          this.search(rootNode, selectFieldNumber, nodes);
          // 联动主单据实体字段
          MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
          Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
          IDataEntityProperty property = allFields.get(selectFieldNumber);
          if (property instanceof ItemClassProp) {
            String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
            this.search(rootNode, typePropFieldNumber, nodes);
            if (nodes.size() != 2) {
              property = allFields.get(typePropFieldNumber);
              String message =
                  String.format(
                      Locale.ROOT,
                      ResManager.loadKDString(
                          "字段“%1$s”为多类别基础资料，请将其关联基础资料类型“%2$s”配置为可导入。",
                          HiesEntryRes.EntityTreeListPlugin_5.resId(),
                          "hrmp-hies-multientry",
                          new Object[] {}),
                      selectFieldNumber,
                      property.getName());
              view.showTipNotification(message);
              return;
            }
            // Re-enables the type field's node unless it is must-input, as on the uncheck path in
            // checkTreeNode.
            if (!mustInputFieldList.contains(typePropFieldNumber)) {
              TreeView treeView = view.getControl("treeviewap");
              TreeNode treeNode = nodes.get(1);
              treeNode.setDisabled(false);
              treeView.updateNode(treeNode);
            }
          }
          // 3.修改勾选框的状态
          DynamicObject dyn =
              (DynamicObject) view.getModel().getEntryEntity("treeentryentity").get(rowNum);
          dyn.set("ischecked", false);
          dyn.set("isimport", false);

          TemplateFormCommonUtil.updateParentEntry(view, selectFieldNumber, "ischecked", false);
          TemplateFormCommonUtil.updateParentEntry(view, selectFieldNumber, "isimport", false);

          // 4.树上
          TemplateFormCommonUtil.cacheDisableEntry(view, selectFieldNumber, rowNum);
          view.getModel().deleteEntryRow("treeentryentity", rowNum);
          // After the row is gone the tree is rebuilt with the template-type import flag and all
          // tree state reapplied, in the same order as afterBindData.
          TreeNode treeNode = this.treeHelper.reBuildWholeTree(isImportTpl, "", false);
          this.treeHelper.initCheckedNodeMap(view, treeNode);
          this.treeHelper.setRootNode(treeNode);
          this.treeHelper.resetCheckedNode(view);
          this.treeHelper.resetEdit(view);
        }
        // Refresh runs for both delete paths, even when the custom-field path already refreshed
        // the parent.
        TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
        break;
      // Both moves share one follow-up: the platform has already moved the row, so display,
      // type-field rules and must-input locks are reapplied, then focus is restored.
      case "moveentryup":
      case "moveentrydown":
        // 判断是否选择了数据
        entryentity = this.getControl("treeentryentity");
        selectRows = entryentity.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
          return;
        }
        TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
        this.treeHelper.dealItemClassTypePropMustInput(view);
        // 锁定更新记录识别字段行不可挪动
        String mustInputField =
            TemplateFormCommonUtil.getEntityMustInputField(parentModel, this.entryNumber);
        // Must-input rows are locked again after every move so they cannot be moved.
        EntityTreeServiceHelper.lockMustInputField(view, mustInputField);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        rowNum = selectRows[0];
        DynamicObject moveRow = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        // "seq" is 1-based, so subtracting one gives the grid index of the moved row, e.g. seq 4
        // is index 3.
        int moveRowInt = moveRow.getInt("seq") - 1;
        focusMoveRow(moveRow, proxy, moveRowInt);
        break;
      default:
        break;
    }
  }

  /**
   * Scans upward from the moved row down to index 0 (inclusive) for the row whose id
   * equals the moved row's pid, calls grid focus with that index and the moved row's index, and
   * finally selects the moved row on the client.
   */
  private void focusMoveRow(DynamicObject moveRow, IClientViewProxy proxy, int moveRowInt) {
    String pid = moveRow.getString("pid");
    // 更新选中行
    DynamicObjectCollection collection = this.getModel().getEntryEntity("treeentryentity");
    TreeEntryGrid grid = this.getControl("treeentryentity");
    // The loop does not break, so every matching row above gets a focus call; ids are expected to
    // be unique, making that at most one.
    for (int i = moveRowInt; i >= 0; i--) {
      if (StringUtils.equals(pid, ((DynamicObject) collection.get(i)).getString("id"))) {
        grid.focus(i, moveRowInt);
      }
    }
    proxy.getEntryState("treeentryentity").selectRow(moveRowInt);
  }

  /**
   * Produces the shortest run of CUSFIELD_FIELDNUMBER units that no grid row uses as its
   * "fieldnumber".
   */
  private String getCusFieldNumber() {
    StringBuilder sb = new StringBuilder();
    sb.append(CUSFIELD_FIELDNUMBER);
    // 不能有重复的自定义字段编码
    while (exsist(sb.toString())) {
      sb.append(CUSFIELD_FIELDNUMBER);
    }
    return sb.toString();
  }

  /**
   * Linear scan of this page's grid; the parent grid is not consulted.
   */
  private boolean exsist(String fieldNumber) {
    DynamicObjectCollection dynColl = this.getView().getModel().getEntryEntity("treeentryentity");
    for (DynamicObject dyn : dynColl) {
      String dynFieldNumber = dyn.getString("fieldnumber");
      if (fieldNumber.equals(dynFieldNumber)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Inserts a custom field row just below the selected row in this grid and another just below the
   * selected field's row in the parent grid; both rows share one generated id, then the tree is
   * rebuilt. Nothing happens without a selection.
   */
  private void createEntry(String fieldNumber, String fieldName) {
    IFormView view = this.getView();
    IDataModel parentModel = view.getParentView().getModel();
    String tmpltype = (String) parentModel.getValue("tmpltype");
    boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);
    // 判断是否选择了数据
    EntryGrid entryentity = this.getControl("treeentryentity");
    int[] selectRows = entryentity.getSelectRows();
    if (selectRows == null || selectRows.length == 0) {
      return;
    }
    int rowNum = selectRows[0];
    String cusfieldName =
        ResManager.loadKDString(
            "自定义字段",
            HiesEntryRes.EntityTreeListPlugin_0.resId(),
            "hrmp-hies-multientry",
            new Object[] {});
    DynamicObjectType dynamicObjectType =
        this.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
    // One id from the "tpltreeentryentity" id sequence is stored as "cusfieldid" on both new rows,
    // which is how updateParentEntry and the three-argument getParentEntryIndex find the pair
    // later.
    Long id = DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0];
    DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
    DynamicObject entity = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
    String selectFieldNumber = entity.getString("fieldnumber");
    // The new row copies the selected row's pid, so it joins the same parent node as a sibling.
    dynamicObject.set("pid", entity.get("pid"));
    // Inserting at the selected index plus one places the row directly below, e.g. selected row 3
    // gives a new row at 4.
    rowNum++;
    int newEntryIndex = rowNum;
    // 创建新行
    int newEntryRow =
        this.getModel().createNewEntryRow("treeentryentity", newEntryIndex, dynamicObject);
    DynamicObject newObject =
        (DynamicObject) this.getModel().getEntryEntity("treeentryentity").get(newEntryRow);
    newObject.set("cusfieldid", id);
    newObject.set("fieldnumber", fieldNumber);
    // Only the local row gets the localized custom-field label as "tplentityname"; the parent row
    // is not given one.
    newObject.set("tplentityname", cusfieldName);
    newObject.set("childentity", this.mainEntityNumber);
    newObject.set("entrykey", this.entryNumber);
    newObject.set("fieldname", fieldName);
    // The new custom field starts checked and imported in both grids.
    newObject.set("ischecked", true);
    newObject.set("isfield", true);
    newObject.set("iscusfield", true);
    newObject.set("isimport", true);
    newObject.set("imptattr", "");
    entryentity.selectRows(newEntryRow);
    // 查找当前导入模板实体下的字段在哪一行
    int fieldIndex = this.getParentEntryIndex(this.mainEntityNumber, selectFieldNumber);
    IFormView parentView = view.getParentView();
    // 复制父实体树对应行的pid,并且在该行的下方插入新行
    DynamicObjectType pDynamicObjectType =
        parentView.getModel().getEntryEntity("tpltreeentryentity").getDynamicObjectType();
    DynamicObject pDynamicObject = new DynamicObject(pDynamicObjectType);
    DynamicObject pEntity = view.getParentView().getModel().getEntryRowEntity("tpltreeentryentity", fieldIndex);
    pDynamicObject.set("pid", pEntity.get("pid"));
    // Same below-the-selected-row rule as for the local grid.
    fieldIndex++;
    int pFieldIndex = fieldIndex;
    int pEntryRow =
        view.getParentView()
            .getModel()
            .createNewEntryRow("tpltreeentryentity", pFieldIndex, pDynamicObject);
    DynamicObject pNewObject =
        (DynamicObject)
            parentView.getModel().getEntryEntity("tpltreeentryentity").get(pEntryRow);
    pNewObject.set("cusfieldid", id);
    pNewObject.set("fieldnumber", fieldNumber);
    pNewObject.set("childentity", this.mainEntityNumber);
    pNewObject.set("entrykey", this.entryNumber);
    pNewObject.set("fieldname", fieldName);
    pNewObject.set("ischecked", true);
    pNewObject.set("isfield", true);
    pNewObject.set("iscusfield", true);
    pNewObject.set("isimport", true);
    pNewObject.set("imptattr", "");
    // 刷新父界面实体树
    parentView.updateView("tpltreeentryentity");
    // Sends the parent changes to the client before this page's tree is rebuilt.
    view.sendFormAction(parentView);
    // 重新构建whole树结构
    TreeNode treeNode = this.treeHelper.reBuildWholeTree(isImportTpl, "", false);
    this.treeHelper.initCheckedNodeMap(view, treeNode);
    this.treeHelper.setRootNode(treeNode);
    this.treeHelper.resetCheckedNode(view);
    this.treeHelper.resetEdit(view);
    // 重新选择新增的数据
    entryentity.selectRows(newEntryRow);
  }

  /**
   * 属性值改变事件
   *
   * @param args args
   */
  @Override
  public void propertyChanged(PropertyChangedArgs args) {
    // Reacts to grid cell edits: number and name changes go to the parent, the sheet flag controls
    // the candidate-field cell, and must-input marks are mirrored onto a related type field.
    IFormView view = this.getView();
    IDataModel model = this.getModel();
    String propertyName = args.getProperty().getName();
    String entryEntity = args.getProperty().getParent().getName();
    ChangeData[] changeSet = args.getChangeSet();
    // Only the first change in the set is handled, so a change to several rows at once is treated
    // as a single-row edit.
    Object newValue = changeSet[0].getNewValue();
    Object oldValue = changeSet[0].getOldValue();
    int row = args.getChangeSet()[0].getRowIndex();
    if ("fieldnumber".equals(propertyName) || "fieldname".equals(propertyName)) {
      // Only edits made in the tree-entry grid are mirrored to the parent.
      if ("treeentryentity".equals(entryEntity)) {
        // 改变关联单据实体树对应的属性
        this.updateParentEntry(view, row, propertyName, newValue, oldValue);
      }
    } else if ("issheet".equals(propertyName)) {
      // 是否表单字段
      if ("1".equals(newValue)) {
        // 是表单字段
        view.setEnable(Boolean.TRUE, row, "sheetbdfieldnames");
      } else {
        // 不是表单字段
        view.setEnable(Boolean.FALSE, row, "sheetbdfieldnames");
        // Clearing both candidate-field values and forcing the flag to "0" keeps a row that is not
        // a sheet field free of stale selections.
        model.setValue("sheetbdfields", null, row);
        model.setValue("sheetbdfieldnames", null, row);
        model.setValue("issheet", "0", row);
      }
    } else if ("sheetbdfieldnames".equals(propertyName)) {
      // Emptying the displayed names also clears the stored field values, so the two never
      // disagree.
      if (StringUtils.isBlank(newValue)) {
        model.setValue("sheetbdfields", null, row);
        model.setValue("sheetbdfieldnames", null, row);
      }
    } else if ("ismustinput".equals(propertyName)) {
      // 勾选某一字段为需更新记录识别字段时：
      Map<String, String> itemClassPropMapTypes =
          MethodUtil.itemClassPropMapTypes(this.mainEntityNumber);
      // The map pairs item-class fields with their type fields; with an empty map nothing is
      // mirrored.
      if (MapUtils.isNotEmpty(itemClassPropMapTypes)) {
        // 如果该字段为多类别关联字段，则同时将对应多类别基础资料类型字段进行识别
        DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", row);
        String fieldNumber = rowEntity.getString("fieldnumber");
        String relItemClassTypePropId = itemClassPropMapTypes.get(fieldNumber);
        // Rows whose field has no related type field are ignored.
        if (StringUtils.isBlank(relItemClassTypePropId)) {
          return;
        }
        boolean isMustInput = rowEntity.getBoolean("ismustinput");
        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeentryentity");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
          DynamicObject dyn = (DynamicObject) collection.get(rowNum);
          String dynFieldNumber = dyn.getString("fieldnumber");
          if (relItemClassTypePropId.equals(dynFieldNumber)) {
            // Marking the field must-input also marks its type field and locks that cell;
            // unmarking only unlocks it and leaves its value as it was.
            if (isMustInput) {
              model.setValue("ismustinput", Boolean.TRUE, rowNum);
              view.setEnable(Boolean.FALSE, rowNum, "ismustinput");
            } else {
              view.setEnable(Boolean.TRUE, rowNum, "ismustinput");
            }
            // Only the first grid row carrying the type field number is changed.
            break;
          }
        }
      }
    }
  }

  /**
   * 子页面关闭的回调事件
   *
   * @param closedCallBackEvent closedCallBackEvent
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    // Handles three close callbacks: a returned field creates a custom row, a candidate-field
    // choice fills the selected row, and a quick-move target moves the selected row.
    super.closedCallBack(closedCallBackEvent);
    IFormView view = this.getView();
    String actionId = closedCallBackEvent.getActionId();
    if (HRStringUtils.equals(CONFIRMCALLBACK_SAVE, actionId)) {
      Object returnData = closedCallBackEvent.getReturnData();
      // Returned data that is not a Map, e.g. when the child page closes without a result, is
      // ignored.
      if (returnData instanceof Map) {
        Map<String, Object> data = (Map<String, Object>) returnData;

        // The child page must return "fieldname" as an OrmLocaleValue; its string form becomes the
        // new row's name.
        OrmLocaleValue fieldName = (OrmLocaleValue) data.get("fieldname");
        String fieldNumber = (String) data.get("fieldnumber");
        this.createEntry(fieldNumber, fieldName.toString());
      }
    } else if (HRStringUtils.equals(CONFIRMCALLBACK_SELECTBDFIELD, actionId)) {
      Object returnData = closedCallBackEvent.getReturnData();
      // The chosen names and values are written onto the first selected row; with no selection
      // nothing is written.
      if (returnData instanceof Map) {
        // 判断是否选择了数据
        EntryGrid entryentity = this.getControl("treeentryentity");
        int[] selectRows = entryentity.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
          return;
        }
        int rowNum = selectRows[0];
        Map<String, Object> data = (Map<String, Object>) returnData;
        String selectFieldName = (String) data.get("selectfieldname");
        String selectFieldValue = (String) data.get("selectfieldvalue");
        // Names are set before values; setting names triggers propertyChanged, which clears both
        // when the name is blank.
        this.getModel().setValue("sheetbdfieldnames", selectFieldName, rowNum);
        this.getModel().setValue("sheetbdfields", selectFieldValue, rowNum);
      }
    } else if (HRStringUtils.equals(CONFIRMCALLBACK_QUICKMOVE, actionId)) {
      Object returnData = closedCallBackEvent.getReturnData();
      if (returnData instanceof Map) {
        // 判断是否选择了数据
        EntryGrid entryentity = this.getControl("treeentryentity");
        int[] selectRows = entryentity.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
          return;
        }
        int rowNum = selectRows[0];
        Map<String, Object> data = (Map<String, Object>) returnData;
        // The target index refers to the list as it is now, with the moved row still in place, so
        // it is adjusted below for the gap the row leaves behind.
        int targetFieldIndex = (Integer) data.get("targetFieldIndex");
        String position = (String) data.get("position");
        // "above" a target further down lands one index earlier, e.g. row 2 above target 5 ends at
        // 4; "below" a target further up lands one index later, e.g. row 4 below target 1 ends at
        // 2.
        if (!"below".equals(position)) {
          if (targetFieldIndex > rowNum) {
            targetFieldIndex--;
          }
        } else {
          if (targetFieldIndex < rowNum) {
            targetFieldIndex++;
          }
        }
        // A distance of 0 means the row is already in place and nothing moves.
        int distance = targetFieldIndex - rowNum;
        if (distance == 0) {
          return;
        }
        if (distance > 0) {
          // 需要下移
          this.getModel().moveEntryRowsDown("treeentryentity", selectRows);
          for (int i = 0; i < distance - 1; i++) {
            selectRows[0]++;
            this.getModel().moveEntryRowsDown("treeentryentity", selectRows);
          }
        } else {
          // 需要上移
          this.getModel().moveEntryRowsUp("treeentryentity", selectRows);
          for (int i = 0; i < Math.abs(distance) - 1; i++) {
            selectRows[0]--;
            this.getModel().moveEntryRowsUp("treeentryentity", selectRows);
          }
        }
        // The row now sits at its target index, and that row is used to restore focus.
        rowNum = rowNum + distance;

        // Same follow-up as moveentryup and moveentrydown in afterDoOperation.
        TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
        this.treeHelper.dealItemClassTypePropMustInput(view);
        // 锁定更新记录识别字段行不可挪动
        String mustInputField =
            TemplateFormCommonUtil.getEntityMustInputField(view.getParentView().getModel(),
                this.entryNumber);
        EntityTreeServiceHelper.lockMustInputField(view, mustInputField);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        DynamicObject moveRow = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        int moveRowInt = moveRow.getInt("seq") - 1;
        focusMoveRow(moveRow, proxy, moveRowInt);
      }
    }
  }

  /**
   * 在固定实体树上查找对应的实体和字段的索引位置
   *
   * @param mainEntityNumber 导入模板实体
   * @param fieldNumber 字段编码
   */
  private int getParentEntryIndex(String mainEntityNumber, String fieldNumber) {
    // Returns the index of the first parent row whose "childentity" and "fieldnumber" both match;
    // targetIndex starts at 0, so 0 is also the result when no row matches.
    DynamicObjectCollection collection =
        this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
    Iterator<DynamicObject> iterator =
        collection.iterator();
    int i = 0;
    int targetIndex = 0;
    while (iterator.hasNext()) {
      DynamicObject dynamicObject = iterator.next();
      boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
      boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
      if (isEntityId && isFieldNumber) {
        targetIndex = i;
        break;
      }
      i++;
    }
    return targetIndex;
  }

  /**
   * Two-step lookup: the first parent row with the same cusfieldid wins; if none matches, the
   * first custom-field row with the same entity and field number is used instead. The result is 0
   * when neither step matches.
   */
  private int getParentEntryIndex(String mainEntityNumber, String fieldNumber, Long cusFieldId) {
    DynamicObjectCollection collection =
        this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
    Iterator<DynamicObject> iterator =
        collection.iterator();
    int i = 0;
    int targetIndex = 0;
    // Set only in the first pass, to decide whether the fallback scan runs.
    boolean isTarget = Boolean.FALSE;
    // 1.首先根据自定义字段ID查找行数据
    Iterator<DynamicObject> idIterator =
        collection.iterator();
    while (idIterator.hasNext()) {
      DynamicObject dynamicObject = idIterator.next();
      boolean isTargetId = dynamicObject.getLong("cusfieldid") == cusFieldId;
      if (isTargetId) {
        targetIndex = i;
        isTarget = Boolean.TRUE;
        break;
      }
      i++;
    }
    // 2.次根据实体和字段查找对应的行数据
    if (!isTarget) {
      // The fallback uses the iterator made before the first pass and never advanced, so it scans
      // from the first row with the counter reset to 0.
      i = 0;
      while (iterator.hasNext()) {
        DynamicObject dynamicObject = iterator.next();
        boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
        boolean isCusField = dynamicObject.getBoolean("iscusfield");
        // The row's own "fieldnumber" is the receiver of equals, so a parent row with a null
        // number would throw here before the other conditions matter.
        boolean isFieldNumber = dynamicObject.getString("fieldnumber").equals(fieldNumber);
        if (isCusField && isEntityId && isFieldNumber) {
          targetIndex = i;
          break;
        }
        i++;
      }
    }
    return targetIndex;
  }

  /**
   * Clicking the candidate business field cell opens the field picker, and the platform's default
   * click is cancelled.
   */
  @Override
  public void beforeClick(BeforeClickEvent evt) {
    // 获取控件标识
    String operateKey = ((Control) evt.getSource()).getKey();
    // 点击【候选业务字段】
    if ("sheetbdfieldnames".equalsIgnoreCase(operateKey)) {
      // The picker needs a selected row; without one it returns and the click is still cancelled.
      this.showAllFieldF7();
      evt.setCancel(true);
    }
  }

  /** 工具栏菜单项点击处理 */
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    // Checks toolbar clicks against the client-side grid selection before the operation runs.
    IFormView view = this.getView();
    String operateKey = evt.getOperationKey().toLowerCase();
    IClientViewProxy proxy = view.getService(IClientViewProxy.class);
    int[] selectRows = proxy.getEntryState("treeentryentity").getSelectedRows();
    // With nothing selected, only new, the two moves and quick move are blocked with a tip; any
    // other item goes through.
    if (ArrayUtils.isEmpty(selectRows)) {
      if (operateKey.equals("new")
          || operateKey.equals("moveentryup")
          || operateKey.equals("moveentrydown")
          || operateKey.equals("quickmove")) {
        evt.setCancel(true);
        view.showTipNotification(
            ResManager.loadKDString("请选择要执行的数据。", HiesEntryRes.EntityTreeListPlugin_10.resId(),
                "hrmp-hies-multientry", new Object[] {}));
      }
      return;
    }
    // The first selected row must be a field row; group rows cancel every toolbar item, with a
    // tip.
    int rowNum = selectRows[0];
    DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
    boolean isField = dynamicObject.getBoolean("isfield");
    if (!isField) {
      evt.setCancel(true);
      view.showTipNotification(
          ResManager.loadKDString("仅支持针对字段进行操作。", HiesEntryRes.EntityTreeListPlugin_11.resId(),
              "hrmp-hies-multientry", new Object[] {}));
      return;
    }

    // Quick move is handled entirely here: the move page opens and the platform operation is
    // cancelled.
    if ("quickmove".equalsIgnoreCase(operateKey)) {
      this.showQuickMovePage();
      evt.setCancel(true);
    }
  }

  /** 点击【候选业务字段】,显示动态基础资料表单 */
  private void showAllFieldF7() {
    // Opens the candidate business field picker as a modal, with one tab per base data type the
    // selected field can refer to; the answer comes back in closedCallBack.
    IFormView view = this.getView();
    EntryGrid entryGrid = (EntryGrid) view.getControl("treeentryentity");
    int[] selectRows = entryGrid.getSelectRows();
    if (selectRows == null || selectRows.length == 0) {
      return;
    }
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("hies_bdsheetfieldconf");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    int rowNum = selectRows[0];
    DynamicObject entity = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
    String selectFieldNumber = entity.getString("fieldnumber");
    // The entity is read from the parent model's "entity" value, not from the page's custom
    // parameters.
    DynamicObject bizobject = (DynamicObject) this.getView().getParentView().getModel()
        .getValue("entity");
    String mainEntityNumber = bizobject.getString("number");
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
    Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
    IDataEntityProperty property = allFields.get(selectFieldNumber);
    List<CustomTabPage> customTabPages = new ArrayList<>();
    // For an item-class field the tabs come from the base entity ids of its type field; an empty
    // list stops with a tip naming both fields.
    if (property instanceof ItemClassProp) {
      String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
      IDataEntityProperty typeProperty = allFields.get(typePropFieldNumber);
      List<String> baseEntityIds = ((ItemClassTypeProp) typeProperty).getBaseEntityIds();
      if (CollectionUtils.isEmpty(baseEntityIds)) {
        String message =
            String.format(
                Locale.ROOT,
                ResManager.loadKDString(
                    "字段“%1$s”为多类别基础资料，其关联基础资料类型“%2$s”的多类别基础资料类型属性不能为空。",
                    HiesEntryRes.EntityTreeListPlugin_7.resId(),
                    "hrmp-hies-multientry",
                    new Object[] {}),
                selectFieldNumber,
                typeProperty.getName());
        view.showTipNotification(message);
        return;
      }
      for (String baseEntityId : baseEntityIds) {
        MainEntityType baseEntityType =
            EntityMetadataCache.getDataEntityType(baseEntityId);
        CustomTabPage customTabPage =
            new CustomTabPage(
                baseEntityId,
                baseEntityType.getDisplayName().getLocaleValue());
        customTabPages.add(customTabPage);
      }
    } else {
      // Any field that is not item-class is read as multi base data or as single base data, giving
      // exactly one tab.
      String baseEntityId;
      if (property instanceof MulBasedataProp) {
        baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
      } else {
        baseEntityId = ((BasedataProp) property).getBaseEntityId();
      }
      MainEntityType baseEntityType =
          EntityMetadataCache.getDataEntityType(baseEntityId);
      CustomTabPage customTabPage =
          new CustomTabPage(
              baseEntityId,
              baseEntityType.getDisplayName().getLocaleValue());
      customTabPages.add(customTabPage);
    }
    showParameter.getCustomParams().put("customTabPages", customTabPages);
    // The current "sheetbdfields" value is passed so the picker can show what is already chosen.
    showParameter.getCustomParams().put("sheetbdfields", this.getModel().getValue("sheetbdfields"));
    showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_SELECTBDFIELD));
    view.showForm(showParameter);
  }

  /**
   * 显示快速移动页面
   */
  private void showQuickMovePage() {
    // Opens the quick-move modal, offering as targets every grid row that shares the selected
    // row's pid, except the row itself.
    IFormView view = this.getView();
    EntryGrid entryGrid = (EntryGrid) view.getControl("treeentryentity");
    int[] selectRows = entryGrid.getSelectRows();
    if (selectRows == null || selectRows.length == 0) {
      return;
    }
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("hies_quickmove");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    int rowNum = selectRows[0];
    DynamicObject treeDyn = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
    // 当前的导入模板字段树
    String pid = treeDyn.getString("pid");
    String id = treeDyn.getString("id");
    // 收集同一父节点下的其他字段
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
    List<DynamicObject> targetDyns = new ArrayList<>(entryEntity.size());
    for (DynamicObject dyn : entryEntity) {
      String curId = dyn.getString("id");
      if (id.equals(curId)) {
        continue;
      }
      // Siblings are matched on pid only, so rows under other parents never appear as targets.
      if (pid.equals(dyn.getString("pid"))) {
        targetDyns.add(dyn);
      }
    }
    // A row with no siblings cannot be moved; a tip is shown instead of the page.
    if (CollectionUtils.isEmpty(targetDyns)) {
      view.showTipNotification(
          ResManager.loadKDString("没有可快速移动的目标字段。", HiesEntryRes.EntityTreeListPlugin_12.resId(),
              "hrmp-hies-multientry", new Object[] {}));
      return;
    }

    // The tree's root is built from the "entityId" custom parameter, with a single child node
    // using the localized bill-head label.
    String billFormId = (String) view.getFormShowParameter().getCustomParam("entityId");
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
    String billName = entityType.getName();
    TreeNode billNode = new TreeNode("", billName,
            entityType.getDisplayName().toString());
    billNode.setIsOpened(true);
    TreeNode entityNode = new TreeNode(billName,
            billName + "billhead", ResManager.loadKDString("单据头",
        HiesEntryRes.EntityTreeListPlugin_13.resId(), "hrmp-hies-multientry", new Object[] {}));
    entityNode.setIsOpened(true);
    billNode.addChild(entityNode);

    for (DynamicObject targetDyn : targetDyns) {
      String fieldName = targetDyn.getString("fieldname");
      if (StringUtils.isNotBlank(fieldName)) {
        // A trailing "*" is stripped from the display name, e.g. "Name*" is shown as "Name".
        if (fieldName.endsWith("*")) {
          fieldName = fieldName.substring(0, fieldName.length() - 1);
        }
      }
      // Target node ids are the field number, an underscore and the row's seq, e.g. field "age" at
      // seq 7 becomes "age_7", which keeps ids unique even when numbers repeat.
      TreeNode targetNode =
          new TreeNode(entityNode.getId(),
              targetDyn.getString("fieldnumber") + "_" + targetDyn.getString("seq"), fieldName);
      targetNode.setIsOpened(false);
      entityNode.addChild(targetNode);
    }
    String nodesJson = SerializationUtils.toJsonString(billNode);
    showParameter.getCustomParams().put("treenodes", nodesJson);
    showParameter.getCustomParams().put("entityalias", billName);
    showParameter.getCustomParams().put("entitynumber", billName);
    // The tree is passed as JSON, and the entity name is passed both as alias and number.
    showParameter.getCustomParams().put("rowindex", 0);
    // The result comes back under the quick-move action id and is handled in closedCallBack.
    showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_QUICKMOVE));
    view.showForm(showParameter);
  }
}

/*
 * Builds a condition dialog with one query field per person field mapped in the template given by
 * the "tplId" custom parameter, then returns the chosen values. getPersonPropMap resolves that
 * mapping into entry key to field property pairs, and every other hook rebuilds it from the same
 * parameters. getEntityType registers the query properties on a cloned entity type,
 * loadCustomControlMetas and beforeBindData add the fields under the "flexdefault" panel, and
 * onGetControl and beforeF7Select wire their editors and data permission filters. On "btnok" the
 * selected people are returned to the parent page under "selectedPersonMap" together with the
 * action key.
 */
package kd.hrmp.hies.multientry.formplugin;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.business.ExcelCfgTplConditionHelper;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;

/**
 * 模板人员字段选择插件
 */
public class EntryTplFieldSelectPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{BTN_OK,BTN_CANCEL});
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs args) {
		MainEntityType oldMainType = args.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// The original entity type is cloned so the person query properties are added to this
			// view's copy, not to the shared original.
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException e) {
			throw new KDException(e, new ErrorCode("EntryTplFieldSelectPlugin", e.getMessage()));
		}
		//获取当前选中的模板
		Object tplId = this.getView().getFormShowParameter().getCustomParam("tplId");
		Map<String, IDataEntityProperty> personPropMap = this.getPersonPropMap(tplId);

		MainEntityType finalNewMainType = newMainType;
		// Only QueryProp properties are registered; a mapped field of any other property type gets
		// no data property on this form.
		personPropMap.forEach((entityId, property) -> {
			if(property instanceof QueryProp){
				ExcelCfgTplConditionHelper.registerPersonQueryProp(finalNewMainType, (QueryProp) property);
			}
		});
		args.setNewEntityType(newMainType);
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {

		super.loadCustomControlMetas(e);
		//获取当前选中的模板
		Object tplId = ((FormShowParameter) e.getSource()).getCustomParam("tplId");

		// The panel is built only to borrow its generated "items" metadata; the entry keyed
		// "flexdefault" attaches them to the existing panel of that key.
		FlexPanelAp headPanelAp = createDynamicPanel(tplId, (FormShowParameter) e.getSource());

		//将动态字段元数据挂到flexdefault面板下
		Map<String, Object> mapHead = new HashMap<String, Object>(16);
		mapHead.put("id", "flexdefault");
		mapHead.put("items", headPanelAp.createControl().get("items"));
		e.getItems().add(mapHead);

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object tplId = this.getView().getFormShowParameter().getCustomParam("tplId");
		// The same fields are built again as runtime controls, and createControlIndex makes them
		// reachable through getControl by their keys.
		FlexPanelAp dynamicPanel = createDynamicPanel(tplId, this.getView().getFormShowParameter());
		Container myFldPanel = (Container) this.getView().getControl("flexdefault");
		myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
		this.getView().createControlIndex(myFldPanel.getItems());
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		Object tplId = this.getView().getFormShowParameter().getCustomParam("tplId");
		Map<String, IDataEntityProperty> personPropMap = this.getPersonPropMap(tplId);
		if(personPropMap.isEmpty()){
			return;
		}
		IDataEntityProperty prop = null;
		// The match is made on the property name, which is also the key that createDynamicPanel
		// gives each field.
		for (Map.Entry<String, IDataEntityProperty> entry : personPropMap.entrySet()) {
			if(entry.getValue().getName().equals(fieldKey)) {
				prop = entry.getValue();
				break;
			}
		}
		if (prop != null && prop instanceof QueryProp) {
			String baseEntityId = ((QueryProp) prop).getBaseEntityId();

			//当前界面所在单据的form
			String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
			//当前的应用标识
			String viewAppId = (String) this.getView().getFormShowParameter().getCustomParam("appId");
			// The F7 list is filtered using the calling form, the app identifier and the base
			// entity of the person property.
			ExcelCfgTplConditionHelper.applyF7DataPermFilter(fieldKey, formId, prop, baseEntityId, viewAppId, (ListShowParameter) evt.getFormShowParameter());
		}

	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		Object tplId = this.getView().getFormShowParameter().getCustomParam("tplId");
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
		Map<String, IDataEntityProperty> personPropMap = this.getPersonPropMap(tplId);

		//为人员字段注册查询编辑控件
		personPropMap.forEach((key, property) -> {
			// Every QueryProp property whose name matches the requested control key gets a query
			// edit control.
			if (e.getKey().equals(property.getName()) && property instanceof QueryProp) {
				ExcelCfgTplConditionHelper.registerQueryPropEdit(e, (QueryProp) property, property.getName(), formId, this.getView(), this);
			}
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if (BTN_OK.equals(key)) {
			confirmAndReturn();
		} else if (BTN_CANCEL.equals(key)) {
			this.getView().close();
		}
	}

	/**
	 * 点击确认按钮，将选中的人员返回给父页面
	 */
	private void confirmAndReturn(){
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// 获得模板id
		Object tplId = showParameter.getCustomParam("tplId");
		//获取模板中映射的人员字段
		Map<String, String> personFieldMap = EntryTemplateConfService.getHRPersonFieldMap(tplId);

		//选择的人员字段
		Map<String, Map<String, Set<Object>>> selectedPersonMap = ExcelCfgTplConditionHelper.buildSelectedPersonMap(personFieldMap, this.getView());

		// The parent receives the action key together with the selection map, which is keyed by
		// entry key.
		Map<String,Object> returnData = new HashMap<>(4);
		returnData.put("action",BTN_OK);
		returnData.put("selectedPersonMap",selectedPersonMap);


		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}


	/**
	 * 获取模板中人员字段属性
	 * @param tplId 模板id
	 * @return 分录标识 -> 人员字段属性的映射
	 */
	private Map<String, IDataEntityProperty> getPersonPropMap(Object tplId){

		// Every early return yields this empty map, so callers never receive null and simply add
		// no fields.
		Map<String, IDataEntityProperty> personPropMap = Maps.newHashMap();

		//获取模板中映射的人员字段
		Map<String, String> personFieldMap = EntryTemplateConfService.getHRPersonFieldMap(tplId);
		if(personFieldMap.isEmpty()){
			return personPropMap;
		}
		DynamicObject tpl = EntryTemplateConfService.load(tplId);
		if(tpl==null){
			return personPropMap;
		}
		//模板的业务实体编码
		String mainEntityNumber = tpl.getString("entity.number");
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainEntityNumber);

		if(mainEntityType == null){
			return personPropMap;
		}

		personFieldMap.forEach((entryKey,fieldNumber) -> {
			//多级分录人员字段
			EntityType entryEntityType = mainEntityType.getAllEntities().get(entryKey);
			if(entryEntityType == null){
				return;
			}
			// A field number missing from the entry's properties is skipped, so stale template
			// mappings drop out silently.
			IDataEntityProperty property = entryEntityType.getProperties().get(fieldNumber);
			if(property != null){
				personPropMap.put(entryKey,property);
			}
		});

		return personPropMap;
	}

	/**
	 * 动态构造添加默认字段的头部panel
	 * @param tplId                 选中模板的id
	 * @param formShowParameter     当前页面参数对象
	 * @return                      新增的flexpanelap
	 */
	private FlexPanelAp createDynamicPanel(Object tplId, FormShowParameter formShowParameter){
		//构造动态panel
		FlexPanelAp headPanelAp = new FlexPanelAp();
		// Only this key is set on the panel; the fields added below carry their own keys and
		// names.
		headPanelAp.setKey("headAp");

		//当前界面所在的form
		String formId = (String) formShowParameter.getCustomParam("formId");

		Map<String, IDataEntityProperty> personPropMap = this.getPersonPropMap(tplId);

		//模板的业务实体编码
		DynamicObject tpl = EntryTemplateConfService.load(tplId);
		if(tpl == null){
			return headPanelAp;
		}
		String mainEntityNumber = tpl.getString("entity.number");
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainEntityNumber);
		personPropMap.forEach((entryKey,property)->{
			if(!(property instanceof QueryProp)){
				return;
			}
			String name = property.getName();
			//构造字段
			FieldAp fieldAp = new FieldAp();
			fieldAp.setKey(name);
			fieldAp.setId(name);
			//获取分录的名字
			String entryDisplayName = entryKey;
			if(mainEntityType != null){
				EntityType entryEntityType = mainEntityType.getAllEntities().get(entryKey);
				if(entryEntityType != null && entryEntityType.getDisplayName() != null){
					entryDisplayName = entryEntityType.getDisplayName().getLocaleValue();
				}
			}
			//分录的名字.字段的名字
			String fieldDisplayName = name;
			if(property.getDisplayName() != null){
				fieldDisplayName = property.getDisplayName().getLocaleValue();
			}

			fieldAp.setName(new LocaleString(entryDisplayName + "." + fieldDisplayName));
			// Firing the update event makes a value change on these fields raise the form's
			// property-changed handling.
			fieldAp.setFireUpdEvt(true);

			//创建人员查询字段
			ExcelCfgTplConditionHelper.createQueryPropField((QueryProp) property, name, fieldAp, formId);
			headPanelAp.getItems().add(fieldAp);
		});

		return headPanelAp;
	}
}

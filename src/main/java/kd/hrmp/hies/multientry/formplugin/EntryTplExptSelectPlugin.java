/*
 * Lists the enabled import templates of the business form passed in the custom parameter "formId"
 * and lets the user pick one to export by. setFilter narrows the list by form, by the optional
 * "entryKey" entry template set and by the current user's apply scope. packageData preselects the
 * row when the list holds exactly one template. On the "btnok" click, the first selected template
 * is loaded and its primary key is returned to the parent page before the dialog closes.
 */
package kd.hrmp.hies.multientry.formplugin;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.business.templateConf.EntryTplApplyScopeServiceHelper;
import kd.hrmp.hies.multientry.common.HiesEntryRes;

/**
 * 按导入模板导出弹框 plugin 类。
 */
public final class EntryTplExptSelectPlugin extends HRDataBaseList {

	/**
	 * 日志
	 */
	private final static Log log = LogFactory.getLog(EntryTplExptSelectPlugin.class);
	/**
	 * 数据总数
	 */
	private int billDataCount;

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click never receives the confirm button's event.
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The caption comes from a resource key, so it follows the user's language rather than the
		// form's design-time title.
		e.getFormShowParameter().setCaption(ResManager.loadKDString("按导入模板导出",
				"EntryTplExptSelectPlugin_2", "hrmp-hies-multientry"));
	}


	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

		List<IListColumn> columns = args.getListColumns();
		// Columns are gathered first and removed afterwards, because removing from the list inside
		// the for-each loop would break the iteration.
		List<IListColumn> deletes = new LinkedList<>();
		for (IListColumn iListColumn : columns) {
			if ("applyscope".equals(iListColumn.getListFieldKey())
					|| "description".equals(iListColumn.getListFieldKey())
					|| "listoperationcolumnap".equals(iListColumn.getListFieldKey())) {
				deletes.add(iListColumn);
			}
		}
		deletes.forEach(column -> columns.remove(column));



	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);


		BillList list = getControl("billlistap");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();


		if ("btnok".equals(key)) {
			IListView listView=(IListView) this.getView();
			ListSelectedRowCollection listSelectedData =listView.getSelectedRows();
			// An empty selection only shows a tip and keeps the dialog open, so nothing is
			// returned to the parent.
			if(listSelectedData.size() == 0){
				getView().showTipNotification(ResManager.loadKDString("请先选择模板。", HiesEntryRes.EntryTplExptSelectPlugin_1.resId(), "hrmp-hies-multientry"));
				return;
			}
			// Only the first selected row counts, even when several rows are selected; the
			// template is loaded by that row's primary key.
			DynamicObject tpl = EntryTemplateConfService.load(listSelectedData.get(0).getPrimaryKeyValue());
			this.getView().returnDataToParent(tpl.getPkValue());
			getView().close();
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);

		BillList billList = (BillList) getView().getControl("billlistap");
		// Zero means the count has not been read yet, so it is read once and then reused for every
		// later packaged row; a real count of zero is simply read again on each call.
		if (billDataCount == 0) {
			billDataCount = billList.getListModel().getBillDataCount();
		}
		// packageData runs per packaged row, so with a count of 1 the single row's key becomes the
		// whole selection.
		if (billDataCount == 1) {
			// 仅有一条数据时默认选中
			ListSelectedRowCollection collection = new ListSelectedRowCollection();
			collection.add(new ListSelectedRow(e.getRowData().getPkValue()));
			billList.putSelectedRows(collection);
		}
	}

	/**
	 * 设置列表过滤条件
	 */
	public void setFilter(SetFilterEvent e) {

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		Object formId = customParams.get("formId");

		// list过滤条件
		List<QFilter> list = new LinkedList<>();
		// The filters already on the event are copied first so that the conditions added here
		// narrow them instead of replacing them.
		list.addAll(e.getQFilters());
		QFilter filter = new QFilter("entity.id", "=", formId);
		list.add(filter);

		//过滤无效模板
		list.add(HRQFilterHelper.buildEnable());

		//根据不同分录的类型过滤不同的模板
		String entrykey = (String) customParams.get("entryKey");
		// Without an entry key, templates for every entry of the form stay in the list.
		if (HRStringUtils.isNotEmpty(entrykey)){
			Set<Long> entryTpls = EntryTemplateConfService.getSingleEntryTpl((String) formId,entrykey);
			list.add(new QFilter("id", "in",entryTpls));
		}

		//应用范围过滤
		QFilter currentUserRightTpt = EntryTplApplyScopeServiceHelper.getCurrentUserTemplate("hies_multientry_tpl");
		// A null scope filter adds no restriction, so every template that passes the other filters
		// stays visible.
		if(currentUserRightTpt!=null) {
			list.add(currentUserRightTpt);
		}
		e.setCustomQFilters(list);

		log.info("setFilter,QFilters_list:{}",list);
		// Sorting by number in descending order puts the highest template number first.
		e.setOrderBy("number desc");
	}

}

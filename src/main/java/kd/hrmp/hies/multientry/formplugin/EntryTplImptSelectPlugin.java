/*
 * Lists the import templates for one form and lets the user download a chosen template file.
 * setFilter narrows the list to enabled templates of the calling form, its entry and the user's
 * apply scope. click checks import permission and then downloads at once or first opens a
 * field-selection form. closedCallBack resumes the download with the persons chosen there.
 * doDownloadTpl builds the file inline when the template's F7 counts are small, and otherwise
 * hands the work to a progress form running TplDownLoadTask. The billDataCount field carries the
 * list's row count between packageData calls so that a lone row is preselected.
 */
package kd.hrmp.hies.multientry.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.business.template.TplDownLoadTask;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.business.templateConf.EntryTplApplyScopeServiceHelper;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeShowFieldConditionPageEventArgs;
import kd.hrmp.hies.multientry.common.util.TemplateEntityFieldUtil;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryTemplateService;

/**
 * @desc 下载模板选择页面
 */
public final class EntryTplImptSelectPlugin extends HRDataBaseList {

    private static final Log log = LogFactory.getLog(EntryTplImptSelectPlugin.class);
    /**
     * Row count of the bound list, read once in packageData; zero means it has not been read yet,
     * so it is read again while it stays zero.
     */
    private int billDataCount;

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click, where the control key picks between the direct
        // download and the field-selection path.
        this.addClickListeners("btnok","btnokcondi");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Drops the applyscope and description columns before the list grid is built.
        List<IListColumn> columns = args.getListColumns();
        List<IListColumn> deletes = new LinkedList<IListColumn>();
        for(IListColumn iListColumn: columns) {
            if("applyscope".equals(iListColumn.getListFieldKey())
                || "description".equals(iListColumn.getListFieldKey())){
                // Columns are gathered first and removed after the loop, because removing from the
                // list inside the for-each would break the iteration.
                deletes.add(iListColumn);
            }
        }
        deletes.forEach(co->columns.remove(co));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList list = (BillList)this.getControl("billlistap");
        //默认不显示
        getView().setVisible(false,"btnokcondi");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter parentP = getView().getFormShowParameter();
        String formId = (String) parentP.getCustomParam("formId");
        // The permission check runs before the key is examined, so both buttons need it; it uses
        // the caller's formId parameter, the view's app id and a fixed permission item, and the
        // error text is filled with the caller's ListName parameter.
        boolean checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), parentP.getAppId(), formId, "4730fc9f000003ae");
        if(!checkPermission){
            getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("无导入权限，如需导入，请联系管理员。", HiesEntryRes.EntryTplSelectPlugin_0.resId(), "hrmp-hies-multientry", new Object[0]), (String)parentP.getCustomParam("ListName")));
            return;
        }

        String key = ((Control) evt.getSource()).getKey();

        if("btnokcondi".equals(key)){
            openTplFieldSelectPage();
            return;
        }

        //点击下载模板
        if("btnok".equals(key)){
            IListView listView = (IListView) this.getView();
            //只允许单选
            ListSelectedRowCollection listSelectedData = listView.getSelectedRows();
            // Only the first selected row is used later, so any non-empty selection passes this
            // check.
            if(listSelectedData.size()==0){
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择模板。", HiesEntryRes.EntryTplSelectPlugin_1.resId(), "hrmp-hies-multientry", new Object[0]));
                return;
            }
            // A null person map means the template is generated without a person condition.
            doDownloadTpl(listSelectedData.get(0).getPrimaryKeyValue(), null);
        }

    }

    /**
     * 如果模板包含人员字段，需要再打开字段选择页面
     */
    private void openTplFieldSelectPage(){
        IListView listView = (IListView) this.getView();
        //检查是否选择记录
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if(selectedRows==null||selectedRows.size()==0){
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择模板。", HiesEntryRes.EntryTplSelectPlugin_1.resId(), "hrmp-hies-multientry", new Object[0]));
            return;
        }

        FormShowParameter showParameter =  getView().getFormShowParameter();
        // Default form for field selection; the service call below may replace it with another
        // form id.
        String formId = "hies_entrytplfieldselect";
        //新增自定义参数到BeforeshowFieldPage事件参数中
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
        params.put("showFormId",formId);
        params.put("formId", showParameter.getCustomParam("formId"));
        params.put("entryKey", showParameter.getCustomParams().get("hr_entryKey"));
        params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
        params.put("pageId",this.getView().getPageId());
        String routeAppId = MethodUtil.getRouteAppId(getView().getFormShowParameter().getServiceAppId());
        //调用事件
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.multientry.servicehelper", routeAppId, IMultiEntryTemplateService.class.getSimpleName(), "beforeShowFieldConditionPageEvent", new Object[]{params});
        // On failure the default form id stays in use, so the page still opens.
        if(result.isSuccess()){
            BeforeShowFieldConditionPageEventArgs args = (BeforeShowFieldConditionPageEventArgs)result.getData();
            formId = args.getFormId();
        }

        // The template id is read from the first selected row and passed to the child form as
        // tplId.
        Object tplPkid = selectedRows.get(0).getPrimaryKeyValue();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("tplId", tplPkid);
        parameter.setCustomParam("importPlugin", getView().getFormShowParameter().getCustomParam("importPlugin"));
        parameter.setCustomParam("extParam", getView().getFormShowParameter().getCustomParam("extParam"));
        parameter.setCustomParam("formId", getView().getFormShowParameter().getCustomParam("formId"));
        parameter.setCustomParam("appId", getView().getFormShowParameter().getCustomParam("appId"));
        parameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getCustomParam("ServiceAppId"));
        // The action id given here is the one closedCallBack matches before it continues the
        // download.
        parameter.setCloseCallBack(new CloseCallBack(this,"hies_entrytplfieldselect"));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only returns from the field-selection form are handled; other callbacks and empty return
        // data stop here.
        if (!"hies_entrytplfieldselect".equals(actionId)) {
            return;
        }
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> resultMap = (Map<String,Object>)returnData;

        // Any action value other than btnok, such as the child being closed without confirming,
        // ends without a download.
        if (!"btnok".equals(resultMap.get("action"))) {
            return;
        }
        Map<String, Map<String, Set<Object>>> selectedPersonMap = (Map<String, Map<String, Set<Object>>>)resultMap.get("selectedPersonMap");
        IListView listView = (IListView)getView();
        // The template is taken again from the list's current selection when the child closes, not
        // from the tplId handed to it.
        ListSelectedRowCollection listSelectedData = listView.getSelectedRows();
        if((listSelectedData == null)||listSelectedData.isEmpty()) {
            return;
        }

        doDownloadTpl(listSelectedData.get(0).getPrimaryKeyValue(),selectedPersonMap);
    }

    /**
     * 下载指定模板
     */
    private void doDownloadTpl(Object tplPkid, Map<String, Map<String, Set<Object>>> selectedPersonMap){
        // Shared by the direct button path (null person map) and the callback path (persons chosen
        // in the child form).
        if(tplPkid==null){
            return;
        }
        //取当前表单的实体标识
        FormShowParameter showParameter = getView().getFormShowParameter();
        String formId = (String) showParameter.getCustomParam("formId");
        DynamicObject tpl = EntryTemplateConfService.load(tplPkid);
        // The template's primary key goes back to the parent view before the file is produced.
        getView().returnDataToParent(tpl.getPkValue());

        // This map is passed as-is to the service in the inline path, or serialized to JSON for
        // the progress form in the other path.
        Map<String,Object> map = Maps.newHashMapWithExpectedSize(8);
        map.put("formId", formId);
        map.put("appId", showParameter.getAppId());
        map.put("source", "TplDown");
        map.put("importPlugin", showParameter.getCustomParam("importPlugin"));
        map.put("extParam", showParameter.getCustomParam("extParam"));
        map.put("pageId", showParameter.getCustomParam("pageId"));
        map.put("selectedPersonMap", selectedPersonMap);
        String routeAppId = MethodUtil.getRouteAppId((String)showParameter.getCustomParam("ServiceAppId"));

        Map<String,Integer> f7CountByTpl = TemplateEntityFieldUtil.computeF7CountByTpl(tpl);
        int maxCount = MCConfigConstant.getMaxF7CountForTplDownload();
        // The file is built inline only when both limits hold; for example, with a configured
        // maximum of 10, allF7 8 and queryF7 1 go inline, while queryF7 2 or allF7 11 go to the
        // progress form.
        if(f7CountByTpl.get("allF7")<=maxCount&&f7CountByTpl.get("queryF7")<=1){
            Result result = (Result)DispatchServiceHelper.invokeService("kd.hrmp.hies.multientry.servicehelper", routeAppId,
                    IMultiEntryTemplateService.class.getSimpleName(), "genPreView", new Object[] { tpl, map });
            if (result.isSuccess()) {
                // The service returns the generated file's download address; the selection page
                // closes after starting the download.
                this.getView().download((String)result.getData());
                this.getView().close();
            } else {
                this.getView().showErrorNotification(result.getMsg());
            }
        }
        else {
            // The progress form receives only strings, so the route app id and the serialized
            // template travel inside the JSON task parameter.
            map.put("routeAppId", routeAppId);
            map.put("dataEntity", DataEntitySerializer.serializerToString(tpl));//模板
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hies_tpldownprogress");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taskParam", JSONObject.toJSONString(map));
            // The task class is passed by name for the progress form to run.
            parameter.setCustomParam("taskClass", TplDownLoadTask.class.getName());
            getView().showForm(parameter);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // packageData runs for each cell, so the count is read once and reused for later cells.
        if(billDataCount==0) {
            billDataCount = billList.getListModel().getBillDataCount();
        }
        // With exactly one template it is selected automatically and the condition button is
        // refreshed; this repeats for every cell of that row.
        if(this.billDataCount==1){//只有一条，自动选中
            ListSelectedRowCollection collection = new ListSelectedRowCollection();
            collection.add(new ListSelectedRow(e.getRowData().getPkValue()));
            billList.putSelectedRows(collection);
            updateBtnOkCondiVisible();
        }

        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();//列模型
        String fieldKey = columnDesc.getFieldKey();//字段编码
        // In the operation column, every item of a row is hidden when that template has no
        // attachment in attachmentpanelap.
        if (fieldKey.equalsIgnoreCase("listoperationcolumnap"))// 如果是操作列
        {
            Object pkValue = e.getRowData().getPkValue();// 获取当前行id值
            // Attachments are queried per row from the template entity hies_multientry_tpl.
            List<Map<String,Object>> attachments = AttachmentServiceHelper.getAttachments("hies_multientry_tpl",pkValue,"attachmentpanelap");
            if(CollectionUtils.isEmpty(attachments)) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
                for (OperationColItem item : operationColItems) {
                    item.setVisible(false);
                }
            }
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Attachment download uses the first selected row, whose key is cast to Long, and only its
        // first attachment.
        if ("donothing_downattach".equals(formOperate.getOperateKey())) {
            ListSelectedRow selectedRow=args.getListSelectedData().get(0);
            long pkId = (Long) selectedRow.getPrimaryKeyValue();
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_multientry_tpl", pkId, "attachmentpanelap");
           if(CollectionUtils.isNotEmpty(attachments)){
               try {
                   // The attachment is downloaded under its stored name; if renaming throws
                   // IOException the error is logged and the raw url is downloaded instead.
                   String url = ImportFileUtil.downloadRenameFile((String) attachments.get(0).get("url"),(String) attachments.get(0).get("name"));
                   getView().download(url);
               } catch (IOException e) {
                   log.error(e);
                   getView().download((String)attachments.get(0).get("url"));
               }
           }
        }
    }
    //行点击时刷新按钮可见性
    public void listRowClick(ListRowClickEvent evt) {
        // Each row click recomputes whether the condition button is shown for the new selection.
        updateBtnOkCondiVisible();
    }

    private void updateBtnOkCondiVisible(){
        //仅选中的模板含人员型字段才显示
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        boolean hasPersonField = false;
        // The button appears only when the first selected template has a non-empty person field
        // map; with no selection it is hidden.
        if(selectedRows!=null&&selectedRows.size()>0){
            Object pkid = selectedRows.get(0).getPrimaryKeyValue();
            Map<String,String> personFieldMap = EntryTemplateConfService.getHRPersonFieldMap(pkid);
            hasPersonField = personFieldMap!=null&&!personFieldMap.isEmpty();
        }
        getView().setVisible(hasPersonField,"btnokcondi");
    }

    public void setFilter(SetFilterEvent e){
        // Builds the list query from the filters already on the event plus the conditions below,
        // and sorts by number in descending order.
        Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object formId = customParams.get("formId");//表单标识作为过滤条件
        List<QFilter> list = new LinkedList<>();
        list.addAll(e.getQFilters());
        // Keeps only templates whose entity id equals the formId passed by the caller, and only
        // enabled ones.
        QFilter filter = new QFilter("entity.id", "=", formId);
        list.add(filter);
        list.add(HRQFilterHelper.buildEnable());
        String entrykey =  (String)customParams.get("hr_entryKey");//要导入的分录属性
        if(HRStringUtils.isNotEmpty(entrykey)){
            // When an entry key is passed, only template ids returned for that form and entry
            // remain, through an in condition.
            Set<Long> entryTpls = EntryTemplateConfService.getSingleEntryTpl((String)formId,entrykey);
            list.add(new QFilter("id", "in", entryTpls));//在分录过滤模板
        }
        // 按当前用户适用范围过滤模板
        QFilter currentUserRightTpt= EntryTplApplyScopeServiceHelper.getCurrentUserTemplate("hies_multientry_tpl") ;
        // A null scope filter adds no restriction, so every template passing the other conditions
        // is listed.
        if(currentUserRightTpt != null){
            list.add(currentUserRightTpt);
        }
        e.setCustomQFilters(list);
        log.info("setFilter,QFilters_list:{}",list);

        e.setOrderBy("number desc");
    }

}

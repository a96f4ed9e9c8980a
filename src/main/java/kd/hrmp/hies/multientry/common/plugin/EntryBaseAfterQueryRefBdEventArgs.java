/*
 * Arguments for the event after referenced base data has been queried: the field and its property,
 * the base data name, the loaded rows, a source string and a set of newly added primary keys. All
 * of these are filled in through setters after construction.
 */
package kd.hrmp.hies.multientry.common.plugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

public class EntryBaseAfterQueryRefBdEventArgs extends EntryAbstractEventArgs{

	private static final long serialVersionUID = -6724454663567884896L;

	private IDataEntityProperty prop;
	
	private String fieldId;

	private String baseDataName;

	/**
	 * The array is stored and returned by reference, so a handler can change the rows in place.
	 */
	private DynamicObject[] datas;

	private String source;

	//存放新增的pk值
	private Set<Object> addNewPkids;


	public EntryBaseAfterQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
		super(extParams, entityId, entryKey, formView, tplType);
	}

	public EntryBaseAfterQueryRefBdEventArgs(EntryImportContext importContext, String entryKey) {
		// Takes extParam from the context's extension options with an unchecked String cast, so a
		// non-string value throws ClassCastException. The model is read from the context's form
		// view, which must not be null here, unlike in the other constructor.
		super((String)importContext.getExtOption().get("extParam"), importContext.getCustomParams(), importContext.getFormId(), entryKey, importContext.getFormView(), importContext.getFormView().getModel(), importContext.getTplType());
	}

	public IDataEntityProperty getProp() {
		return prop;
	}

	public void setProp(IDataEntityProperty prop) {
		this.prop = prop;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getBaseDataName() {
		return baseDataName;
	}

	public void setBaseDataName(String baseDataName) {
		this.baseDataName = baseDataName;
	}

	public DynamicObject[] getDatas() {
		return datas;
	}

	public void setDatas(DynamicObject[] datas) {
		this.datas = datas;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Set<Object> getAddNewPkids() {
		return addNewPkids;
	}

	public void setAddNewPkids(Set<Object> addNewPkids) {
		this.addNewPkids = addNewPkids;
	}
}

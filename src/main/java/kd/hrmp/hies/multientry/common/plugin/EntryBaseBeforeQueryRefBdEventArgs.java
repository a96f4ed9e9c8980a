/*
 * Arguments for the event before referenced base data is queried, holding the parts the query is
 * built from: field and property, base data name, ordered select fields, filters, order-by text,
 * an import-call flag and a source string. Every query part starts null and is set through
 * setters.
 */
package kd.hrmp.hies.multientry.common.plugin;

import java.util.LinkedHashSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class EntryBaseBeforeQueryRefBdEventArgs extends EntryAbstractEventArgs{

	private static final long serialVersionUID = 2273555747549631541L;

	//字段ID
	private String fieldId;
	
	//主数据属性
	private IDataEntityProperty prop;
	
	private String baseDataName;
	
	/**
	 * A LinkedHashSet keeps select fields unique and in insertion order.
	 */
	private LinkedHashSet<String> selectFields;
	
	/**
	 * The filter array is stored by reference, so editing it later changes what getFilters
	 * returns.
	 */
	private QFilter[] filters;

	private String orderbys;

	//是否导入流程的调用
	private boolean isImportInvoke = false;

	private String source;

	public EntryBaseBeforeQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
		super(extParams, entityId, entryKey, formView, tplType);
	}

	public LinkedHashSet<String> getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(LinkedHashSet<String> selectFields) {
		this.selectFields = selectFields;
	}

	public String getBaseDataName() {
		return baseDataName;
	}

	public void setBaseDataName(String baseDataName) {
		this.baseDataName = baseDataName;
	}

	public QFilter[] getFilters() {
		return filters;
	}

	public void setFilters(QFilter[] filters) {
		this.filters = filters;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public IDataEntityProperty getProp() {
		return prop;
	}

	public void setProp(IDataEntityProperty prop) {
		this.prop = prop;
	}

	public boolean isImportInvoke() {
		return isImportInvoke;
	}

	/**
	 * The flag stays false until this is called.
	 */
	public void setImportInvoke(boolean importInvoke) {
		isImportInvoke = importInvoke;
	}

	public String getOrderbys() {
		return orderbys;
	}

	public void setOrderbys(String orderbys) {
		this.orderbys = orderbys;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}

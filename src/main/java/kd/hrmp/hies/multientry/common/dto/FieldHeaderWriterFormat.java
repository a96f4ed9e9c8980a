/*
 * Holds the header settings for one field: column width, comment, must-input flag, input type,
 * decimal format map, dropdown values and base-data entity name. It also keeps the property
 * metadata and the display texts. Every member is a plain field with a getter and setter, and no
 * value is checked.
 */
package kd.hrmp.hies.multientry.common.dto;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldHeaderWriterFormat {

	private int colWidth;//字段宽度
	private String comment;//批注
	/**
	 * The getter is isMustInput and the setter is setMustInput, so bean tools see this property as
	 * mustInput.
	 */
	private boolean isMustInput;//是否必填
	private String inputType;//输入类型
	/**
	 * Stays null until set, and no keys are enforced.
	 */
	private Map<String, Object> decimalFormat;//小数的格式
	/**
	 * Typed as Object, so any shape of dropdown data can be stored, and readers must check its
	 * type.
	 */
	private Object dropdownValues;//下拉列表值
	private String bdEntityName;//基础资料的实体名
	private String imptattr;
	private String propType;
	/**
	 * Holds the platform property metadata for the field by reference.
	 */
	private IDataEntityProperty prop;
	private String displayName;
	private String entityDescription;

	public int getColWidth() {
		return colWidth;
	}
	public void setColWidth(int colWidth) {
		this.colWidth = colWidth;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public boolean isMustInput() {
		return isMustInput;
	}
	public void setMustInput(boolean isMustInput) {
		this.isMustInput = isMustInput;
	}
	public String getInputType() {
		return inputType;
	}
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}
	public Map<String, Object> getDecimalFormat() {
		return decimalFormat;
	}
	public void setDecimalFormat(Map<String, Object> decimalFormat) {
		this.decimalFormat = decimalFormat;
	}
	public String getPropType() {
		return propType;
	}
	public void setPropType(String propType) {
		this.propType = propType;
	}
	public Object getDropdownValues() {
		return dropdownValues;
	}
	public void setDropdownValues(Object dropdownValues) {
		this.dropdownValues = dropdownValues;
	}
	public String getBdEntityName() {
		return bdEntityName;
	}
	public void setBdEntityName(String bdEntityName) {
		this.bdEntityName = bdEntityName;
	}
	public String getImptattr() {
		return imptattr;
	}
	public void setImptattr(String imptattr) {
		this.imptattr = imptattr;
	}

	public IDataEntityProperty getProp() {
		return prop;
	}

	public void setProp(IDataEntityProperty prop) {
		this.prop = prop;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEntityDescription() {
		return entityDescription;
	}

	public void setEntityDescription(String entityDescription) {
		this.entityDescription = entityDescription;
	}
}

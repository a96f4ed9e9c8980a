// Stand-in for the platform class kd.hr.hies.common.dto.DisplayField, written from this project's calls.
package kd.hr.hies.common.dto;

import java.io.Serializable;

public class DisplayField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String number;
    private String displayName;
    private String fieldimportdesc;
    private Boolean isshow;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFieldimportdesc() {
        return fieldimportdesc;
    }

    public void setFieldimportdesc(String fieldimportdesc) {
        this.fieldimportdesc = fieldimportdesc;
    }

    public Boolean getIsshow() {
        return isshow;
    }

    public void setIsshow(Boolean isshow) {
        this.isshow = isshow;
    }
}

// Stand-in for the platform class kd.hr.hies.common.enu.BaseInfoFormatEnum, written from this project's calls.
package kd.hr.hies.common.enu;

public enum BaseInfoFormatEnum {
    NUMBER("number"),
    NAME("name");

    private final String code;

    BaseInfoFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

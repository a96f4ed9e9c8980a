// Stand-in for the platform class kd.hr.hies.common.enu.TemplateTypeEnum, written from this project's calls.
package kd.hr.hies.common.enu;

public enum TemplateTypeEnum {
    IMPT("IMPT"),
    EXPT("EXPT");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

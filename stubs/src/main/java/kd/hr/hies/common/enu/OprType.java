// Stand-in for the platform class kd.hr.hies.common.enu.OprType, written from this project's calls.
package kd.hr.hies.common.enu;

public enum OprType {
    IMPORT("import"),
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

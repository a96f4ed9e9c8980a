// Stand-in for the platform class kd.hr.hies.common.enu.OprCategory, written from this project's calls.
package kd.hr.hies.common.enu;

/**
 * Import kinds of a template ("importtype"): new, updateandnew, update, delete.
 */
public enum OprCategory {
    NEW("new"),
    UPDATE_AND_NEW("updateandnew"),
    UPDATE("update"),
    DELETE("delete");

    private final String value;

    OprCategory(String value) {
        this.value = value;
    }

    /** True for the kinds that update existing rows: "update" and "updateandnew". */
    public static boolean isUpdate(String importType) {
        return UPDATE.value.equals(importType) || UPDATE_AND_NEW.value.equals(importType);
    }
}

// Stand-in for the platform class kd.hr.impt.common.enu.ValidatorOrderEnum, written from this project's calls.
package kd.hr.impt.common.enu;

/** How a custom validator relates to the built-in one of its slot. */
public enum ValidatorOrderEnum {
    DEFAULT,
    REPLACE,
    IGNORE
}

// Stand-in for the platform class kd.hr.impt.common.enu.ValidatorEnum, written from this project's calls.
package kd.hr.impt.common.enu;

/** Built-in validator slots of the platform import; this project only names the type. */
public enum ValidatorEnum {
}

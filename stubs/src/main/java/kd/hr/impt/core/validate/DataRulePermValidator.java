// Stand-in for the platform class kd.hr.impt.core.validate.DataRulePermValidator, written from this project's calls.
package kd.hr.impt.core.validate;

/** Data-rule validator of the platform import; this project only uses the class as a logger name. */
public class DataRulePermValidator {
}

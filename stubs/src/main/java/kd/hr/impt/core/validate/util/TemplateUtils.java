// Stand-in for the platform class kd.hr.impt.core.validate.util.TemplateUtils, written from this project's calls.
package kd.hr.impt.core.validate.util;

/** Template helpers of the platform import; this project only uses the class as a logger name. */
public class TemplateUtils {
}

// Stand-in for the platform class kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport, written from this project's calls.
package kd.hr.hbp.business.util;

public @interface ExcludeFromJacocoGeneratedReport {
}

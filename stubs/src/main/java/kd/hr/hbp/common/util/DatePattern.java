// Stand-in for the platform class kd.hr.hbp.common.util.DatePattern, written from this project's calls.
package kd.hr.hbp.common.util;

public class DatePattern {
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
}

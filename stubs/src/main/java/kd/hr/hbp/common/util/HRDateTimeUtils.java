// Stand-in for the platform class kd.hr.hbp.common.util.HRDateTimeUtils, written from this project's calls.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The date part only, yyyy-MM-dd. */
    public static String getDateStrWithoutMin(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** Date and time in the default pattern yyyy-MM-dd HH:mm:ss. */
    public static String defaultDateString(Date date) {
        return format(date, DatePattern.YYYY_MM_DD_HH_MM_SS);
    }
}

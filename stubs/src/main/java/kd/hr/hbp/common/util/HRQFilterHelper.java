// Stand-in for the platform class kd.hr.hbp.common.util.HRQFilterHelper, written from this project's calls.
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {

    /** field = value */
    public static QFilter buildEql(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    /** enable = "1" */
    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }
}

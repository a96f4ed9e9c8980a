// Stand-in for the platform class kd.hr.hies.common.util.LogUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.Arrays;
import java.util.logging.Logger;

import kd.bos.orm.query.QFilter;

public class LogUtil {

    private static final Logger LOGGER = Logger.getLogger(LogUtil.class.getName());

    private LogUtil() {
    }

    /** Logs the filters under the given key. */
    public static void printQfilters(QFilter[] filters, String logKey) {
        LOGGER.fine(() -> logKey + ": " + Arrays.toString(filters));
    }
}

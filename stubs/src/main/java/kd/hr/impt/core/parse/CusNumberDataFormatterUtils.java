// Stand-in for the platform class kd.hr.impt.core.parse.CusNumberDataFormatterUtils, written from this project's calls.
package kd.hr.impt.core.parse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Text of numeric cells for import: date-formatted cells as yyyy-MM-dd[ HH:mm:ss] (or HH:mm:ss for
 * times), other numbers as plain decimals. The date formats are kept per thread.
 */
public class CusNumberDataFormatterUtils {

    private static final ThreadLocal<Map<String, SimpleDateFormat>> FORMATS = ThreadLocal.withInitial(HashMap::new);

    public static String format(BigDecimal value, Short formatIndex, String formatString, boolean use1904) {
        if (value == null) {
            return null;
        }
        if (formatIndex != null && DateUtil.isADateFormat(formatIndex, formatString)
            && DateUtil.isValidExcelDate(value.doubleValue())) {
            double number = value.doubleValue();
            Date date = DateUtil.getJavaDate(number, use1904);
            String pattern;
            if (number < 1) {
                pattern = "HH:mm:ss";
            } else if (number == Math.floor(number)) {
                pattern = "yyyy-MM-dd";
            } else {
                pattern = "yyyy-MM-dd HH:mm:ss";
            }
            return FORMATS.get().computeIfAbsent(pattern, SimpleDateFormat::new).format(date);
        }
        return value.stripTrailingZeros().toPlainString();
    }

    /** Drops the formats kept for the current thread. */
    public static void removeThreadLocalCache() {
        FORMATS.remove();
    }
}

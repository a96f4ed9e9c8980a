// Stand-in for the platform class kd.bos.mvc.export.ListDataExporter, written from this project's calls.
package kd.bos.mvc.export;

import java.math.BigDecimal;

/** Helpers for writing list data to Excel. */
public class ListDataExporter {

    /** Excel keeps 15 significant digits of a number. */
    private static final int EXCEL_NUMBER_PRECISION = 15;

    /**
     * Whether the text is a number with more significant digits than an Excel number can keep, so it
     * has to be written as text. Text that is not a number gives false.
     */
    public static boolean isDecimalTooBig(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(value.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return false;
        }
        if (number.signum() == 0) {
            return false;
        }
        return number.stripTrailingZeros().precision() > EXCEL_NUMBER_PRECISION;
    }
}

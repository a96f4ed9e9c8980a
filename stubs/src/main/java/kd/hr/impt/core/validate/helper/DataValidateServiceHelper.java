// Stand-in for the platform class kd.hr.impt.core.validate.helper.DataValidateServiceHelper, written from this project's calls.
package kd.hr.impt.core.validate.helper;

import java.util.HashMap;
import java.util.Map;

import kd.hr.impt.common.dto.ImportLog;

/** Turns a row error code and its arguments into a message and logs it for the row. */
public class DataValidateServiceHelper {

    /** Message text per error code; {n} is replaced by the n-th argument. */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(1, "{0}列：{1}");
        MESSAGES.put(2, "{0}列[{1}]：邮箱“{2}”格式不正确。");
        MESSAGES.put(3, "{0}列[{1}]：“{2}”格式不正确。");
        MESSAGES.put(4, "{0}列[{1}]：没有该字段的编辑权限。");
        MESSAGES.put(5, "{0}列[{1}]：“{2}”不存在。");
        MESSAGES.put(6, "{0}列[{1}]：“{2}”匹配到多条数据。");
        MESSAGES.put(7, "{0}列[{1}]：“{2}”不在当前组织的可用范围内。");
        MESSAGES.put(11, "没有该数据的数据规则权限。");
        MESSAGES.put(12, "{0}列[{1}]：已填写开始日期，结束日期不能为空。");
        MESSAGES.put(13, "{0}列[{1}]：已填写结束日期，开始日期不能为空。");
        MESSAGES.put(14, "开始日期（{0}列）不能晚于结束日期（{1}列）。");
        MESSAGES.put(15, "{0}列[{1}]：已填写开始时间，结束时间不能为空。");
        MESSAGES.put(16, "{0}列[{1}]：已填写结束时间，开始时间不能为空。");
        MESSAGES.put(17, "开始时间（{0}列）不能晚于结束时间（{1}列）。");
        MESSAGES.put(21, "{0}列[{1}]：“{2}”的长度不在{3}范围内。");
        MESSAGES.put(22, "{0}列[{1}]：必填项不能为空。");
        MESSAGES.put(24, "{0}列[{1}]：没有“{2}”的数据权限。");
        MESSAGES.put(25, "{0}列[{1}]：“{2}”超出取值范围{3}。");
        MESSAGES.put(28, "{0}列[{1}]：“{2}”的整数位不能超过{3}位，小数位不能超过{4}位。");
        MESSAGES.put(30, "{0}列[{1}]：类型不能为空或不存在。");
        MESSAGES.put(36, "{0}列[{1}]：“{2}”超出日期的最大值。");
        MESSAGES.put(37, "{0}列[{1}]：“{2}”不是有效的选项。");
        MESSAGES.put(38, "与第{0}行的数据重复。");
        MESSAGES.put(42, "{0}列[{1}]：人员数据校验不通过。");
    }

    /**
     * Logs the message of the code under the sheet's row startIndex (rows startIndex..endIndex);
     * rowIndex is the Excel row the error was found on.
     */
    public static void writeRowErrorLog(int code, ImportLog importLog, String sheetName, int startIndex,
                                        int endIndex, int rowIndex, Object... args) {
        importLog.writeRowLog(sheetName, startIndex, endIndex, formatMessage(code, args));
    }

    private static String formatMessage(int code, Object[] args) {
        Object[] values = args == null ? new Object[0] : args;
        String template = MESSAGES.get(code);
        if (template == null) {
            StringBuilder sb = new StringBuilder("数据校验不通过（错误码").append(code).append("）");
            for (Object value : values) {
                sb.append(' ').append(value);
            }
            return sb.toString();
        }
        String msg = template;
        for (int i = 0; i < values.length; i++) {
            msg = msg.replace("{" + i + "}", values[i] == null ? "" : String.valueOf(values[i]));
        }
        return msg;
    }
}

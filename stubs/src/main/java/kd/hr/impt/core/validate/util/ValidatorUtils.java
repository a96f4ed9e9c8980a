// Stand-in for the platform class kd.hr.impt.core.validate.util.ValidatorUtils, written from this project's calls.
package kd.hr.impt.core.validate.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.metadata.form.ControlAp;

/** Format checks and conversions of imported cell values. */
public class ValidatorUtils {

    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"
    };

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("H:mm[:ss]");

    private static final Pattern TEL_PATTERN = Pattern.compile("^(?:\\+(\\d{1,4})-)?(\\d[\\d-]{2,19})$");

    private static final Pattern EMAIL_PATTERN =
        Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Converts the text value of the property in the row to its field type in place: BigDecimal,
     * Integer, Long, Timestamp (date and date-time), LocalTime (time) or Boolean. A blank text
     * becomes null; a text that does not convert stays as it is and a message is added to errList.
     * marks may hold a date pattern per field, tried before the standard ones.
     */
    public void formatValidate(JSONObject rowJson, ArrayList<String> errList, IDataEntityProperty prop,
                               Map<String, String> marks) {
        String key = prop.getName();
        Object value = rowJson.get(key);
        if (!(value instanceof String)) {
            return;
        }
        String text = ((String) value).trim();
        boolean typed = prop instanceof DecimalProp || prop instanceof IntegerProp || prop instanceof LongProp
            || prop instanceof BigIntProp || prop instanceof DateProp || prop instanceof DateTimeProp
            || prop instanceof TimeProp || prop instanceof BooleanProp;
        if (!typed) {
            return;
        }
        if (text.isEmpty()) {
            rowJson.put(key, null);
            return;
        }
        Object converted;
        if (prop instanceof TimeProp) {
            converted = toTime(text);
        } else if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            String mark = marks == null ? null : marks.get(key);
            Date date = toDate(text, mark);
            converted = date == null ? null : new Timestamp(date.getTime());
        } else if (prop instanceof BooleanProp) {
            converted = toBoolean(text);
        } else if (prop instanceof DecimalProp) {
            converted = toDecimal(text);
        } else {
            BigDecimal num = toDecimal(text);
            converted = num == null ? null : toIntegral(num, prop instanceof IntegerProp);
        }
        if (converted == null) {
            errList.add("“" + text + "”不是有效的" + typeName(prop) + "。");
            return;
        }
        rowJson.put(key, converted);
    }

    /**
     * Checks a phone number such as "13800000000", "010-12345678" or "+86-13800000000"; an area
     * code must be one of the keys of countryToAreaCode when that map is given.
     */
    public static void checkTelFormat(String value, ArrayList<String> errList, Map<String, String> countryToAreaCode) {
        String text = value == null ? "" : value.replace(" ", "");
        Matcher matcher = TEL_PATTERN.matcher(text);
        if (!matcher.matches()) {
            errList.add("电话号码“" + value + "”格式不正确。");
            return;
        }
        String areaCode = matcher.group(1);
        if (areaCode != null && countryToAreaCode != null
            && !countryToAreaCode.containsKey(areaCode) && !countryToAreaCode.containsKey("+" + areaCode)) {
            errList.add("电话号码“" + value + "”的国际区号不存在。");
        }
    }

    public static void checkEmailFormat(String value, ArrayList<String> errList) {
        if (value == null || !EMAIL_PATTERN.matcher(value.trim()).matches()) {
            errList.add("邮箱“" + value + "”格式不正确。");
        }
    }

    /** True when every part of the value, split at separator, is a caption with a non-empty item value. */
    public static boolean checkComboValue(Map<String, Object> items, String value, String separator) {
        for (String part : value.split(Pattern.quote(separator))) {
            String caption = part.trim();
            if (caption.isEmpty()) {
                continue;
            }
            Object itemValue = items.get(caption);
            if (itemValue == null || itemValue.toString().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the controls (into containers) and records the start and end field keys of date-range
     * and time-range edits. Telephone and e-mail edits are not control types of this stand-in, so
     * those lists, like the marks, are left as given.
     */
    public static void getControlsFromContains(List<Control> items, List<String> telephoneControls,
                                               List<String> emailControls, Map<String, String> dateRangeControls,
                                               Map<String, String> timeRangeControls,
                                               Map<String, ControlAp<?>> fieldApMap, Map<String, String> marks,
                                               String formId) {
        if (items == null) {
            return;
        }
        for (Control control : items) {
            if (control instanceof DateRangeEdit) {
                DateRangeEdit edit = (DateRangeEdit) control;
                dateRangeControls.put(edit.getStartDateFieldKey(), edit.getEndDateFieldKey());
            } else if (control instanceof TimeRangeEdit) {
                TimeRangeEdit edit = (TimeRangeEdit) control;
                timeRangeControls.put(edit.getStartDateFieldKey(), edit.getEndDateFieldKey());
            } else if (control instanceof Container) {
                getControlsFromContains(((Container) control).getItems(), telephoneControls, emailControls,
                    dateRangeControls, timeRangeControls, fieldApMap, marks, formId);
            }
        }
    }

    private static BigDecimal toDecimal(String text) {
        try {
            return new BigDecimal(text.replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object toIntegral(BigDecimal num, boolean asInteger) {
        try {
            BigDecimal integral = num.stripTrailingZeros();
            if (asInteger) {
                return Integer.valueOf(integral.intValueExact());
            }
            return Long.valueOf(integral.longValueExact());
        } catch (ArithmeticException e) {
            return null;
        }
    }

    private static Date toDate(String text, String mark) {
        List<String> patterns = new ArrayList<>();
        if (mark != null && !mark.isEmpty()) {
            patterns.add(mark);
        }
        for (String pattern : DATE_PATTERNS) {
            patterns.add(pattern);
        }
        for (String pattern : patterns) {
            SimpleDateFormat format;
            try {
                format = new SimpleDateFormat(pattern);
            } catch (IllegalArgumentException e) {
                continue;
            }
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    private static LocalTime toTime(String text) {
        try {
            return LocalTime.parse(text, TIME_FORMAT);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Boolean toBoolean(String text) {
        switch (text.toLowerCase()) {
            case "是":
            case "true":
            case "1":
                return Boolean.TRUE;
            case "否":
            case "false":
            case "0":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    private static String typeName(IDataEntityProperty prop) {
        if (prop instanceof TimeProp) {
            return "时间（如08:30:00）";
        }
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            return "日期（如2024-01-31或2024-01-31 08:30:00）";
        }
        if (prop instanceof DecimalProp) {
            return "数值";
        }
        if (prop instanceof IntegerProp || prop instanceof LongProp || prop instanceof BigIntProp) {
            return "整数";
        }
        return "布尔值（是/否）";
    }
}

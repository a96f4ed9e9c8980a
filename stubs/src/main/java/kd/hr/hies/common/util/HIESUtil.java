// Stand-in for the platform class kd.hr.hies.common.util.HIESUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;

public class HIESUtil {

    private static final String SPLIT = " # ";
    private static final int MAX_SHEET_NAME_LENGTH = 31;
    private static final String DROPDOWN_SHEET_SUFFIX = "DDM";
    private static final String[] TASK_CACHE_SUFFIXES = {"status", "result", "processing", "urls"};
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private HIESUtil() {
    }

    /** The text after " # " in a header cell such as "Items # entryentity"; "" when there is none. */
    public static String getSplitValue(String value) {
        if (value == null) {
            return "";
        }
        int index = value.lastIndexOf(SPLIT);
        return index < 0 ? "" : value.substring(index + SPLIT.length()).trim();
    }

    /** The split value of the first cell of the row (by column) that has one. */
    public static String getSplitValue(Map<Integer, String> row) {
        if (row == null) {
            return "";
        }
        for (String value : new TreeMap<>(row).values()) {
            String split = getSplitValue(value);
            if (!split.isEmpty()) {
                return split;
            }
        }
        return "";
    }

    /** Excel column label of a 1-based column number: 1 gives "A", 26 "Z", 27 "AA". */
    public static String tranDecimalToBase26(int number) {
        StringBuilder label = new StringBuilder();
        int n = number;
        while (n > 0) {
            int rest = (n - 1) % 26;
            label.insert(0, (char) ('A' + rest));
            n = (n - 1) / 26;
        }
        return label.toString();
    }

    /**
     * A legal sheet name: every character other than a letter, a digit, "_" or "." becomes "_"
     * (so besides the characters Excel forbids, also those that would need quoting when the name
     * stands in a formula such as a list validation's source). A hidden dropdown sheet's name
     * ("...DDM") is cut to 31 characters keeping its "DDM"; any other name to 28, so that its
     * dropdown sheet's name still fits.
     */
    public static String getLegalSheetName(String name, String typeCode) {
        String legal = name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}_.]", "_");
        if (legal.isEmpty()) {
            legal = "Sheet";
        }
        if (legal.endsWith(DROPDOWN_SHEET_SUFFIX)) {
            if (legal.length() > MAX_SHEET_NAME_LENGTH) {
                legal = legal.substring(0, MAX_SHEET_NAME_LENGTH - DROPDOWN_SHEET_SUFFIX.length())
                        + DROPDOWN_SHEET_SUFFIX;
            }
        } else if (legal.length() > MAX_SHEET_NAME_LENGTH - DROPDOWN_SHEET_SUFFIX.length()) {
            legal = legal.substring(0, MAX_SHEET_NAME_LENGTH - DROPDOWN_SHEET_SUFFIX.length());
        }
        return legal;
    }

    /** The exception with its stack trace, as text for the error report. */
    public static String formatException(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Removes every cached value of the task from the "hies" app cache. */
    public static void removeTaskKey(String taskId, ImportCacheKeyType type) {
        if (taskId == null) {
            return;
        }
        IHRAppCache cache = HRAppCache.get("hies");
        for (String suffix : TASK_CACHE_SUFFIXES) {
            cache.remove(MethodUtil.getTaskCachePath(taskId, type, suffix));
        }
    }

    /** The entitydescription JSON of a template field row, trimmed; "" when blank or empty JSON. */
    public static String trimTplFieldEntitydescription(String entitydescription) {
        if (entitydescription == null) {
            return "";
        }
        String trimmed = entitydescription.trim();
        if ("{}".equals(trimmed) || "[]".equals(trimmed) || "null".equals(trimmed)) {
            return "";
        }
        return trimmed;
    }

    /**
     * An imported date-time value as a Date. The stand-in runs in one time zone, so a Date is
     * kept as it is and text is parsed with the usual date patterns.
     */
    public static Object tranImptDateTimeProp(Object value, IDataEntityProperty prop, DynamicObject dataEntity)
            throws ParseException {
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        ParseException last = null;
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                last = e;
            }
        }
        throw last;
    }

    /** A date-time value for export. The stand-in runs in one time zone, so it is kept as it is. */
    public static Date tranExptDateTimeProp(Date date, DateTimeProp prop, DynamicObject row) {
        return date;
    }

    /**
     * The global import/export plug-ins: a JSON array of {"ClassName", "Enabled"}, or null when
     * none are configured. The stand-in has no global plug-in registry, so none are.
     */
    public static String getGlobalPlugins() {
        return null;
    }

    /** Whether the entity is a history-model entity, whose default plug-ins must be loaded. */
    public static boolean needLoadHisModelPlugin(String entityId) {
        return HisModelUtil.isHisModelEntity(entityId);
    }

    /** Shows a message box with a title and a detail text; the answer goes to the listener. */
    public static void showMessage(IFormView view, String title, String message, ConfirmCallBackListener listener) {
        view.showConfirm(title, message, MessageBoxOptions.YesNo, null, listener, null, null);
    }

    /**
     * Queries base data for import matching; the DataSet has the selected columns, "id" among
     * them. The HR person query reads the same store, so isQueryProp changes nothing here.
     */
    public static DataSet smartQueryF7(String baseEntityId, Set<String> selectFields, QFilter[] filters,
            String orderBys, boolean isQueryProp, String logKey) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        return new HRBaseServiceHelper(baseEntityId).queryDataSet(logKey, String.join(",", fields), filters);
    }
}

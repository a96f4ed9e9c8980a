// Stand-in for the platform class kd.hr.hies.common.util.MethodUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;

import com.google.common.hash.Hashing;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hies.common.bo.MultiLevelHeaderBO;
import kd.hr.hies.common.constant.ImportCacheKeyType;

public class MethodUtil {

    private static final int MAX_SHEET_NAME_LENGTH = 31;

    private MethodUtil() {
    }

    // ---- task cache keys, views, routing ----

    /** Key of one value of an import/export task in the "hies" app cache. */
    public static String getTaskCachePath(String taskId, ImportCacheKeyType type, String suffix) {
        return String.join("_", type.name().toLowerCase(Locale.ROOT), taskId, suffix);
    }

    /** The open view of the given page id, with its plug-ins. */
    public static IFormView initFormView(String pageId) {
        throw new UnsupportedOperationException("MethodUtil.initFormView");
    }

    /** The open view of the given page id, without running its plug-ins. */
    public static IFormView getViewNoPlugin(String pageId) {
        throw new UnsupportedOperationException("MethodUtil.getViewNoPlugin");
    }

    /** Carries the trace id of the given request context over to the current thread. */
    public static void syncRequestTraceId(RequestContext rc) {
        throw new UnsupportedOperationException("MethodUtil.syncRequestTraceId");
    }

    /** The app id that services of the given (service) app are dispatched to. */
    public static String getRouteAppId(String serviceAppId) {
        throw new UnsupportedOperationException("MethodUtil.getRouteAppId");
    }

    /** Size settings of the named thread pool. */
    public static Map<String, Integer> getThreadPoolKeyInfo(String poolName) {
        throw new UnsupportedOperationException("MethodUtil.getThreadPoolKeyInfo");
    }

    // ---- metadata of forms and entities ----

    /** Header layout of an entry grid: the multi-level header groups and the header depth. */
    public static Pair<Map<String, MultiLevelHeaderBO>, Integer> parseTableLayout(String formId, String entryKey,
            String userColumnConfig) {
        throw new UnsupportedOperationException("MethodUtil.parseTableLayout");
    }

    /** Control key to tip text of the form's field controls. */
    public static Map<String, String> getFieldTips(String formId, boolean includeHidden) {
        throw new UnsupportedOperationException("MethodUtil.getFieldTips");
    }

    /** The default import comment of a field (date/time masks, combo items, ...). */
    public static String getDefaultComment(IDataEntityProperty prop, Map<String, ControlAp<?>> fieldApMap,
            boolean isImport) {
        throw new UnsupportedOperationException("MethodUtil.getDefaultComment");
    }

    /** Number and name property names of a base data entity: {"number": ..., "name": ...}. */
    public static Map<String, Object> getBdMainProp(String baseEntityId) {
        throw new UnsupportedOperationException("MethodUtil.getBdMainProp");
    }

    /** For each base data field of the entity, its {"number", "name", "id"} properties. */
    public static Map<String, Map<String, Object>> getEntityBdMainProp(String entityId) {
        throw new UnsupportedOperationException("MethodUtil.getEntityBdMainProp");
    }

    /** Captions of the number and name properties of a base data entity. */
    public static Map<String, String> getBdNumberNameText(MainEntityType baseEntityType) {
        throw new UnsupportedOperationException("MethodUtil.getBdNumberNameText");
    }

    /** Captions of the number and name properties of the base data a field refers to. */
    public static Map<String, String> getBdNumberNameText(IDataEntityProperty prop) {
        throw new UnsupportedOperationException("MethodUtil.getBdNumberNameText");
    }

    /** Configured sort order of a base data entity's F7 list. */
    public static List<String> getSortF7OrderBys(String baseEntityId) {
        throw new UnsupportedOperationException("MethodUtil.getSortF7OrderBys");
    }

    /** Field to caption of the fields that can be shown on a base data entity's code-table sheet. */
    public static Map<String, String> getSortF7fields(String baseEntityId) {
        throw new UnsupportedOperationException("MethodUtil.getSortF7fields");
    }

    /** Captions of the selected code-table fields of a base data field. */
    public static String tranSortF7fieldNames(String entityId, String fieldName, String selectFields) {
        throw new UnsupportedOperationException("MethodUtil.tranSortF7fieldNames");
    }

    /** Item-class type field to the item-class fields that depend on it. */
    public static Map<String, Set<String>> itemClassTypePropMapProps(String entityId) {
        throw new UnsupportedOperationException("MethodUtil.itemClassTypePropMapProps");
    }

    /** Item-class field to its type field. */
    public static Map<String, String> itemClassPropMapTypes(String entityId) {
        throw new UnsupportedOperationException("MethodUtil.itemClassPropMapTypes");
    }

    /** Fields referenced by the default-value formulas maintained on the template view. */
    public static Set<String> getFormulaRelFieldNumbers(String entityId, IFormView view) {
        throw new UnsupportedOperationException("MethodUtil.getFormulaRelFieldNumbers");
    }

    /** Fields referenced by the given default-value formula. */
    public static Set<String> getFormulaRelFieldNumbers(String entityId, String formula) {
        throw new UnsupportedOperationException("MethodUtil.getFormulaRelFieldNumbers");
    }

    // ---- plain helpers ----

    /** The part before the first dot: "a.b.c" gives "a". */
    public static String getLevelOneKey(String key) {
        if (key == null) {
            return null;
        }
        int index = key.indexOf('.');
        return index < 0 ? key : key.substring(0, index);
    }

    /** The part after the last dot: "a.b" gives "b". */
    public static String getLastKey(String key) {
        if (key == null) {
            return null;
        }
        int index = key.lastIndexOf('.');
        return index < 0 ? key : key.substring(index + 1);
    }

    /** A modifiable list of the array's elements (empty for null). */
    public static <T> List<T> arrayToList(T[] array) {
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }

    /** Swaps the positions of two keys of an ordered map; nothing happens unless both are present. */
    public static <K, V> void swapPositions(LinkedHashMap<K, V> map, K key1, K key2) {
        if (map == null || !map.containsKey(key1) || !map.containsKey(key2)) {
            return;
        }
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        int index1 = -1;
        int index2 = -1;
        for (int i = 0; i < entries.size(); i++) {
            K key = entries.get(i).getKey();
            if (key == null ? key1 == null : key.equals(key1)) {
                index1 = i;
            } else if (key == null ? key2 == null : key.equals(key2)) {
                index2 = i;
            }
        }
        if (index1 < 0 || index2 < 0) {
            return;
        }
        Map.Entry<K, V> first = entries.get(index1);
        entries.set(index1, entries.get(index2));
        entries.set(index2, first);
        LinkedHashMap<K, V> reordered = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            reordered.put(entry.getKey(), entry.getValue());
        }
        map.clear();
        map.putAll(reordered);
    }

    /** The map with keys and values swapped, in the same order. */
    public static <K, V> LinkedHashMap<V, K> reversalMap(Map<K, V> map) {
        LinkedHashMap<V, K> reversed = new LinkedHashMap<>();
        if (map != null) {
            for (Map.Entry<K, V> entry : map.entrySet()) {
                reversed.put(entry.getValue(), entry.getKey());
            }
        }
        return reversed;
    }

    /** A 64-bit hash of the text. */
    public static long get64BitHash(String value) {
        return Hashing.murmur3_128().hashString(value, StandardCharsets.UTF_8).asLong();
    }

    /** Seconds since midnight as "HH:mm:ss"; "" for null or a negative value. */
    public static String formatTimeStr(Integer seconds) {
        if (seconds == null || seconds < 0) {
            return "";
        }
        int secs = seconds;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", secs / 3600, (secs % 3600) / 60, secs % 60);
    }

    /**
     * A sheet name not used yet in the workbook: the name itself, or the original name with a
     * counter "(1)", "(2)", ... kept within 31 characters.
     */
    public static String checkSheetRepeatName(String name, String originName, int index, Workbook wb) {
        String candidate = name;
        int counter = index;
        while (wb.getSheet(candidate) != null) {
            counter++;
            String suffix = "(" + counter + ")";
            String base = originName;
            if (base.length() + suffix.length() > MAX_SHEET_NAME_LENGTH) {
                base = base.substring(0, MAX_SHEET_NAME_LENGTH - suffix.length());
            }
            candidate = base + suffix;
        }
        return candidate;
    }
}

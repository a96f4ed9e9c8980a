// Stand-in for the platform class kd.hr.hies.common.util.MethodUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hies.common.bo.MultiLevelHeaderBO;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import standin.Forms;
import standin.Meta;

public class MethodUtil {

    private static final int MAX_SHEET_NAME_LENGTH = 31;
    private static final String DYNAMIC_FLAG = "$dynamicFlag_";
    /** Main properties by entity: metadata does not change while the stand-in runs. */
    private static final Map<String, Map<String, Object>> BD_MAIN_PROPS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Map<String, Object>>> ENTITY_BD_MAIN_PROPS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$([A-Za-z0-9_.]+)\\$");

    private MethodUtil() {
    }

    // ---- task cache keys, views, routing ----

    /** Key of one value of an import/export task in the "hies" app cache. */
    public static String getTaskCachePath(String taskId, ImportCacheKeyType type, String suffix) {
        return String.join("_", type.name().toLowerCase(Locale.ROOT), taskId, suffix);
    }

    /** The open view of the given page id, with its plug-ins. */
    public static IFormView initFormView(String pageId) {
        return pageId == null ? null : Forms.view(pageId);
    }

    /** The open view of the given page id, without running its plug-ins. */
    public static IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : Forms.view(pageId);
    }

    /** Carries the trace id of the given request context over to the current thread. */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc == null) {
            return;
        }
        RequestContext current = RequestContext.get();
        if (current == null) {
            RequestContext.set(RequestContext.copy(rc));
        } else if (current != rc) {
            current.setTraceId(rc.getTraceId());
        }
    }

    /** The app id that services of the given (service) app are dispatched to: the app itself. */
    public static String getRouteAppId(String serviceAppId) {
        return serviceAppId;
    }

    /** Size settings of the named thread pool. */
    public static Map<String, Integer> getThreadPoolKeyInfo(String poolName) {
        int processors = Runtime.getRuntime().availableProcessors();
        Map<String, Integer> info = new HashMap<>(4);
        info.put("corePoolSize", processors);
        info.put("maximumPoolSize", processors * 2);
        info.put("queueSize", 10000);
        return info;
    }

    // ---- metadata of forms and entities ----

    /**
     * Header layout of an entry grid: the column groups and the header depth. The columns of an
     * entry grid are the entry's fields; an entry's "groups" (each {key, name, children}, a child
     * being a field key or a nested group) put columns under group captions, one header row per
     * level. A grid without groups has depth 1.
     */
    public static Pair<Map<String, MultiLevelHeaderBO>, Integer> parseTableLayout(String formId, String entryKey,
            String userColumnConfig) {
        Map<String, MultiLevelHeaderBO> groups = new LinkedHashMap<>();
        int depth = 1;
        for (JSONObject entry : Meta.entries(formId)) {
            if (entry.getString("key") != null && entry.getString("key").equals(entryKey)) {
                depth = 1 + groupDepth(entry.getJSONArray("groups"), groups);
                break;
            }
        }
        return Pair.of(groups, depth);
    }

    private static int groupDepth(JSONArray children, Map<String, MultiLevelHeaderBO> groups) {
        int depth = 0;
        if (children == null) {
            return depth;
        }
        for (Object child : children) {
            if (child instanceof JSONObject) {
                JSONObject group = (JSONObject) child;
                groups.put(group.getString("key"), new MultiLevelHeaderBO());
                depth = Math.max(depth, 1 + groupDepth(group.getJSONArray("children"), groups));
            }
        }
        return depth;
    }

    /** Control key to tip text of the form's fields and controls (their metadata "tip"). */
    public static Map<String, String> getFieldTips(String formId, boolean includeHidden) {
        Map<String, String> tips = new HashMap<>();
        JSONObject json = Meta.json(formId);
        List<JSONObject> items = new ArrayList<>(Meta.list(json, "fields"));
        for (JSONObject entry : Meta.entries(formId)) {
            items.addAll(Meta.list(entry, "fields"));
        }
        items.addAll(Meta.list(json, "controls"));
        for (JSONObject item : items) {
            String tip = item.getString("tip");
            if (tip != null && !tip.isEmpty() && (includeHidden || !item.getBooleanValue("hidden"))) {
                tips.put(item.getString("key"), tip);
            }
        }
        return tips;
    }

    /** The default import comment of a field: date/time mask examples, combo items, multi-value rules. */
    public static String getDefaultComment(IDataEntityProperty prop, Map<String, ControlAp<?>> fieldApMap,
            boolean isImport) {
        String project = "hrmp-hies-multientry";
        if (prop instanceof TimeProp) {
            return String.format(ResManager.loadKDString("时间，示例：%s", "MethodUtil_0", project),
                    ExcelStyleUtil.getMask(fieldApMap, prop));
        }
        if (prop instanceof DateProp) {
            return String.format(ResManager.loadKDString("日期，示例：%s", "MethodUtil_1", project),
                    ExcelStyleUtil.getMask(fieldApMap, prop));
        }
        if (prop instanceof DateTimeProp) {
            return String.format(ResManager.loadKDString("日期时间，示例：%s", "MethodUtil_2", project),
                    ExcelStyleUtil.getMask(fieldApMap, prop));
        }
        if (prop instanceof MulComboProp) {
            List<String> names = new ArrayList<>();
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                if (item.isItemVisible()) {
                    names.add(item.getName() == null ? item.getValue() : item.getName().getLocaleValue());
                }
            }
            return ResManager.loadKDString("可选项：", "MethodUtil_3", project) + String.join("、", names)
                    + ResManager.loadKDString("填写多个值时用英文逗号分隔。", "MethodUtil_4", project);
        }
        if (prop instanceof MulBasedataProp) {
            return ResManager.loadKDString("填写多个值时用英文逗号分隔。", "MethodUtil_4", project);
        }
        return "";
    }

    /**
     * Main properties of a base data (or bill) entity: {"number": number property name, "name":
     * name property name, "id": the primary key property}.
     */
    public static Map<String, Object> getBdMainProp(String baseEntityId) {
        return new HashMap<>(BD_MAIN_PROPS.computeIfAbsent(baseEntityId, MethodUtil::loadBdMainProp));
    }

    private static Map<String, Object> loadBdMainProp(String baseEntityId) {
        MainEntityType type = Meta.entityType(baseEntityId);
        Map<String, Object> main = new HashMap<>(4);
        String number;
        String name;
        if (type instanceof BasedataEntityType) {
            number = ((BasedataEntityType) type).getNumberProperty();
            name = ((BasedataEntityType) type).getNameProperty();
        } else {
            number = type.getProperties().containsKey("billno") ? "billno" : "number";
            name = type.getProperties().containsKey("name") ? "name" : number;
        }
        main.put("number", number);
        main.put("name", name);
        main.put("id", type.getPrimaryKey());
        return main;
    }

    /** For each base data field of the entity (and its entries), its {"number", "name", "id"} properties. */
    public static Map<String, Map<String, Object>> getEntityBdMainProp(String entityId) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        ENTITY_BD_MAIN_PROPS.computeIfAbsent(entityId, MethodUtil::loadEntityBdMainProp)
                .forEach((field, main) -> result.put(field, new HashMap<>(main)));
        return result;
    }

    private static Map<String, Map<String, Object>> loadEntityBdMainProp(String entityId) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        MainEntityType type = Meta.entityType(entityId);
        for (IDataEntityProperty prop : type.getAllFields().values()) {
            if (prop instanceof IQueryProp) {
                result.put(prop.getName(), HRPersonUtil.getHRPersonColumnId());
            } else if (prop instanceof IBasedataField && !(prop instanceof FlexProp)) {
                result.put(prop.getName(), getBdMainProp(((IBasedataField) prop).getBaseEntityId()));
            }
        }
        return result;
    }

    /** Captions of the number and name properties of a base data entity. */
    public static Map<String, String> getBdNumberNameText(MainEntityType baseEntityType) {
        Map<String, Object> main = getBdMainProp(baseEntityType.getName());
        Map<String, String> text = new HashMap<>(4);
        text.put("number", caption(baseEntityType, (String) main.get("number")));
        text.put("name", caption(baseEntityType, (String) main.get("name")));
        return text;
    }

    /** Captions of the number and name properties of the base data a field refers to. */
    public static Map<String, String> getBdNumberNameText(IDataEntityProperty prop) {
        String baseEntityId = prop instanceof IBasedataField ? ((IBasedataField) prop).getBaseEntityId()
                : ((RefBillProp) prop).getBillEntityId();
        return getBdNumberNameText(Meta.entityType(baseEntityId));
    }

    private static String caption(EntityType type, String propName) {
        IDataEntityProperty prop = type.getProperties().get(propName);
        if (prop == null || prop.getDisplayName() == null) {
            return propName;
        }
        return prop.getDisplayName().getLocaleValue();
    }

    /** Configured sort order of a base data entity's F7 list (metadata "f7OrderBys"); empty when none. */
    public static List<String> getSortF7OrderBys(String baseEntityId) {
        List<String> orderBys = new ArrayList<>();
        JSONArray configured = Meta.json(baseEntityId) == null ? null : Meta.json(baseEntityId).getJSONArray("f7OrderBys");
        if (configured != null) {
            configured.forEach(item -> orderBys.add(String.valueOf(item)));
        }
        return orderBys;
    }

    /** Field to caption of the fields that can be shown on a base data entity's code-table sheet. */
    public static Map<String, String> getSortF7fields(String baseEntityId) {
        Map<String, String> fields = new LinkedHashMap<>();
        MainEntityType type = Meta.entityType(baseEntityId);
        for (Map.Entry<String, IDataEntityProperty> field : type.getFields().entrySet()) {
            if (!"id".equals(field.getKey())) {
                fields.put(field.getKey(), caption(type, field.getKey()));
            }
        }
        return fields;
    }

    /** Captions of the selected code-table fields (comma separated) of a base data field, comma separated. */
    public static String tranSortF7fieldNames(String entityId, String fieldName, String selectFields) {
        IDataEntityProperty prop = Meta.entityType(entityId).getAllFields().get(fieldName);
        if (!(prop instanceof IBasedataField) || selectFields == null) {
            return selectFields;
        }
        Map<String, String> captions = getSortF7fields(((IBasedataField) prop).getBaseEntityId());
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                names.add(captions.getOrDefault(field.trim(), field.trim()));
            }
        }
        return String.join(",", names);
    }

    /** Item-class type field to the item-class fields that depend on it. */
    public static Map<String, Set<String>> itemClassTypePropMapProps(String entityId) {
        Map<String, Set<String>> result = new HashMap<>();
        itemClassPropMapTypes(entityId).forEach((prop, typeProp) ->
                result.computeIfAbsent(typeProp, key -> new LinkedHashSet<>()).add(prop));
        return result;
    }

    /** Item-class field to its type field. */
    public static Map<String, String> itemClassPropMapTypes(String entityId) {
        Map<String, String> result = new HashMap<>();
        for (IDataEntityProperty prop : Meta.entityType(entityId).getAllFields().values()) {
            if (prop instanceof ItemClassProp && ((ItemClassProp) prop).getTypePropName() != null) {
                result.put(prop.getName(), ((ItemClassProp) prop).getTypePropName());
            }
        }
        return result;
    }

    /**
     * Fields referenced by the default-value formulas ("$dynamicFlag_" values) maintained on the
     * template view: the tree rows' "defvalprop" of the view and its parent, and the custom
     * default rows' "deffieldvalprop".
     */
    public static Set<String> getFormulaRelFieldNumbers(String entityId, IFormView view) {
        Set<String> fields = new LinkedHashSet<>();
        for (IFormView current = view; current != null; current = current.getParentView()) {
            collectFormulaFields(entityId, current.getModel(), "tpltreeentryentity", "defvalprop", fields);
            collectFormulaFields(entityId, current.getModel(), "treeentryentity", "defvalprop", fields);
            collectFormulaFields(entityId, current.getModel(), "cusfieldentryentity", "deffieldvalprop", fields);
            if (current == current.getParentView()) {
                break;
            }
        }
        return fields;
    }

    private static void collectFormulaFields(String entityId, IDataModel model, String entryKey, String valueKey,
            Set<String> fields) {
        if (model == null || model.getProperty(entryKey) == null) {
            return;
        }
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            if (!row.containsProperty(valueKey)) {
                return;
            }
            String value = row.getString(valueKey);
            if (value != null && value.contains(DYNAMIC_FLAG)) {
                fields.addAll(getFormulaRelFieldNumbers(entityId, value.replace(DYNAMIC_FLAG, "")));
            }
        }
    }

    /**
     * Fields referenced by the given default-value formula: each "$field$", "$entry.field$" or
     * "$entry.field.number$"-like placeholder names a field of the entity.
     */
    public static Set<String> getFormulaRelFieldNumbers(String entityId, String formula) {
        Set<String> fields = new LinkedHashSet<>();
        if (formula == null) {
            return fields;
        }
        Map<String, IDataEntityProperty> allFields = Meta.entityType(entityId).getAllFields();
        Matcher matcher = PLACEHOLDER.matcher(formula.replace(DYNAMIC_FLAG, ""));
        while (matcher.find()) {
            for (String part : matcher.group(1).split("\\.")) {
                if (allFields.containsKey(part)) {
                    fields.add(part);
                    break;
                }
            }
        }
        return fields;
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
     * counter "_1", "_2", ... kept within 31 characters (plain characters, so that the name can
     * stand unquoted in a formula such as a list validation's source).
     */
    public static String checkSheetRepeatName(String name, String originName, int index, Workbook wb) {
        String candidate = name;
        int counter = index;
        while (wb.getSheet(candidate) != null) {
            counter++;
            String suffix = "_" + counter;
            String base = originName;
            if (base.length() + suffix.length() > MAX_SHEET_NAME_LENGTH) {
                base = base.substring(0, MAX_SHEET_NAME_LENGTH - suffix.length());
            }
            candidate = base + suffix;
        }
        return candidate;
    }
}

// Stand-in engine: the in-memory data store, one table of rows per entity number.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * Rows are kept in the shape of the seed files: plain values, a base-data field as the referenced
 * id, a multi-select base-data field as a list of ids, an entry as a list of row maps, a
 * multi-language text as {lang: text}. A load builds fresh DynamicObjects over the entity's type
 * (referenced base data resolved to copies of their rows), so a caller's change reaches the store
 * only through save. A table is seeded on first use from data/&lt;entity&gt;.json on the classpath,
 * or from &lt;dir&gt;/&lt;entity&gt;.json when a data folder is in use (that file, written back after
 * every save and delete, holds the entity's whole state). bos_entityobject also lists every entity
 * whose metadata ships. All access is serialized on one lock.
 */
public final class Store {

    private static final Object LOCK = new Object();
    private static final Map<String, Table> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static final int REF_DEPTH = 3;
    private static final String ENTITY_OBJECT = "bos_entityobject";
    private static File dataDir;
    private static List<String> catalog;

    private Store() {
    }

    private static final class Table {
        private final MainEntityType type;
        private final LinkedHashMap<String, Map<String, Object>> rows = new LinkedHashMap<>();

        private Table(MainEntityType type) {
            this.type = type;
        }
    }

    // ---------------------------------------------------------------- public API

    public static long newId() {
        return IDS.getAndIncrement();
    }

    /** Seeds tables from the folder from now on and writes saved entities back there. */
    public static void useDataDir(File dir) {
        synchronized (LOCK) {
            dataDir = dir;
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Cannot create the data folder " + dir);
            }
            TABLES.clear();
        }
    }

    /** A new object of the entity with empty field values and id 0. */
    public static DynamicObject newObject(String entity) {
        synchronized (LOCK) {
            DynamicObject obj = toObject(table(entity).type, Collections.emptyMap(), 0, new HashMap<>());
            obj.getDataEntityState().setFromDatabase(false);
            return obj;
        }
    }

    /** Copies of the rows that meet every filter (null or empty filters: all rows), in store order. */
    public static DynamicObject[] query(String entity, QFilter... filters) {
        synchronized (LOCK) {
            Table t = table(entity);
            Map<String, DynamicObject> memo = new HashMap<>();
            List<DynamicObject> result = new ArrayList<>();
            for (Map<String, Object> rec : t.rows.values()) {
                DynamicObject obj = toObject(t.type, rec, 0, memo);
                if (Filters.matchesAll(obj, filters)) {
                    result.add(obj);
                }
            }
            return result.toArray(new DynamicObject[0]);
        }
    }

    /** A copy of the row with this primary key, or null. */
    public static DynamicObject load(String entity, Object pk) {
        synchronized (LOCK) {
            Table t = table(entity);
            Map<String, Object> rec = t.rows.get(key(pk));
            return rec == null ? null : toObject(t.type, rec, 0, new HashMap<>());
        }
    }

    /** A copy of the row over the given type (of the entity named by the type, or a part of it), or null. */
    public static DynamicObject load(DynamicObjectType type, Object pk) {
        synchronized (LOCK) {
            Map<String, Object> rec = table(type.getName()).rows.get(key(pk));
            return rec == null ? null : toObject(type, rec, 0, new HashMap<>());
        }
    }

    /**
     * Stores the objects (entity = the object's type name): new ones and new entry rows get ids
     * from newId(), set on the given objects, which are returned.
     */
    public static DynamicObject[] save(DynamicObject... objs) {
        synchronized (LOCK) {
            Map<String, Table> touched = new LinkedHashMap<>();
            for (DynamicObject obj : objs) {
                if (obj == null) {
                    continue;
                }
                String entity = obj.getDataEntityType().getName();
                Table t = table(entity);
                Object id = ensureId(obj);
                Map<String, Object> old = t.rows.get(key(id));
                Map<String, Object> rec = fromObject(t.type, obj, old);
                t.rows.put(key(id), rec);
                markSaved(obj);
                touched.put(entity, t);
            }
            touched.forEach(Store::writeBack);
            return objs;
        }
    }

    public static void delete(String entity, Object... pks) {
        synchronized (LOCK) {
            Table t = table(entity);
            boolean changed = false;
            for (Object pk : pks == null ? new Object[0] : pks) {
                changed |= t.rows.remove(key(pk)) != null;
            }
            if (changed) {
                writeBack(entity, t);
            }
        }
    }

    public static boolean matches(DynamicObject obj, QFilter filter) {
        return Filters.matches(obj, filter);
    }

    /**
     * A flat query: one object per row with one property per selected field ("a.b", "a.b alias",
     * "a.b as alias"), base data given by id and multi-language text by the current language. A
     * field inside an entry gives one row per entry row. orderBy: "field [asc|desc], ...".
     */
    public static DynamicObjectCollection select(String entity, String selectFields, QFilter[] filters, String orderBy) {
        synchronized (LOCK) {
            Table t = table(entity);
            List<DynamicObject> objs = new ArrayList<>();
            // Filtering and ordering run in memory: query builds a copy of every row of the table
            // before testing the filters, then sort orders the copies by the first value of each
            // path. The platform hands filters and order to its database instead.
            Collections.addAll(objs, query(entity, filters));
            sort(objs, orderBy);
            List<String[]> cols = columns(t.type, selectFields);
            DynamicObjectType flat = new DynamicObjectType(entity);
            for (String[] col : cols) {
                DynamicSimpleProperty p = new DynamicSimpleProperty(col[1]);
                flat.registerProperty(p);
                if ("id".equals(col[1])) {
                    flat.setPrimaryKey(p);
                }
            }
            String entryKey = null;
            for (String[] col : cols) {
                int dot = col[0].indexOf('.');
                IDataEntityProperty head = t.type.getProperties().get(dot > 0 ? col[0].substring(0, dot) : col[0]);
                if (dot > 0 && isEntry(head)) {
                    entryKey = head.getName();
                    break;
                }
            }
            DynamicObjectCollection result = new DynamicObjectCollection(flat, null);
            for (DynamicObject obj : objs) {
                List<DynamicObject> entryRows = new ArrayList<>();
                if (entryKey != null) {
                    entryRows.addAll(obj.getDynamicObjectCollection(entryKey));
                }
                if (entryRows.isEmpty()) {
                    entryRows.add(null);
                }
                for (DynamicObject entryRow : entryRows) {
                    DynamicObject row = new DynamicObject(flat);
                    for (String[] col : cols) {
                        boolean inEntry = entryKey != null && col[0].startsWith(entryKey + ".");
                        Object v = null;
                        if (!inEntry || entryRow != null) {
                            List<Object> found = new ArrayList<>();
                            Filters.collect(inEntry ? entryRow : obj, inEntry ? col[0].substring(entryKey.length() + 1) : col[0], found);
                            v = found.isEmpty() ? null : plain(found.get(0));
                        }
                        row.set(col[1], v);
                    }
                    row.getDataEntityState().setFromDatabase(true);
                    result.add(row);
                }
            }
            return result;
        }
    }

    /** The entity whose metadata names this table (top level or an entry), and the entry key (null for top level). */
    public static String[] entityOfTable(String table) {
        for (String number : catalog()) {
            JSONObject json = Meta.json(number);
            if (json == null) {
                continue;
            }
            if (table.equalsIgnoreCase(json.getString("table"))) {
                return new String[]{number, null};
            }
            for (JSONObject entry : Meta.entries(number)) {
                if (table.equalsIgnoreCase(entry.getString("table"))) {
                    return new String[]{number, entry.getString("key")};
                }
            }
        }
        return null;
    }

    /** Replaces referenced base data held by id (or by a bare object) with copies of their rows. */
    public static void fillReferences(DynamicObject obj) {
        synchronized (LOCK) {
            fill(obj, new HashMap<>());
        }
    }

    // ---------------------------------------------------------------- tables and seeding

    private static Table table(String entity) {
        if (entity == null) {
            throw new IllegalArgumentException("No entity given");
        }
        Table t = TABLES.get(entity);
        if (t == null) {
            MainEntityType type = Meta.entityType(entity);
            prepare(type);
            t = new Table(type);
            TABLES.put(entity, t);
            for (Object item : seed(entity)) {
                Map<String, Object> rec = record(type, (JSONObject) item);
                t.rows.put(key(rec.get(pkName(type))), rec);
            }
            if (ENTITY_OBJECT.equals(entity)) {
                addEntityObjects(t);
            }
        }
        return t;
    }

    private static JSONArray seed(String entity) {
        String text = null;
        try {
            File file = dataDir == null ? null : new File(dataDir, entity + ".json");
            if (file != null && file.isFile()) {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = Store.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
                    if (in != null) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the data of " + entity, e);
        }
        JSONArray array = text == null || text.trim().isEmpty() ? null : JSON.parseArray(text);
        return array == null ? new JSONArray() : array;
    }

    private static void addEntityObjects(Table t) {
        for (String number : catalog()) {
            JSONObject json = Meta.json(number);
            if (json == null || "list".equals(json.getString("type")) || t.rows.containsKey(number)) {
                continue;
            }
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("id", number);
            if (t.type.getProperties().containsKey("number")) {
                rec.put("number", number);
            }
            if (t.type.getProperties().containsKey("name")) {
                Map<String, String> name = new LinkedHashMap<>();
                name.put(currentLang(), json.getString("name"));
                rec.put("name", name);
            }
            t.rows.put(number, rec);
        }
    }

    /** Numbers of all metadata files on the classpath. */
    static synchronized List<String> catalog() {
        if (catalog == null) {
            TreeSet<String> numbers = new TreeSet<>();
            try {
                Enumeration<URL> urls = Store.class.getClassLoader().getResources("metadata");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if ("file".equals(url.getProtocol())) {
                        File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                        for (File f : files == null ? new File[0] : files) {
                            numbers.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    } else if ("jar".equals(url.getProtocol())) {
                        JarURLConnection conn = (JarURLConnection) url.openConnection();
                        conn.setUseCaches(false);
                        try (JarFile jar = conn.getJarFile()) {
                            Enumeration<JarEntry> entries = jar.entries();
                            while (entries.hasMoreElements()) {
                                String name = entries.nextElement().getName();
                                if (name.startsWith("metadata/") && name.endsWith(".json") && name.indexOf('/', 9) < 0) {
                                    numbers.add(name.substring(9, name.length() - 5));
                                }
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot list the metadata", e);
            }
            catalog = new ArrayList<>(numbers);
        }
        return catalog;
    }

    private static void writeBack(String entity, Table t) {
        // With no data folder set, a save or delete changes only memory, so every table starts
        // again from its seed file in each new run, whereas the platform keeps saved data in its
        // database.
        if (dataDir == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Map<String, Object> rec : t.rows.values()) {
            array.add(encode(t.type, rec));
        }
        File file = new File(dataDir, entity + ".json");
        try {
            Files.write(file.toPath(), JSON.toJSONString(array, SerializerFeature.PrettyFormat,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    // ---------------------------------------------------------------- records <-> objects

    /** A seed object (or written-back object) as a record over the type. */
    private static Map<String, Object> record(DynamicObjectType type, JSONObject json) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            if (!json.containsKey(name)) {
                continue;
            }
            Object raw = json.get(name);
            if (isEntry(prop)) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                List<Map<String, Object>> rows = new ArrayList<>();
                JSONArray array = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
                for (int i = 0; i < array.size(); i++) {
                    Map<String, Object> row = record(itemType, array.getJSONObject(i));
                    if (row.get("seq") == null && itemType.getProperties().containsKey("seq")) {
                        row.put("seq", i + 1);
                    }
                    rows.add(row);
                }
                rec.put(name, rows);
            } else if (prop instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (Object item : Filters.items(raw)) {
                    Object id = refId(item);
                    if (id != null) {
                        ids.add(id);
                    }
                }
                rec.put(name, ids);
            } else if (prop instanceof DynamicComplexProperty) {
                rec.put(name, refId(raw));
            } else {
                rec.put(name, canonical(prop, raw));
            }
        }
        String pk = pkName(type);
        if (canonicalId(rec.get(pk)) == null) {
            rec.put(pk, newId());
        } else {
            rec.put(pk, canonicalId(rec.get(pk)));
            bump(rec.get(pk));
        }
        return rec;
    }

    private static Object refId(Object raw) {
        if (raw instanceof Map) {
            raw = ((Map<?, ?>) raw).get("id");
        }
        return canonicalId(raw);
    }

    private static void bump(Object id) {
        if (id instanceof Long) {
            long next = (Long) id + 1;
            IDS.accumulateAndGet(next, Math::max);
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> rec, int depth,
            Map<String, DynamicObject> memo) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            Object v = rec.get(name);
            if (isEntry(prop)) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(name);
                if (v instanceof List) {
                    for (Object row : (List<?>) v) {
                        coll.add(toObject(itemType, castMap(row), depth, memo));
                    }
                }
            } else if (prop instanceof MulBasedataProp) {
                MulBasedataProp mul = (MulBasedataProp) prop;
                prepareMul(mul);
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(name);
                if (v instanceof List) {
                    for (Object id : (List<?>) v) {
                        DynamicObject item = new DynamicObject(mul.getItemType());
                        item.set(mulRefName(item), ref(mul.getBaseEntityId(), mul.getComplexType(), id, depth, memo));
                        coll.add(item);
                    }
                }
            } else if (prop instanceof DynamicComplexProperty) {
                obj.set(name, ref(refEntity(prop), ((DynamicComplexProperty) prop).getComplexType(), v, depth, memo));
            } else {
                obj.set(name, v == null ? emptyValue(prop) : copyValue(v));
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object row) {
        return row instanceof Map ? (Map<String, Object>) row : Collections.emptyMap();
    }

    private static DynamicObject ref(String entity, DynamicObjectType type, Object id, int depth,
            Map<String, DynamicObject> memo) {
        id = canonicalId(id);
        if (id == null) {
            return null;
        }
        String memoKey = entity + "#" + key(id);
        DynamicObject known = memo.get(memoKey);
        if (known != null) {
            return known;
        }
        Map<String, Object> rec = null;
        if (entity != null && Meta.exists(entity)) {
            Table t = table(entity);
            rec = t.rows.get(key(id));
            if (type == null) {
                type = t.type;
            }
        }
        if (type == null) {
            return null;
        }
        DynamicObject obj;
        if (rec == null || depth >= REF_DEPTH) {
            // a row that is gone (or lies too deep) keeps its id only
            obj = new DynamicObject(type);
            obj.set(pkName(type), id);
        } else {
            obj = toObject(type, rec, depth + 1, memo);
        }
        memo.put(memoKey, obj);
        return obj;
    }

    private static String refEntity(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null) {
            return ((BasedataProp) prop).getBaseEntityId();
        }
        if (prop instanceof RefBillProp && ((RefBillProp) prop).getBillEntityId() != null) {
            return ((RefBillProp) prop).getBillEntityId();
        }
        DynamicObjectType type = ((DynamicComplexProperty) prop).getComplexType();
        return type == null ? null : type.getName();
    }

    /** The object as a record over the store's type; a property the object lacks keeps its old value. */
    private static Map<String, Object> fromObject(DynamicObjectType type, DynamicObject obj, Map<String, Object> old) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            if (!obj.containsProperty(name)) {
                if (old != null && old.containsKey(name)) {
                    rec.put(name, old.get(name));
                }
                continue;
            }
            Object v = obj.get(name);
            if (isEntry(prop)) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                List<Map<String, Object>> rows = new ArrayList<>();
                if (v instanceof DynamicObjectCollection) {
                    int i = 0;
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        i++;
                        ensureId(row);
                        if (row.containsProperty("seq") && row.getLong("seq") == 0) {
                            row.set("seq", i);
                        }
                        rows.add(fromObject(itemType, row, null));
                    }
                }
                rec.put(name, rows);
            } else if (prop instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject item : (DynamicObjectCollection) v) {
                        Object id = canonicalId(mulRefValue(item));
                        if (id != null) {
                            ids.add(id);
                        }
                    }
                }
                rec.put(name, ids);
            } else if (prop instanceof DynamicComplexProperty) {
                rec.put(name, canonicalId(v));
            } else {
                rec.put(name, canonical(prop, v));
            }
        }
        return rec;
    }

    /** The id of the object, a new one (set on it) when it has none. */
    private static Object ensureId(DynamicObject obj) {
        String pk = pkName(obj.getDynamicObjectType());
        Object id = obj.containsProperty(pk) ? canonicalId(obj.get(pk)) : null;
        if (id == null) {
            id = newId();
            if (obj.containsProperty(pk)) {
                obj.set(pk, id);
            }
        }
        return id;
    }

    private static void markSaved(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            if (isEntry(prop)) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    markSaved(row);
                }
            }
        }
    }

    private static void fill(DynamicObject obj, Map<String, DynamicObject> memo) {
        if (obj == null) {
            return;
        }
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (isEntry(prop)) {
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    fill(row, memo);
                }
            } else if (prop instanceof MulBasedataProp) {
                MulBasedataProp mul = (MulBasedataProp) prop;
                prepareMul(mul);
                for (DynamicObject item : obj.getDynamicObjectCollection(name)) {
                    Object id = canonicalId(mulRefValue(item));
                    DynamicObject loaded = ref(mul.getBaseEntityId(), mul.getComplexType(), id, 0, memo);
                    if (loaded != null && mulRefName(item) != null) {
                        item.set(mulRefName(item), loaded);
                    }
                }
            } else if (prop instanceof DynamicComplexProperty) {
                Object v = obj.get(name);
                DynamicObject loaded = ref(refEntity(prop), ((DynamicComplexProperty) prop).getComplexType(), v, 0, memo);
                if (loaded != null) {
                    obj.set(name, loaded);
                }
            }
        }
    }

    private static JSONObject encode(DynamicObjectType type, Map<String, Object> rec) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            Object v = rec.get(name);
            if (v == null || v instanceof String && ((String) v).isEmpty() || v instanceof Map && ((Map<?, ?>) v).isEmpty()) {
                continue;
            }
            if (isEntry(prop)) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                JSONArray rows = new JSONArray();
                for (Object row : (List<?>) v) {
                    rows.add(encode(itemType, castMap(row)));
                }
                json.put(name, rows);
            } else if (v instanceof List) {
                json.put(name, new JSONArray(new ArrayList<>((List<?>) v)));
            } else if (v instanceof Map) {
                json.put(name, new JSONObject(new LinkedHashMap<>(castMap(v))));
            } else if (v instanceof Date) {
                json.put(name, formatDate((Date) v, prop instanceof DateProp));
            } else {
                json.put(name, v);
            }
        }
        return json;
    }

    // ---------------------------------------------------------------- values

    /** The value of an empty field, as a loaded row holds it. */
    public static Object emptyValue(IDataEntityProperty prop) {
        if (prop instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        if (prop instanceof IntegerProp) {
            return 0;
        }
        if (prop instanceof LongProp || prop instanceof BigIntProp) {
            return 0L;
        }
        if (prop instanceof DecimalProp) {
            return java.math.BigDecimal.ZERO;
        }
        if (prop instanceof MuliLangTextProp) {
            return new OrmLocaleValue();
        }
        if (prop instanceof TextProp || prop instanceof ComboProp) {
            return "";
        }
        return null;
    }

    private static Object canonical(IDataEntityProperty prop, Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Map) {
            Map<String, String> text = new LinkedHashMap<>();
            ((Map<?, ?>) raw).forEach((k, val) -> text.put(String.valueOf(k), val == null ? null : val.toString()));
            return text;
        }
        if (raw instanceof DynamicObject) {
            return canonicalId(raw);
        }
        if (prop instanceof MuliLangTextProp) {
            Map<String, String> text = new LinkedHashMap<>();
            text.put(currentLang(), raw.toString());
            return text;
        }
        if (prop instanceof BooleanProp) {
            if (raw instanceof Boolean) {
                return raw;
            }
            String s = raw.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (prop instanceof IntegerProp) {
            java.math.BigDecimal d = Filters.decimal(raw);
            return d == null ? raw : (Object) d.intValue();
        }
        if (prop instanceof LongProp || prop instanceof BigIntProp) {
            Object id = canonicalId(raw);
            return id == null ? 0L : id;
        }
        if (prop instanceof DecimalProp) {
            java.math.BigDecimal d = Filters.decimal(raw);
            return d == null ? raw : d;
        }
        if (prop instanceof DateTimeProp) {
            if (raw instanceof Date) {
                return new Date(((Date) raw).getTime());
            }
            if (raw instanceof Number) {
                return new Date(((Number) raw).longValue());
            }
            Date d = parseDate(raw.toString());
            return d == null ? null : d;
        }
        if (prop instanceof TextProp || prop instanceof ComboProp) {
            return raw instanceof java.math.BigDecimal ? ((java.math.BigDecimal) raw).toPlainString() : raw.toString();
        }
        if (raw instanceof Date) {
            return new Date(((Date) raw).getTime());
        }
        return raw;
    }

    private static Object copyValue(Object v) {
        if (v instanceof Map) {
            OrmLocaleValue text = new OrmLocaleValue();
            castMap(v).forEach((lang, val) -> text.put(lang, val == null ? null : val.toString()));
            return text;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** An id as stored: a Long for whole numbers (also given as text), else the text; null for 0 or empty. */
    static Object canonicalId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            long l = ((Number) id).longValue();
            return l == 0 ? null : (Object) l;
        }
        String s = id.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d{1,18}")) {
            long l = Long.parseLong(s);
            return l == 0 ? null : (Object) l;
        }
        return s;
    }

    private static String key(Object id) {
        Object c = canonicalId(id);
        return c == null ? null : c.toString();
    }

    static String currentLang() {
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
        return rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
    }

    /** A date from text: yyyy-MM-dd[ HH:mm[:ss]], with 'T' or '/' allowed; null when it is none. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim().replace('T', ' ').replace('/', '-');
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            if (s.length() == pattern.length() || pattern.length() == 23 && s.length() > 19) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    private static String formatDate(Date d, boolean dateOnly) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
        return new SimpleDateFormat(dateOnly || midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(d);
    }

    // ---------------------------------------------------------------- types

    private static boolean isEntry(IDataEntityProperty prop) {
        return prop instanceof DynamicCollectionProperty && !(prop instanceof MulBasedataProp);
    }

    private static String pkName(DynamicObjectType type) {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? "id" : pk.getName();
    }

    /** Gives every multi-select base-data field of the type (and its entries) its row type. */
    private static void prepare(DynamicObjectType type) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof MulBasedataProp) {
                prepareMul((MulBasedataProp) prop);
            } else if (isEntry(prop) && ((DynamicCollectionProperty) prop).getItemType() != null) {
                prepare(((DynamicCollectionProperty) prop).getItemType());
            }
        }
    }

    /** A multi-select row: "pkid", then the selected object "fbasedataid" (index 1). */
    public static void prepareMul(MulBasedataProp mul) {
        if (mul.getItemType() != null) {
            return;
        }
        DynamicObjectType itemType = new DynamicObjectType(mul.getName());
        LongProp pk = new LongProp();
        pk.setName("pkid");
        itemType.registerProperty(pk);
        itemType.setPrimaryKey(pk);
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(mul.getBaseEntityId());
        ref.setComplexType(mul.getComplexType());
        itemType.registerProperty(ref);
        mul.setItemType(itemType);
        mul.setRefBaseProp(ref);
    }

    private static String mulRefName(DynamicObject item) {
        if (item.containsProperty("fbasedataid")) {
            return "fbasedataid";
        }
        return item.getDynamicObjectType().getProperties().size() > 1 ? item.getDynamicObjectType().getProperties().get(1).getName() : null;
    }

    private static Object mulRefValue(DynamicObject item) {
        String name = mulRefName(item);
        return name == null ? null : item.get(name);
    }

    /** The selected object of a multi-select row, or null. */
    static DynamicObject mulRef(DynamicObject item) {
        Object v = mulRefValue(item);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    private static List<String[]> columns(DynamicObjectType type, String selectFields) {
        List<String[]> cols = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (!(prop instanceof DynamicCollectionProperty)) {
                    cols.add(new String[]{prop.getName(), prop.getName()});
                }
            }
            return cols;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
                cols.add(new String[]{parts[0], parts[2]});
            } else if (parts.length == 2) {
                cols.add(new String[]{parts[0], parts[1]});
            } else {
                cols.add(new String[]{parts[0], parts[0]});
            }
        }
        return cols;
    }

    private static void sort(List<DynamicObject> objs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String field = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> c = (a, b) -> Filters.compare(first(a, field), first(b, field));
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            objs.sort(order);
        }
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> found = new ArrayList<>();
        Filters.collect(obj, path, found);
        return found.isEmpty() ? null : plain(found.get(0));
    }
}

// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel, written from this project's calls.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import standin.Store;

/**
 * Base of the form data models: the values of one data entity (header fields and entry rows) over
 * the form's entity type. A field key is looked up in the header first, then in the entries; a key
 * the type does not know throws. Setting a value converts it to the field's kind (a base data field
 * takes the object or its primary key, which is loaded from the store) and, outside
 * beginInit/endInit, reports the change to the listener the view gave. Tree entry rows carry their
 * parent row's id in "pid"; children follow their parent. "seq" stays the 1-based row position.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private Consumer<PropertyChangedArgs> changeListener;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel() {
    }

    /** A model over the type; the listener receives the value changes made outside beginInit/endInit. */
    protected AbstractFormDataModel(MainEntityType entityType, Consumer<PropertyChangedArgs> changeListener) {
        this.entityType = entityType;
        this.changeListener = changeListener;
    }

    /** Starts a new data entity of the model's type, its fields at their empty values. */
    public DynamicObject createNewData() {
        DynamicObject data = new DynamicObject(entityType);
        fillDefaults(data);
        this.dataEntity = data;
        currentRows.clear();
        return data;
    }

    /** Makes the loaded object the model's data entity (and its type the model's type). */
    public void setDataEntity(DynamicObject data) {
        this.dataEntity = data;
        if (data.getDynamicObjectType() instanceof MainEntityType) {
            this.entityType = (MainEntityType) data.getDynamicObjectType();
        }
        currentRows.clear();
    }

    // ---- values

    @Override
    public Object getValue(String key) {
        EntityType owner = owner(key);
        if (isHeader(owner)) {
            return dataEntity.get(key);
        }
        int row = getEntryCurrentRowIndex(owner.getName());
        return row < 0 ? null : getEntryEntity(owner.getName()).get(row).get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        EntityType owner = owner(key);
        if (isHeader(owner)) {
            return dataEntity.get(key);
        }
        return getEntryEntity(owner.getName()).get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntityType owner = owner(key);
        setValue(key, value, isHeader(owner) ? 0 : getEntryCurrentRowIndex(owner.getName()));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        EntityType owner = owner(key);
        DynamicObject target = isHeader(owner) ? dataEntity : getEntryEntity(owner.getName()).get(rowIndex);
        IDataEntityProperty prop = owner.getProperties().get(key);
        Object old = target.get(key);
        Object newValue = convert(prop, value, target);
        target.set(key, newValue);
        if (initDepth == 0 && changeListener != null && !same(old, newValue)) {
            changeListener.accept(new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(isHeader(owner) ? 0 : rowIndex, newValue, old)}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The data entity with all its entries (they are always loaded here). */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    /** The property of a header field, an entry field or an entry, or null. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        for (EntityType type : entityType.getAllEntities().values()) {
            IDataEntityProperty p = type.getProperties().get(key);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    // ---- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType entry = entryType(entryKey);
        IDataEntityType parent = entry.getParent();
        if (parent == null || isHeader(parent)) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent.getName());
        int row = getEntryCurrentRowIndex(parent.getName());
        if (row < 0 || row >= parentRows.size()) {
            return new DynamicObjectCollection(entry, null);
        }
        return parentRows.get(row).getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The focused row: the last row created or selected, else the first row; -1 without rows. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row != null && row >= 0 && row < size) {
            return row;
        }
        return size > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    /** All rows: the stand-in grid has no filter. */
    @Override
    public int getFilterEntryRowCount(String entryKey) {
        return getEntryRowCount(entryKey);
    }

    @Override
    public DynamicObject[] getFilterEntryRows(String entryKey, int start, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int from = Math.max(0, start);
        int to = Math.min(rows.size(), from + Math.max(0, count));
        return rows.subList(Math.min(from, to), to).toArray(new DynamicObject[0]);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return insert(entryKey, rows, rows.size(), newRow(rows));
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return insert(entryKey, rows, rows.size(), prepare(rowData));
    }

    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.max(0, Math.min(rowIndex, rows.size()));
        return insert(entryKey, rows, index, prepare(rowData));
    }

    /** A new row under the given row (a child row of a tree entry), after that row's last descendant. */
    @Override
    public int insertEntryRow(String entryKey, int parentRowIndex) {
        return batchInsertEntryRow(entryKey, parentRowIndex, 1)[0];
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int parentRowIndex, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject parent = rows.get(parentRowIndex);
        int at = subtreeEnd(rows, parentRowIndex) + 1;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = newRow(rows);
            if (row.containsProperty("pid")) {
                row.set("pid", parent.getPkValue());
            }
            result[i] = insert(entryKey, rows, at + i, row);
        }
        return result;
    }

    /** Adds several rows at once: one row per value row, the values set by field key. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        List<Object[]> values = valueSetter.getRows();
        int[] result = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            int row = createNewEntryRow(entryKey);
            Object[] cells = values.get(i);
            for (int c = 0; c < valueSetter.getFields().size() && c < cells.length; c++) {
                setValue(valueSetter.getFields().get(c), cells[c], row);
            }
            result[i] = row;
        }
        return result;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(rowIndex);
        renumber(rows);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (i == sorted.length - 1 || sorted[i] != sorted[i + 1]) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** Moves each row (with its child rows) above its previous sibling. */
    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int row : sorted) {
            int sibling = previousSibling(rows, row);
            if (sibling >= 0) {
                moveBlock(rows, row, subtreeEnd(rows, row), sibling);
                currentRows.put(entryKey, sibling);
            }
        }
        renumber(rows);
    }

    /** Moves each row (with its child rows) below its next sibling. */
    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int row = sorted[i];
            int next = subtreeEnd(rows, row) + 1;
            if (next < rows.size() && Objects.equals(pid(rows.get(next)), pid(rows.get(row)))) {
                int nextEnd = subtreeEnd(rows, next);
                moveBlock(rows, next, nextEnd, row);
                currentRows.put(entryKey, row + nextEnd - next + 1);
            }
        }
        renumber(rows);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** The data are held here directly, so there is no separate cache to refresh. */
    @Override
    public void updateCache() {
        // nothing to do
    }

    /** Makes the given rows the rows of their entry (when they are not that entry's live collection). */
    @Override
    public void updateEntryCache(DynamicObjectCollection entryData) {
        if (entryData == null || entryData.getDynamicObjectType() == null) {
            return;
        }
        String entryKey = entryData.getDynamicObjectType().getName();
        if (!entityType.getAllEntities().containsKey(entryKey) || isHeader(entryType(entryKey))) {
            return;
        }
        DynamicObjectCollection live = getEntryEntity(entryKey);
        if (live != entryData) {
            List<DynamicObject> copy = new ArrayList<>(entryData);
            live.clear();
            live.addAll(copy);
        }
        renumber(live);
    }

    // ---- helpers

    private boolean isHeader(IDataEntityType type) {
        return type == entityType || (type != null && Objects.equals(type.getName(), entityType.getName()));
    }

    /** The type (header or entry) that has a field of this key; header first. */
    private EntityType owner(String key) {
        for (EntityType type : entityType.getAllEntities().values()) {
            IDataEntityProperty p = type.getProperties().get(key);
            if (p != null && !(p instanceof EntryProp)) {
                return type;
            }
        }
        throw new IllegalArgumentException("The form " + entityType.getName() + " has no field " + key);
    }

    private EntityType entryType(String entryKey) {
        EntityType type = entityType.getAllEntities().get(entryKey);
        if (type == null) {
            throw new IllegalArgumentException("The form " + entityType.getName() + " has no entry " + entryKey);
        }
        return type;
    }

    private int insert(String entryKey, DynamicObjectCollection rows, int index, DynamicObject row) {
        rows.add(index, row);
        renumber(rows);
        currentRows.put(entryKey, index);
        return index;
    }

    private static DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        fillDefaults(row);
        row.set(pkName(row), Store.newId());
        return row;
    }

    /** A given row keeps its id; one without an id gets a new one, and its empty fields their empty values. */
    private static DynamicObject prepare(DynamicObject row) {
        fillDefaults(row);
        Object pk = row.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            row.set(pkName(row), Store.newId());
        }
        return row;
    }

    private static String pkName(DynamicObject row) {
        return row.getDynamicObjectType().getPrimaryKey() == null ? "id"
                : row.getDynamicObjectType().getPrimaryKey().getName();
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    private static Object pid(DynamicObject row) {
        if (!row.containsProperty("pid")) {
            return null;
        }
        Object pid = row.get("pid");
        return pid instanceof Number ? ((Number) pid).longValue() : pid;
    }

    private static Object id(DynamicObject row) {
        Object id = row.getPkValue();
        return id instanceof Number ? ((Number) id).longValue() : id;
    }

    /** The index of the last row of the row's subtree (the row itself outside tree entries). */
    private static int subtreeEnd(DynamicObjectCollection rows, int index) {
        if (!rows.get(index).containsProperty("pid")) {
            return index;
        }
        Set<Object> ids = new HashSet<>();
        ids.add(id(rows.get(index)));
        int end = index;
        for (int i = index + 1; i < rows.size() && ids.contains(pid(rows.get(i))); i++) {
            ids.add(id(rows.get(i)));
            end = i;
        }
        return end;
    }

    private static int previousSibling(DynamicObjectCollection rows, int index) {
        if (index <= 0) {
            return -1;
        }
        if (!rows.get(index).containsProperty("pid")) {
            return index - 1;
        }
        Object pid = pid(rows.get(index));
        for (int i = index - 1; i >= 0; i--) {
            if (Objects.equals(pid(rows.get(i)), pid)) {
                return i;
            }
            if (Objects.equals(id(rows.get(i)), pid)) {
                return -1;
            }
        }
        return -1;
    }

    /** Moves rows from..to (inclusive) so that they start at index target (target before from). */
    private static void moveBlock(DynamicObjectCollection rows, int from, int to, int target) {
        List<DynamicObject> block = new ArrayList<>(rows.subList(from, to + 1));
        rows.subList(from, to + 1).clear();
        rows.addAll(target, block);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Sets the empty value of each simple field that has no value yet. */
    private static void fillDefaults(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty || p instanceof DynamicComplexProperty) {
                continue;
            }
            if (obj.get(p.getName()) == null) {
                Object value = emptyValue(p);
                if (value != null) {
                    obj.set(p.getName(), value);
                }
            }
        }
    }

    private static Object emptyValue(IDataEntityProperty p) {
        return Store.emptyValue(p);
    }

    /** The value converted to what the field holds. */
    private static Object convert(IDataEntityProperty prop, Object value, DynamicObject target) {
        if (prop instanceof MulBasedataProp) {
            return mulBasedata((MulBasedataProp) prop, value, target);
        }
        if (prop instanceof BasedataProp) {
            return basedata((BasedataProp) prop, value, target);
        }
        if (value == null || (value instanceof String && ((String) value).isEmpty() && !(prop instanceof TextProp)
                && !(prop instanceof ComboProp))) {
            return emptyValue(prop);
        }
        if (prop instanceof BooleanProp) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s) || "是".equals(s);
        }
        if (prop instanceof IntegerProp || prop instanceof TimeProp) {
            return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString().trim()).intValue();
        }
        if (prop instanceof LongProp || prop instanceof BigIntProp) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
        }
        if (prop instanceof DecimalProp) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        }
        if (prop instanceof DateTimeProp) {
            return date(value);
        }
        if (prop instanceof MuliLangTextProp) {
            OrmLocaleValue locale = new OrmLocaleValue();
            if (value instanceof Map) {
                ((Map<?, ?>) value).forEach((k, v) -> locale.put(String.valueOf(k), v == null ? null : v.toString()));
            } else {
                locale.setLocaleValue(value.toString());
            }
            return locale;
        }
        if (prop instanceof TextProp || prop instanceof ComboProp) {
            if (value instanceof ILocaleString) {
                return ((ILocaleString) value).getLocaleValue();
            }
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        return value;
    }

    private static Object date(Object value) {
        if (value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        Date parsed = Store.parseDate(value.toString());
        return parsed == null ? value : parsed;
    }

    private static boolean emptyKey(Object value) {
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
    }

    /** The referenced object: given, or loaded from the store by its primary key (null when absent). */
    private static DynamicObject basedata(BasedataProp prop, Object value, DynamicObject target) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (emptyKey(value)) {
            return null;
        }
        String entity = prop.getBaseEntityId();
        if (entity == null && prop instanceof ItemClassProp && ((ItemClassProp) prop).getTypePropName() != null) {
            entity = target.getString(((ItemClassProp) prop).getTypePropName());
        }
        if (entity == null || entity.isEmpty()) {
            return null;
        }
        return Store.load(entity, key(prop.getComplexType(), value));
    }

    private static Object key(DynamicObjectType type, Object value) {
        boolean longKey = type == null || type.getPrimaryKey() == null || type.getPrimaryKey() instanceof LongProp;
        if (longKey) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value.toString();
    }

    /** The selected items as rows of the field's collection, each holding its base data object. */
    private static DynamicObjectCollection mulBasedata(MulBasedataProp prop, Object value, DynamicObject target) {
        standin.Store.prepareMul(prop);
        DynamicObjectCollection result = prop.createCollection(target);
        String refName = prop.getRefBaseProp() != null ? prop.getRefBaseProp().getName()
                : prop.getItemType().getProperties().get(1).getName();
        Collection<?> items = value == null ? new ArrayList<>()
                : value instanceof Collection ? (Collection<?>) value
                : value.getClass().isArray() ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object item : items) {
            Object object = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty(refName)
                    && ((DynamicObject) item).getDynamicObjectType() == prop.getItemType()) {
                object = ((DynamicObject) item).get(refName);
            }
            if (!(object instanceof DynamicObject)) {
                object = emptyKey(object) ? null
                        : Store.load(prop.getBaseEntityId(), key(prop.getComplexType(), object));
            }
            if (object != null) {
                DynamicObject row = result.addNew();
                row.set(refName, object);
            }
        }
        return result;
    }
}

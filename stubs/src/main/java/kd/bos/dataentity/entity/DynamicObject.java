// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject, written from this project's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A data entity over a {@link DynamicObjectType}: one value per property name. Names may be paths
 * into a referenced object ("entity.number") or a language of a multi-language value ("name.zh_CN").
 * Reading or writing a name the type does not have throws.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop != null) {
            return valueOf(prop);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = type.getProperties().get(name.substring(0, dot));
            if (head != null) {
                Object v = valueOf(head);
                String rest = name.substring(dot + 1);
                if (v == null) {
                    return null;
                }
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).get(rest);
                }
                if (v instanceof ILocaleString) {
                    return ((ILocaleString) v).get(rest);
                }
            }
        }
        throw noProperty(name);
    }

    /** The value of the property at this index of the type's property collection. */
    public Object get(int index) {
        return valueOf(type.getProperties().get(index));
    }

    public void set(String name, Object value) {
        if (type.getProperties().containsKey(name)) {
            values.put(name, value);
            return;
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0 && type.getProperties().containsKey(name.substring(0, dot))) {
            Object v = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (v instanceof DynamicObject) {
                ((DynamicObject) v).set(rest, value);
                return;
            }
            if (v instanceof ILocaleString) {
                ((ILocaleString) v).put(rest, value == null ? null : value.toString());
                return;
            }
        }
        throw noProperty(name);
    }

    private Object valueOf(IDataEntityProperty prop) {
        Object v = values.get(prop.getName());
        if (v == null && prop instanceof DynamicCollectionProperty) {
            v = ((DynamicCollectionProperty) prop).createCollection(this);
            values.put(prop.getName(), v);
        }
        return v;
    }

    private IllegalArgumentException noProperty(String name) {
        return new IllegalArgumentException("The type " + type.getName() + " has no property " + name);
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    /** The value of the property at this index as text. */
    public String getString(int index) {
        return toStr(get(index));
    }

    private static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    /** The value of the property at this index as a long. */
    public long getLong(int index) {
        return toLong(get(index));
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The multi-language value of the property; a plain text or an empty value becomes one held by this object. */
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        OrmLocaleValue locale = new OrmLocaleValue();
        if (v != null) {
            locale.setLocaleValue(v.toString());
        }
        set(name, locale);
        return locale;
    }

    /** The value of the primary key property ("id" when the type names none). */
    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        String name = pk == null ? "id" : pk.getName();
        return containsProperty(name) ? get(name) : null;
    }
}

// Stand-in engine: the metadata registry, loading metadata/<number>.json from the classpath.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * Each form or entity is one JSON file: number, name, type (bill, base, form, list), fields,
 * entries (key, id, name, type entry/tree/subentry, table, fields, entries), controls, plugins and
 * operations, and pkType when the key is not a long. A field's type is the simple name of its
 * property class less "Prop" (Text, Combo, Basedata, MulBasedata, Decimal, Date, Boolean, ...);
 * text takes maxLength, decimals precision and scale. Types are built anew on every call, so a
 * caller that changes one changes only its own copy.
 */
public final class Meta {

    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final String[] PROP_PACKAGES = {"kd.bos.entity.property.", "kd.bos.ext.hr.metadata.prop."};

    private Meta() {
    }

    /** The raw metadata of a form or entity, or null when none ships. */
    public static JSONObject json(String number) {
        if (number == null) {
            return null;
        }
        return JSONS.computeIfAbsent(number, Meta::read);
    }

    public static boolean exists(String number) {
        return json(number) != null;
    }

    private static JSONObject read(String number) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null : JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + number + ".json", e);
        }
    }

    /** A freshly built type of the entity, with its entries and the base-data types it refers to. */
    public static MainEntityType entityType(String number) {
        return build(number, new HashMap<>());
    }

    private static MainEntityType build(String number, Map<String, MainEntityType> built) {
        MainEntityType known = built.get(number);
        if (known != null) {
            return known;
        }
        JSONObject json = json(number);
        if (json == null) {
            throw new IllegalArgumentException("No metadata for " + number);
        }
        MainEntityType type;
        if ("base".equals(json.getString("type"))) {
            BasedataEntityType base = new BasedataEntityType(number);
            base.setNumberProperty(json.getString("numberProperty") == null ? "number" : json.getString("numberProperty"));
            base.setNameProperty(json.getString("nameProperty") == null ? "name" : json.getString("nameProperty"));
            type = base;
        } else {
            type = new MainEntityType(number);
        }
        built.put(number, type);
        type.setDisplayName(new LocaleString(json.getString("name")));
        type.setAppId(json.getString("appId"));
        type.setMainOrg(json.getString("mainOrg"));
        fill(type, json, built);
        return type;
    }

    private static void fill(EntityType type, JSONObject json, Map<String, MainEntityType> built) {
        // The key is a long unless the metadata names another type (e.g. Text for entity numbers).
        DynamicProperty pk = simple(newProp(json.getString("pkType") == null ? "Long" : json.getString("pkType")), "id", "ID");
        type.registerProperty(pk);
        type.setPrimaryKey((ISimpleProperty) pk);
        if (type instanceof EntryType) {
            type.registerProperty(simple(new IntegerProp(), "seq", "序号"));
        }
        if (type instanceof TreeEntryType) {
            type.registerProperty(simple(new LongProp(), "pid", "上级"));
        }
        for (JSONObject field : list(json, "fields")) {
            type.registerProperty(field(field, built));
        }
        for (JSONObject entry : list(json, "entries")) {
            String kind = entry.getString("type");
            EntryType entryType = "tree".equals(kind) ? new TreeEntryType(entry.getString("key"))
                    : "subentry".equals(kind) ? new SubEntryType(entry.getString("key")) : new EntryType(entry.getString("key"));
            entryType.setDisplayName(new LocaleString(entry.getString("name")));
            entryType.setParent(type);
            fill(entryType, entry, built);
            EntryProp prop = new EntryProp(entry.getString("key"), entryType);
            prop.setDisplayName(new LocaleString(entry.getString("name")));
            type.registerProperty(prop);
        }
    }

    private static DynamicProperty simple(DynamicProperty prop, String name, String caption) {
        prop.setName(name);
        prop.setDisplayName(new LocaleString(caption));
        return prop;
    }

    private static DynamicProperty field(JSONObject field, Map<String, MainEntityType> built) {
        DynamicProperty prop = newProp(field.getString("type"));
        simple(prop, field.getString("key"), field.getString("name"));
        boolean mustInput = field.getBooleanValue("mustInput");
        if (prop instanceof FieldProp) {
            ((FieldProp) prop).setMustInput(mustInput);
        }
        if (prop instanceof ComboProp) {
            List<ValueMapItem> items = new ArrayList<>();
            for (Object item : field.getJSONArray("items") == null ? new JSONArray() : field.getJSONArray("items")) {
                JSONArray pair = (JSONArray) item;
                items.add(new ValueMapItem(pair.getString(0), new LocaleString(pair.getString(1))));
            }
            ((ComboProp) prop).setComboItems(items);
        }
        if (prop instanceof TextProp) {
            ((TextProp) prop).setMaxLenth(field.containsKey("maxLength") ? field.getIntValue("maxLength") : 255);
        }
        if (prop instanceof DecimalProp) {
            ((DecimalProp) prop).setPrecision(field.containsKey("precision") ? field.getIntValue("precision") : 23);
            ((DecimalProp) prop).setScale(field.getIntValue("scale"));
        }
        if (prop instanceof BasedataProp) {
            BasedataProp bd = (BasedataProp) prop;
            bd.setMustInput(mustInput);
            bd.setBaseEntityId(field.getString("ref"));
            bd.setComplexType(build(field.getString("ref"), built));
        }
        if (prop instanceof MulBasedataProp) {
            MulBasedataProp bd = (MulBasedataProp) prop;
            bd.setMustInput(mustInput);
            bd.setBaseEntityId(field.getString("ref"));
            bd.setComplexType(build(field.getString("ref"), built));
            Store.prepareMul(bd);
        }
        return prop;
    }

    private static DynamicProperty newProp(String type) {
        for (String pkg : PROP_PACKAGES) {
            try {
                return (DynamicProperty) Class.forName(pkg + type + "Prop").getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type, e);
            }
        }
        throw new IllegalArgumentException("Unknown field type " + type);
    }

    /** The JSON objects of an array member, empty when absent. */
    public static List<JSONObject> list(JSONObject json, String key) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = json == null ? null : json.getJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                result.add(array.getJSONObject(i));
            }
        }
        return result;
    }

    /** Every entry of the form, nested ones included, as its JSON. */
    public static List<JSONObject> entries(String number) {
        List<JSONObject> result = new ArrayList<>();
        collectEntries(json(number), result);
        return result;
    }

    private static void collectEntries(JSONObject json, List<JSONObject> result) {
        for (JSONObject entry : list(json, "entries")) {
            result.add(entry);
            collectEntries(entry, result);
        }
    }
}

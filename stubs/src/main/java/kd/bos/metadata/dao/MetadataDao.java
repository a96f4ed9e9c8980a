// Stand-in for the platform class kd.bos.metadata.dao.MetadataDao, written from this project's calls.
package kd.bos.metadata.dao;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import standin.Meta;

/**
 * Design metadata read from the metadata registry (metadata/&lt;number&gt;.json); a form's or
 * entity's metadata id is its number. Entity metadata lists the entity, its fields (Field, with
 * the JSON flags "importable"/"exportable") and its entries (by their JSON "id"); form metadata
 * lists one FieldAp per field (parent: its entry's key, none for header fields), one item per
 * entry grid and the JSON "controls" (parent: their "parent"), indexed in JSON order.
 */
public class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of the form or entity with this number, or null when none ships. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        JSONObject json = Meta.json(id);
        if (json == null) {
            return null;
        }
        if (category == MetaCategory.Form) {
            FormMetadata form = new FormMetadata();
            int[] index = {0};
            addControls(form.getItems(), json, null, index);
            for (JSONObject control : Meta.list(json, "controls")) {
                ControlAp<?> ap = new ControlAp<>();
                ap.setId(control.getString("id") == null ? control.getString("key") : control.getString("id"));
                ap.setKey(control.getString("key"));
                ap.setName(control.getString("name") == null ? null : new LocaleString(control.getString("name")));
                ap.setParentId(control.getString("parent"));
                ap.setIndex(index[0]++);
                form.getItems().add(ap);
            }
            return form;
        }
        EntityMetadata entity = new EntityMetadata();
        EntityItem<?> main = new EntityItem<>();
        main.setId(id);
        main.setKey(json.getString("number") == null ? id : json.getString("number"));
        entity.getItems().add(main);
        addItems(entity.getItems(), json);
        return entity;
    }

    private static void addItems(List<EntityItem<?>> items, JSONObject json) {
        for (JSONObject field : Meta.list(json, "fields")) {
            String type = field.getString("type");
            Field<?> item = "MulBasedata".equals(type) || "MulQuery".equals(type) ? new MulBasedataField() : new Field<>();
            item.setId(field.getString("id") == null ? field.getString("key") : field.getString("id"));
            item.setKey(field.getString("key"));
            item.getFeatures().setImportable(!Boolean.FALSE.equals(field.getBoolean("importable")));
            item.getFeatures().setExportable(!Boolean.FALSE.equals(field.getBoolean("exportable")));
            items.add(item);
        }
        for (JSONObject entry : Meta.list(json, "entries")) {
            EntityItem<?> item = new EntityItem<>();
            item.setId(entry.getString("id") == null ? entry.getString("key") : entry.getString("id"));
            item.setKey(entry.getString("key"));
            items.add(item);
            addItems(items, entry);
        }
    }

    private static void addControls(List<ControlAp<?>> items, JSONObject json, String parent, int[] index) {
        for (JSONObject field : Meta.list(json, "fields")) {
            FieldAp ap = new FieldAp();
            ap.setId(field.getString("id") == null ? field.getString("key") : field.getString("id"));
            ap.setKey(field.getString("key"));
            ap.setName(field.getString("name") == null ? null : new LocaleString(field.getString("name")));
            ap.setParentId(parent);
            ap.setIndex(index[0]++);
            items.add(ap);
        }
        for (JSONObject entry : Meta.list(json, "entries")) {
            ControlAp<?> grid = new ControlAp<>();
            grid.setId(entry.getString("id") == null ? entry.getString("key") : entry.getString("id"));
            grid.setKey(entry.getString("key"));
            grid.setName(entry.getString("name") == null ? null : new LocaleString(entry.getString("name")));
            grid.setParentId(parent);
            grid.setIndex(index[0]++);
            items.add(grid);
            addControls(items, entry, entry.getString("key"), index);
        }
    }
}

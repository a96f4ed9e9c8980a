// Stand-in for the platform class kd.hr.hies.common.util.TemplateExportAttrUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Meta;

/**
 * Export attributes: the properties of the referenced base data that an export template writes
 * for a base data field (its number, name and other fields), kept on a template tree row as the
 * captions ("exptattr") and the property keys ("exptattrtemp").
 */
public class TemplateExportAttrUtil {

    /** The platform dialog that lists the export attributes to pick; it returns the chosen keys. */
    static final String SELECT_FORM = "hies_selectexportprops";
    private static final String CACHE_PREFIX = "refProps_";

    private TemplateExportAttrUtil() {
    }

    /**
     * Opens the picker of export attributes of the current tree row's field (custom params
     * entityId, fieldNumber, refProps [{value, caption}], selected keys); its result, the chosen
     * keys as a list, comes back under action "selectrefprops".
     */
    public static void showSelectExportPropForm(IFormView view, AbstractFormPlugin plugin) {
        IDataModel model = view.getModel();
        int row = model.getEntryCurrentRowIndex("treeentryentity");
        String entityId = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");
        String fieldNumber = (String) model.getValue("fieldnumber", row);
        JSONArray refProps = new JSONArray();
        for (ComboItem item : getRefProps(entityId, fieldNumber, view)) {
            JSONObject prop = new JSONObject(true);
            prop.put("value", item.getValue());
            prop.put("caption", item.getCaption() == null ? item.getValue() : item.getCaption().getLocaleValue());
            refProps.add(prop);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SELECT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityId", entityId);
        parameter.setCustomParam("fieldNumber", fieldNumber);
        parameter.setCustomParam("refProps", refProps.toJSONString());
        parameter.setCustomParam("selected", model.getValue("exptattrtemp", row));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "selectrefprops"));
        view.showForm(parameter);
    }

    /** The exportable properties of the base data a field of the entity refers to (id excluded). */
    public static List<ComboItem> getRefProps(String entityId, String fieldNumber, IFormView view) {
        List<ComboItem> items = new ArrayList<>();
        String cached = view == null || view.getPageCache() == null ? null
                : view.getPageCache().get(CACHE_PREFIX + fieldNumber);
        if (cached != null) {
            for (Object item : JSON.parseArray(cached)) {
                JSONObject json = (JSONObject) item;
                items.add(new ComboItem(new LocaleString(json.getString("caption")), json.getString("value")));
            }
            return items;
        }
        if (entityId == null || !Meta.exists(entityId)) {
            return items;
        }
        IDataEntityProperty prop = Meta.entityType(entityId).getAllFields().get(fieldNumber);
        if (!(prop instanceof IBasedataField)) {
            return items;
        }
        MethodUtil.getSortF7fields(((IBasedataField) prop).getBaseEntityId())
                .forEach((key, caption) -> items.add(new ComboItem(new LocaleString(caption), key)));
        return items;
    }

    /** Writes the chosen export attributes of the tree row: "exptattr" captions and "exptattrtemp" keys. */
    public static void setExportProps(String entityId, IFormView view, List<String> keys, int row) {
        IDataModel model = view.getModel();
        model.setValue("exptattr", getExportPropsDisplayName(entityId, view, keys, row), row);
        model.setValue("exptattrtemp", String.join(",", keys), row);
    }

    /** The captions of the chosen export attributes of the tree row's field, comma separated. */
    public static String getExportPropsDisplayName(String entityId, IFormView view, List<String> keys, int row) {
        String fieldNumber = (String) view.getModel().getValue("fieldnumber", row);
        Map<String, String> captions = new HashMap<>();
        for (ComboItem item : getRefProps(entityId, fieldNumber, view)) {
            captions.put(item.getValue(), item.getCaption() == null ? item.getValue() : item.getCaption().getLocaleValue());
        }
        List<String> names = new ArrayList<>(keys.size());
        for (String key : keys) {
            names.add(captions.getOrDefault(key, key));
        }
        return String.join(",", names);
    }

    /** Caches the exportable properties of a base data field in the view's page cache. */
    public static void cacheRefProps(IDataModel model, String entityId, IDataEntityProperty prop, IFormView view) {
        JSONArray refProps = new JSONArray();
        for (ComboItem item : getRefProps(entityId, prop.getName(), null)) {
            JSONObject json = new JSONObject(true);
            json.put("value", item.getValue());
            json.put("caption", item.getCaption() == null ? item.getValue() : item.getCaption().getLocaleValue());
            refProps.add(json);
        }
        view.getPageCache().put(CACHE_PREFIX + prop.getName(), refProps.toJSONString());
    }
}

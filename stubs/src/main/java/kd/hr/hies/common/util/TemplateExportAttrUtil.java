// Stand-in for the platform class kd.hr.hies.common.util.TemplateExportAttrUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Export attributes (the referenced base data properties exported for a field). */
public class TemplateExportAttrUtil {

    private TemplateExportAttrUtil() {
    }

    /** Opens the picker of export attributes; its result comes back under action "selectrefprops". */
    public static void showSelectExportPropForm(IFormView view, AbstractFormPlugin plugin) {
        throw new UnsupportedOperationException("TemplateExportAttrUtil.showSelectExportPropForm");
    }

    /** The exportable properties of the base data a field refers to. */
    public static List<ComboItem> getRefProps(String entityId, String fieldNumber, IFormView view) {
        throw new UnsupportedOperationException("TemplateExportAttrUtil.getRefProps");
    }

    /** Writes the chosen export attributes of the row ("exptattr" text and "exptattrtemp" keys). */
    public static void setExportProps(String entityId, IFormView view, List<String> keys, int row) {
        throw new UnsupportedOperationException("TemplateExportAttrUtil.setExportProps");
    }

    /** The captions of the chosen export attributes, joined. */
    public static String getExportPropsDisplayName(String entityId, IFormView view, List<String> keys, int row) {
        throw new UnsupportedOperationException("TemplateExportAttrUtil.getExportPropsDisplayName");
    }

    /** Caches the exportable properties of a base data field for the view. */
    public static void cacheRefProps(IDataModel model, String entityId, IDataEntityProperty prop, IFormView view) {
        throw new UnsupportedOperationException("TemplateExportAttrUtil.cacheRefProps");
    }
}

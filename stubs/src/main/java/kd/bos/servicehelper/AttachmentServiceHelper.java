// Stand-in for the platform class kd.bos.servicehelper.AttachmentServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Attachments are rows of the platform entity bos_attachment (formid, interid, attachmentpanel, url, name, size, ...). */
public class AttachmentServiceHelper {

    /** The attachments of one attachment panel of a bill, each a map with uid, name, url, size, type, createdate. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (pkId == null) {
            return result;
        }
        QFilter[] filters = {new QFilter("formid", "=", formId), new QFilter("interid", "=", String.valueOf(pkId)),
                new QFilter("attachmentpanel", "=", attachmentPanelKey)};
        for (DynamicObject row : Store.query("bos_attachment", filters)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uid", row.getString("uid"));
            map.put("name", row.getString("name"));
            map.put("url", row.getString("url"));
            map.put("size", row.getLong("size"));
            String name = row.getString("name");
            map.put("type", name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
            map.put("createdate", row.getDate("createtime") == null ? null : row.getDate("createtime").getTime());
            result.add(map);
        }
        return result;
    }
}

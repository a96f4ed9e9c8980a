// Stand-in for the platform class kd.bos.servicehelper.AttachmentServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {

    /** The attachments of one attachment panel of a bill, each a map with url, name, size, ... */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey) {
        throw new UnsupportedOperationException("AttachmentServiceHelper.getAttachments");
    }
}

// Stand-in for the platform class kd.bos.form.control.AttachmentPanel, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.UploadListener;

/** An attachment panel: files uploaded into it, each described by a map (url, name, size, ...). */
public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        throw new UnsupportedOperationException("AttachmentPanel.getAttachmentData");
    }

    public void remove(Map<String, Object> attachment) {
        throw new UnsupportedOperationException("AttachmentPanel.remove");
    }
}

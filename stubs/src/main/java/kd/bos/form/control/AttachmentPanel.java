// Stand-in for the platform class kd.bos.form.control.AttachmentPanel, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.UploadListener;

/** An attachment panel: files uploaded into it, each described by a map (url, name, size, ...). */
public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The registered upload listeners, for the engine to fire. */
    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    /** The files the panel holds, in upload order (a copy). */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /** Adds an uploaded file's description (the engine does this before the upload listeners run). */
    public void addAttachment(Map<String, Object> attachment) {
        attachments.add(attachment);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }
}

// Stand-in for the platform class kd.bos.metadata.form.ControlAp, written from this project's calls.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** The design metadata of one control: id, key, caption, parent and position in the parent. */
public class ControlAp<T> {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The control's metadata as the client gets it: id, key, type and caption. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        if (name != null) {
            map.put("name", name.getLocaleValue());
        }
        return map;
    }

    /** The runtime control built from this metadata by the form engine (children of a container included). */
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        return (T) standin.FormView.runtimeControl(createControl());
    }
}

// Stand-in for the platform class kd.bos.metadata.entity.EntityItem, written from this project's calls.
package kd.bos.metadata.entity;

/** The design metadata of one item of an entity (a field or an entry), by id and key. */
public class EntityItem<T> {

    private String id;
    private String key;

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
}

// Stand-in for the platform class kd.bos.entity.MainEntityType, written from this project's calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/** The type of a bill or base data entity: the root of its entries. */
public class MainEntityType extends EntityType {

    private String mainOrg;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This type and every entry type below it (entries, sub-entries, tree entries), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                collectEntities((EntityType) ((EntryProp) p).getItemType(), entities);
            }
        }
    }

    /** The fields of this type and of all its entries, by name (a name used twice keeps the upper level's field). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            type.getFields().forEach(fields::putIfAbsent);
        }
        return fields;
    }

    /** The key of the main organisation field. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The id of the application the entity belongs to. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}

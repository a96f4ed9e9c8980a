// Stand-in for the platform class kd.bos.entity.datamodel.events.GetEntityTypeEventArgs, written from this project's calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/** Lets a plugin replace the entity type a form is built on. */
public class GetEntityTypeEventArgs {

    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}

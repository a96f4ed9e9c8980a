// Stand-in for the platform class kd.bos.entity.EntryType, written from this project's calls.
package kd.bos.entity;

/** The type of an entry (the rows of a grid on a bill). */
public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}

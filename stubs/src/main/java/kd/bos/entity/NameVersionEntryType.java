// Stand-in for the platform class kd.bos.entity.NameVersionEntryType, written from this project's calls.
package kd.bos.entity;

/** The entry that keeps the name versions of a base data. */
public class NameVersionEntryType extends EntryType {

    public NameVersionEntryType() {
    }

    public NameVersionEntryType(String name) {
        super(name);
    }
}

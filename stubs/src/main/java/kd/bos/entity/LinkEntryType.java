// Stand-in for the platform class kd.bos.entity.LinkEntryType, written from this project's calls.
package kd.bos.entity;

/** The entry that links a bill to its source bills. */
public class LinkEntryType extends EntryType {

    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}

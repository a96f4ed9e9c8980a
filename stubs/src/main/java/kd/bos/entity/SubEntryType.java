// Stand-in for the platform class kd.bos.entity.SubEntryType, written from this project's calls.
package kd.bos.entity;

/** An entry below an entry row. */
public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}

// Stand-in for the platform class kd.bos.entity.TreeEntryType, written from this project's calls.
package kd.bos.entity;

/** An entry whose rows form a tree through their pid. */
public class TreeEntryType extends EntryType {

    public TreeEntryType() {
    }

    public TreeEntryType(String name) {
        super(name);
    }
}

// Stand-in for the platform class kd.bos.entity.property.LinkEntryProp, written from this project's calls.
package kd.bos.entity.property;

/** The property holding the link entry of a bill. */
public class LinkEntryProp extends EntryProp {
}

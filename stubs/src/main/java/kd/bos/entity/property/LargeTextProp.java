// Stand-in for the platform class kd.bos.entity.property.LargeTextProp, written from this project's calls.
package kd.bos.entity.property;

/** A large text field; its full text is kept in the companion field <key>_tag. */
public class LargeTextProp extends TextProp {
}

// Stand-in for the platform class kd.bos.entity.property.MulComboProp, written from this project's calls.
package kd.bos.entity.property;

/** A multi-select combo field; its value holds the selected item values separated by commas. */
public class MulComboProp extends ComboProp {
}

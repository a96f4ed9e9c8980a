// Stand-in for the platform class kd.bos.entity.property.AmountProp, written from this project's calls.
package kd.bos.entity.property;

/** An amount field. */
public class AmountProp extends DecimalProp {
}

// Stand-in for the platform class kd.bos.entity.property.PriceProp, written from this project's calls.
package kd.bos.entity.property;

/** A price field. */
public class PriceProp extends DecimalProp {
}

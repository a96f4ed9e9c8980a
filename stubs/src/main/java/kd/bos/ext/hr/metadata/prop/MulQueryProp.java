// Stand-in for the platform class kd.bos.ext.hr.metadata.prop.MulQueryProp, written from this project's calls.
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.MulBasedataProp;

/** A multi-select query field. */
public class MulQueryProp extends MulBasedataProp implements IQueryProp {
}

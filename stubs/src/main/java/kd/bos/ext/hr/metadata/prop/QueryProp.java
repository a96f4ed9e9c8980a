// Stand-in for the platform class kd.bos.ext.hr.metadata.prop.QueryProp, written from this project's calls.
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.BasedataProp;

/** A single-select query field. */
public class QueryProp extends BasedataProp implements IQueryProp {
}

// Stand-in for the platform class kd.bos.ext.hr.metadata.prop.IQueryProp, written from this project's calls.
package kd.bos.ext.hr.metadata.prop;

/** A field referring to records of a query entity (e.g. persons). */
public interface IQueryProp {

    String getBaseEntityId();
}

// Stand-in for the platform class kd.bos.orm.ORM, written from this project's calls.
package kd.bos.orm;

public interface ORM {

    static ORM create() {
        throw new UnsupportedOperationException("ORM.create");
    }

    long genLongId(String entityName);
}

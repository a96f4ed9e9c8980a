// Stand-in for the platform class kd.bos.orm.ORM, written from this project's calls.
package kd.bos.orm;

import standin.Store;

public interface ORM {

    /** An ORM whose ids come from the store's one generator. */
    static ORM create() {
        return entityName -> Store.newId();
    }

    long genLongId(String entityName);
}

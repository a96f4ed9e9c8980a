// Stand-in for the platform class kd.bos.metadata.dao.MetadataDao, written from this project's calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

/** Reads design metadata from the metadata store (the metadata engine's work). */
public class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of the form or entity with this number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        throw new UnsupportedOperationException("MetadataDao.getIdByNumber");
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("MetadataDao.readRuntimeMeta");
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("MetadataDao.readMeta");
    }
}

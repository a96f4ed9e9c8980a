// Stand-in for the platform class kd.bos.cache.CacheFactory, written from this project's calls.
package kd.bos.cache;

public abstract class CacheFactory {

    public static CacheFactory getCommonCacheFactory() {
        throw new UnsupportedOperationException("CacheFactory.getCommonCacheFactory");
    }

    public abstract TempFileCache getTempFileCache();
}

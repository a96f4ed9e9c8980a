// Stand-in for the platform class kd.bos.cache.CacheFactory, written from this project's calls.
package kd.bos.cache;

import java.io.InputStream;

import standin.Files;

public abstract class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory() {
        private final TempFileCache tempFileCache = new TempFileCache() {
            @Override
            public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
                // Ignores timeoutSeconds, unlike the platform cache, which expires the file after
                // it.
                return Files.save(name, in);
            }
        };

        @Override
        public TempFileCache getTempFileCache() {
            return tempFileCache;
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public abstract TempFileCache getTempFileCache();
}

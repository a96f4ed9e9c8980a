// Stand-in for the platform class kd.hr.hbp.common.cache.HRAppCache, written from this project's calls.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One in-memory cache per app name, shared by all threads. */
public class HRAppCache {

    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    public static IHRAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, name -> new Store());
    }

    private static final class Store implements IHRAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}

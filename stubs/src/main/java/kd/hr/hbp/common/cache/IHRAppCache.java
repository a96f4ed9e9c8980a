// Stand-in for the platform class kd.hr.hbp.common.cache.IHRAppCache, written from this project's calls.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}

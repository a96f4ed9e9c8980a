// Stand-in for the platform class kd.bos.form.IPageCache, written from this project's calls.
package kd.bos.form;

/** String values kept for one page between requests. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}

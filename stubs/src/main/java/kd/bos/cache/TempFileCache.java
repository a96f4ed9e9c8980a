// Stand-in for the platform class kd.bos.cache.TempFileCache, written from this project's calls.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** Stores the stream as a temporary file kept for timeoutSeconds and returns its full download URL. */
    String saveAsFullUrl(String name, InputStream in, int timeoutSeconds);
}

// Stand-in for the platform class kd.bos.fileservice.FileService, written from this project's calls.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the file and returns its URL. */
    String upload(FileItem item);

    InputStream getInputStream(String url);
}

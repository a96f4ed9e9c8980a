// Stand-in for the platform class kd.hr.hies.common.util.ImportFileUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class ImportFileUtil {

    private ImportFileUtil() {
    }

    /** Copies a temporary file (a temp-file cache url) to a local path and returns that path. */
    public static String downloadTempFile(String url) throws IOException {
        throw new UnsupportedOperationException("ImportFileUtil.downloadTempFile");
    }

    /** Copies a stored file to a local path and returns that path. */
    public static String downloadFile(String url) throws IOException {
        throw new UnsupportedOperationException("ImportFileUtil.downloadFile");
    }

    /** Copies a file of an attachment panel to a local path and returns that path. */
    public static String downloadAttachPanelFileToDisk(String url) throws IOException {
        throw new UnsupportedOperationException("ImportFileUtil.downloadAttachPanelFileToDisk");
    }

    /** A download url of the stored file under the given file name. */
    public static String downloadRenameFile(String url, String fileName) throws IOException {
        throw new UnsupportedOperationException("ImportFileUtil.downloadRenameFile");
    }

    /** Stores a local file; returns its "serverUrl", "uploadId" and "clientUrl". */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws IOException {
        throw new UnsupportedOperationException("ImportFileUtil.uploadFile");
    }

    /** Deletes a local temporary file; a null path or a missing file is ignored. */
    public static void deleteLocalTempFile(String localPath) throws IOException {
        if (localPath == null || localPath.isEmpty()) {
            return;
        }
        Files.deleteIfExists(Paths.get(localPath));
    }
}

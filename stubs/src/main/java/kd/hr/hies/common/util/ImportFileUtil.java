// Stand-in for the platform class kd.hr.hies.common.util.ImportFileUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.FileNameUtils;

public class ImportFileUtil {

    private ImportFileUtil() {
    }

    /** Copies a temporary file (a temp-file cache url) to a local path and returns that path. */
    public static String downloadTempFile(String url) throws IOException {
        return copyToLocal(url);
    }

    /** Copies a stored file to a local path and returns that path. */
    public static String downloadFile(String url) throws IOException {
        return copyToLocal(url);
    }

    /** Copies a file of an attachment panel to a local path and returns that path. */
    public static String downloadAttachPanelFileToDisk(String url) throws IOException {
        return copyToLocal(url);
    }

    /** A download url of the stored file under the given file name. */
    public static String downloadRenameFile(String url, String fileName) throws IOException {
        try (InputStream in = Files.newInputStream(stored(url).toPath())) {
            return standin.Files.save(fileName, in);
        }
    }

    /** Stores a local file; returns its "serverUrl", "uploadId" and "clientUrl". */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws IOException {
        RequestContext rc = RequestContext.getOrCreate();
        String id = UUID.randomUUID().toString().replace("-", "");
        String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "hies", id, fileName);
        String url;
        try (InputStream in = Files.newInputStream(Paths.get(localPath))) {
            url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
        }
        // The stored file is named by its url everywhere: the dialog downloads it again by its upload id.
        Map<String, String> result = new HashMap<>(4);
        result.put("serverUrl", url);
        result.put("uploadId", url);
        result.put("clientUrl", url);
        return result;
    }

    /** Deletes a local temporary file; a null path or a missing file is ignored. */
    public static void deleteLocalTempFile(String localPath) throws IOException {
        if (localPath == null || localPath.isEmpty()) {
            return;
        }
        Files.deleteIfExists(Paths.get(localPath));
    }

    private static File stored(String url) throws FileNotFoundException {
        File file = standin.Files.file(url);
        if (!file.isFile()) {
            throw new FileNotFoundException("No stored file " + url);
        }
        return file;
    }

    /** A fresh local copy of the stored file, keeping its extension, that the caller may delete. */
    private static String copyToLocal(String url) throws IOException {
        File source = stored(url);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        File local = File.createTempFile("hies-" + UUID.randomUUID().toString().replace("-", ""),
                dot < 0 ? null : name.substring(dot));
        Files.copy(source.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return local.getPath();
    }
}

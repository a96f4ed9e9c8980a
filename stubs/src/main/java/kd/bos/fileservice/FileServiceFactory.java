// Stand-in for the platform class kd.bos.fileservice.FileServiceFactory, written from this project's calls.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

import standin.Files;

public class FileServiceFactory {

    /** Files are kept in the stand-in's local folder under their storage path, which is also their URL. */
    private static final FileService ATTACHMENTS = new FileService() {
        @Override
        public String upload(FileItem item) {
            String path = item.getPath();
            if (path == null || path.isEmpty()) {
                path = "/" + UUID.randomUUID().toString().replace("-", "") + "/" + item.getFileName();
            }
            return Files.store(path, item.getInputStream());
        }

        @Override
        public InputStream getInputStream(String url) {
            File file = Files.file(url);
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException("No stored file " + url, e);
            }
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}

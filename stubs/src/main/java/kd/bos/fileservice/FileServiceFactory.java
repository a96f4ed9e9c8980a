// Stand-in for the platform class kd.bos.fileservice.FileServiceFactory, written from this project's calls.
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        throw new UnsupportedOperationException("FileServiceFactory.getAttachmentFileService");
    }
}

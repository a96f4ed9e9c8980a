/*
 * Lets a plugin rewrite an uploaded import file and store the result as a new file. The calls must
 * run in order: read the source with getSourceFileInputStream, write the new content to the stream
 * from getOutputStream and close it, then call uploadFile. uploadFile sends the local temp file
 * under the name in filename, deletes the temp file, and stores the returned file info.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.io.FileUtils;

/**
 * <p>上传文件后事件参数(事后扩展点插件)</p>
 *
 */
@SdkPublic(scriptName = "上传导入文件后事件")
public class AfterUploadFileEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 8418257698272259499L;

    private static final Log LOGGER = LogFactory.getLog(AfterUploadFileEventArgs.class);

    /**
     * 源文件服务器标识：UrlPath
     */
    private String sourceFileServerUrl;

    /**
     * 源文件名称
     */
    private String filename;


    /**
     * 本地临时文件地址
     */
    private String localPath;


    /**
     * 新文件信息
     */
    private Map<String, String> newFileInfo;

    public AfterUploadFileEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public String getSourceFileServerUrl() {
        return sourceFileServerUrl;
    }

    public void setSourceFileServerUrl(String sourceFileServerUrl) {
        this.sourceFileServerUrl = sourceFileServerUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Map<String, String> getNewFileInfo() {
        return newFileInfo;
    }

    public void setNewFileInfo(Map<String, String> newFileInfo) {
        this.newFileInfo = newFileInfo;
    }

    /**
     * 获取源文件输入流
     */
    public InputStream getSourceFileInputStream() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // sourceFileServerUrl must be set before this call; it is the path looked up in the
        // attachment file service.
        return service.getInputStream(sourceFileServerUrl);
    }


    /**
     * 获取临时文件输出流
     */
    public OutputStream getOutputStream() throws IOException {
        // 创建临时文件
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        // Recording the path is what lets uploadFile find the file later. Each call creates a new
        // temp file and points localPath at the newest one.
        localPath = tempFile.getPath();
        // 将临时文件转换为文件输出流
        return FileUtils.openOutputStream(tempFile);
    }

    /**
     * 上传文件
     *
     * @throws IOException
     */
    public Map<String, String> uploadFile() throws IOException {
        // localPath must already point at the written file, so getOutputStream has to be called
        // first.
        newFileInfo = ImportFileUtil.uploadFile(this.filename, this.localPath);
        deleteLocalFile();
        return newFileInfo;
    }



    private void deleteLocalFile() {
        // Deletion failures are only logged and never rethrown, so uploadFile still returns the
        // new file info even when the temp file stays behind.
        try {
            ImportFileUtil.deleteLocalTempFile(localPath);
        } catch (FileSystemException e) {
            LOGGER.info("file can't delete.");
        } catch (Throwable e) {
            LOGGER.error(e);
        }
    }
}

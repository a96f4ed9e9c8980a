/*
 * Worker that downloads the import file to a local path and parses it with EntryImptExcelReader,
 * which puts bills on the queue obtained from the starter. call catches any Throwable, logs it and
 * records it through writeErrorLog instead of rethrowing it. It always runs end, which pushes the
 * finished package before the base class ends the worker.
 */
package kd.hrmp.hies.multientry.core.parse;

import java.io.File;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.core.EntryImportWorker;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;

/**
 * 导入文件解析工作者
 */
public class EntryParser extends EntryImportWorker {

    private static final Log LOGGER = LogFactory.getLog(EntryParser.class);

    public EntryParser(EntryImportStarter entryImportStarter) {
        super(EntryParser.class.getSimpleName(), entryImportStarter, null, entryImportStarter.getParserQueue());
    }

    @Override
    public String call() {
        LOGGER.info("{},started", EntryParser.class.getSimpleName());
        try {
            MethodUtil.syncRequestTraceId(importStarter.getImportContext().getRc());
            // 导入文件下载到本地
            String localPatch = ImportFileUtil.downloadFile(importStarter.getImportContext().getFilePath());
            File file = new File(localPatch);
            new EntryImptExcelReader(importStarter, this).read(file);
        } catch (Throwable e) {
            LOGGER.error(EntryParser.class.getSimpleName() + "_call() error:", e);
            importStarter.writeErrorLog(true, true, e);
        } finally {
            end();
        }
        return null;
    }

    @Override
    protected void end() {
        // Runs after success and after failure alike, because call invokes end in finally; the
        // finished package is pushed before super.end.
        pushFinishedPackage();
        super.end();
    }

}

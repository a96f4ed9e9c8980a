/*
 * A named wrapper around a LinkedBlockingQueue with two enqueue helpers that never throw. Each
 * helper returns true when the item was accepted and false on a full queue or any error, logging
 * the error. Consumers reach the backing queue directly through getQueue(), so the queue instance
 * is shared rather than owned.
 */
package kd.hrmp.hies.multientry.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;

/**
 * 分录导入队列
 *
 */
public class EntryImportQueue<T> {

    private static final Log log = LogFactory.getLog(EntryImportQueue.class);

    private String name;

    private LinkedBlockingQueue<T> queue;

    private EntryImportStarter importStart;

    public EntryImportQueue(String name, LinkedBlockingQueue<T> queue, EntryImportStarter importStart) {
        this.name = name;
        this.queue = queue;
        this.importStart = importStart;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LinkedBlockingQueue<T> getQueue() {
        return queue;
    }

    public void setQueue(LinkedBlockingQueue<T> queue) {
        this.queue = queue;
    }


    /**
     * 队列入队，10秒超时
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean putOnceWithTimeOut(ImportBillData data) {
        try {
            // 10秒超时
            boolean result = this.queue.offer((T)data, 10, TimeUnit.SECONDS);
            return result;
        } catch (Throwable e) {
            log.error(e);
        }
        return false;
    }

    /**
     * 队列入队
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean putOnce(ImportBillData data) {
        try {
            // Does not block: a full queue returns false immediately.
            boolean result = this.queue.offer((T)data);
            return result;
        } catch (Throwable e) {
            log.error(e);
        }
        return false;
    }
}

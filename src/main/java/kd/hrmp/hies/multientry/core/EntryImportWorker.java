/*
 * One stage of an import pipeline. call() repeatedly drains up to 1000 bills from inQueue and
 * forwards each one to outQueue. It stops when the starter reports a stop or when an
 * EntryFinishedDataPackage arrives as the last drained item. The marker is removed rather than
 * forwarded, so callers use pushFinishedPackage or pushEntryEndPackage to send markers on.
 * parentThread is the thread that built the worker, not the one running call().
 */
package kd.hrmp.hies.multientry.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.common.dto.EntryEndDataPackage;
import kd.hrmp.hies.multientry.common.dto.EntryFinishedDataPackage;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;

/**
 * 分录工作者
 */
public class EntryImportWorker implements Callable<Object> {
    private static final Log log = LogFactory.getLog(EntryImportWorker.class);
    // 线程名字
    protected String name;
    /**
     * Supplies the stop flag polled by the loop and the request context used for the trace id.
     */
    protected EntryImportStarter importStarter;

    // 创建本工作者的线程
    protected Thread parentThread;

    protected EntryImportQueue<EntryImptBillData> inQueue;
    protected EntryImportQueue<EntryImptBillData> outQueue;

    /**
     * Set by getBatchData on the finish marker or an interrupt, by setEnd, or by end().
     */
    protected boolean isEnd = false;

    protected String currentEntryKey;
    protected String currentEntryName;
    protected String currentSheetName;

    public EntryImportWorker(String name, EntryImportStarter importStarter, EntryImportQueue<EntryImptBillData> inQueue, EntryImportQueue<EntryImptBillData> outQueue) {
        this.name = name;
        this.importStarter = importStarter;
        this.inQueue = inQueue;
        this.outQueue = outQueue;

        this.parentThread = Thread.currentThread();
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public Thread getParentThread() {
        return parentThread;
    }

    public String getName() {
        return name;
    }

    public void setOutQueue(EntryImportQueue<EntryImptBillData> outQueue) {
        this.outQueue = outQueue;
    }

    public String getCurrentEntryKey() {
        return currentEntryKey;
    }

    public void setCurrentEntryKey(String currentEntryKey) {
        this.currentEntryKey = currentEntryKey;
    }

    public String getCurrentEntryName() {
        return currentEntryName;
    }

    public void setCurrentEntryName(String currentEntryName) {
        this.currentEntryName = currentEntryName;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    public void setCurrentSheetName(String currentSheetName) {
        this.currentSheetName = currentSheetName;
    }

    @Override
    public Object call() throws Exception {
        System.currentTimeMillis();
        // 同步traceId
        MethodUtil.syncRequestTraceId(importStarter.getImportContext().getRc());
        // A throwable in one batch is logged and the loop continues with the next drain.
        while (!importStarter.isStoped() && !isEnd) {
            try {
                // 从待处理队列获取数据
                List<EntryImptBillData> tempBilldatas = getBatchData();

                // 存放到输出队列
                putToOutQueue(tempBilldatas);

            } catch (Throwable e) {
                log.error("", e);
            }
        }
        // Runs after the loop whether it ended by stop or by marker.
        end();
        return null;
    }
    
    protected void end(){
        isEnd = true;
        log.info(name.concat("_normally_finished!"));
    }

    
    /**
     * 从数据队列中获取指定批量的单据数据
     */
    public List<EntryImptBillData> getBatchData() {
        List<EntryImptBillData> tempBilldatas = new ArrayList(1000);
        if (isEnd) {
            return tempBilldatas;
        }
        // drainTo does not block; it moves at most 1000 items into the list.
        int count = this.inQueue.getQueue().drainTo(tempBilldatas, 1000);

        // When nothing arrives, sleeping one second avoids a busy spin. The empty list then makes
        // putToOutQueue a no-op.
        if (count == 0) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                log.error(e);
                Thread.currentThread().interrupt();
                this.isEnd = true;
            }
            return tempBilldatas;
        }
        // Only the last element is checked, so the marker must be the final item queued. For
        // example, if three bills plus the marker are drained, the three bills are forwarded and
        // the loop exits.
        if (tempBilldatas.get(tempBilldatas.size() - 1) instanceof EntryFinishedDataPackage) {
            tempBilldatas.remove(tempBilldatas.size() - 1);
            this.isEnd = true;
        }
        return tempBilldatas;
    }

    /**
     * 放进outQueue遇到失败则循环进入重试
     */
    @ExcludeFromJacocoGeneratedReport
    public void putToOutQueue(List<EntryImptBillData> dataList) {
        for (EntryImptBillData data : dataList) {
            // Each bill gets its own budget of 100 retries.
            int count = 100;
            putToOutQueue(data, count);
        }
    }

    /**
     * 指定count机会进行重试
     */
    public void putToOutQueue(EntryImptBillData data, int count) {
        try {
            // 10秒超时
            boolean result = this.outQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
            if (!result) {
                if (count < 1) {
                    throw new KDBizException(new ErrorCode("906", "parserQueue has full.and no retry times"));
                }
                // A stopped import abandons the item instead of retrying.
                if (importStarter.isStoped()) {
                    return;
                }
                putToOutQueue(data, --count);
            }
        } catch (Throwable e) {
            log.error(e);
        }
    }

    /**
     * 放入导入完成数据包
     */
    public void pushFinishedPackage() {
        // Sends the finish marker downstream, where a worker's getBatchData uses it to end its
        // loop.
        int count = 100;
        EntryFinishedDataPackage finishedPackage = new EntryFinishedDataPackage();
        putToOutQueue(finishedPackage, count);
    }

    /**
     * 当前分录结束
     */
    public void pushEntryEndPackage() {
        // Sends the entry-end marker after the current entry's bills, using the same 100-retry
        // budget.
        int count = 100;
        EntryEndDataPackage entryEndDataPackage = new EntryEndDataPackage();
        putToOutQueue(entryEndDataPackage, count);
    }
}

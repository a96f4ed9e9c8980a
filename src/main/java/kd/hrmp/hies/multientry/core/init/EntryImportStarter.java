/*
 * Runs one import as a pipeline of three workers (parser, validator and writer) on a fixed pool of
 * three threads. The workers are linked by a parser queue and a write queue, each bounded by the
 * configured queue size. start blocks the calling thread on syncLock until it is notified, then
 * end closes the pool. end writes a result summary into the "hies" app cache and either generates
 * a report, when row errors exist, or deletes the local temp file. A status key in the same cache
 * is set to "run" at start; result writes are skipped once it reads "stop". isStoped is volatile,
 * so the flag set by end is visible to the worker threads.
 */
package kd.hrmp.hies.multientry.core.init;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.EntryImportQueue;
import kd.hrmp.hies.multientry.core.EntryImportWorker;
import kd.hrmp.hies.multientry.core.parse.EntryParser;
import kd.hrmp.hies.multientry.core.report.EntryReporter;
import kd.hrmp.hies.multientry.core.validate.EntryDataValidateManager;
import kd.hrmp.hies.multientry.core.write.EntryWriter;

/**
 * 导入启动器
 *
 * @description 多分录导入Starter类
 */
public class EntryImportStarter {

  /**
   * The lock start waits on. Ending the import requires notify or notifyAll on this object while
   * holding it, otherwise start never returns.
   */
  public Object syncLock = new Object();

  private EntryImportContext importContext;

  private ThreadPool pool;

  private Map<String, EntryImportWorker> workers;
  // 解析队列
  private EntryImportQueue<EntryImptBillData> parserQueue;
  // 数据写入队列
  private EntryImportQueue<EntryImptBillData> writeQueue;
  // 是否停止处理数据
  private volatile boolean isStoped = false;

  private static final Log LOGGER = LogFactory.getLog(EntryImportStarter.class);

  public EntryImportStarter(EntryImportContext importContext) {
    this.importContext = importContext;

    // Both queues are LinkedBlockingQueues with capacity from MCConfigConstant.getQueueSize, so
    // producers block when a queue is full. The starter passes itself so a queue can reach it.
    parserQueue = new EntryImportQueue<>("paserQueue", new LinkedBlockingQueue<>(
        MCConfigConstant.getQueueSize()), this);

    writeQueue = new EntryImportQueue<>("writeQueue", new LinkedBlockingQueue<>(
        MCConfigConstant.getQueueSize()), this);
    // RequestContext.get() must already be set when the constructor runs. The trace id makes each
    // import's pool name distinct, and the size of 3 gives one thread per worker.
    pool = ThreadPools.newFixedThreadPool(
        EntryImportStarter.class.getSimpleName() + RequestContext.get().getTraceId(), 3);

    this.workers = Maps.newHashMapWithExpectedSize(10);
  }

  public Map<String, EntryImportWorker> getWorkers(){
      return this.workers;
  }

  public EntryImportQueue<EntryImptBillData> getParserQueue() {
    return parserQueue;
  }

  public EntryImportQueue<EntryImptBillData> getWriteQueue() {
    return writeQueue;
  }

  public EntryImportContext getImportContext() {
    return importContext;
  }

  public void setImportContext(EntryImportContext importContext) {
    this.importContext = importContext;
  }

  public boolean isStoped() {
    return isStoped;
  }

  public void setStoped(boolean stoped) {
    isStoped = stoped;
  }

  public void start() throws InterruptedException {

    // 记录主线程，方便进行线程状态的监控
    importContext.setMainTread(Thread.currentThread());
    LOGGER.info(this.getClass().getSimpleName() + "_started.");
    // 更新缓存中的导入状态
    initImportStatus();
    // 初始化worker
    EntryParser entryParser = new EntryParser(this);
    EntryDataValidateManager validateManager = new EntryDataValidateManager(this);
    EntryWriter entryWriter = new EntryWriter(this);
    // All three workers are registered before any is submitted, so the map is complete by the time
    // a worker runs.
    workers.put(entryParser.getName(), entryParser);
    workers.put(validateManager.getName(), validateManager);
    workers.put(entryWriter.getName(), entryWriter);
    // 启动worker
    pool.submit(entryParser);
    pool.submit(validateManager);
    pool.submit(entryWriter);
    // 阻塞导入线程，等待后续worker唤醒
    synchronized (syncLock) {
      // wait releases syncLock while blocked. An InterruptedException propagates out of start, and
      // end is then not called.
      syncLock.wait();
    }
    // 导入结束
    boolean needReport = needReport();
    end(needReport);
    LOGGER.info(this.getClass().getSimpleName() + "_end.");
  }

  private boolean needReport() {
    ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importContext
        .getImportLog().getRowErrors();
    // A report is needed exactly when the import log holds at least one row error.
    return (!CollectionUtils.isEmpty(rowErrors));
  }

  /**
   * Steps run in order: the stop flag is raised first, then the pool closes, then the result is
   * cached, then a report is generated or the temp file deleted. Failure to delete the temp file
   * is logged, not thrown.
   */
  public void end(boolean needReport) {
    isStoped = true;
    pool.close();
    this.collectAppCacheData(needReport, false, null);
    if (needReport) {
      new EntryReporter(this).genReport();
    } else {
      try {
        // delete local tmp file
        ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
      } catch (Throwable ee1) {
        LOGGER.error(ee1);
      }
    }
    LOGGER.info(this.getClass().getSimpleName() + "_normally_finished!");
  }

  /**
   * Synchronized on the starter, so concurrent callers write one at a time; any failure is logged
   * and swallowed instead of reaching the caller.
   */
  public synchronized void writeErrorLog(boolean needReport, boolean sysTerminator, Throwable ee) {
    try {
      collectAppCacheData(needReport, sysTerminator, ee);
    } catch (Throwable e) {
      LOGGER.error(this.getClass().getSimpleName() + "_writeErrorLog.", e);
    }
  }

  /**
   * 将导入结果写入缓存，系统终止时记录错误日志
   */
  private void collectAppCacheData(boolean needReport, boolean sysTerminator, Throwable ee) {
    IHRAppCache cache = HRAppCache.get("hies");
    String status = (String) cache.get(MethodUtil.getTaskCachePath(importContext.getTaskid(),
        ImportCacheKeyType.IMPORT, "status"), String.class);
    // When the cached status is "stop", neither the result summary nor the termination error log
    // is written.
    if (HRStringUtils.equals("stop", status)) {
      return;
    }

    final String key =
        MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT, "result");
    Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
    result.put("successedBillCount", importContext.getSuccessBillCount().get());
    result.put("totalBillCount", importContext.getTotalBillCount());
    result.put("finishedBillCount", importContext.getFinishedRowCount());
    result.put("needReport", needReport);
    // End time is stored as milliseconds in string form.
    result.put("userEndTime", String.valueOf(System.currentTimeMillis()));
    result.put("sysTerminator", sysTerminator);
    // Overwrites any earlier result at the same key, since both end and writeErrorLog reach this
    // method.
    cache.put(key, result);
    // add write errorlog
    if (sysTerminator) {
      try {
        String errMsg = HIESUtil.formatException(ee);
        // The error is logged against fixed row 6 of the first sheet in sheetEntryMap. If that map
        // is empty nothing is logged, though the result above is already cached.
        int row = 6;
        Optional<String> first = importContext.getSheetEntryMap().keySet().stream().findFirst();
        if (first.isPresent()) {
          String entryName = first.get();
          importContext.getImportLog().writeRowLog(entryName, row, row, errMsg);
        }
      } catch (Exception ee1) {
        LOGGER.error(ee1);
      }
    }
  }

  private void initImportStatus() {
    IHRAppCache cache = HRAppCache.get("hies");
    // Marks the task as running; collectAppCacheData later compares this key against "stop".
    cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT,
        "status"), "run");
  }
}

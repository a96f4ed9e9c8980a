/*
 * Runs as a worker that drains the starter's write queue and writes parsed entry rows into the
 * form view's data model. Rows collect across queue polls into batches of up to 1000. Each batch
 * fires the beforeBackFillData plugin, opens model init and adds or updates rows. An
 * EntryEndDataPackage marker, or the worker's end with rows still pending, flushes the last batch,
 * then closes init, refreshes the entry view and fires afterBackFillData. Progress and counts go
 * to the "hies" app cache, a "stop" status there ends writing early, and finishing always wakes a
 * thread waiting on the starter's syncLock.
 */
package kd.hrmp.hies.multientry.core.write;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.business.ImportService;
import kd.hrmp.hies.multientry.common.dto.EntryEndDataPackage;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.core.EntryImportWorker;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;
import kd.hrmp.hies.multientry.core.parse.EntryParser;
import kd.hrmp.hies.multientry.core.validate.EntryDataValidateManager;

import org.apache.commons.lang3.ObjectUtils;

public class EntryWriter extends EntryImportWorker {


    private static final Log LOGGER = LogFactory.getLog(EntryParser.class);

    public EntryWriter(EntryImportStarter importStarter) {
        super(EntryWriter.class.getSimpleName(), importStarter, importStarter.getWriteQueue(), null);
    }

    @Override
    public String call() {
        LOGGER.info("{},started",EntryWriter.class.getSimpleName());
        try {
            // This list lives across getBatchData calls, so a batch can be filled from several
            // polls of the queue.
            List<EntryImptBillData> entryBatchData = new LinkedList<>();
            MethodUtil.syncRequestTraceId(importStarter.getImportContext().getRc());
            while(!importStarter.isStoped() && !isEnd) {
                List<EntryImptBillData> billDataList = getBatchData();
                Iterator<EntryImptBillData> iterator = billDataList.iterator();
                while (iterator.hasNext()){
                    EntryImptBillData data = iterator.next();
                    if(!(data instanceof EntryEndDataPackage)) {
                        entryBatchData.add(data);
                        // Rows are moved out of the polled list as they are taken, so that list
                        // ends up empty.
                        iterator.remove();
                        // Flushing at 1000 bounds the batch; pushToWrite clears the list, so
                        // counting starts again from zero.
                        if(entryBatchData.size() >= 1000) {
                            pushToWrite(entryBatchData);
                        }
                    } else {
                        // The end marker flushes whatever is pending, even fewer than 1000 rows,
                        // and then closes the model init for the entry last set by pushToWrite.
                        pushToWrite(entryBatchData);
                        afterBackFillEntryData();
                        iterator.remove();
                    }
                }
                // Covers a worker that reaches its end with rows still pending and no trailing
                // marker: they are written and the entry is finished here.
                if(isEnd() && CollectionUtils.isNotEmpty(entryBatchData)) {
                    pushToWrite(entryBatchData);
                    afterBackFillEntryData();
                }
            }
        } catch(Throwable exception) {
            LOGGER.error(EntryDataValidateManager.class.getSimpleName() + "_call() error:", exception);
            // Any Throwable is recorded in the starter's error log, the method returns null, and
            // the finally block still runs end().
            importStarter.writeErrorLog(true, true, exception);
            return null;
        } finally {
            end();
        }
        return null;
    }

    @Override
    protected void end() {
        super.end();
        // notify must be called while holding syncLock's monitor, and it wakes one thread waiting
        // on that lock after the base end() has run.
        synchronized(importStarter.syncLock) {
            importStarter.syncLock.notify();
        }
    }

    private void pushToWrite(List<EntryImptBillData> entryBatchData) {
        if(CollectionUtils.isNotEmpty(entryBatchData)) {
            // All rows of the batch are written under the first row's entry key and sheet name; an
            // empty list changes nothing, so the current entry key stays as it was.
            EntryImptBillData imptBillData =  entryBatchData.get(0);
            this.setCurrentEntryKey(imptBillData.getEntryKey());
            this.setCurrentSheetName(imptBillData.getSheetName());
            backFillEntryData(entryBatchData);
            // Clearing lets the caller reuse the same list for the next batch.
            entryBatchData.clear();
        }
    }

    private void backFillEntryData(List<EntryImptBillData> entryBatchData) {
        EntryImportContext importContext = importStarter.getImportContext();
        // When the starter is stopped, the batch is dropped before any plugin or model call; the
        // caller still clears it.
        if (importStarter.isStoped()) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) has been suspended by user", importContext.getTaskid());
            return;
        }

        LOGGER.info("EntryImportStarter.backFillData,entryBatchData size:{}",entryBatchData.size());

        //执行前置插件
        BeforeBackFillDataEventArgs beforeArgs = new BeforeBackFillDataEventArgs(importContext, currentEntryKey);
        beforeArgs.setRowData(entryBatchData);
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeBackFillData", beforeArgs);

        // 提交数据包
        IDataModel model = importContext.getFormView().getModel();
        // beginInit opens init mode for the row writes below; endInit is called only in
        // afterBackFillEntryData.
        model.beginInit();
        updateEntryModel(model, entryBatchData);
    }

    private void afterBackFillEntryData() {
        EntryImportContext importContext = importStarter.getImportContext();
        // 结束数据回填并刷新分录
        IDataModel model = importContext.getFormView().getModel();
        // Init mode is closed first, then only the current entry's grid is refreshed, so the
        // written rows appear before the after-plugin runs.
        model.endInit();

        importContext.getFormView().updateView(currentEntryKey);

        // 执行后置插件
        AfterBackFillDataEventArgs afterArgs = new AfterBackFillDataEventArgs(importContext, currentEntryKey);
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "afterBackFillData", afterArgs);
    }

    /**
     * 数据回填到模型
     *
     * @param model
     * @param entryBatchData
     */

    private void updateEntryModel(IDataModel model, List<EntryImptBillData> entryBatchData) {
        EntryImportContext importContext = importStarter.getImportContext();
        IHRAppCache cache = HRAppCache.get("hies");

        DynamicObjectCollection currDataCollection = model.getEntryEntity(currentEntryKey);
        // For each combo field, builds a map from localized caption to stored value, so an
        // imported caption can be turned into its value; for example, an item with caption "Male"
        // and value "1" gives {"Male": "1"}.
        Map<String, Map<String, Object>> comboItems = new HashMap<>();
        ((Map<String, IDataEntityProperty>)importContext.getEntryAllFields().get(currentEntryKey)).values().forEach((prop) -> {
            if (prop instanceof ComboProp) {
                Map<String, Object> itmes = new HashMap<>(16);
                comboItems.put(prop.getName(), itmes);
                ComboProp temp = (ComboProp)prop;
                for (ValueMapItem item : temp.getComboItems()) {
                    itmes.put(item.getName().getLocaleValue(), item.getValue());
                }
            }
        });

        List<String> uniqueFields = importContext.getUniqueFieldsMap().getOrDefault(currentEntryKey, new ArrayList<>());
        // Existing entry rows are grouped by put-where key so each imported row can find its
        // matches; the second call, made only when base-data extended keys are needed, adds keys
        // built with those fields.
        Map<String, List<DynamicObject>> allCurrDataMap = Maps.newHashMapWithExpectedSize(currDataCollection.size());
        ImportService.addDyPutWhereKey(currDataCollection, importStarter, currentEntryKey, allCurrDataMap,false);

        //分录有基础资料除了编码名称，还有扩展类型
        if (ImportService.needCacheDyByf7ExtFieldUseKey(importStarter,currentEntryKey)){
            LOGGER.info("needCacheDyByf7ExtFieldUseKey,currentEntryKey:{}",this.currentEntryKey);
            ImportService.addDyPutWhereKey(currDataCollection, importStarter, currentEntryKey, allCurrDataMap,true);
        }

        for(EntryImptBillData billData: entryBatchData) {
            // The status is read from the cache before every row, so a stop request takes effect
            // at the next row; the current counts are then stored as the result with needReport
            // false, and the rest of the batch is not written.
            String status = cache.get(MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT, "status"), String.class);
            if(HRStringUtils.equals("stop", status)) {
                Map<String, Object> result = Maps.newHashMapWithExpectedSize(6);
                result.put("userHasTerminator", "true");
                result.put("successedBillCount", importContext.getSuccessBillCount().get());
                result.put("totalBillCount", importContext.getTotalBillCount());
                result.put("finishedBillCount", importContext.getFinishedImportCount());
                result.put("needReport", false);
                result.put("userEndTime", String.valueOf(System.currentTimeMillis()));
                cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT, "result"), result);
                return;
            }

            // Rows with no data for the current entry are skipped and are not counted.
            JSONObject importData = (JSONObject)billData.getData().getOrDefault(currentEntryKey, null);
            if (importData == null){
                LOGGER.info("EntryImportStarter.updateEntryModel(), importData is null,currentEntryKey:{}",this.currentEntryKey);
                continue;
            }
            String putWhereKey = ImportService.getPutWhereKey(importData, importStarter, currentEntryKey);
            // Every existing row with the same put-where key is updated; only when none exists is
            // a new row added.
            List<DynamicObject> updateDynObjs = allCurrDataMap.get(putWhereKey);
            // The import count rises before the write, so progress counts attempted rows, while
            // the success count rises only when updateRow or addRow returns true.
            importContext.addImportCount();
            countProgress(cache);

            boolean result = true;
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(updateDynObjs)) {
                result = ImportService.updateRow(updateDynObjs, importData,importContext, billData, comboItems, this.currentEntryKey);
            } else {
                result = ImportService.addRow(importData, billData, comboItems,importContext,this.currentEntryKey);
            }
            if (result){
                importContext.getSuccessBillCount().getAndIncrement();
            }

        }
    }

    private void countProgress(IHRAppCache cache){
        EntryImportContext importContext = importStarter.getImportContext();
        int finishedImportCount = importContext.getFinishedImportCount();
        // Progress is published only when the finished count is a multiple of 10, as an integer
        // percentage of the total rows; for example, 250 of 1000 gives 25.
        if(finishedImportCount % 10 == 0) {
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
            int total = importContext.getTotalRowCount();
            int progress = finishedImportCount * 100 / total;
            data.put("progress", progress);
            cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT, "processing"), data);
        }
    }

    protected String getF7ExtFieldUseKey(String fieldNum) {
        // Reads the parameters of the validate worker, which is looked up by its simple class
        // name; the result is null when the map is empty or has no entry for the field.
        EntryDataValidateManager validateManager = (EntryDataValidateManager)importStarter.getWorkers().get(EntryDataValidateManager.class.getSimpleName());
        Map<String, String> f7ExtFieldUseKeyMap = validateManager.getDataValidateParams().getF7ExtFieldUseKeyMap();
        if (!ObjectUtils.isEmpty(f7ExtFieldUseKeyMap)) {
            return f7ExtFieldUseKeyMap.get(fieldNum);
        }
        return null;
    }

    protected String[] getExtF7UniqueVal(String fieldNum) {
        EntryDataValidateManager validateManager = (EntryDataValidateManager)importStarter.getWorkers().get(EntryDataValidateManager.class.getSimpleName());
        Map<String, String> f7UniqueValMap = validateManager.getDataValidateParams().getF7ExtUniqueValMap();
        if (!ObjectUtils.isEmpty(f7UniqueValMap)) {
            // The stored value is split on commas into an array; the method returns null when the
            // map is empty.
            return HRStringUtils.split(f7UniqueValMap.get(fieldNum), true , new char[] { ',' });
        }
        return null;
    }
}

/*
 * Helpers for multi-entry import. They flag a task to stop through the "hies" app cache and
 * collect base-data field keys, recursing into entries. They also resolve each F7 field's import
 * format, compute the first data row of each sheet, and drop bills whose start row has a recorded
 * error. All helpers are static and stateless; the results depend only on the arguments, the
 * import context and the cache.
 */
package kd.hrmp.hies.multientry.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.bo.MultiLevelHeaderBO;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

import org.apache.commons.lang3.tuple.Pair;

public class EntryImportUtil {
    private static final Log LOGGER = LogFactory.getLog(EntryImportUtil.class);

    /**
     * Only records "stop" under the task's status path in the "hies" cache; no thread is
     * interrupted here.
     */
    public static void triggerTerminate(String taskId) {
        LOGGER.info("EntryImportUtil_triggerTerminate() taskId:{},thread name:{}", taskId, Thread.currentThread().getName());
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "status"), "stop");

    }
    
    /**
     * Sorts property names into the caller's three sets by type: single base data, multi base data
     * and ref bill. Entry properties are recursed into, so fields of nested entries land in the
     * same sets. Other property types are ignored, and repeated names collapse because the targets
     * are sets.
     */
    public static void getAllBDFieldKeys(Collection<IDataEntityProperty> properties, Set<String> allKeys, Set<String> allMulKeys, Set<String> allRefBillFieldKeys) {
        for(IDataEntityProperty property : properties) {
            if(property instanceof BasedataProp) {
                allKeys.add(property.getName());
            }else if(property instanceof MulBasedataProp) {
                allMulKeys.add(property.getName());
            }else if(property instanceof RefBillProp) {
                allRefBillFieldKeys.add(property.getName());
            }else if(property instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                getAllBDFieldKeys(entryProperties, allKeys, allMulKeys, allRefBillFieldKeys);
            }
        }
    }
    
    /**
     * 获取基础资料导入格式
     */
    public static String getF7ImptBaseDataFormat(EntryImportContext importContext, String currentEntryKey, String key){
        // The precedence is the explicit F7 format map first, then the field's imptattr for config
        // templates, then the context default. getF7formatCfg() must be non-null here.
        String baseDataFormat = importContext.getF7formatCfg().get(key);
        if(HRStringUtils.isEmpty(baseDataFormat)) {
            if(importContext.getTplType().equals("config")) {
                DynamicObject fieldDy = (importContext.getTplFieldConfig().get(currentEntryKey)).get(key);
                // A field that is not configured for this entry goes straight to the default.
                if(fieldDy == null) {
                    return importContext.getDefaultBaseinfoformat();
                }
                baseDataFormat = HRStringUtils.isBlank(fieldDy.getString("imptattr")) ? importContext.getDefaultBaseinfoformat() : fieldDy.getString("imptattr");
            }
        }
        // This covers non-config templates with no override, and any path that left the format
        // empty.
        if(HRStringUtils.isEmpty(baseDataFormat)){
            baseDataFormat = importContext.getDefaultBaseinfoformat();
        }
        return baseDataFormat;
    }
    
    /**
     * Returns sheet name to first data row, keeping the iteration order of sheetEntryMap. The
     * first sheet always starts one row lower than the later sheets. AtomicBoolean is used because
     * the lambdas need a mutable flag that is effectively final.
     */
    public static LinkedHashMap<String, Integer> getSheetStartRowNumMap(String tplType, DynamicObject tpl, String tplpkid, String formId, LinkedHashMap<String, String> sheetEntryMap){
        LinkedHashMap<String, Integer> sheetStartRowNumMap = new LinkedHashMap<>();
        
        // 用于判断是否为第一个sheet页
        AtomicBoolean isFirstSheet = new AtomicBoolean(true);
        // 当前表单数据模板按分录标题层级计算起始行号
        if(tplType.equals("current")) {
            // Header depth comes from MethodUtil.parseTableLayout. For a depth of 3 the first
            // sheet starts at 6+3-1=8 and later sheets at 7. A depth of 1 gives 6 and 5, which the
            // general formula also yields.
            sheetEntryMap.forEach((name, entryKey)->{
                Pair<Map<String, MultiLevelHeaderBO>, Integer> multiLevelHeaderBOPair = MethodUtil.parseTableLayout(formId, entryKey, null);
                // 分录标题行数
                Integer tableLayoutLevel = multiLevelHeaderBOPair.getRight();
                // 标题层级为1时，第一页起始行号为6，其余页为5
                if(tableLayoutLevel == 1){
                    sheetStartRowNumMap.put(name, isFirstSheet.get() ? 6 : 5);
                }else{
                    // 非第一页比第一页少一行
                    sheetStartRowNumMap.put(name, isFirstSheet.get() ? 6 + tableLayoutLevel - 1 : 6 + tableLayoutLevel - 2);
                }
                // 之后的sheet页均不是第一页
                isFirstSheet.set(false);
            });
        }else{
            // 非当前表单数据模板，起始行号固定
            sheetEntryMap.forEach((name, entryKey)->{
                // Other templates ignore header depth: 6 for the first sheet and 5 for the rest.
                sheetStartRowNumMap.put(name, isFirstSheet.get() ? 6 : 5);
                isFirstSheet.set(false);
            });
        }
        return sheetStartRowNumMap;
    }
    
    // 移除存在行错误的单据数据，只保留校验通过的数据
    public static List<EntryImptBillData> getPassedBillData(List<EntryImptBillData> tempBillDataList, EntryImportContext importContext){
        // Errors are looked up only for the sheet of the first bill, so every bill in the list is
        // assumed to share that sheet. The list must be non-empty, because get(0) throws on an
        // empty list. A bill is dropped only when its startIndex is a key in the error map.
        Map<Integer, ImportRowErrorLog> errorMap = (Map)importContext.getImportLog().getRowErrors().getOrDefault(tempBillDataList.get(0).getSheetName(), null);
        Iterator<EntryImptBillData> iterator = tempBillDataList.iterator();
        while (iterator.hasNext()){
            EntryImptBillData next = iterator.next();
            if(errorMap != null && errorMap.containsKey(next.getStartIndex())){
                // Removal happens in place through the iterator, so the caller's list is changed
                // and the same instance is returned.
                iterator.remove();
            }
        }
        return tempBillDataList; 
    }
    
    
}

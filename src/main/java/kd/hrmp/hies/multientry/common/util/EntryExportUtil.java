/*
 * Helpers for export that pick how each base-data field is written and build the download file
 * name. Both helpers branch on the template type: "config" templates read per-field or
 * per-template settings, and any other type falls back to the context's format map or to the
 * entity and sheet names.
 */
package kd.hrmp.hies.multientry.common.util;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;

public class EntryExportUtil {
    
    /**
     * 获取基础资料导出格式
     */
    public static String getF7ExptBaseDataFormat(EntryExportContext exportContext, String key){
        String baseDataFormat;
        // For config templates, the format comes from the field's imptattr and falls back to
        // "number" when that is blank. Both the entry key and the field key must be present in the
        // config map, or the lookup throws a NullPointerException.
        if(exportContext.getTplType().equals("config")) {
            DynamicObject fieldDy = (exportContext.getTplFieldConfig().get(exportContext.getEntryKey())).get(key);
            baseDataFormat = HRStringUtils.isBlank(fieldDy.getString("imptattr")) ? "number" : fieldDy.getString("imptattr");
        }else {
            // For other templates, a per-field override is used if there is one. A null map means
            // every field gets the context default.
            Map<String, String> f7formatCfg = exportContext.getF7formatCfg();
            baseDataFormat =  f7formatCfg == null ? exportContext.getDefaultBaseinfoformat() : f7formatCfg.getOrDefault(key, exportContext.getDefaultBaseinfoformat());
        }
        return baseDataFormat;
    }
    
    /**
     * 获取导出文件名
     */
    public static String getExptFileName(String tplType, String sheetName, String entityName, String tplName, String tplpkid, boolean isTpldown) {
        String downLoadFileName = "";
        // The localized prefix depends only on isTpldown: template download versus data export.
        if(isTpldown) {
            downLoadFileName = ResManager.loadKDString("数据模板_", HiesEntryRes.EntryExcelCfgTplGenerator_2.resId(), "hrmp-hies-multientry", new Object[0]);
        }else {
            downLoadFileName = ResManager.loadKDString("导出数据_", HiesEntryRes.EntryExcelCfgTplGenerator_1.resId(), "hrmp-hies-multientry", new Object[0]);
        }
        if (tplType.equals("config")) {
            LocalDate now = LocalDate.now();
            // When no template name is passed, the template record is loaded by tplpkid and its
            // name field is used.
            if(HRStringUtils.isEmpty(tplName)){
                DynamicObject templateData = EntryTemplateConfService.load(tplpkid);
                tplName = templateData.getString("name");
            }
            // The %02d pattern zero-pads month and day, so template "Pay" exported on 3 March
            // appends "Pay_0303" after the prefix.
            downLoadFileName += tplName.concat("_").concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()));
        } else {
            // Non-config exports append entityName_sheetName with no date.
            downLoadFileName += entityName + "_" + sheetName;
        }
        return downLoadFileName;
    }
}

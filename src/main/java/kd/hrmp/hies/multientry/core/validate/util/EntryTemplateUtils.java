/*
 * Reads the header area of an uploaded multi-sheet Excel import file, identifies the template and
 * the entry of each sheet, and checks the headers against the form and template configuration.
 * checkTemplate downloads the file and streams it through an anonymous SheetHandler. The handler
 * parses only the first rows of each sheet and throws a code-908 KDBizException to stop parsing
 * once past them. It writes the template number, a sheet-to-entry map, per-entry header rows and
 * the summed sheet row counts into arrays and maps it shares with the enclosing method. Afterwards
 * per-sheet start rows are resolved, the beforeTemplateValidate plugin event fires,
 * EntryTemplateValidator and the after-validate event run, and a result map is returned.
 */
package kd.hrmp.hies.multientry.core.validate.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hr.impt.core.validate.util.TemplateUtils;
import kd.hrmp.hies.multientry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.parse.EntryExcelReader;
import kd.hrmp.hies.multientry.core.validate.EntryTemplateValidator;

import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * @Desc 导入文件模版校验工具类
 */

public class EntryTemplateUtils {
    private static final Log LOGGER = LogFactory.getLog(TemplateUtils.class);

    public static Map<String, Object> checkTemplate(Map<String, Object> params) throws IOException, OpenXML4JException, SAXException {
        String formId = (String) params.get("formId");
        String pageId = (String) params.get("pageId");
        String oPlugin = (String) params.get("importPlugin");
        String extParam = (String) params.get("extParam");
        String serverPath = (String) params.get("serverPath");
        String defautBaseinfoformat = (String) params.get("defautBaseinfoformat");
        String localPath = ImportFileUtil.downloadFile(serverPath);
        IFormView iFormView = MethodUtil.initFormView(pageId);
        LinkedHashMap<String, String> sheetEntryMap = new LinkedHashMap();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        LinkedHashMap<String, Map<Integer, Collection<String>>> excelHeaderDatas = new LinkedHashMap<>();
        // Single-element arrays let the anonymous handler change these values, since captured
        // locals must be effectively final.
        int[] totalRow = {0};
        String[] firstSheetName = {""};
        String[] templateNumber = {""};
        DynamicObject[] tplDys = {null};
        File file = new File(localPath);
        List<String> effectSheetList = new LinkedList<>();
        try {
            (new EntryExcelReader(null)).read(file, new SheetHandler() {
                private final Pattern UpperCacePattern = Pattern.compile("[A-Z]");
                // Only rows 0 to 9 of a sheet reach the base parser; the first element past them
                // takes the stop branch below.
                private int onlyParserCount = 10;
                private String currentEntryName;
                private Collection<String> tplNumberRow;
                // Rows counted from the current sheet's dimension, taken off again when the sheet
                // turns out to be no entry sheet (a code-table sheet).
                private int sheetCountRow;

                // Empty rows are kept so row numbers stay aligned with the fixed header positions
                // (0 for the template number, 1 for the entry row).
                protected boolean isSkipEmptyRow() {
                    return false;
                }

                public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                    int curRowNum = this.getRowHolder().getRowNum();
                    if (curRowNum < this.onlyParserCount) {
                        super.startElement(uri, localName, name, attributes);
                        // The dimension ref gives the sheet's used range; a single-cell ref
                        // without ":" adds nothing to the count.
                        if ("dimension".equals(name)) {
                            String refdata = attributes.getValue("ref");
                            this.sheetCountRow = 0;
                            if (!refdata.contains(":")) {
                                return;
                            }

                            String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
                            // Strips the column letters from the range end to leave its row
                            // number: "A1:K57" gives "K57", then 57.
                            this.sheetCountRow = Integer.parseInt(this.UpperCacePattern.matcher(rowCountStr).replaceAll(""));
                            // Row counts of all sheets are summed, header rows included; start
                            // rows are subtracted after parsing.
                            totalRow[0] += this.sheetCountRow;
                        }

                    } else {
                        if (StringUtils.isEmpty(firstSheetName[0])) {
                            firstSheetName[0] = this.getCurrentSheetName();
                        }

                        // When the current entry belongs to the first sheet, the saved
                        // template-number row is put under key 0 ahead of the collected header
                        // rows before parsing stops.
                        if (sheetEntryMap.get(firstSheetName[0]).equals(this.currentEntryName)) {
                            Map<Integer, Collection<String>> rowData = new LinkedHashMap();
                            rowData.put(0, this.tplNumberRow);
                            rowData.putAll(excelHeaderDatas.get(this.currentEntryName));
                            excelHeaderDatas.put(this.currentEntryName, rowData);
                        }

                        throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."), new Object[0]);
                    }
                }

                public void handleRow(SheetHandler.ParsedRow row) {
                    int currRowNum = row.getRowNum();
                    String currentSheetName = this.getCurrentSheetName();
                    // Once a configured template is found, sheets other than the first are shifted
                    // by one, so their physical row 0 is treated as the entry row (logical row 1).
                    if (!currentSheetName.equalsIgnoreCase(firstSheetName[0]) && tplDys[0] != null) {
                        ++currRowNum;
                    }

                    // Row 0 holds the template number, which HIESUtil.getSplitValue extracts from
                    // the row data; the template lookup runs only until a template is found.
                    if (currRowNum == 0) {
                        this.currentEntryName = null;
                        this.tplNumberRow = row.getData().values();
                        templateNumber[0] = HIESUtil.getSplitValue(row.getData());
                        if (tplDys[0] == null) {
                            DynamicObject[] byNumber = EntryTemplateConfService.getTplByNumber(templateNumber[0]);
                            // More than one template with this number is rejected; exactly one
                            // becomes the config template; none leaves tplDys[0] null, and the
                            // file is treated as the current form's template.
                            if (byNumber != null && byNumber.length > 1) {
                                throw new KDBizException(new ErrorCode("999", String.format(Locale.ROOT, ResManager.loadKDString("上传文件中模板编码“%1$s”在系统中不唯一无法导入,请检查模板配置。", HiesEntryRes.EntryTemplateUtils_0.resId(), "hrmp-hies-multientry", new Object[0]), templateNumber[0])), new Object[0]);
                            }

                            if (byNumber != null && byNumber.length == 1) {
                                tplDys[0] = byNumber[0];
                                firstSheetName[0] = currentSheetName;
                            } else {
                                firstSheetName[0] = currentSheetName;
                            }
                        }
                    } else if (currRowNum == 1) {
                        // The entry marker is read from column 0, or from column 1 when the split
                        // value of column 0 is empty; a value without " # " stops parsing of the
                        // sheet.
                        boolean emptyColum = org.apache.commons.lang3.StringUtils.isEmpty(HIESUtil.getSplitValue((String)row.get(0)));
                        String numberRow = emptyColum ? (String)row.get(1) : (String)row.get(0);
                        if (numberRow == null || !numberRow.contains(" # ")) {
                            totalRow[0] -= this.sheetCountRow;
                            throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."), new Object[0]);
                        }

                        // Records the sheet as effective and maps it to the extracted entry key,
                        // which also keys excelHeaderDatas.
                        this.currentEntryName = HIESUtil.getSplitValue(numberRow);
                        sheetEntryMap.put(currentSheetName, this.currentEntryName);
                        effectSheetList.add(this.getCurrentSheetName());
                    }

                    if (currRowNum < this.onlyParserCount && HRStringUtils.isNotEmpty(this.currentEntryName)) {
                        Map<Integer, Collection<String>> rowData = excelHeaderDatas.computeIfAbsent(this.currentEntryName, (val) -> {
                            return new LinkedHashMap();
                        });
                        // Rows are stored under their physical row number, not the shifted
                        // currRowNum.
                        rowData.put(row.getRowNum(), row.getData().values());
                    }

                }

                public void endElement(String uri, String localName, String name) throws SAXException {
                    // Mirrors startElement, so only elements within the parsed rows reach the base
                    // handler.
                    if (this.getRowHolder().getRowNum() < this.onlyParserCount) {
                        super.endElement(uri, localName, name);
                    }

                }

                public void endDocument() {
                    // Covers a first sheet shorter than onlyParserCount rows, where the stop
                    // branch never ran, by adding the template-number row in the same way.
                    if (sheetEntryMap.get(firstSheetName[0]).equals(this.currentEntryName)) {
                        Map<Integer, Collection<String>> rowData = new LinkedHashMap();
                        rowData.put(0, this.tplNumberRow);
                        rowData.putAll(excelHeaderDatas.get(this.currentEntryName));
                        excelHeaderDatas.put(this.currentEntryName, rowData);
                    }

                }
            });
        } catch (Throwable throwable) {
            LOGGER.error("checkTemplate", throwable);
            // Encrypted files surface as OLE2NotOfficeXmlFileException and get their own message;
            // every other failure is logged and rethrown unchanged.
            if (throwable instanceof OLE2NotOfficeXmlFileException) {
                throw new KDBizException(new ErrorCode("909", ResManager.loadKDString("无法上传可能被加密的文件，请检查。", "TemplateUtils_2", "hrmp-hies-import", new Object[0])), new Object[0]);
            }

            throw throwable;
        }

        // "config" when a unique template matched the number in row 0, otherwise "current".
        String tplType = tplDys[0] != null ? "config" : "current";
        LinkedHashMap<String, Integer> sheetStartRowNumMap = EntryImportUtil.getSheetStartRowNumMap(tplType, tplDys[0], null, formId, sheetEntryMap);
        String tplPlugins = null;
        if (tplDys[0] != null) {
            map.put("tplpkid", tplDys[0].getString("id"));
            tplPlugins = tplDys[0].getString("plugin");
        }

        AtomicInteger total = new AtomicInteger(totalRow[0]);
        // totalRow sums the sheets' last rows; each sheet's rows above its start row are taken off.
        sheetStartRowNumMap.forEach((sheetName, startRowNum) -> {
            total.addAndGet(1 - startRowNum);
        });
        map.put("totalrow", total);
        map.put("effectSheetNames", JSONObject.toJSONString(effectSheetList));
        map.put("sheetEntryMap", JSONObject.toJSONString(sheetEntryMap));
        map.put("sheetStartRowNumMap", JSONObject.toJSONString(sheetStartRowNumMap));
        // Plugins are gathered from the requested import plugin, the template's plugin field and
        // extParam.
        List<HREntryImportPlugin> hrImportPlugin = UserEntryImportPluginUtil.getHREntryImportPlugin(oPlugin, tplPlugins, extParam, null, formId, null, null, null, tplType, tplDys[0]);
        BeforeTemplateValidateEventArgs args = new BeforeTemplateValidateEventArgs(extParam, null, formId, null, iFormView, iFormView.getModel(), tplType);
        // Plugins may fill the F7 format config and the ignored fields during
        // beforeTemplateValidate; the validator reads both back from args.
        args.setF7formatCfg(Maps.newHashMapWithExpectedSize(6));
        HREntryImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "beforeTemplateValidate", args);
        LinkedHashMap<String, Collection<String>> entryFields = new LinkedHashMap();
        // entryFields starts empty and is passed to both the validator and the after-validate
        // event, which may replace the message.
        String msg = (new EntryTemplateValidator(sheetEntryMap, formId, excelHeaderDatas, args.getIgnoreValidateField(), entryFields, tplDys[0], defautBaseinfoformat, args.getF7formatCfg(), iFormView, sheetStartRowNumMap)).validate();
        msg = EntryTemplateValidator.fireAfterTemplateValidateEvent(entryFields, msg, extParam, hrImportPlugin, formId, null, iFormView, tplType);
        // Besides msg, the map carries totalrow, the sheet data as JSON strings, and tplpkid when
        // a template matched.
        map.put("msg", msg);
        return map;
    }
}

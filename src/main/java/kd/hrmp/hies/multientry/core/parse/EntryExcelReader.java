/*
 * Reads an .xlsx file through POI's event API. A first pass over the sheets collects all sheet
 * names; the handler then receives those names, the effective-sheet filter, the shared strings and
 * the styles. Each sheet is then streamed through one SAX reader, configured without DTDs or
 * external entities, with the handler as its content handler. A ReaderWay strategy chosen by
 * readerWayType decides before each sheet whether to stop, and then whether and how that sheet is
 * parsed.
 */
package kd.hrmp.hies.multientry.core.parse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class EntryExcelReader {

    private static final Log log = LogFactory.getLog(EntryExcelReader.class);
    protected EntryImportContext importContext;

    public EntryExcelReader(EntryImportContext importContext) {
        this.importContext = importContext;
    }

    public void read(File file, SheetHandler sheetHandler) throws OpenXML4JException,
        IOException, SAXException {
        // Without a type the "common" strategy is used.
        read(file, sheetHandler, "common");
    }

    public void read(File file, SheetHandler sheetHandler, String readerWayType)
        throws IOException, OpenXML4JException, SAXException {
        log.info(getClass().getSimpleName() + "_read_started.");
        log.info(getClass().getSimpleName() + "_read_filePath=".concat(file.getPath()));
        OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ);
        try {
        XSSFReader xssfReader = new XSSFReader(pkg);

        // This first pass consumes the iterator, so a fresh one is fetched before parsing.
        XSSFReader.SheetIterator sheets =
            (XSSFReader.SheetIterator)xssfReader.getSheetsData();
        List<String> allSheetNames = new LinkedList<>();
        while (sheets.hasNext()) {
            sheets.next().close();
            String sheetName = sheets.getSheetName();
            allSheetNames.add(sheetName);
        }
        // With no context no filter is set, and handle later receives null, which CommonReaderWay
        // treats as "parse every sheet".
        if (importContext != null) {
            sheetHandler.setEffectSheetNames(importContext.getEffectSheetNames());
        }

        sheetHandler.setAllSheetNames(allSheetNames);

        sheets = (XSSFReader.SheetIterator)xssfReader.getSheetsData();

        sheetHandler.setSharedStringsTable((SharedStringsTable)xssfReader.getSharedStringsTable());
        sheetHandler.setStylesTable(xssfReader.getStylesTable());
        XMLReader reader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        /* 在设置解析XML文档功能时，防止XXE攻击 */
        reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        // One reader and one handler serve every sheet, so per-sheet state lives in the handler
        // and is switched via setCurrentSheetName.
        reader.setContentHandler(sheetHandler);
        // 1.根据不同的readerWayType设置不同的读取方式
        ReaderWay readerWay =
            getReaderWay(readerWayType, sheetHandler, reader, sheets);
        // 2.遍历sheet
        while (sheets.hasNext()) {
            InputStream sheet = sheets.next();
            String sheetName = sheets.getSheetName();
            // 3.判断sheet是否需要中断
            if (readerWay.interrupt(sheet, sheetName)) {
                break;
            }
            try {
                // 4.解析当前sheet
                List<String> effectSheetNames = importContext == null ?
                    null : importContext.getEffectSheetNames();
                log.info(getClass().getSimpleName() + "_read_effectSheetNames:{}",
                    effectSheetNames);
                readerWay.handle(sheet, effectSheetNames, sheetName);
            } catch (KDBizException e) {
                sheet.close();
                if (e.getErrorCode().getCode().equals("908")) {
                    log.info(e.getMessage());
                } else {
                    throw e;
                }
            }

            sheet.close();
        }
        } finally {
            pkg.close();
        }
    }

    private ReaderWay getReaderWay(String readerWayType, SheetHandler sheetHandler,
        XMLReader parser, XSSFReader.SheetIterator sheets){
        if (StringUtils.isBlank(readerWayType)) {
            return new CommonReaderWay(sheetHandler, parser, sheets);
        }
        // Matching ignores case, e.g. "FAIL" selects FailReaderWay; a blank or unknown type falls
        // back to CommonReaderWay.
        switch (readerWayType.toLowerCase(Locale.ENGLISH)) {
            case "fail":
                return new FailReaderWay(sheetHandler, parser, sheets);
            case "sensitive":
                return new SensitiveReaderWay(sheetHandler, parser, sheets);
            default:
                return new CommonReaderWay(sheetHandler, parser, sheets);
        }
    }

    /**
     * Strategy for one sheet: interrupt is called first and, only when it returns false, handle
     * parses or skips the stream.
     */
    interface ReaderWay {
        void handle(InputStream sheet, List<String> effectSheetNames, String sheetName)
            throws IOException, OpenXML4JException, SAXException;
        boolean interrupt(InputStream sheet, String sheetName);
    }

    static class CommonReaderWay implements  ReaderWay{
        protected SheetHandler sheetHandler;
        protected XMLReader parser;
        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(SheetHandler sheetHandler, XMLReader parser,
            XSSFReader.SheetIterator sheets) {
            this.sheetHandler = sheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

        @Override
        public void handle(InputStream sheet, List<String> effectSheetNames, String sheetName)
            throws IOException, SAXException {
            // Skips sheets whose names end in "DDM" and, when a filter list is given, sheets not
            // in it; && binds tighter than ||.
            if (sheetName.endsWith("DDM") || effectSheetNames != null
                && !effectSheetNames.contains(sheetName)) {
                return;
            }
            InputSource sheetSource = new InputSource(sheet);
            // Set before parsing so that the handler's callbacks know which sheet they belong to.
            sheetHandler.setCurrentSheetName(sheets.getSheetName());
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                parser.parse(sheetSource);
                sheet.close();
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            // A blank current sheet name stops reading; otherwise the handler decides.
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                return sheetHandler.isInterrupt();
            }
            return true;
        }
    }

    /**
     * Parses every sheet with a non-blank name, ignoring the DDM and effective-sheet rules, and
     * hands the sheet's comments to the handler before its rows.
     */
    static class FailReaderWay extends CommonReaderWay {
        public FailReaderWay(SheetHandler sheetHandler, XMLReader parser,
            XSSFReader.SheetIterator sheets) {
            super(sheetHandler, parser, sheets);
        }

        @Override
        public void handle(InputStream sheet, List<String> effectSheetNames,
            String sheetName) throws IOException, SAXException {
            InputSource sheetSource = new InputSource(sheet);
            String curSheetName = sheets.getSheetName();
            if (StringUtils.isNotBlank(curSheetName)) {
                sheetHandler.setCurrentSheetName(curSheetName);
                Comments comments = sheets.getSheetComments();
                if (comments != null) {
                    sheetHandler.addSheetComments(curSheetName, (CommentsTable) comments);
                }
                parser.parse(sheetSource);
                sheet.close();
            }
        }
    }

    /**
     * Only the first sheet reaching handle, and any sheet named "sensitive_fields_sheet", are
     * passed on to the common rules; the counter rises only when handle is called, not for sheets
     * stopped by interrupt.
     */
    static class SensitiveReaderWay extends  CommonReaderWay{
        private int count = 0;
        public SensitiveReaderWay(SheetHandler sheetHandler, XMLReader parser,
            XSSFReader.SheetIterator sheets) {
            super(sheetHandler, parser, sheets);
        }

        @Override
        public void handle(InputStream sheet, List<String> effectSheetNames,
            String sheetName) throws IOException, SAXException {
            if (count++ == 0 || StringUtils.isNotBlank(sheetName)
                && StringUtils.equals(sheetName, "sensitive_fields_sheet")) {
                super.handle(sheet, effectSheetNames, sheetName);
            }
        }
    }
}

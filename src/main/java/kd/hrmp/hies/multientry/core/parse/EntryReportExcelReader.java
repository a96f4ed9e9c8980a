/*
 * Reads an .xlsx workbook one sheet at a time with a streaming SAX parser, feeding each sheet's
 * XML to a SheetHandler that serves as the parser's content handler. read first walks the package
 * once to collect every sheet name and passes those names, the context's effective sheet names,
 * the shared strings and the styles to the handler. It then takes a fresh sheet iterator and a
 * parser with DOCTYPE and external entities disabled. A ReaderWay chosen by type string decides
 * for each sheet whether to stop and whether to parse. The handler's interrupt flag or a blank
 * sheet name ends the loop early.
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

/**
 * 以SAX方式逐个sheet读取导入Excel文件，具体的sheet处理方式由ReaderWay决定
 */
public class EntryReportExcelReader {

    protected EntryImportContext importContext;
    private static final Log log = LogFactory.getLog(EntryReportExcelReader.class);

    public EntryReportExcelReader(EntryImportContext importContext) {
        this.importContext = importContext;
    }

    /**
     * Delegates with type "common", which getReaderWay maps to CommonReaderWay.
     */
    public void read(File file, SheetHandler sheetHandler) throws OpenXML4JException, IOException, SAXException {
        this.read(file, sheetHandler, "common");
    }

    public void read(File file, SheetHandler sheetHandler, String readerWayType) throws OpenXML4JException, IOException, SAXException {
        log.info("ExcelReader_read_started.");
        log.info("ExcelReader_read_filePath=".concat(file.getPath()));
        OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ);
        try {
        XSSFReader xssfReader = new XSSFReader(pkg);
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator)xssfReader.getSheetsData();
        List<String> allSheetNames = new LinkedList<>();

        // This first pass only gathers names and uses up the iterator, which is why a second
        // iterator is fetched before parsing.
        while(sheets.hasNext()) {
            sheets.next().close();
            String sheetName = sheets.getSheetName();
            allSheetNames.add(sheetName);
        }

        // With no context the handler gets no effective names, and null is passed to handle later,
        // which CommonReaderWay treats as allowing every sheet.
        if (this.importContext != null) {
            sheetHandler.setEffectSheetNames(this.importContext.getEffectSheetNames());
        }

        sheetHandler.setAllSheetNames(allSheetNames);
        sheets = (XSSFReader.SheetIterator)xssfReader.getSheetsData();
        sheetHandler.setSharedStringsTable((SharedStringsTable) xssfReader.getSharedStringsTable());
        sheetHandler.setStylesTable(xssfReader.getStylesTable());
        // One parser and one handler serve all sheets, so each ReaderWay must set the current
        // sheet name before it parses.
        XMLReader reader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        // 解决XML external entity injection
        reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        reader.setContentHandler(sheetHandler);

        // The way is given the same iterator the loop advances, so its getSheetName and
        // getSheetComments calls refer to the sheet just returned by next().
        ReaderWay readerWay = this.getReaderWay(readerWayType, sheetHandler, reader, sheets);

        while(sheets.hasNext()) {
            InputStream sheet = sheets.next();
            String sheetName = sheets.getSheetName();
            // interrupt is checked before a sheet is handled, so a flag the handler raised while
            // parsing sheet N stops the loop before sheet N+1 is parsed.
            if (readerWay.interrupt(sheet, sheetName)) {
                break;
            }
            try {
                List<String> effectSheetNames = this.importContext == null ? null : this.importContext.getEffectSheetNames();
                log.info("ExcelReader_read_effectSheetNames:{}", effectSheetNames);
                readerWay.handle(sheet, effectSheetNames, sheetName);
            } catch (KDBizException e) {
                sheet.close();
                // A KDBizException with code "908" is only logged and reading moves on to the next
                // sheet; any other code is rethrown after the sheet stream is closed.
                if (!e.getErrorCode().getCode().equals("908")) {
                    throw e;
                } else {
                    log.info(e.getMessage());
                }
            }

            sheet.close();
        }

        } finally {
            pkg.close();
        }
    }

    /**
     * Matching is case-insensitive, so "FAIL" selects FailReaderWay; a blank or unrecognised type
     * falls back to CommonReaderWay.
     */
    private ReaderWay getReaderWay(String readerWayType, SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
        if (StringUtils.isBlank(readerWayType)) {
            return new EntryReportExcelReader.CommonReaderWay(sheetHandler, parser, sheets);
        } else {
            switch(readerWayType.toLowerCase(Locale.ENGLISH)) {
                case "fail":
                    return new EntryReportExcelReader.FailReaderWay(sheetHandler, parser, sheets);
                case "sensitive":
                    return new EntryReportExcelReader.SensitiveReaderWay(sheetHandler, parser, sheets);
                default:
                    return new EntryReportExcelReader.CommonReaderWay(sheetHandler, parser, sheets);
            }
        }
    }

    /**
     * Parses the first sheet that reaches handle plus any sheet named "sensitive_fields_sheet",
     * still subject to the common filters.
     */
    static class SensitiveReaderWay extends EntryReportExcelReader.CommonReaderWay {
        private int count = 0;

        public SensitiveReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            super(sheetHandler, parser, sheets);
        }

        public void handle(InputStream sheet, List<String> effectSheetNames, String sheetName) throws IOException, SAXException {
            // count is zero only on the first call, so for sheets A, sensitive_fields_sheet and B,
            // A and sensitive_fields_sheet pass on to super.handle while B is skipped.
            if (this.count++ == 0 || StringUtils.isNotBlank(sheetName) && StringUtils.equals(sheetName, "sensitive_fields_sheet")) {
                super.handle(sheet, effectSheetNames, sheetName);
            }

        }
    }

    /**
     * Parses every sheet with a non-blank name and ignores both the effective sheet list and the
     * "DDM" suffix rule.
     */
    static class FailReaderWay extends EntryReportExcelReader.CommonReaderWay {
        public FailReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            super(sheetHandler, parser, sheets);
        }

        public void handle(InputStream sheet, List<String> effectSheetNames, String sheetName) throws IOException, SAXException {
            InputSource sheetSource = new InputSource(sheet);
            String curSheetName = this.sheets.getSheetName();
            if (StringUtils.isNotBlank(curSheetName)) {
                this.sheetHandler.setCurrentSheetName(curSheetName);
                // The sheet's cell comments are registered under its name before parsing starts.
                Comments comments = this.sheets.getSheetComments();
                if (comments != null) {
                    this.sheetHandler.addSheetComments(curSheetName, (CommentsTable) comments);
                }
                this.parser.parse(sheetSource);
                sheet.close();
            }
        }
    }

    /**
     * Default way: parses a sheet only when its name does not end in "DDM" and it is in the
     * effective list, if there is one.
     */
    static class CommonReaderWay implements EntryReportExcelReader.ReaderWay {
        protected SheetHandler sheetHandler;
        protected XMLReader parser;
        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            this.sheetHandler = sheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

public void handle(InputStream sheet, List<String> effectSheetNames, String sheetName) throws IOException, SAXException {
    // For example, with effective names [S1], sheet S2 is skipped, and a sheet named "XDDM" is
    // always skipped.
    if (!sheetName.endsWith("DDM") && (effectSheetNames == null || effectSheetNames.contains(sheetName))) {
        InputSource sheetSource = new InputSource(sheet);
        this.sheetHandler.setCurrentSheetName(this.sheets.getSheetName());
        if (StringUtils.isNotBlank(this.sheets.getSheetName())) {
            this.parser.parse(sheetSource);
            sheet.close();
        }

    }
}

        /**
         * A blank current sheet name stops reading; otherwise the handler's own interrupt flag
         * decides.
         */
        public boolean interrupt(InputStream sheet, String sheetName) {
            if (StringUtils.isNotBlank(this.sheets.getSheetName())) {
                return this.sheetHandler.isInterrupt();
            } else {
                return true;
            }
        }
    }

    /**
     * read calls interrupt and then handle once for each sheet, in workbook order, until interrupt
     * returns true.
     */
    interface ReaderWay {
        void handle(InputStream sheet, List<String> effectSheetNames, String sheetName) throws OpenXML4JException, IOException, SAXException;

        boolean interrupt(InputStream sheet, String sheetName);
    }
}

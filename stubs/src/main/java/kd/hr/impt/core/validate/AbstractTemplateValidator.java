// Stand-in for the platform class kd.hr.impt.core.validate.AbstractTemplateValidator, written from this project's calls.
package kd.hr.impt.core.validate;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/** Base of the checks of an uploaded template's header rows; validate() returns the messages ("" when valid). */
public abstract class AbstractTemplateValidator {

    public abstract String validate();

    /**
     * Appends the message of the code, located at the sheet and (1-based) row when a sheet is
     * named. Codes "6" and "7" list items and append nothing when errInfo is empty.
     */
    protected void addErrMsg(String code, StringBuilder errMsg, String sheetName, int row, List<String> errInfo) {
        String info = errInfo == null ? "" : String.join("、", errInfo);
        String msg;
        switch (code) {
            case "0":
                msg = "模板“" + info + "”不存在，请检查模板编码。";
                break;
            case "-3":
                msg = "模板“" + info + "”不是当前页面的导入模板。";
                break;
            case "-4":
                msg = "当前用户没有模板“" + info + "”的使用权限。";
                break;
            case "-6":
                msg = "模板“" + info + "”已禁用。";
                break;
            case "-7":
                msg = "模板中没有可导入的数据，请在数据起始行起的前10行内填写数据。";
                break;
            case "-9":
                msg = "“" + info + "”的表头层级过多，无法导入。";
                break;
            case "6":
                if (info.isEmpty()) {
                    return;
                }
                msg = "以下分录不存在：" + info + "。";
                break;
            case "7":
                if (info.isEmpty()) {
                    return;
                }
                msg = "缺少必录字段列：" + info + "。";
                break;
            case "10":
                msg = "模板不是当前页面的模板，请重新下载模板。";
                break;
            default:
                msg = "模板校验不通过（" + code + "）" + (info.isEmpty() ? "。" : "：" + info + "。");
                break;
        }
        if (sheetName != null && !sheetName.isEmpty()) {
            errMsg.append("“").append(sheetName).append("”第").append(row).append("行：");
        }
        errMsg.append(msg).append('\n');
    }

    /** The key suffix of a base-data column in the given format: ".number", ".name", ".id"; "" otherwise. */
    protected String getFieldSuffix(String format, IDataEntityProperty prop) {
        boolean baseData = prop instanceof BasedataProp || prop instanceof MulBasedataProp;
        if (!baseData || format == null) {
            return "";
        }
        switch (format.toLowerCase()) {
            case "number":
            case "name":
            case "id":
                return "." + format.toLowerCase();
            default:
                return "";
        }
    }

    /** True when the header keys have no column for field + suffix (nor a sub-column of it, e.g. a language). */
    protected boolean hasMustFillFieldContains(String suffix, Collection<String> headerKeys, String field,
                                               String entityNumber) {
        if (headerKeys == null) {
            return true;
        }
        String key = field + (suffix == null ? "" : suffix);
        for (String headerKey : headerKeys) {
            if (headerKey != null && (headerKey.equals(key) || headerKey.startsWith(key + "."))) {
                return false;
            }
        }
        return true;
    }

    /** The base-data fields of the entity. */
    protected List<IDataEntityProperty> getBDFields(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values().stream()
            .filter(p -> p instanceof BasedataProp || p instanceof MulBasedataProp)
            .collect(Collectors.toList());
    }
}

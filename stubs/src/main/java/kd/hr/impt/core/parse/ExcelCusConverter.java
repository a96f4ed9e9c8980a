// Stand-in for the platform class kd.hr.impt.core.parse.ExcelCusConverter, written from this project's calls.
package kd.hr.impt.core.parse;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.DataFormatData;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

/** Reads numeric cells as text: dates as yyyy-MM-dd[ HH:mm:ss], numbers as plain decimals. */
public class ExcelCusConverter implements Converter<String> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return String.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.NUMBER;
    }

    @Override
    public String convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty,
                                    GlobalConfiguration globalConfiguration) {
        DataFormatData format = cellData.getDataFormatData();
        boolean use1904 = globalConfiguration != null && Boolean.TRUE.equals(globalConfiguration.getUse1904windowing());
        return CusNumberDataFormatterUtils.format(cellData.getNumberValue(),
            format == null ? null : format.getIndex(), format == null ? null : format.getFormat(), use1904);
    }
}

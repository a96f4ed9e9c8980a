// Stand-in for the platform class kd.hr.hies.business.DataTypeHelper, written from this project's calls.
package kd.hr.hies.business;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;

public class DataTypeHelper {

    /**
     * Turns a stored value of the field into its display text for a code-table sheet: combo
     * values become their captions, booleans 是/否, dates yyyy-MM-dd (the mark of the field when
     * marks has one) and date-times yyyy-MM-dd HH:mm:ss; other values stay as they are.
     */
    public String formatValidate(String field, String value, IDataEntityProperty prop, Map<String, String> marks) {
        if (value == null) {
            return "";
        }
        if (prop instanceof ComboProp) {
            List<String> names = new ArrayList<>();
            for (String item : value.split(",")) {
                if (!item.isEmpty()) {
                    String name = ((ComboProp) prop).getItemByName(item);
                    names.add(name == null ? item : name);
                }
            }
            return String.join(",", names);
        }
        if (prop instanceof BooleanProp) {
            return "true".equalsIgnoreCase(value) || "1".equals(value) ? "是" : "否";
        }
        if (prop instanceof DateTimeProp) {
            String mark = marks == null ? null : marks.get(field);
            String pattern = mark != null ? mark : prop instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            try {
                Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value);
                return new SimpleDateFormat(pattern).format(date);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }
}

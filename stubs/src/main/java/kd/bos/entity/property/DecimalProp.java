// Stand-in for the platform class kd.bos.entity.property.DecimalProp, written from this project's calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

/** A decimal field: precision (all digits), scale (decimal digits) and an optional value range. */
public class DecimalProp extends FieldProp {

    private int precision;
    private int scale;
    private String controlPropName;
    private String dataScope;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The key of the field whose value controls the scale (e.g. a currency), or null. */
    public String getControlPropName() {
        return controlPropName;
    }

    /** The allowed range, e.g. "[0,100]" or "(0,)"; empty for none. */
    public String getDataScope() {
        return dataScope;
    }

    /** Whether the value lies in the data scope; a missing scope or value passes. */
    public boolean checkScope(Object value) {
        if (value == null || dataScope == null || dataScope.trim().length() < 3) {
            return true;
        }
        String scope = dataScope.trim();
        BigDecimal v = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        String[] bounds = scope.substring(1, scope.length() - 1).split(",", -1);
        String low = bounds[0].trim();
        String high = bounds.length > 1 ? bounds[1].trim() : "";
        if (!low.isEmpty()) {
            int c = v.compareTo(new BigDecimal(low));
            if (c < 0 || c == 0 && scope.charAt(0) == '(') {
                return false;
            }
        }
        if (!high.isEmpty()) {
            int c = v.compareTo(new BigDecimal(high));
            if (c > 0 || c == 0 && scope.charAt(scope.length() - 1) == ')') {
                return false;
            }
        }
        return true;
    }
}

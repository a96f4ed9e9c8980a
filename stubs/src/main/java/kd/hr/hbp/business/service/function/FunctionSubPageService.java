// Stand-in for the platform class kd.hr.hbp.business.service.function.FunctionSubPageService, written from this project's calls.
package kd.hr.hbp.business.service.function;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a function expression for dynamic default values. The stand-in knows field
 * references only: an expression that is one reference ("$field$") gives the field's value, and
 * references inside text are replaced by their values. Any other function is reported in
 * errorMsg and gives null.
 */
public class FunctionSubPageService {

    private static final Pattern REFERENCE = Pattern.compile("\\$([^$]+)\\$");

    public Object preExecuteExpr(String expr, Map<String, Object> vars, StringBuilder errorMsg, String executeServiceClassName) {
        if (expr == null) {
            return null;
        }
        String key = expr.replace("$", "");
        if (vars != null && vars.containsKey(key) && expr.matches("\\$[^$]+\\$")) {
            return vars.get(key);
        }
        if (expr.contains("(")) {
            errorMsg.append("Unsupported expression: ").append(expr);
            return null;
        }
        Matcher matcher = REFERENCE.matcher(expr);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            if (vars == null || !vars.containsKey(name)) {
                errorMsg.append("Unknown reference: ").append(name);
                return null;
            }
            Object value = vars.get(name);
            matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}

// Stand-in for the platform class kd.hr.hbp.business.service.function.FunctionSubPageService, written from this project's calls.
package kd.hr.hbp.business.service.function;

import java.util.Map;

/** Evaluates a function expression for dynamic default values. */
public class FunctionSubPageService {
    public Object preExecuteExpr(String expr, Map<String, Object> vars, StringBuilder errorMsg, String executeServiceClassName) {
        throw new UnsupportedOperationException("FunctionSubPageService.preExecuteExpr");
    }
}

// Stand-in for the platform class kd.bos.formula.FormulaEngine, written from this project's calls.
package kd.bos.formula;

import java.util.Map;

import standin.Expr;

public class FormulaEngine {

    /** Evaluates the expression (standin.Expr's language) with the variables' values; a missing variable is null. */
    public static Object execExcelFormula(String expr, Map<String, Object> varValues) {
        return Expr.parse(expr).eval(name -> varValues == null ? null : varValues.get(name));
    }
}

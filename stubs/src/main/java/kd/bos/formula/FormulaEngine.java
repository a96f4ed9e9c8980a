// Stand-in for the platform class kd.bos.formula.FormulaEngine, written from this project's calls.
package kd.bos.formula;

import java.util.Map;

public class FormulaEngine {

    public static Object execExcelFormula(String expr, Map<String, Object> varValues) {
        throw new UnsupportedOperationException("FormulaEngine.execExcelFormula");
    }
}

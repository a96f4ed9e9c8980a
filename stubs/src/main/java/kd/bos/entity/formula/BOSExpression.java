// Stand-in for the platform class kd.bos.entity.formula.BOSExpression, written from this project's calls.
package kd.bos.entity.formula;

import java.util.Collections;
import java.util.Set;

import standin.Expr;

/** An expression text, parsed by the stand-in's expression language (standin.Expr). */
public class BOSExpression {

    private final String expression;
    private Expr parsed;
    private boolean error;

    public BOSExpression(String expression) {
        this.expression = expression;
        try {
            this.parsed = Expr.parse(expression);
        } catch (IllegalArgumentException e) {
            this.error = true;
        }
    }

    public String getExpression() {
        return expression;
    }

    /** The variable names the parsed expression refers to. */
    public Set<String> getVars() {
        return error ? Collections.emptySet() : parsed.vars();
    }

    /** The parsed expression in the form the formula engine evaluates. */
    public String getExpr() {
        return expression;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return expression;
    }
}

// Stand-in for the platform class kd.bos.entity.formula.BOSExpression, written from this project's calls.
package kd.bos.entity.formula;

import java.util.Set;

public class BOSExpression {

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /** The variable names the parsed expression refers to. */
    public Set<String> getVars() {
        throw new UnsupportedOperationException("BOSExpression.getVars");
    }

    /** The parsed expression in the form the formula engine evaluates. */
    public String getExpr() {
        throw new UnsupportedOperationException("BOSExpression.getExpr");
    }

    public boolean isError() {
        throw new UnsupportedOperationException("BOSExpression.isError");
    }

    @Override
    public String toString() {
        return expression;
    }
}

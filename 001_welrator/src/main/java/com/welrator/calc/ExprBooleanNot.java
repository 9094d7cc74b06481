/*
 * Unary node supplying the operator "!" and the name "Not" to ExprUnary.
 */
package com.welrator.calc;

public class ExprBooleanNot extends ExprUnary {

    public ExprBooleanNot(Expr operand) {
        super(operand);
    }

    protected final String getOperatorName() {
        return "!";
    }

    protected final String getName() {
        return "Not";
    }

}

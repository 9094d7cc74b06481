/*
 * Unary node supplying the operator "~" and the name "Complement" to ExprUnary.
 */
package com.welrator.calc;

public class ExprComplement extends ExprUnary {

    public ExprComplement(Expr operand) {
        super(operand);
    }

    protected final String getOperatorName() {
        return "~";
    }

    protected final String getName() {
        return "Complement";
    }

}

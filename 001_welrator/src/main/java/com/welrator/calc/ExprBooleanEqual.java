/*
 * Binary node supplying the operator "==" and the name "Equal" to ExprBinary for lookup.
 */
package com.welrator.calc;

public class ExprBooleanEqual extends ExprBinary {

    public ExprBooleanEqual(Expr operand1,Expr operand2) {
        super(operand1,operand2);
    }

    protected final String getOperatorName() {
        return "==";
    }

    protected final String getName() {
        return "Equal";
    }

}

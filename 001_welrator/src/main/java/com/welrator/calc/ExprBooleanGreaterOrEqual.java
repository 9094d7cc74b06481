/*
 * Binary node supplying the operator ">=" and the name "GreaterOrEqual" to ExprBinary for lookup.
 */
package com.welrator.calc;

public class ExprBooleanGreaterOrEqual extends ExprBinary {

    public ExprBooleanGreaterOrEqual(Expr operand1,Expr operand2) {
        super(operand1,operand2);
    }

    protected final String getOperatorName() {
        return ">=";
    }

    protected final String getName() {
        return "GreaterOrEqual";
    }

}

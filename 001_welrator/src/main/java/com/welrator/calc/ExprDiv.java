/*
 * Binary node supplying the operator "/" and the name "Div" to ExprBinary.
 */
package com.welrator.calc;

public class ExprDiv extends ExprBinary {

    public ExprDiv(Expr operand1,Expr operand2) {
        super(operand1,operand2);
    }

    protected final String getOperatorName() {
        return "/";
    }

    protected final String getName() {
        return "Div";
    }

}

/*
 * Binary node supplying the operator "instanceof" and the name "InstanceOf" to ExprBinary for
 * lookup.
 */
package com.welrator.calc;

public class ExprBooleanInstanceOf extends ExprBinary {

    public ExprBooleanInstanceOf(Expr operand1,Expr operand2) {
        super(operand1,operand2);
    }

    protected final String getOperatorName() {
        return "instanceof";
    }

    protected final String getName() {
        return "InstanceOf";
    }

}

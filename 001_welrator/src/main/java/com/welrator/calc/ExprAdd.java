/*
 * Supplies the operator "+" and the name "Add" to ExprMulti, built from one or two operands.
 */
package com.welrator.calc;

public class ExprAdd extends ExprMulti {

    public ExprAdd(Expr e) {
        super(e);
    }

    public ExprAdd(Expr e1,Expr e2) {
        super(e1,e2);
    }

    protected final String getOperatorName() {
        return "+";
    }

    protected final String getName() {
        return "Add";
    }
}

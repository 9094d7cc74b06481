/*
 * Supplies the bitwise operator "&" and the name "BitAnd" to ExprMulti, built from one or two
 * operands.
 */
package com.welrator.calc;

public class ExprAnd extends ExprMulti {

    public ExprAnd(Expr e) {
        super(e);
    }

    public ExprAnd(Expr e1,Expr e2) {
        super(e1,e2);
    }

    protected final String getOperatorName() {
        return "&";
    }

    protected final String getName() {
        return "BitAnd";
    }

}

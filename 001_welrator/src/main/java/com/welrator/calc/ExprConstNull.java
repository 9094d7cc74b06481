/*
 * Null literal node; getConst and evaluate both return null regardless of the environment.
 */
package com.welrator.calc;

public class ExprConstNull extends ExprConst {
    public ExprConstNull() {
    }
    public final Object getConst() {
        return null;
    }

    public Object evaluate(CalcEnv env) {
        return null;
    }

    public String toString() {
        return "Null[]";
    }
}

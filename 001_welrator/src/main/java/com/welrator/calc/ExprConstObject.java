/*
 * Literal node wrapping an arbitrary object, returned unchanged by getConst and evaluate; toString
 * also copes with a null value.
 */
package com.welrator.calc;

public class ExprConstObject extends ExprConst {
    Object value;
    public ExprConstObject(Object value) {
        this.value = value;
    }

    public final Object getConst() {
        return value;
    }

    public Object evaluate(CalcEnv env) {
        return value;
    }

    public String toString() {
        return "Object[" + value + "]";
    }

}

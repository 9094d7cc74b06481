/*
 * Boolean literal node whose getConst and evaluate both return the stored value; the primitive
 * constructor uses the shared Boolean.TRUE or Boolean.FALSE instances.
 */
package com.welrator.calc;

public class ExprConstBoolean extends ExprConst {
    Boolean value;
    public ExprConstBoolean(Boolean value) {
        this.value = value;
    }

    public ExprConstBoolean(boolean value) {
        if (value)
            this.value = Boolean.TRUE;
        else
            this.value = Boolean.FALSE;
    }

    public final Object getConst() {
        return value;
    }

    public Object evaluate(CalcEnv env) {
        return value;
    }

    public String toString() {
        return "Boolean[" + value.toString() + "]";
    }

}

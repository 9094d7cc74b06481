/*
 * Double literal node returning its stored Double from both getConst and evaluate, without using
 * the environment.
 */
package com.welrator.calc;

public class ExprConstDouble extends ExprConst {
    Double value;
    public ExprConstDouble(Double value) {
        this.value = value;
    }
    public ExprConstDouble(double value) {
        this.value = new Double(value);
    }

    public final Object getConst() {
        return value;
    }

    public Object evaluate(CalcEnv env) {
        return value;
    }

    public String toString() {
        return "Double[" + value.toString() + "]";
    }

}

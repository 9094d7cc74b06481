/*
 * String literal node returning its stored string; toString shows it in double quotes inside
 * String[...].
 */
package com.welrator.calc;

public class ExprConstString extends ExprConst {
    String value;
    public ExprConstString(String value) {
        this.value = value;
    }

    public final Object getConst() {
        return value;
    }

    public Object evaluate(CalcEnv env) {
        return value;
    }
    
    public String toString()
    {
    	return "String["+"\""+value+"\""+"]";
    }

}

/*
 * Character literal node returning its stored Character from both getConst and evaluate; toString
 * wraps it in single quotes.
 */
package com.welrator.calc;

public class ExprConstChar extends ExprConst {
    Character value;
    public ExprConstChar(Character value) {
        this.value = value;
    }

    public ExprConstChar(char value) {
        this.value = new Character(value);
    }

    public final Object getConst() {
        return value;
    }

    public Object evaluate(CalcEnv env) {
        return value;
    }

    public String toString() {
        return "Char['" + value.toString() + "']";
    }

}

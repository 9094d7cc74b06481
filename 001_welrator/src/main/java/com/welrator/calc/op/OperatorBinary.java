/*
 * Contract for two-operand operators: the constants are string keys in the form the operator is
 * written, such as "&&" for logical and, with word keys for instanceof, cast and convert.
 */
package com.welrator.calc.op;

import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;

public interface OperatorBinary {

    public static final String BITAND = "&";
    public static final String BITOR = "|";
    public static final String BITXOR = "^";

    public static final String AND = "&&";
    public static final String OR = "||";

    public static final String ADD = "+";
    public static final String DIV = "/";
    public static final String MUL = "*";
    public static final String MOD = "%";

    public static final String SHL = "<<";
    public static final String SHR = ">>";
    public static final String SHRU = ">>>";

    public static final String EQUAL = "==";
    public static final String LESS = "<";
    public static final String GREATER = ">";
    public static final String LESSEQUAL = "<=";
    public static final String GREATEREQUAL = ">=";

    public static final String INSTANCEOF = "instanceof";
    public static final String CAST = "cast";
    public static final String CONVERT = "convert";

    /**
     * Applies one implementation to two operand values; it receives a CompEnv rather than the
     * CalcEnv used at run time, and reports failures as CalcException.
     */
    public Object evaluate( CompEnv env, Object operand1, Object operand2 ) throws CalcException;
}

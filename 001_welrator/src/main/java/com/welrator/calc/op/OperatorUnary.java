/*
 * Contract for one-operand operators: keys for the prefix operators and increment and decrement,
 * and evaluate applying one implementation to a single operand value.
 */
package com.welrator.calc.op;

import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;

public interface OperatorUnary {

    public static final String NOT = "!";
    public static final String MINUS = "-";
    public static final String COMPLEMENT = "~";

    public static final String INC = "++";
    public static final String DEC = "--";

    public Object evaluate( CompEnv env, Object operand ) throws CalcException;

}

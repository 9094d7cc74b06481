/*
 * Multiplication node that only supplies the "*" symbol and the "Mul" name; compiling and
 * evaluating are inherited from ExprBinary.
 */
package com.welrator.calc;

/**
 * Multiplication expression
 * 
 */
public class ExprMul extends ExprBinary {

	public ExprMul(Expr operand1, Expr operand2) {
		super(operand1, operand2);
	}

	@Override
	protected final String getOperatorName() {
		return "*";
	}

	@Override
	protected final String getName() {
		return "Mul";
	}
}

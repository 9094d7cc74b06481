/*
 * Unary negation: ExprUnary finds the "-" operator by operand class and may replace the node while
 * compiling.
 */
package com.welrator.calc;

/**
 * unary minus /
 * 
 */
public class ExprMinus extends ExprUnary {

	public ExprMinus(Expr operand) {
		super(operand);
	}

	@Override
	protected final String getOperatorName() {
		return "-";
	}

	@Override
	protected final String getName() {
		return "Minus";
	}
}

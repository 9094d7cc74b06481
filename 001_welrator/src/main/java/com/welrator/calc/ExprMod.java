/*
 * Modulo node that only supplies the "%" symbol and the "Mod" name; compiling and evaluating are
 * inherited from ExprBinary.
 */
package com.welrator.calc;

/**
 * Modulo expression
 * 
 */
public class ExprMod extends ExprBinary {

	public ExprMod(Expr operand1, Expr operand2) {
		super(operand1, operand2);
	}

	@Override
	protected final String getOperatorName() {
		return "%";
	}

	@Override
	protected final String getName() {
		return "Mod";
	}
}

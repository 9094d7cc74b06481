/*
 * Left-shift node that only supplies the "<<" symbol and the "ShiftL" name; compiling and
 * evaluating are inherited from ExprBinary.
 */
package com.welrator.calc;

/**
 * Shift left Expression
 * 
 */
public class ExprShiftLeft extends ExprBinary{

	public ExprShiftLeft(Expr operand1, Expr operand2) {
		super(operand1, operand2);
	}

	@Override
	protected final String getOperatorName() {
		return "<<";
	}
	@Override
	protected final String getName() {
		return "ShiftL";
	}


}

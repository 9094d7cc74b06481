/*
 * Right-shift node that only supplies the ">>" symbol and the "ShiftR" name; compiling and
 * evaluating are inherited from ExprBinary.
 */
package com.welrator.calc;

/**
 * Shift right expression
 * 
 */
public class ExprShiftRight extends ExprBinary {

	public ExprShiftRight(Expr operand1, Expr operand2) {
		super(operand1, operand2);		
	}

	@Override
	protected final String getOperatorName() {
		return ">>";
	}
	@Override
	protected final String getName() {
		return "ShiftR";
	}



}

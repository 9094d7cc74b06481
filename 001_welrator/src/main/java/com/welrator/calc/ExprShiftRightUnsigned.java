/*
 * Node for Java's zero-fill right shift, supplying only the ">>>" symbol and the "ShiftRUnsigned"
 * name; compiling and evaluating are inherited from ExprBinary.
 */
package com.welrator.calc;

/**
 * Unsigned shift right expression, the java operator >>>
 * 
 */
public class ExprShiftRightUnsigned extends ExprBinary{

	public ExprShiftRightUnsigned(Expr operand1, Expr operand2) {
		super(operand1, operand2);
	}

	@Override
	protected final String getOperatorName() {
		return ">>>";
	}
	@Override
	protected final String getName() {
		return "ShiftRUnsigned";
	}


}

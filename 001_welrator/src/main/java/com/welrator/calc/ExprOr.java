package com.welrator.calc;

/**
 * bitwise IOr / normal OR will be definied in compare
 * 
 */
public class ExprOr extends ExprMulti {


	/**
	 * Bitwise OR over two or more operands, folded left to right.
	 */
	public ExprOr(Expr e) {
		super(e);
	}
	public ExprOr(Expr e,Expr e2) {
		super(e,e2);		
	}

	@Override
	protected final String getOperatorName() {
		return "|";
	}

	@Override
	protected final String getName() {
		return "BitOr";
	}	

}

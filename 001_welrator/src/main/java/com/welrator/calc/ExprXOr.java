package com.welrator.calc;

/**
 * bitwise XOR The xor which will be definied in compare will be a Xor.
 * 
 */
public class ExprXOr extends ExprMulti {

	public ExprXOr(Expr e) {
		super(e);
	}

	public ExprXOr(Expr e, Expr e2) {
		super(e, e2);
	}

	@Override
	protected final String getOperatorName() {
		return "^";
	}

	@Override
	protected final String getName() {
		return "BitXOr";
	}

}

/*
 * Subtraction math block: calc returns the first input minus the second, so 7 and 3 give 4.
 */
package com.welrator.eib.ctrl;

public class Sub extends MathOp {

	@Override
	public String getDevTypeName() {
		return str("sub.name");
	}

	@Override
	protected String getResourceKeyPrefix() {
		return "sub";
	}
	
	@Override
	protected double calc(double in1, double in2) {
		return in1 - in2;
	}

}

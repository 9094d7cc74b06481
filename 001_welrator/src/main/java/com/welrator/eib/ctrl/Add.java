/*
 * Adds its two inputs through MathOp, using resource key prefix "add".
 */
package com.welrator.eib.ctrl;

public class Add extends MathOp {
	public String getDevTypeName() {
		return str("add.name");
	}

	protected String getResourceKeyPrefix() {
		return "add";
	}

	protected double calc(double in1, double in2) {
		return (in1 + in2);
	}
}

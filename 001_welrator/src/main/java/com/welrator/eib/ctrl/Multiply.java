/*
 * Two-input block whose output is the product of its inputs.
 */
package com.welrator.eib.ctrl;

/**
 * Multiply inputs
 */
public class Multiply extends MathOp {
    public String getDevTypeName() {
        return str("mul.name");
    }

    protected String getResourceKeyPrefix() {
        return "mul";
    }

    protected double calc(double in1, double in2) {
        return in1 * in2;
    }
}

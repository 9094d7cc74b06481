/*
 * Declares a numeric parameter that also reports lower and upper bounds.
 */
package com.welrator.modbus.def;

public interface ParamNumber<T extends Number> extends Param<T> {

    T getValueMin();
    T getValueMax();
}

/*
 * Holds the optional minimum and maximum of a numeric parameter, both null until set, and reads
 * the numeric value as a boolean.
 */
package com.welrator.modbus.def;

public class ParamNumberHelper<T extends Number> extends ParamHelper<T> implements ParamNumber<T> {

    protected T valueMin = null;
    protected T valueMax = null;

    public ParamNumberHelper() {
        super();
    }

    public ParamNumberHelper(String id) {
        super(id);
    }

    @Override
    public T getValueMin() {
        return valueMin;
    }

    @Override
    public T getValueMax() {
        return valueMax;
    }

    public void setValueMin(T valueMin) {
        this.valueMin = valueMin;
    }

    public void setValueMax(T valueMax) {
        this.valueMax = valueMax;
    }

    @Override
    public Boolean getAsBoolean() {
        Number v = getValue();
        if ( v == null ) return null;
        // The value is cut to a long first, so 0.5 reads as false and -3 as true.
        return v.longValue() != 0;
    }

}

package com.welrator.modbus.def;

/**
 * A configurable Param. A Param is considered a Node so it can be referenced
 * by id and appear in the node hierarchy at arbitrary places.
 * 
 */
public interface Param<T> extends Node {

    /** This parameter (current value or default if not set). */
    public T getValue();

    public void setValue(T value);

    /** The default value for this parameter. */
    public T getDefaultValue();

    /**
     * Sets the value that getValue returns while no value is set.
     */
    public void setDefaultValue(T newValue);

    /**
     * Return value as a Boolean if it exists and can be converted meaningfully
     * to a boolean value (for example, Integer, String or Boolean). May return
     * null.
     */
    public Boolean getAsBoolean();

    /**
     * Verify if dependencies of this parameter are fulfilled. Return true if
     * this parameter depends on a parameter that is boolean true or if no such
     * parameter exist.
     */
    public boolean checkDependencies();

}

/*
 * Boolean parameter whose boolean view is just its value, or the default when unset, so it can
 * directly gate other params' dependencies.
 */
package com.welrator.modbus.def;

/**
 * Boolean Param
 * 
 */
@SuppressWarnings({"serial", "unused"})
public class ParamBool extends ParamHelper<Boolean> {

	///////////////////////////////////////////////////////////////////////////

	public ParamBool() {
		super();
	}

	public ParamBool(String id) {
		super(id);
	}

	///////////////////////////////////////////////////////////////////////////

	public Boolean getAsBoolean() {
		return getValue();
	}
}

/*
 * Integer parameter with no members beyond its two constructors.
 */
package com.welrator.modbus.def;

/**
 * Integer Param
 * 
 */
@SuppressWarnings({ "serial", "unused" })
public class ParamInt extends ParamNumberHelper<Integer> {

	public ParamInt() {
		super();
	}

	public ParamInt(String id) {
		super(id);
	}

}

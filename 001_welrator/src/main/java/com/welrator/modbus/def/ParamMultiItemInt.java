/*
 * One Integer choice under a ParamMulti; it counts as selected when its value equals the parent's
 * current value by equals.
 */
package com.welrator.modbus.def;

/**
 * ParamMultiItem<Integer>
 *
 */
@SuppressWarnings({"serial", "unused"})
public class ParamMultiItemInt extends ParamMultiItem<Integer> {

	///////////////////////////////////////////////////////////////////////////

	public ParamMultiItemInt() {
		super();
	}

	public ParamMultiItemInt(String id) {
		super(id);
	}

	///////////////////////////////////////////////////////////////////////////

}

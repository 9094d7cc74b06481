package com.welrator.modbus.def;

/**
 * ParamMulti with Integer parameter
 * 
 */
@SuppressWarnings({"serial", "unused"})
public class ParamMultiInt extends ParamMulti<Integer> {

	///////////////////////////////////////////////////////////////////////////

	public ParamMultiInt() {
		super();
	}

	public ParamMultiInt(String id) {
		super(id);
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 * Return value as a Boolean if it exists and can be converted meaningfully
	 * to a boolean value (for example, Integer, String or Boolean). May return
	 * null.
	 */
	public Boolean getAsBoolean() {
		if (getValue() == null) {
			return null;
		}
		// Any non-zero value counts as true.
		return getValue().intValue() != 0;
	}

}

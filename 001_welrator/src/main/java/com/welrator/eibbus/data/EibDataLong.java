package com.welrator.eibbus.data;

/**
 * Bus data read as a long number.
 */
public interface EibDataLong extends EibData {

	/**
	 * The full value, for ranges beyond int.
	 */
	long getLong();
}

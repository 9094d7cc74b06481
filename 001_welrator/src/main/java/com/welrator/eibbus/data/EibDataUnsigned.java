package com.welrator.eibbus.data;

/**
 * Bus data read as the unsigned number.
 */
public interface EibDataUnsigned extends EibData {

	/**
	 * Wraps negative for 4-octet data above 2^31-1.
	 */
	int getUnsigned();
}

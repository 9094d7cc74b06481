package com.welrator.eibbus.data;

/**
 * Bus data read as a signed number.
 */
public interface EibDataSigned extends EibData {

	/**
	 * Negative values come sign-extended from the raw bits.
	 */
	int getSigned();
}

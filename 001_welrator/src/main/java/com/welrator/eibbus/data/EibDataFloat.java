package com.welrator.eibbus.data;

/**
 * Bus data read as the floating point number.
 */
public interface EibDataFloat extends EibData {

	/**
	 * For 2-octet floats this is the decoded double cast down to float.
	 */
	float getFloat();
}

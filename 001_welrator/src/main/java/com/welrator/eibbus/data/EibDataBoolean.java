package com.welrator.eibbus.data;

/**
 * Bus data read as true or false.
 */
public interface EibDataBoolean extends EibData {

	/**
	 * What true means is up to the data class.
	 */
	boolean getBoolean();
}

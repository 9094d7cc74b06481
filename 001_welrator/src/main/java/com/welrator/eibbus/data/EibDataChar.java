package com.welrator.eibbus.data;

/**
 * Bus data read as a character.
 */
public interface EibDataChar extends EibData {

	/**
	 * The code of the data octet as a character.
	 */
	char getChar();
}

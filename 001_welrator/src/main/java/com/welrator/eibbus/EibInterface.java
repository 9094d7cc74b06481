package com.welrator.eibbus;

import java.io.IOException;

/**
 * A bus interface found on this machine.
 */
public interface EibInterface {

	String getName();

	/**
	 * Each call opens a new connection, ended with EibConnection.close.
	 */
	EibConnection connect() throws IOException;
}

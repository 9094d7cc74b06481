/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.exception;

/** A BACnet service error, such as an unknown property or a refused write. */
public class BACnetServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public BACnetServiceException(String message) {
		super(message);
	}
}

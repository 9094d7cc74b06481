package com.welrator.eibbus;

import com.welrator.eibbus.spi.emi.LPDU;

/**
 * Receives the frames a bus connection reads.
 */
public interface HandlerData {

	/** @return true when the frame is taken, so later handlers do not see it */
	boolean onData(LPDU message);
}

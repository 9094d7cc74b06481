package com.welrator.eibbus;

import com.welrator.eibbus.spi.usb.EibConnectionImpl;

/**
 * Finds the bus interfaces of this machine.
 */
public class EibBus {

	/**
	 * No instances; everything is static.
	 */
	private EibBus() {
	}

	/** The interfaces the KNX-USB driver reports. */
	public static EibInterface[] findInterfaces() {
		// Each call asks the driver again.
		return EibConnectionImpl.findInterfaces();
	}
}

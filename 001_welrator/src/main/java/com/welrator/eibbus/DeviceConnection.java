package com.welrator.eibbus;

import java.io.IOException;

/**
 * A connection to one bus device, by its physical address.
 */
public interface DeviceConnection {

	/** The device's system state octet (run state, programming mode, ...). */
	int getSystemState() throws IOException;

	/** The bus voltage in volts, measured by the device's A/D converter channel. */
	double readEibBusVoltage(int channel) throws IOException;

	/**
	 * Declares no IOException, so a failing close cannot be reported to the caller.
	 */
	void close();
}

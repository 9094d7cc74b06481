package com.welrator.eibbus;

import java.io.IOException;

import com.welrator.eibbus.data.EibData;

/**
 * An open connection to the bus through an interface: it sends group telegrams and hands the
 * frames it reads to its data handlers.
 */
public interface EibConnection {

	/**
	 * Handlers get each frame in turn; one returning true keeps it from the handlers after it.
	 */
	void addDataHandler(HandlerData handler);

	void removeDataHandler(HandlerData handler);

	void close();

	boolean isConnected();

	/** Bit mask of the external message interfaces the interface speaks: bit 0 EMI1. */
	int getSupportedEmiTypes();

	boolean setActiveEmiType(int emiType);

	/** 2 link layer (all frames are read), 4 application layer. */
	int getActiveMode();

	/**
	 * Takes the codes of getActiveMode: 2 link layer, 4 application layer.
	 */
	boolean setActiveMode(int mode);

	/** The physical address this connection sends from; persistent also stores it in the bus coupler. */
	void setLocalAddress(EibAddr addr, boolean persistent) throws IOException;

	void setTransmissionRate(int bitsPerSecond);

	/** Pause after each telegram sent, in milliseconds. */
	void setSendDelay(long millis);

	/**
	 * The data carries its own raw type, which sets how many octets are sent.
	 */
	void groupValueWrite(EibAddr group, EibData data) throws IOException;

	/** Asks the group for its value; the answer comes as a response frame to the data handlers. */
	void groupValueReadRequest(EibAddr group) throws IOException;

	/**
	 * The returned connection talks to the single device at addr.
	 */
	DeviceConnection connectToDevice(EibAddr addr, boolean keepAlive) throws IOException;

	/** Reads the bus coupler's memory. */
	byte[] readMemory(int address, int length) throws IOException;

	/** Writes the bus coupler's memory. */
	void writeMemory(int address, byte[] data) throws IOException;
}

package com.welrator.eibbus;

import java.io.IOException;

/**
 * Set-up of the bus coupling unit (BCU 1) behind an EMI1 connection, through its memory.
 */
public class BCU {

	/** Mask version, 2 octets. */
	public static final int MASK_VERSION = 0x004E;
	/** Address table: length octet, then the individual address and the group addresses. */
	public static final int ADDR_TABLE = 0x0116;

	private BCU() {
	}

	/** Empties the group address table, so that the BCU passes every group telegram on. */
	public static void clrAllAddrs(EibConnection con) throws IOException {
		// A length octet of 1 keeps only the individual address entry, leaving no group addresses.
		con.writeMemory(ADDR_TABLE, new byte[] { 1 });
	}

	public static int getMaskVer(EibConnection con) throws IOException {
		byte[] b = con.readMemory(MASK_VERSION, 2);
		// High octet first. For example 0x00, 0x12 gives 0x0012.
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}
}

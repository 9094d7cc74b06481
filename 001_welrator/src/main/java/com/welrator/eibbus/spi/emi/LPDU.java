package com.welrator.eibbus.spi.emi;

import com.welrator.eibbus.EibAddr;

/**
 * Link-layer bus frame: control field, source and destination address and the network payload.
 */
public class LPDU {

	/** Standard data frame, not repeated, low priority. */
	public static final int CTRL_STANDARD_DATA = 0xBC;

	/**
	 * 0xBC & 0xC0 = 0x80, so a new frame counts as a data frame.
	 */
	public int ctrl = CTRL_STANDARD_DATA;
	public EibAddr srcAddr;
	public EibAddr dstAddr;
	public NPDU npdu;

	public LPDU(EibAddr srcAddr, EibAddr dstAddr, NPDU npdu) {
		this.srcAddr = srcAddr;
		this.dstAddr = dstAddr;
		this.npdu = npdu;
	}

	/** A standard frame (control bit 7 set) carrying data, not a poll (bit 6 clear). */
	public boolean isDataFrame() {
		// 0xBC gives 0x80: true.
		return (ctrl & 0xC0) == 0x80;
	}

	/** An extended frame (control bit 7 clear) carrying data. */
	public boolean isExtDataFrame() {
		return (ctrl & 0xC0) == 0x00;
	}
}

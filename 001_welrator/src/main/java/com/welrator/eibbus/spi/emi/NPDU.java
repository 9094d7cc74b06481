package com.welrator.eibbus.spi.emi;

import com.welrator.eibbus.data.EibData;

/**
 * Network-layer payload of a bus frame: the transport control and the application service with
 * its data.
 */
public class NPDU {

	public static final int APCI_READ = 0;
	public static final int APCI_RESPONSE = 64;
	public static final int APCI_WRITE = 128;

	/** Transport control: 0 for group data, bit 7 set for a control packet. */
	public int tpci;
	/** Application service with the data bits cleared: 0 read, 64 response, 128 write. */
	public int apci;
	/** Data octets; for short data, one octet holding the 6 bits carried in the APCI octet. */
	public byte[] data;
	/** True when the data is the short form, up to 6 bits inside the APCI octet. */
	public boolean shortData;

	public NPDU(int apci, EibData value) {
		this.apci = apci;
		if (value == null) {
			// No value: empty data in short form, as for a read.
			data = new byte[0];
			shortData = true;
		} else {
			data = value.getBytes();
			// Value types up to 5 travel as short data.
			shortData = value.getType() <= 5;
		}
	}

	public boolean isData() {
		// tpci 0 counts as data; 0x80 and up does not.
		return (tpci & 0x80) == 0;
	}
}

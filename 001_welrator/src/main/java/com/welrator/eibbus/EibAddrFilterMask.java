package com.welrator.eibbus;

/**
 * An address pattern in the forms of EibAddr, where each part is a number or "*" for any value;
 * for example "1.1.*" matches every device on line 1.1.
 */
public class EibAddrFilterMask extends EibAddrFilter {

	private final boolean group;
	private final int[] parts; // -1 = any

	protected EibAddrFilterMask(boolean group, int[] parts) {
		this.group = group;
		this.parts = parts;
	}

	/**
	 * @throws IllegalArgumentException when the text is no address pattern
	 */
	public static EibAddrFilter parseEibAddrFilter(String s) {
		int[] p = EibAddr.parseParts(s, true);
		// A pattern without a dot is taken as a group address pattern; device patterns have dots.
		return new EibAddrFilterMask(s.indexOf('.') < 0, p);
	}

	public boolean match(EibAddr addr) {
		if (addr == null || addr.isGroupAddress() != group)
			return false;
		// Asks for the address in as many parts as the pattern has, so both arrays compare index
		// by index.
		int[] a = addr.getParts(parts.length == 2);
		for (int i = 0; i < parts.length; i++)
			if (parts[i] >= 0 && parts[i] != a[i])
				return false;
		return true;
	}

	public boolean isGroupAddressFilter() {
		return group;
	}
}

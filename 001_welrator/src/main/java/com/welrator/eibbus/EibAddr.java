package com.welrator.eibbus;

import java.io.Serializable;

/**
 * EIB/KNX bus address, 16 bits. A physical address is area.line.device (4/4/8 bits); a group
 * address is main/mid/sub (5/3/8 bits), or main/sub (5/11 bits) while GA2 mode is on.
 */
public class EibAddr implements Serializable {

	private static final long serialVersionUID = 1L;

	/** System property that switches group addresses to the 2-level main/sub form. */
	public static final String GA2_PROPERTY = "com.welrator.eibbus.ga2";

	private final boolean group;
	private final int addr;

	/** Physical address area.line.device. */
	public EibAddr(int area, int line, int dev) {
		this(false, area, line, dev);
	}

	/** Group address a/b/c (main/mid/sub), or physical address a.b.c when group is false. */
	public EibAddr(boolean group, int a, int b, int c) {
		this.group = group;
		if (group)
			addr = ((a & 0x1F) << 11) | ((b & 0x07) << 8) | (c & 0xFF);
		else
			addr = ((a & 0x0F) << 12) | ((b & 0x0F) << 8) | (c & 0xFF);
	}

	private EibAddr(boolean group, int addr) {
		this.group = group;
		// Only the low 16 bits are kept.
		this.addr = addr & 0xFFFF;
	}

	public boolean isGroupAddress() {
		return group;
	}

	/** The 16-bit address as it goes on the bus. */
	public int getAddr() {
		return addr;
	}

	public static boolean getGA2Mode() {
		return Boolean.getBoolean(GA2_PROPERTY);
	}

	/**
	 * Parses "area.line.device", "main/sub" (5/11 bits) or "main/mid/sub" (5/3/8 bits).
	 * @throws IllegalArgumentException for any other text or a part out of range
	 */
	public static EibAddr parseEibAddr(String s) {
		int[] p = parseParts(s, false);
		// Text with a '.' is physical. parseParts has already rejected text that mixes '.' and
		// '/'.
		if (s.indexOf('.') >= 0)
			return new EibAddr(false, p[0], p[1], p[2]);
		if (p.length == 2)
			return new EibAddr(true, (p[0] << 11) | p[1]);
		return new EibAddr(true, p[0], p[1], p[2]);
	}

	/**
	 * Splits an address text into its numbers and checks each against its range. With
	 * allowAny a "*" part gives -1.
	 */
	static int[] parseParts(String s, boolean allowAny) {
		if (s == null)
			throw new IllegalArgumentException("address is null");
		s = s.trim();
		boolean phys = s.indexOf('.') >= 0;
		// Limit -1 keeps empty trailing parts, so "1/2/" fails to parse instead of being read as
		// "1/2".
		String[] parts = s.split(phys ? "\\." : "/", -1);
		int[] max = phys ? new int[] { 15, 15, 255 }
			: parts.length == 2 ? new int[] { 31, 2047 } : new int[] { 31, 7, 255 };
		if ((phys && s.indexOf('/') >= 0) || parts.length != max.length)
			throw new IllegalArgumentException("Not an EIB address: " + s);
		int[] res = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			// parseEibAddr passes false, so "*" never reaches an EibAddr from there.
			if (allowAny && part.equals("*")) {
				res[i] = -1;
				continue;
			}
			try {
				res[i] = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Not an EIB address: " + s);
			}
			// Also rejects negative text such as "-1".
			if (res[i] < 0 || res[i] > max[i])
				throw new IllegalArgumentException("EIB address part out of range: " + s);
		}
		return res;
	}

	/** The address parts as shown: 3 for physical and 3-level group, 2 in GA2 mode. */
	int[] getParts(boolean ga2) {
		if (!group)
			return new int[] { addr >> 12, (addr >> 8) & 0x0F, addr & 0xFF };
		if (ga2)
			return new int[] { addr >> 11, addr & 0x7FF };
		return new int[] { addr >> 11, (addr >> 8) & 0x07, addr & 0xFF };
	}

	public String toShortString() {
		return toShortString(this, false);
	}

	/**
	 * Formats the address as "1.1.2", "1/2/3", or "1/515" in GA2 mode; ga2 forces the 2-level
	 * group form. A null address gives "-".
	 */
	public static String toShortString(EibAddr a, boolean ga2) {
		if (a == null)
			return "-";
		// Once the GA2 property is set, every group address prints in 2-level form. Physical
		// addresses are not affected.
		int[] p = a.getParts(ga2 || getGA2Mode());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.length; i++) {
			if (i > 0)
				sb.append(a.group ? '/' : '.');
			sb.append(p[i]);
		}
		return sb.toString();
	}

	public String toString() {
		return toShortString();
	}

	public boolean equals(Object o) {
		// A group and a physical address with the same 16 bits are not equal.
		return o instanceof EibAddr && ((EibAddr) o).group == group && ((EibAddr) o).addr == addr;
	}

	public int hashCode() {
		// Bit 16 keeps group and physical addresses with the same number apart, matching equals.
		return group ? addr | 0x10000 : addr;
	}
}

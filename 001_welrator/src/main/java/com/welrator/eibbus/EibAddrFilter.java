package com.welrator.eibbus;

/**
 * Selects bus addresses, for example in the shell's listings.
 */
public abstract class EibAddrFilter {

	/** Matches every group address. */
	public static final EibAddrFilter ALL_GRP = new EibAddrFilter() {
		public boolean match(EibAddr addr) {
			return addr != null && addr.isGroupAddress();
		}

		// True for every filter that matches only group addresses; this one matches nothing else.
		public boolean isGroupAddressFilter() {
			return true;
		}
	};

	/** False for a null address. */
	public abstract boolean match(EibAddr addr);

	public abstract boolean isGroupAddressFilter();
}

/*
 * Callback for a received telnet negotiation, given one of the RECEIVED_ codes and the option
 * code.
 */
package com.welrator.telnet;

public interface TelnetNotificationHandler
{
	public static final int RECEIVED_DO = 1;

	public static final int RECEIVED_DONT = 2;

	public static final int RECEIVED_WILL = 3;

	public static final int RECEIVED_WONT = 4;

	public abstract void receivedNegotiation(int negotiation_code, int option_code);
}

/*
 * Reports an invalid telnet option, with getMessage appending its code, as in "Bad option: 3".
 */
package com.welrator.telnet;

public class InvalidTelnetOptionException extends Exception
{
	private int optionCode = -1;

	private String msg;

	public InvalidTelnetOptionException(String message, int optcode)
	{
		optionCode = optcode;

		msg = message;
	}

	@Override
	public String getMessage()
	{
		return msg + ": " + optionCode;
	}
}

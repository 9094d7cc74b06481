/*
 * Writes line endings as CR LF. A lone LF gets a CR in front of it, while a CR is passed through
 * and remembered so that a following LF is not doubled.
 */
package com.welrator.telnet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ToNetASCIIOutputStream extends FilterOutputStream
{
	private boolean __lastWasCR = false;

	public ToNetASCIIOutputStream(OutputStream output)
	{
		super(output);
	}

	@Override
	public synchronized void write(int ch) throws IOException
	{
		switch(ch)
		{
			case '\r':
				__lastWasCR = true;
				out.write('\r');
				return;
			case '\n':
				if(!__lastWasCR)
				{
					out.write('\r');
				}
				break;
			default:
				break;
		}

		__lastWasCR = false;

		out.write(ch);
	}

	@Override
	public synchronized void write(byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int length) throws IOException
	{
		// Sends each byte through write(int), so the CR state carries across calls: "a\nb" becomes
		// "a\r\nb", and "\r\n" stays as it is.
		while(length-- > 0)
		{
			write(buffer[offset++]);
		}
	}
}

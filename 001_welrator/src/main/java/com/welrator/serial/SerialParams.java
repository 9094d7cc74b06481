/*
 * Holds serial line settings as plain ints, defaulting to 9600 baud, 8 data bits, no parity, 1
 * stop bit and no flow control. Flow, parity and stop bits use the small constant codes below,
 * while data bits hold the literal count. Setters store any value without checking it.
 */
package com.welrator.serial;

import java.io.Serializable;

public class SerialParams implements Serializable
{
	public final static int FLOW_NONE = 0x00;

	public final static int FLOW_HARDWARE = 0x01;

	public final static int FLOW_SOFTWARE = 0x02;

	public final static int PARITY_NONE = 0x00;

	public final static int PARITY_ODD = 0x01;

	public final static int PARITY_EVEN = 0x02;

	public final static int STOPBITS_1 = 0x00;

	public final static int STOPBITS_1_5 = 0x01;

	public final static int STOPBITS_2 = 0x02;

	public final static int DATABITS_5 = 5;

	public final static int DATABITS_6 = 6;

	public final static int DATABITS_7 = 7;

	public final static int DATABITS_8 = 8;

	public int baud = 9600;

	public int flow = FLOW_NONE;

	public int databits = DATABITS_8;

	public int stopbits = STOPBITS_1;

	public int parity = PARITY_NONE;

	public int getBaud()
	{
		return baud;
	}

	public void setBaud(int baud)
	{
		this.baud = baud;
	}

	public int getFlow()
	{
		return flow;
	}

	public void setFlow(int flow)
	{
		this.flow = flow;
	}

	public int getDatabits()
	{
		return databits;
	}

	public void setDatabits(int databits)
	{
		this.databits = databits;
	}

	public int getStopbits()
	{
		return stopbits;
	}

	public void setStopbits(int stopbits)
	{
		this.stopbits = stopbits;
	}

	public int getParity()
	{
		return parity;
	}

	public void setParity(int parity)
	{
		this.parity = parity;
	}

	/**
	 * Appends baud, a comma, data bits, a parity mark, stop bits and an optional flow suffix. The
	 * defaults give "9600,8N1", and odd parity with hardware flow gives "9600,8ODD1,RTS/CTS".
	 */
	public String toString()
	{
		StringBuilder toStr = new StringBuilder();

		toStr.append(getBaud());
		toStr.append(',');
		toStr.append(getDatabits());

		switch(getParity())
		{
			case PARITY_NONE:
			// An unknown parity code prints as N, and an unknown stop bit code below prints as 1.
			default:
				toStr.append("N");
				break;
			case PARITY_ODD:
				toStr.append("ODD");
				break;
			case PARITY_EVEN:
				toStr.append("EVEN");
				break;
		}

		switch(getStopbits())
		{
			case STOPBITS_1:
			default:
				toStr.append("1");
				break;
			case STOPBITS_1_5:
				toStr.append("1.5");
				break;
			case STOPBITS_2:
				toStr.append("2");
				break;
		}

		// No flow, or any unknown flow code, adds no suffix.
		switch(getFlow())
		{
			case FLOW_HARDWARE:
				toStr.append(",RTS/CTS");
				break;
			case FLOW_SOFTWARE:
				toStr.append(",XON/XOFF");
				break;
		}

		return toStr.toString();
	}
}

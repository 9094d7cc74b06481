package com.welrator.eib;

/**
 * Public class to get log messages from interface
 *
 */
public final class RtLogMsg
{
	public int seq = 0;
	/**
	 * seq and readed are not set by either constructor.
	 */
	public boolean readed = false;
	public long time;
	public int level;
	public Object src;
	public Object data;
	public String message;
	
	/**
	 * Create message and set time to present
	 * @param level
	 * @param src
	 * @param data
	 * @param message
	 */
	public RtLogMsg(int level, Object src, Object data, String message)
	{
		time = System.currentTimeMillis();
		this.level = level;
		this.src = src;
		this.data = data;
		this.message = message;
	}
	
	/**
	 * Allows an explicit timestamp, e.g. when recreating stored messages.
	 */
	public RtLogMsg(long time, int level, Object src, Object data, String message)
	{
		this.time = time;
		this.level = level;
		this.src = src;
		this.data = data;
		this.message = message;
	}
}

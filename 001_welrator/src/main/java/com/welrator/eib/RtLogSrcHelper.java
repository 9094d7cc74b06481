package com.welrator.eib;

/**
 * Helper class to inherit from
 *
 */
public class RtLogSrcHelper implements RtLogSrc
{
	protected String name;
	/**
	 * Default level -3 is passed through unchanged as the level of every message from this source.
	 */
	protected int level = -3;
	protected int details = RtLogSrc.LOG_DETAIL_NORMAL;
	protected String formatter = null;
	
	public RtLogSrcHelper(String name)
	{
		this.name = name;
	}
	
	public RtLogSrcHelper(String name, int level)
	{
		this.name = name;
		this.level = level;
	}
	
	public RtLogSrcHelper(String name, int level, int details)
	{
		this.name = name;
		this.level = level;
		this.details = details;
	}
	
	public RtLogSrcHelper(String name, int level, int details, String formatter)
	{
		this.name = name;
		this.level = level;
		this.details = details;
		this.formatter = formatter;
	}
	
	/**
	 * Get log source name
	 */
	@Override
	public String getRtLogSrcName()
	{
		return name;
	}

	/**
	 * Get current Log Level
	 */
	@Override
	public int getRtLogLevel()
	{
		return level;
	}
	
	/**
	 * Set Log Level
	 * @param level
	 */
	@Override
	public void setRtLogLevel(int level)
	{
		this.level = level;
	}
	
	/**
	 * Get log messages details code, e.g. normal, ...
	 */
	@Override
	public int getRtLogDetails()
	{
		return details;
	}
	
	/**
	 * Set details level code, e.g. normal, ...
	 * @param level
	 */
	@Override
	public void setRtLogDetails(int level)
	{
		this.details = level;
	}

	@Override
	public String getRtLogFormatter()
	{
		return formatter;
	}

	@Override
	public void setRtLogFormatter(String formatter)
	{
		this.formatter = formatter;
	}

}

package com.welrator.eib;

/**
 * Log message source support
 *
 */
public interface RtLogSrc
{
	/**
	 * Detail codes are ordered, 0 least to 3 most.
	 */
	public static final int LOG_DETAIL_MINIMAL  = 0;		// the least possible details
	public static final int LOG_DETAIL_NORMAL   = 1;		// normal amount of details, e.g. for INFOS
	public static final int LOG_DETAIL_EXTENDED = 2;		// extended details, e.g. for WARNINGS
	public static final int LOG_DETAIL_FULL     = 3;		// full details, e.g. for ERRORS

	/**
	 * Get log source name
	 */
	public String getRtLogSrcName();

	/**
	 * Get current Log Level
	 */
	public int getRtLogLevel();
	
	/**
	 * Set Log Level
	 * @param level
	 */
	public void setRtLogLevel(int level);
	
	/**
	 * Get log details code, e.g. normal, ...
	 */
	public int getRtLogDetails();
	
	/**
	 * Set details level code, e.g. normal, ...
	 * @param level
	 */
	public void setRtLogDetails(int level);
	
	/**
	 * Return null or formatter pattern. 
	 * Each $ character is replaced with the data; a $ directly following another $ is kept as is.
	 * @return log message formatter
	 */
	public String getRtLogFormatter();
	
	/**
	 * Set details log message pattern format
	 * @param format null or formatter pattern.
	 */
	public void setRtLogFormatter(String format);
	
	/*
	 * Helper static methods
	 */
	public static final class Util
	{
		/**
		 * Every '$' not preceded by '$' is replaced by data; a '$' that follows '$' is kept. "$$"
		 * with data "x" yields "x$"; "$$$" yields "x$$". Requires a non-null formatter.
		 */
		static String format(String formatter, String data)
		{		
			// if no placeholder - return formatter as is
			if (formatter.indexOf('$') < 0)
				return formatter;
			// make message
			StringBuilder result = new StringBuilder();
			char ch, prevCh = 0;
			for (int pos = 0; pos < formatter.length(); pos++)
			{
				ch = formatter.charAt(pos);
				// prevCh is the raw previous character, so the check ignores whether that '$' was
				// itself replaced.
				if (ch == '$' && prevCh != '$')
					result.append(data);
				else
					result.append(ch);
				prevCh = ch;
			}
			return result.toString();
		}
		
		/**
		 * Null logger silently drops the message; src must be non-null.
		 */
		static void log(RtLog logger, RtLogSrc src, Object data)
		{
			// valid logger
			if (logger != null)
			{
				// formatter
				String formatter = src.getRtLogFormatter();
				// With no pattern the message is just the data text.
				if (formatter == null)
					formatter = "$";
				// format and final message
				String message = Util.format(formatter, String.valueOf(data));
				// write information
				logger.rtLog(src.getRtLogLevel(), src, data, message);
				}
		}
		static void log(RtLog logger, RtLogSrc src, Object data, String message)
		{
			if (logger != null)
			{
				logger.rtLog(src.getRtLogLevel(), src, data, message);
			}
		}
	}
}

package com.welrator.eib;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/*
 * Log writer which keeps a limited number of date-named log files and
 * starts a new file when the current one gets too big.
 */
public class RtLogFileRotateDate implements RtLog
{
	public static final int MAX_ROTATES = 64;			// max. number of rotated files
	public static final long MAX_FILESIZE = 4096*1024;  // max. file size
	
	protected String filePrefix;						// log file prefix
	protected String fileSuffix;						// log file suffix
	protected File dir;									// log file dir
	protected boolean rotateOnStart = false;			// rotate when connecting?
	protected boolean rotateOnClear = true;				// rotate when messages cleared?
	protected int maxRotates;							// max. number of rotates
	protected long maxFileSize;							// max. file size
	protected RtLogFile logFile = null;					// current log file
	/**
	 * The format uses '-' instead of ':' in the time so the name is valid on common file systems;
	 * SimpleDateFormat is not thread safe and this instance is static, shared across all writers.
	 */
	protected static SimpleDateFormat dateFormatter	 = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
	
	/**
	 * Create RtLog writer
	 * @param dir - log file dir, if NULL then current dir
	 * @param filePrefix - log file prefix, e.g. "R"
	 * @param fileSuffix - log file suffix, e.g. "log"
	 * @param maxRotates - how many rotated log files will be kept
	 * @param maxFileSize - maximal file size after reached it will logging to the new file, 
	 * 						65536 <= maxFileSize <= 4Mb
	 */
	public RtLogFileRotateDate(String dir, String filePrefix, String fileSuffix, int maxRotates, long maxFileSize)
	{
		if (dir != null)
			this.dir = new File(dir);
		else
			this.dir = new File(".");
		
		this.filePrefix = filePrefix;
		this.fileSuffix = fileSuffix;
		
		if (maxRotates <= 0)
			this.maxRotates = 1;
		else if (maxRotates > MAX_ROTATES)
			this.maxRotates = MAX_ROTATES;
		else
			this.maxRotates = maxRotates;
		
		if (maxFileSize <= 64*1024)
			this.maxFileSize = 64*1024;
		else if (maxFileSize > MAX_FILESIZE)
			this.maxFileSize = MAX_FILESIZE;
		else
			this.maxFileSize = maxFileSize;
	}
	
	/**
	 * Convert date to a file name
	 * @param date file date
	 */
	protected String getFileName(Date date)
	{
		return filePrefix + dateFormatter.format(date) + fileSuffix;
	}
	
	/**
	 * Convert date to a file
	 * @param date file date
	 */
	protected File getFile(Date date)
	{
		return new File(dir, getFileName(date));
	}
	
	/**
	 * All current logs, newest first
	 */
	protected File[] getCurrentLogFiles()
	{
		// 1. get all logs
		File[] result = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name)
			{
				// Only names of the form prefix + parsable date + suffix are treated as logs of
				// this writer.
				if (!name.startsWith(filePrefix))
					return false;
				if (!name.endsWith(fileSuffix))
					return false;
				String dateStr = null;
				// Any parse failure, or prefix and suffix overlapping in a short name, rejects the
				// file.
				try {
					dateStr = name.substring(RtLogFileRotateDate.this.filePrefix.length(), name.length() - RtLogFileRotateDate.this.fileSuffix.length());
					Date date = RtLogFileRotateDate.dateFormatter.parse(dateStr);
					if (date == null)
						return false;
				} catch (Throwable e) {
					return false;
				}
				return true;
			}
		});
		// directory missing or unreadable
		if (result == null)
			return new File[0];
		// 2. sort from *max* to *min*
		Arrays.sort(result, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2)
			{
				// Reverse name order equals newest-first because the date format is fixed-width
				// and ordered from year to second.
				return - f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		// return
		return result;
	}
	
	private void _deleteFiles(File files[], int fromIndex, int toIndex)
	{
		for (int i = fromIndex; (i <= toIndex && i < files.length); i++)
		{
			File file = files[i];
			if (file != null && file.isFile())
				file.delete();
		}
	}
	
	/**
	 * Unlike the numbered variant nothing is renamed: a new date-named file is started and the
	 * oldest beyond maxRotates are deleted.
	 */
	protected synchronized void rotate()
	{
		// 1. Get files before they are deleted
		File files[] = getCurrentLogFiles();
		// 2. Delete files with indexes above limit
		_deleteFiles(files, maxRotates, MAX_ROTATES);
		// 3. Reconnect
		if (logFile != null)
		{
			logFile.rtLogCtrl(2, null);	// disconnect
			logFile = null;
		}
		// 4. Create a current file
		File file = getFile(new Date());
		logFile = new RtLogFile(file);
		logFile.rtLogCtrl(1, null);	// connect
	}
	
	/**
	 * Connect or reconnect logger
	 */
	protected synchronized boolean connect()
	{
		if (logFile == null)	// no connection
		{
			// 1. get files before they are deleted
			File files[] = getCurrentLogFiles();
			// 2. get current file (file which is not full)
			File file = null;
			// files[0] is the newest log; it is reused unless full.
			if (files == null || files.length <= 0 || !files[0].isFile())	// no log files
			{
				// just create new log file based on the date
				file = getFile(new Date());
			}
			else
			{
				// get current file
				file = files[0];
				if (file.length() >= maxFileSize)   				// current file is full
				{
					// Deletion uses the listing taken before the new file exists, so maxRotates
					// old files remain plus the new one.
					_deleteFiles(files, maxRotates, MAX_ROTATES);	// delete files above the limit
					file = getFile(new Date());						// create new current file
				}
			}
			// 3. save to a current file
			logFile = new RtLogFile(file);
			logFile.rtLogCtrl(1, null);	// connect
		}
		else	// already connected. Check the size of a connection
		{
			if (logFile.getFileLength() >= maxFileSize)	// current is full
			{
				// 1. get files before they are deleted
				File files[] = getCurrentLogFiles();
				// 2. disconnect current log and delete files above the tail
				logFile.rtLogCtrl(2, null);
				// Listing was taken before disconnecting; the still-open full file is at index 0
				// and is kept.
				_deleteFiles(files, maxRotates, MAX_ROTATES);
				// 3. create new current file and connect to it
				File file = getFile(new Date());
				logFile = new RtLogFile(file);
				logFile.rtLogCtrl(1, null);
			}
		}
		return true;
	}
	
	@Override
	public synchronized void rtLog(int level, Object src, Object data, String message)
	{
		if (connect())
			logFile.rtLog(level, src, data, message);
	}

	@Override
	public void rtLog(int level, Object src, String message)
	{
		rtLog(level, src, null, message); 
	}

	/**
	 * Handle log control commands
	 */
	@Override
	public synchronized void rtLogCtrl(int command, Object data)
	{
		switch (command)
		{
		case 1:	// Connect command
			if (isRotateOnStart())		// rotate on start?
				rotate();
			break;
		case 2: // Disconnect command
		case 3:	// Flush command
			if (logFile != null)
				logFile.rtLogCtrl(command, data);
			break;
		case 4: // Delete all messages command
			if (isRotateOnClear())
				rotate();
			else 
			{
				File files[] = getCurrentLogFiles();
				if (logFile != null)
				{
					// Assumes the newest listed file is the one currently open.
					_deleteFiles(files, 1, MAX_ROTATES);	// leave current file
					logFile.rtLogCtrl(4, null);
				}
				else
					_deleteFiles(files, 0, MAX_ROTATES);
			}
			break;
		case 5: // Rotate files into rotated location
			rotate();
			break;
		}
	}
	
	public boolean isRotateOnStart() 
	{
		return rotateOnStart;
	}

	public void setRotateOnStart(boolean rotateOnStart)
	{
		this.rotateOnStart = rotateOnStart;
	}

	public boolean isRotateOnClear()
	{
		return rotateOnClear;
	}

	public void setRotateOnClear(boolean rotateOnClear)
	{
		this.rotateOnClear = rotateOnClear;
	}	

}

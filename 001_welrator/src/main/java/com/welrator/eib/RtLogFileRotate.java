package com.welrator.eib;

import java.io.File;

/*
 * Log writer which keeps a limited number of numbered log files and
 * rotates them when the current file gets too big.
 */
public class RtLogFileRotate implements RtLog
{
	/**
	 * Caps maxRotates, and also the highest index that rotate() and the clear command scan for
	 * deletion.
	 */
	public static final int MAX_ROTATES = 64;			// max. number of rotated files
	/**
	 * 4096*1024 = 4194304 bytes; larger requested sizes are clamped to this.
	 */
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
	 * Create RtLog writer
	 * @param dir - log file dir, if NULL then current dir
	 * @param filePrefix - log file prefix, e.g. "R"
	 * @param fileSuffix - log file suffix, e.g. "log"
	 * @param maxRotates - how many rotated log files will be kept
	 * @param maxFileSize - maximal file size after reached it will logging to the new file, 
	 * 						65536 <= maxFileSize <= 4Mb
	 */
	public RtLogFileRotate(String dir, String filePrefix, String fileSuffix, int maxRotates, long maxFileSize)
	{
		if (dir != null)
			this.dir = new File(dir);
		else
			this.dir = new File(".");
		
		this.filePrefix = filePrefix;
		this.fileSuffix = fileSuffix;
		
		// Non-positive counts become 1, so there is always at least file index 0 plus one rotated
		// slot.
		if (maxRotates <= 0)
			this.maxRotates = 1;
		else if (maxRotates > MAX_ROTATES)
			this.maxRotates = MAX_ROTATES;
		else
			this.maxRotates = maxRotates;
		
		// Sizes at or below 64*1024 (65536) are raised to 65536, so a zero or negative size never
		// forces rotation on every write.
		if (maxFileSize <= 64*1024)
			this.maxFileSize = 64*1024;
		else if (maxFileSize > MAX_FILESIZE)
			this.maxFileSize = MAX_FILESIZE;
		else
			this.maxFileSize = maxFileSize;
	}
	
	/**
	 * Convert rotated file index to file name
	 * @param index - file index number, e.g. 0,1,2,...
	 */
	protected String getFileName(int index)
	{
		// Index is zero-padded to two digits: prefix "R", suffix "log", index 3 gives "R03log";
		// the suffix is not preceded by a dot.
		return String.format("%s%02d%s", filePrefix, index, fileSuffix);
	}
	
	/**
	 * Convert rotated file index to file
	 * @param index - file index number, e.g. 0,1,2,...
	 */
	protected File getFile(int index)
	{
		return new File(dir, getFileName(index));
	}
	
	/**
	 * Inclusive on both ends; missing indexes and non-files are skipped.
	 */
	private void _deleteFiles(int fromIndex, int toIndex)
	{
		for (int i = fromIndex; i <= toIndex; i++)
		{
			File file = getFile(i);
			if (file.isFile())
				file.delete();
		}
	}
	
	/**
	 * Shifts index i-1 to i from the top down so no file is overwritten before it has been moved;
	 * index fromIndex ends up free.
	 */
	private void _rotateFiles(int fromIndex, int toIndex)
	{
		// from the top down
		for (int i = toIndex; i > fromIndex; i--)
		{
			// target file
			File toFile = getFile(i);
			if ((i == toIndex) && toFile.isFile())
				toFile.delete();	// the last file must be deleted so it can be replaced
			// file being moved
			File file = getFile(i-1);
			if (file.isFile())
				file.renameTo(toFile);
		}
	}

	/**
	 * Step order matters: the current file is disconnected before index 0 is renamed away, and old
	 * files above the limit are removed first so the shift has room.
	 */
	protected synchronized void rotate()
	{
		// 1. Delete files with indexes above limit
		_deleteFiles(maxRotates, MAX_ROTATES);
		// 2. Reconnect
		if (logFile != null)
		{
			logFile.rtLogCtrl(2, null);	// disconnect
			logFile = null;
		}
		// 3. Rotate files to indexes below limit plus 1
		File file = getFile(0);
		// An empty or absent index 0 is not rotated, avoiding empty rotated files.
		if (file.isFile() && file.length() > 0)
			_rotateFiles(0, maxRotates);
	}
	
	/**
	 * Always returns true; index 0 is always the file being written.
	 */
	protected synchronized boolean connect()
	{
		if (logFile == null)	// no connection
		{
			File file = getFile(0);
			// A leftover full file from an earlier run is rotated before the first write to it.
			if (file.isFile() && file.length() >= maxFileSize)	// current file is big - rotate it
				rotate();
			// now save
			logFile = new RtLogFile(file);
			logFile.rtLogCtrl(1, null);	// connect
		}
		else	// already connected
		{
			// Size is checked before each write, so one message may push a file past maxFileSize.
			if (logFile.getFileLength() >= maxFileSize)	// current is full
			{
				logFile.rtLogCtrl(2, null);	// disconnect
				rotate();
				// connect to a current file
				File file = getFile(0);
				logFile = new RtLogFile(file);
				logFile.rtLogCtrl(1, null);	// connect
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
			else if (logFile != null)
			{
				// Keeps index 0 open and lets the file writer clear it, while removing all rotated
				// copies.
				_deleteFiles(1, MAX_ROTATES);
				logFile.rtLogCtrl(4, null);
			}
			else 
				_deleteFiles(0, MAX_ROTATES);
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

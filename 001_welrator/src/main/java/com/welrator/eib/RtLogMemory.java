/*
 * Keeps the newest messages in memory, up to maxCnt, oldest first, dropping the oldest once full.
 * Every write, clear and indexed read locks on the list, and fastCnt tracks its size.
 */
package com.welrator.eib;

import java.util.Iterator;
import java.util.LinkedList;

/*
 * Log writer which keeps the latest messages in memory.
 */
public class RtLogMemory implements RtLog
{
	public static final int MAX_MESSAGES = 1024;		// max. number of kept messages
	
	protected LinkedList<RtLogMsg> messages = new LinkedList<RtLogMsg>();
	protected int fastCnt = 0;							// fast message number;
	protected int maxCnt = MAX_MESSAGES;				// maximal cnt
	
	
	public RtLogMemory()
	{
	}
	
	@Override
	public void rtLog(int level, Object src, Object data, String message)
	{
		RtLogMsg msg = new RtLogMsg(level, src, data, message);
		synchronized (messages)
		{
			// At the limit the oldest entry goes before the new one is added, so the size stays at
			// maxCnt.
			if (fastCnt >= maxCnt)
			{
				messages.removeFirst();
				messages.addLast(msg);
			}
			else
			{
				messages.addLast(msg);
				fastCnt++;
			}
		}
	}

	@Override
	public void rtLog(int level, Object src, String message)
	{
		rtLog(level, src, null, message); 
	}
	
	@Override
	public void rtLogCtrl(int command, Object data)
	{
		if (command == 4)	// delete all messages
			msgClearAll();
	}

	public int msgSize()
	{
		return fastCnt;
	}

	public void msgClearAll()
	{
		synchronized (messages)
		{
			messages.clear();
			fastCnt = 0;
		}
	}
	
	public RtLogMsg getMsg(int index)
	{
		synchronized (messages)
		{
			if (index >= 0 && index < fastCnt)
				return messages.get(index);
			return null;
		}
	}
	
	public RtLogMsg[] getMsg(int index, int count)
	{
		synchronized (messages)
		{
			// Returns null for an index outside the stored range; otherwise count is clipped to
			// what remains, e.g. index 1020 with count 10 among 1024 messages gives 4.
			if (index >= 0 && index < fastCnt)
			{
				// limit to get
				if (index + count > fastCnt)
					count = fastCnt - index;
				// messages
				RtLogMsg[] res = new RtLogMsg[count];
				// One iterator walks forward from index instead of calling get per element, which
				// would rescan the linked list each time.
				Iterator<RtLogMsg> iter = messages.listIterator(index);
				for (int i = 0; i < count; i++)
					res[i] = iter.next();
				return res;
			}
			return null;
		}
	}
}

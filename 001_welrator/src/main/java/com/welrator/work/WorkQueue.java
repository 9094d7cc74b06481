/*
 * Defines a queue of Work items that callers add, remove, take, iterate over and cancel in bulk.
 */
package com.welrator.work;

import java.util.Iterator;

public interface WorkQueue {
	
	public void addWork(Work w);
	
	public Work removeWork(Work w);
	
	public Work getWork() throws InterruptedException;
	
	public Work getWork(long waitForMillis) throws InterruptedException;
	
	public Iterator<Work> getWorksIterator();
	
	public void cancel();
}

/*
 * Keeps pending Work in a LinkedList taken in FIFO order and guarded by the queue's monitor;
 * getWork blocks until addWork notifies or a timeout passes.
 */
package com.welrator.work;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A FIFO Work queue. 
 */
public class WorkQueueImpl implements WorkQueue {
  
    LinkedList<Work> queue = new LinkedList<Work>(); 
 
    public synchronized void addWork(Work w){
        if (w != null){
        	// Resetting done and result lets a finished Work be queued again; canceled is left as
        	// is, so a canceled Work stays canceled.
        	synchronized(w) {
        	    w.done = false;
        	    w.result = null;
        	}
        }
        queue.addLast(w);
        notify();
    }
    
    public Work removeWork(Work w) {
    	boolean removed;
    	synchronized (this) {
    		removed = queue.remove(w);
		}
    	// removed() runs after the queue lock is released and wakes a task blocked in its own
    	// sleep().
    	if (removed){
    		w.removed();
    		return w;
    	} else {
    	    return null;
    	}
    }
  
    public synchronized Work getWork() throws InterruptedException {
        while(queue.isEmpty()){
            // Waking every second re-checks the queue even without a notify.
            wait(1000);
        }
        return queue.removeFirst();
    }    
   
    public synchronized Work getWork(long waitForMillis) throws InterruptedException {  
        if (queue.isEmpty()){
            wait(waitForMillis);
            // If the queue is still empty after one wait, whether it timed out or was woken, the
            // result is null.
            if (queue.isEmpty()){
                return null;
            }
        }
        return queue.removeFirst();
    }

    public synchronized Iterator<Work> getWorksIterator(){
		return new WorksIterator(queue.iterator());
	}

	public synchronized void cancel() {
		while (!queue.isEmpty()){
			queue.removeFirst().cancel();
		}
	}

	private class WorksIterator implements Iterator<Work> {
		
		Iterator<Work> iter;
		
		Work curNext = null;

		WorksIterator(Iterator<Work> iter) {
			this.iter = iter;
		}

		public boolean hasNext() {
			return iter.hasNext();
		}

		public synchronized Work next() {
			return this.curNext = iter.next();
		}

		public synchronized void remove() {
			synchronized (WorkQueueImpl.this) {
				iter.remove();
			}
			if (curNext != null){
				curNext.removed();
			}
		}
	}
}

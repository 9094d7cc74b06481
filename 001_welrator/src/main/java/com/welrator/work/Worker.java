/*
 * Runs a daemon thread that takes Work from a queue and executes it one item at a time until
 * interrupted. Canceled work is skipped, running is set around execute, and done is called from a
 * finally block even when execute throws.
 */
package com.welrator.work;

import com.welrator.tp.comp.Logger;

public class Worker extends Thread{

	protected final static Logger log = Logger.getLogger(Worker.class);
	
    private WorkQueue queue;
    private boolean running = false;

    public Worker(WorkQueue queue){
    	super("work.Worker");
    	setDaemon(true);
        this.queue=queue;
    }

    public void run(){
    	synchronized (this) {
    		log.debug("Start WORKER Thread...");
    	    running = true;
		}
        while (!interrupted()){
        	try {
        		Work work = queue.getWork();
        		// A null entry skips to the break below and ends the loop.
        		if (work != null){
        			if (work.isCanceled()){
        				// Skipped work gets no done call, so its waiters rely on the canceled flag
        				// that cancel set.
        				continue;
        			}
        			synchronized(work) {
        				work.running = true;
        			}
        			Object result = null;
        			try {
        				result = work.execute();
        			} finally {
        				synchronized(work) {
        					work.running = false;
        				}
        				work.done(result);
        			}
        			continue;
        		}
        	} catch (InterruptedException e) {
        		// interrupted while waiting: stop the worker
        	} catch (Throwable e) {
        		// A failing execute() still reaches done() with a null result before this point.
        		log.error("Error in work.execute() method!", e);
        		continue;
        	}
        	break;
        }
        synchronized (this) {
            log.debug("WORKER Thread is Stopped!");
            running = false;
        }
    }
    
    public void stopWorker() throws InterruptedException {
        if (!isRunning()) return;
    	// The interrupt ends run either at the loop check or by making a wait inside getWork
    	// throw; join then blocks until run returns.
    	this.interrupt();
    	queue.addWork(null);
    	this.join();
    	log.debug("WORKER Thread is gracefully Stopped!");
    }

    public synchronized boolean isRunning(){
        return running;
    }
}

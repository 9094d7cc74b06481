/*
 * Holds one task for a worker thread and lets other threads wait for its result or cancel it. A
 * worker calls execute and then done(result), which wakes threads blocked in waitForResult. The
 * done, canceled and running flags use the Work's own monitor, while sleep, wakeup and
 * wakeupPending use the separate sleep lock, so execute can pause until wakeup, cancel or removal.
 */
package com.welrator.work;

public abstract class Work {
	
	protected boolean running = false;
	protected boolean done = false;
	protected boolean canceled = false;
 
	protected Object result = null;
   
    public abstract Object execute();
 
    protected synchronized void done(Object result){
    	this.done = true;
        this.result=result;
        notifyAll();
    }
    
    public void cancel(){
    	synchronized (this) {
    		// Work that is already done is never marked canceled.
    		if (!done){
    		    this.canceled = true;
    		    notifyAll();
    		}
		}
    	wakeup();
    }
    
    protected void removed() {
    	wakeup();
    }
    
    public synchronized boolean isDone(){
    	return done;
    }
    
    public synchronized boolean isCanceled(){
    	return canceled;
    }
    
    public synchronized boolean isRunning(){
    	return running;
    }

    public synchronized Object waitForResult() throws InterruptedException{
        while(!done && !canceled){
            wait();
        }
        // When canceled before done, result stays as it was, which is null for work that never
        // ran.
        return result;
    }
  
    public synchronized Object waitForResult(long waitForMillis) throws InterruptedException{
        if (!done && !canceled) {
            wait(waitForMillis);
        }
        return result;
    }
    
    public Object getResult(){
    	return result;
    }
    
    final protected Object sleep = new Object();
    
    private boolean wakeupPending = false;
    
    protected void sleep() throws InterruptedException {
    	synchronized (sleep) {
    		// A wakeup sent before this call leaves wakeupPending set, so the loop returns at
    		// once.
    		while (!wakeupPending && !isCanceled()) {
    			sleep.wait();
    		}
    		wakeupPending = false;
		}
    }
    
    protected void sleep(long sleepForMillis) throws InterruptedException {
    	synchronized (sleep) {
    		sleep.wait(sleepForMillis);
		}
    }
    
    public void wakeup() {
    	synchronized (sleep) {
    		wakeupPending = true;
    		sleep.notifyAll();
		}
    }
}

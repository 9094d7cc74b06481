/*
 * Runs a pool of Worker threads that all take Work from one shared WorkQueueImpl, passing itself
 * as each worker's queue and forwarding every queue call to it.
 */
package com.welrator.work;

import java.util.Iterator;

public class Workers implements WorkQueue {
	
	private WorkQueue works = new WorkQueueImpl();
	private Worker[] workers;
	private int minWorkers;
	private int maxWorkers;
	
	public Workers(int minWorkers, int maxWorkers){
		// Swapped bounds are put in order: Workers(5, 2) gives min 2, max 5, an array of five
		// slots and two started threads.
		this.minWorkers = Math.min(minWorkers, maxWorkers);
		this.maxWorkers = Math.max(minWorkers, maxWorkers);
		this.workers = new Worker[this.maxWorkers];
		startWorkers();
	}
	
	private void startWorkers(){
		for (int i=0; i<minWorkers; i++){
			workers[i] = new Worker(this);
			workers[i].start();
		}
	}
	
	public void stopWorkers() throws InterruptedException {
		for (int i=0; i<maxWorkers; i++){
			if (workers[i] != null){
				workers[i].stopWorker();
				workers[i] = null;
			}
		}
	}

	public void addWork(Work w) {
		// Null work is ignored here rather than queued.
		if (w == null) return;
		works.addWork(w);
	}

	public Work getWork() throws InterruptedException {
		return works.getWork();
	}

	public Work getWork(long waitForMillis) throws InterruptedException {
		return works.getWork(waitForMillis);
	}

	public void cancel() {
		works.cancel();
	}
	
	@Override
	public Work removeWork(Work w) {
		return works.removeWork(w);
	}

	@Override
	public Iterator<Work> getWorksIterator() {
		return works.getWorksIterator();
	}	
}

package com.welrator.eib.ctrl;

import com.welrator.tp.comp.Logger;

/**
 * Задача для планировщика: хранит состояние, время следующего выполнения и
 * период повторения.
 */
public abstract class EibTimerTask implements Runnable {
    
	protected static final Logger log = Logger.getLogger(EibTimerTask.class);
	
	final Object lock = new Object();

    // This task's state
    int state = VIRGIN;

    // Possible state
    static final int VIRGIN = 0;

    static final int SCHEDULED = 1;

    static final int EXECUTED = 2;

    static final int CANCELLED = 3;

    // Time when next task is to be executed, in ms
    long nextExecutionTime;

    // Period for repeating task in ms.
    long period = 0;

    protected EibTimerTask() {
    }
    
    public abstract void run();

    /**
     * Cancel this task.
     * 
     * @return true if the task was scheduled
     */
    public boolean cancel() {
        // Returns true only if the task was waiting; either way it ends up CANCELLED.
        synchronized (lock) {
            boolean result = (state == SCHEDULED);
            state = CANCELLED;
            return result;
        }
    }


    /**
     * Returns the scheduled execution time of the most recent actual execution
     * of this task.
     * 
     * @return long
     */
    public long scheduledExecutionTime() {
        // nextExecutionTime already points one period ahead, so the period is taken back off; a
        // negative period is added instead, which also moves one period back.
        synchronized (lock) {
            return period < 0 ? nextExecutionTime + period
                    : nextExecutionTime - period;
        }
    }

    /**
     * Returns delta execution time in ms from current time, i.e.
     * scheduledExecutionTime-nowTime, or -1 if the task is not scheduled
     * 
     * @return long delta execution time in ms
     */
    public long deltaExecutionTime() {
        synchronized (lock) {
            // Negative once the scheduled time has passed, and -1 whenever the task is not
            // SCHEDULED.
            return (state != SCHEDULED) ? -1 : scheduledExecutionTime()
                    - System.currentTimeMillis();
        }
    }

}

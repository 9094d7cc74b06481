package com.welrator.eib.ctrl;

import java.util.PriorityQueue;

import com.welrator.tp.comp.Logger;

/**
 * The program's shared timer for EibTimerTask jobs. It works like java.util.Timer, except that a
 * task may be scheduled again while it is pending, after it was cancelled, or from inside its own
 * run(); the newest schedule replaces the old one. The tasks run one after another on a daemon
 * thread; an exception thrown by run() is logged and the timer goes on.
 */
public class EibTimer {

    private static final Logger log = Logger.getLogger(EibTimer.class);

    private static EibTimer timer = null;

    // Pending tasks, earliest first. A task's nextExecutionTime changes only while it is out of
    // the queue.
    private final PriorityQueue<EibTimerTask> queue = new PriorityQueue<EibTimerTask>(16,
            (a, b) -> Long.compare(a.nextExecutionTime, b.nextExecutionTime));

    private boolean shutdown = false;

    private EibTimer() {
        Thread thread = new Thread(this::mainLoop, "EibTimer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The shared timer; a new one after shutdownTimer.
     */
    public static synchronized EibTimer getTimer() {
        if (timer == null)
            timer = new EibTimer();
        return timer;
    }

    /**
     * Cancels every pending task and stops the timer's thread.
     */
    public static synchronized void shutdownTimer() {
        if (timer == null)
            return;
        synchronized (timer.queue) {
            for (EibTimerTask task : timer.queue)
                task.cancel();
            timer.queue.clear();
            timer.shutdown = true;
            timer.queue.notify();
        }
        timer = null;
    }

    /**
     * Runs the task once after delay ms.
     */
    public void schedule(EibTimerTask task, long delay) {
        sched(task, System.currentTimeMillis() + delay, 0);
    }

    /**
     * Runs the task after delay ms, then again period ms after each run ends (fixed delay).
     */
    public void schedule(EibTimerTask task, long delay, long period) {
        // A negative period marks fixed delay; 0 marks a one-shot task.
        sched(task, System.currentTimeMillis() + delay, -period);
    }

    private void sched(EibTimerTask task, long time, long period) {
        synchronized (queue) {
            if (shutdown)
                throw new IllegalStateException("EibTimer already shut down");
            // The queue does not reorder an entry whose time changes, so the task is taken out
            // first. This also makes a new schedule replace a pending one.
            queue.remove(task);
            synchronized (task.lock) {
                task.nextExecutionTime = time;
                task.period = period;
                task.state = EibTimerTask.SCHEDULED;
            }
            queue.add(task);
            // Only a new head changes how long the timer thread must wait.
            if (queue.peek() == task)
                queue.notify();
        }
    }

    private void mainLoop() {
        while (true) {
            EibTimerTask task;
            synchronized (queue) {
                long wait;
                // The wait is re-checked after every wakeup, including spurious ones and those
                // from sched.
                while (!shutdown && (wait = nextWait()) != 0) {
                    try {
                        // -1 (nothing pending) becomes wait(0), which waits until notified.
                        queue.wait(wait < 0 ? 0 : wait);
                    } catch (InterruptedException e) {
                        // only shutdown ends the loop
                    }
                }
                if (shutdown)
                    return;
                task = queue.poll();
                synchronized (task.lock) {
                    if (task.state != EibTimerTask.SCHEDULED)
                        continue;
                    if (task.period == 0) {
                        task.state = EibTimerTask.EXECUTED;
                    } else {
                        // period is negative, so this is now + |period|, counted from when the run
                        // starts. A run longer than the period makes the next run due at once.
                        task.nextExecutionTime = System.currentTimeMillis() - task.period;
                        // Queued again before run(), so a schedule or cancel made inside run()
                        // applies to this entry.
                        queue.add(task);
                    }
                }
            }
            try {
                task.run();
            } catch (Throwable t) {
                log.error("EibTimer task " + task + " failed: " + t, t);
            }
        }
    }

    /**
     * Drops cancelled tasks from the head of the queue and gives the ms until the first pending
     * one is due: 0 when it is due, -1 when none is pending.
     */
    private long nextWait() {
        EibTimerTask task;
        while ((task = queue.peek()) != null) {
            synchronized (task.lock) {
                if (task.state == EibTimerTask.SCHEDULED)
                    return Math.max(0, task.nextExecutionTime - System.currentTimeMillis());
            }
            // A head that is no longer SCHEDULED is dropped.
            queue.poll();
        }
        return -1;
    }
}

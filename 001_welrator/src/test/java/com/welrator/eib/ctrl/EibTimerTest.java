/*
 * Exercises the shared EibTimer: one-shot and periodic scheduling, cancelling, moving a pending
 * task to a new time, a task that reschedules itself and throws, and replacing the timer after
 * shutdown. Tasks run on the timer's thread, so the test thread waits on latches bounded to two
 * seconds wherever a run is expected. Short sleeps are used only to show that no further run
 * happens. Each test ends with shutdownTimer, so the next one gets a fresh timer from getTimer.
 * The last test drives a delayed ProducerHelper send through the same timer.
 */
package com.welrator.eib.ctrl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.welrator.eib.VarDef;

class EibTimerTest {

    /** Counts its runs and opens the latch on each. */
    static class Counting extends EibTimerTask {
        /**
         * Atomic and volatile because run executes on the timer's thread while the test thread
         * reads the count and the latch.
         */
        final AtomicInteger runs = new AtomicInteger();
        volatile CountDownLatch latch;

        Counting(int count) {
            latch = new CountDownLatch(count);
        }

        public void run() {
            runs.incrementAndGet();
            latch.countDown();
        }
    }

    @AfterEach
    void shutdown() {
        // Leaves no timer or pending task behind for the next test; getTimer then builds a new
        // one.
        EibTimer.shutdownTimer();
    }

    @Test
    void oneShotRunsOnceAndPeriodicRepeats() throws Exception {
        Counting once = new Counting(1);
        Counting periodic = new Counting(3);
        EibTimer.getTimer().schedule(once, 20);
        EibTimer.getTimer().schedule(periodic, 0, 10);
        // Checked right after scheduling, well before the 20 ms delay passes, so the task is still
        // pending.
        assertEquals(EibTimerTask.SCHEDULED, once.state);
        assertTrue(once.latch.await(2, TimeUnit.SECONDS));
        assertTrue(periodic.latch.await(2, TimeUnit.SECONDS));
        // Gives a one-shot task time to run a second time if it would; the count must stay at 1.
        Thread.sleep(100);
        assertEquals(1, once.runs.get());
        assertEquals(EibTimerTask.EXECUTED, once.state);
        // The periodic task is still scheduled after its three runs, so cancel reports true.
        assertTrue(periodic.cancel());
    }

    @Test
    void cancelledTaskDoesNotRunAndMayBeScheduledAgain() throws Exception {
        Counting task = new Counting(1);
        EibTimer.getTimer().schedule(task, 50);
        // Cancelling a pending task returns true; the 150 ms sleep runs well past its 50 ms delay
        // to show it never fired.
        assertTrue(task.cancel());
        Thread.sleep(150);
        assertEquals(0, task.runs.get());
        // A cancelled task is accepted again, here with no delay.
        EibTimer.getTimer().schedule(task, 0);
        assertTrue(task.latch.await(2, TimeUnit.SECONDS));
    }

    @Test
    void reschedulingAPendingTaskReplacesItsTime() throws Exception {
        Counting task = new Counting(1);
        EibTimer.getTimer().schedule(task, 10_000);
        // The second schedule replaces the 10 s time rather than adding a run, so exactly one run
        // happens.
        EibTimer.getTimer().schedule(task, 10);
        assertTrue(task.latch.await(2, TimeUnit.SECONDS));
        Thread.sleep(100);
        assertEquals(1, task.runs.get());
        // and the other way: a pending task moved later is remembered with its new remaining time
        EibTimer.getTimer().schedule(task, 10);
        EibTimer.getTimer().schedule(task, 10_000);
        Thread.sleep(100);
        assertEquals(1, task.runs.get());
        // Only about 100 ms of the new 10 000 ms delay have passed, so more than 9 000 ms remain.
        assertTrue(task.deltaExecutionTime() > 9_000);
    }

    @Test
    void taskReschedulesItselfFromRunAndAFailingTaskDoesNotStopTheTimer() throws Exception {
        CountDownLatch three = new CountDownLatch(3);
        EibTimerTask self = new EibTimerTask() {
            public void run() {
                three.countDown();
                // Reschedules only while runs are still expected; on the third run the count
                // reaches zero and the chain stops.
                if (three.getCount() > 0)
                    EibTimer.getTimer().schedule(this, 5);
                // Every run throws after rescheduling, so reaching three runs shows that the
                // exception neither stops the timer nor drops the new schedule.
                throw new IllegalStateException("run fails");
            }
        };
        EibTimer.getTimer().schedule(self, 0);
        assertTrue(three.await(2, TimeUnit.SECONDS));
    }

    @Test
    void shutdownCancelsAndGetTimerGivesANewTimer() throws Exception {
        EibTimer first = EibTimer.getTimer();
        Counting task = new Counting(1);
        first.schedule(task, 50);
        EibTimer.shutdownTimer();
        assertEquals(EibTimerTask.CANCELLED, task.state);
        // The shut-down timer refuses new work.
        assertThrows(IllegalStateException.class, () -> first.schedule(task, 0));
        EibTimer second = EibTimer.getTimer();
        assertNotSame(first, second);
        // The task that the shutdown cancelled runs on the new timer.
        second.schedule(task, 0);
        assertTrue(task.latch.await(2, TimeUnit.SECONDS));
    }

    @Test
    void delayedSendDroppedByStopLetsALaterValueGoOut() throws Exception {
        BlockingQueue<Object> got = new ArrayBlockingQueue<>(4);
        ProducerHelper out = new ProducerHelper(VarDef.ANY, null, 300L);
        out.addConsumer(new ConsumerHelper(null) {
            public VarDef getInDef() { return VarDef.ANY; }
            protected void onData(long hint, Object data) { got.add(data); }
        });
        out.set(1);
        // set(1) becomes a delayed send and this control call drops it, as the test name says, so
        // the first value the consumer receives is 2.
        out.onCtrl(1, 2, null);
        out.set(2);
        assertEquals(2, got.poll(2, TimeUnit.SECONDS));
    }
}

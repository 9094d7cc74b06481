/*
 * Checks that a Worker taking work from a WorkQueueImpl still marks the work done and no longer
 * running when execute throws.
 */
package com.welrator.work;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WorkerTest {

    @Test
    void failingWorkStillEnds() throws Exception {
        WorkQueue queue = new WorkQueueImpl();
        Worker worker = new Worker(queue);
        worker.start();
        try {
            Work work = new Work() {
                public Object execute() {
                    throw new IllegalStateException("failed");
                }
            };
            queue.addWork(work);
            // Waits at most 5000; the assertions below then show whether the work ended.
            work.waitForResult(5000);
            assertTrue(work.isDone());
            assertFalse(work.isRunning());
        } finally {
            // The worker thread is stopped even when an assertion fails.
            worker.stopWorker();
        }
    }
}

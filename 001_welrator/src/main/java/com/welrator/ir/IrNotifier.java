/*
 * Tracks one IR transmission through NONE and TRANSMIT to a final DONE, CANCEL or ERROR. The on...
 * callbacks change the state under this object's monitor, wake threads blocked in waitForComplete,
 * then call the subclass's irNotify. stopIr forwards a stop request to the attached IrStopHandler,
 * if any.
 */
package com.welrator.ir;

public abstract class IrNotifier {

    public static final int NONE     = 0;
    public static final int TRANSMIT = 1;
    public static final int DONE     = 2;
    public static final int CANCEL   = 3;
    public static final int ERROR    = 4;

    volatile IrStopHandler irStopHandler = null;
    volatile int state = NONE;

    public synchronized void attachIrStopHandler(IrStopHandler handler) {
        irStopHandler = handler;
    }

    public void stopIr() {
        IrStopHandler handler = irStopHandler;
        if (handler != null) handler.onStopIrRequest();
    }

    public void reset() {
        state = NONE;
    }

    /**
     * The checks rely on the order NONE<TRANSMIT<DONE<CANCEL<ERROR: a start after any final state,
     * or an end after CANCEL or ERROR, leaves the state alone and notifies nothing, while cancel
     * and error always apply.
     */
    public void onIrStart() {
        synchronized (this) {
            if (state > TRANSMIT) return;
            state = TRANSMIT;
            notifyAll();
        }
        // irNotify is called after the monitor is released, so the subclass callback runs without
        // holding this object's lock.
        irNotify(TRANSMIT);
    }

    public void onIrEnd() {
        synchronized (this) {
            if (state > DONE) return;
            state = DONE;
            notifyAll();
        }
        irNotify(DONE);
    }

    public void onIrCancel() {
        synchronized (this) {
            state = CANCEL;
            notifyAll();
        }
        irNotify(CANCEL);
    }

    public void onIrError() {
        synchronized (this) {
            state = ERROR;
            notifyAll();
        }
        irNotify(ERROR);
    }

    abstract public void irNotify(int state);

    public synchronized int waitForComplete()
            throws InterruptedException {
        // The loop re-checks after every wakeup; a notifier left at NONE blocks here until some
        // callback sets a final state.
        while ((state != DONE) &&
               (state != ERROR) &&
               (state != CANCEL)) {
            wait();
        }
        return state;
    }

    /**
     * The timeout applies to the whole call. If no final state is reached in time, the current
     * state is returned; a timeout of 0 keeps waiting until a final state is reached.
     */
    public synchronized int waitForComplete(long timeout)
            throws InterruptedException {
        long start = System.currentTimeMillis();
        long remaining = timeout;
        while ((state != DONE) &&
               (state != ERROR) &&
               (state != CANCEL)) {
            wait(remaining);
            if (timeout == 0) continue;
            // Example: timeout 300 and a wakeup after 120 ms leave remaining at 180 for the next
            // wait.
            remaining = timeout - (System.currentTimeMillis() - start);
            if (remaining <= 0) break;
        }
        return state;
    }
}

/*
 * One on or off interval of an IR signal: on selects which, and period is its length, which the
 * main constructor requires to be positive, throwing otherwise. clone returns a new IrPulse
 * through the copy constructor, so it never throws CloneNotSupportedException.
 */
package com.welrator.ir;

import java.io.Serializable;

public final class IrPulse implements Serializable, Cloneable {

    public boolean on;

    public int period;

    public IrPulse(boolean on, int period) {
        this.on = on;
        this.period = period;
        if (period <= 0) {
            throw new NullPointerException(
                    "BUG! Pulse must have positive length!");
        }
    }

    public boolean isOn() {
        return on;
    }

    public boolean isOff() {
        return !on;
    }

    public int getPeriod() {
        return period;
    }

    @Override
    public Object clone() {
        return new IrPulse(this);
    }

    public IrPulse(IrPulse pulse) {
        this.on = pulse.on;
        this.period = pulse.period;
    }

    @Override
    public String toString() {
        if (this.on) {
            return "On[" + this.period + "]";
        } else {
            return "Off[" + this.period + "]";
        }
    }
}

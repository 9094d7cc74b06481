/*
 * Holds an ordered run of IR pulses, each on or off with a period, and keeps it normalized. append
 * folds a pulse into the last stored one when both have the same on/off state, so pulses added
 * through it alternate in state. The array and sequence overloads, and the constructors that use
 * them, send every element through that single-pulse append, so copies are normalized the same
 * way. The other methods read the list to report period totals and extremes, and to draw the
 * sequence as text.
 */
package com.welrator.ir;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

public final class IrPulseSequence implements Serializable {

    /**
     * Backing list; code in the same package can reach it directly and skip the merging done by
     * append.
     */
    protected LinkedList<IrPulse> data = new LinkedList<IrPulse>();

    public IrPulseSequence() {
        super();
    }

    public IrPulseSequence(IrPulse[] seq) {
        super();
        append(seq);
    }

    public IrPulseSequence(IrPulseSequence seq) {
        super();
        append(seq);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public int size() {
        return data.size();
    }

    public IrPulse get(int index) {
        return data.get(index);
    }

    public Iterator<IrPulse> iterator() {
        return data.iterator();
    }

    public void clear() {
        data.clear();
    }

    /**
     * Returns false only for null; any other pulse is either stored or merged into the last one.
     * For example, appending on 10 then on 5 leaves a single on pulse of period 15.
     */
    public boolean append(IrPulse pulse) {
        if (pulse == null) return false;
        if (isEmpty()) {
            // The first pulse is stored as a clone, so a later merge never lengthens the caller's
            // object.
            data.add((IrPulse) pulse.clone());
            return true;
        }
        IrPulse last = data.getLast();
        if (last.isOn() == pulse.isOn()) {
            // This changes the stored pulse in place; stored pulses are clones, so no caller's
            // object changes along with it.
            last.period = last.period + pulse.period;
            return true;
        }
        data.add((IrPulse) pulse.clone());
        return true;
    }

    public boolean append(IrPulse[] seq) {
        if (seq == null) return false;
        boolean res = false;
        for (int i = 0; i < seq.length; i++) {
            // The call comes before || so every element is appended even after res turns true; the
            // result is true if any element was non-null, and false for an empty or all-null
            // array.
            res = append(seq[i]) || res;
        }
        return res;
    }

    public boolean append(IrPulseSequence seq) {
        if (seq == null) return false;

        boolean res = false;

        Iterator<IrPulse> iter = seq.iterator();
        while (iter.hasNext()) {
            res = append(iter.next()) || res;
        }
        return res;
    }

    public int getMinPeriod() {
        // An empty sequence yields Integer.MAX_VALUE.
        int res = Integer.MAX_VALUE;
        for (Iterator<IrPulse> iter = iterator(); iter.hasNext(); ) {
            int cur = iter.next().getPeriod();
            if (cur < res) res = cur;
        }
        return res;
    }

    public int getMaxPeriod() {
        // An empty sequence yields 0.
        int res = 0;
        for (Iterator<IrPulse> iter = iterator(); iter.hasNext(); ) {
            int cur = iter.next().getPeriod();
            if (cur > res) res = cur;
        }
        return res;
    }

    public int getPeriod() {
        int res = 0;
        for (Iterator<IrPulse> iter = iterator(); iter.hasNext(); ) {
            res = res + iter.next().getPeriod();
        }
        return res;
    }

    public IrPulse getFirst() {
        // Like getLast and both remove methods, this throws NoSuchElementException on an empty
        // sequence, as LinkedList does.
        return data.getFirst();
    }

    public IrPulse getLast() {
        return data.getLast();
    }

    public IrPulse removeFirst() {
        return data.removeFirst();
    }

    public IrPulse removeLast() {
        return data.removeLast();
    }

    public int getOnCount() {
        int result = 0;
        for (Iterator<IrPulse> iter = iterator(); iter.hasNext(); ) {
            if (iter.next().isOn()) result++;
        }
        return result;
    }

    public String toString() {
        Iterator<IrPulse> iter = iterator();
        boolean first = true;
        StringBuilder sb = new StringBuilder("IrSeq[");
        while (iter.hasNext()) {
            if (!first) sb.append(','); else first = false;
            sb.append(iter.next().toString());
        }
        sb.append(']');
        return sb.toString();
    }

    public String visualize(int period) {
        StringBuilder sb = new StringBuilder();
        Iterator<IrPulse> iter = iterator();
        while (iter.hasNext()) {
            IrPulse p = iter.next();
            // Each pulse is drawn with its period divided by the scale and rounded to nearest:
            // with period 5, a pulse of 12 gives (12 + 2) / 5 = 2 characters. A scale of 0 throws
            // ArithmeticException.
            int len = (p.getPeriod() + period / 2) / period;
            for (int i = 0; i < len; i++) {
                if (p.isOn()) {
                    sb.append('#');
                } else {
                    sb.append('_');
                }
            }
        }
        return sb.toString();
    }

    public String visualize() {
        // Half the shortest pulse, so that pulse is drawn about two characters wide; for an empty
        // sequence this is MAX_VALUE / 2 and the result is an empty string.
        int period = getMinPeriod() / 2;
        // Shortest periods of 0 or 1 would give a zero divisor, so the scale is raised to 1.
        if (period <= 0) period = 1;
        return visualize(period);
    }

}

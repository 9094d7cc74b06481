/*
 * Static conversions between frequency, period in seconds and tick counts, which reject invalid
 * arguments with NullPointerException.
 */
package com.welrator.ir.spi;

public class IrUtils {

    private IrUtils() {
    }

    public static final double hz2t(int hertz) {
        if (hertz <= 0) throw new NullPointerException("BUG! Hertz must be positive!");
        return 1.0 / ((double) hertz);
    }

    public static final int t2hz(double period) {
        if (period <= 0.0) throw new NullPointerException("BUG! Period must be positive!");
        // Rounds to nearest: a period of 0.0003 gives 3333.3 + 0.5, which truncates to 3333.
        return (int) ((1.0 / period) + 0.5);
    }

    /**
     * Returns period in seconds for specified ticks count and ticks frequency (hertz).
     */
    public static final double period(int hertz, int ticks) {
        if (ticks < 0) throw new NullPointerException("BUG! Ticks cannot be negative!");
        return hz2t(hertz) * ticks;
    }

    public static final long periodMs(int hertz, int ticks) {
        if (ticks < 0) throw new NullPointerException("BUG! Ticks cannot be negative!");
        // Integer division truncates: 64 ticks at 36000 give 64000 / 36000 = 1. Hertz is not
        // checked here, so 0 throws ArithmeticException.
        return 1000L * ticks / hertz;
    }

    public static final int ticks(int hertz, double period) {
        if (period < 0) throw new NullPointerException("BUG! Period cannot be negative!");
        // Rounds to the nearest tick: 0.001 s at 36000 Hz gives 36.
        return (int) ((period / hz2t(hertz)) + 0.5);
    }

}

/*
 * Holds one IR protocol's parameters. The constructor sets only the name; every other field keeps
 * its default until a subclass or code in the same package sets it, since all are protected.
 */
package com.welrator.ir;

public class IrProtocolDef {

    /**
     * Each F_ constant is a distinct single bit, 0x0400 to 0x4000, so several can be ORed into
     * flags and tested independently.
     */
    public static final int F_REVERSE = 0x0400;
    public static final int F_NO_HEAD_REP = 0x0800;
    public static final int F_NO_FOOT_REP = 0x1000;
    public static final int F_CONST_LENGTH = 0x2000;
    public static final int F_REPEAT_HEADER = 0x4000;

    public static final int DEFAULT_FREQ = 38000;

    public static final int PARITY_NONE = 0;
    public static final int PARITY_EVEN = 1;
    public static final int PARITY_ODD = 2;

    /**
     * A pair of on and off durations, both 1 by default.
     */
    public static class OnOff {
        public int on = 1;
        public int off = 1;

        public OnOff() {}

        public OnOff(int on, int off) {
            this.on = on;
            this.off = off;
        }
    }

    /**
     * A value together with its bit count, 8 bits by default.
     */
    public static class Code {
        public long code = 0;
        public int bits = 8;

        public Code(long code, int bits) {
            this.code = code;
            this.bits = bits;
        }
    }

    protected String name;

    protected int bits = 0;
    protected int flags = 0;

    protected int eps = 0;
    protected int aeps = 0;

    protected OnOff head = null;

    protected OnOff zero = null;
    protected OnOff one = null;
    protected OnOff two = null;
    protected OnOff three = null;
    protected OnOff lead = null;
    protected OnOff trail = null;
    protected OnOff foot = null;
    protected OnOff repeat = null;
    protected OnOff pre = null;
    protected Code preData = null;
    protected OnOff post = null;
    protected Code postData = null;

    protected int gap = 0;
    protected int repeat_gap = 0;
    protected Code toggle_bit_mask = null;

    protected int min_repeat = 0;
    protected int min_code_repeat = 0;

    protected int freq = DEFAULT_FREQ;
    protected int duty_cycle = 1;

    protected Code toggle_mask = null;
    protected Code rc6_mask = null;

    protected int baud = 0;
    protected int bits_in_byte = 8;
    /**
     * parity takes one of the PARITY_ constants; freq starts at DEFAULT_FREQ.
     */
    protected int parity = PARITY_NONE;
    protected int stop_bits = 0;

    public IrProtocolDef(String name) {
        this.name = name;
    }
}

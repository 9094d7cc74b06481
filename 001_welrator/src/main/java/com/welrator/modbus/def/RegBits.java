/*
 * Exposes a bit field of its parent integer register by masking the parent's current integer and
 * then shifting it.
 */
package com.welrator.modbus.def;

public class RegBits extends NodeHelper {

    protected int mask = 0;
    protected int shift = 0;

    public RegBits() {
        super();
    }

    public RegBits(String id) {
        super(id);
    }

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public int getShift() {
        return shift;
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

    /**
     * Returns null unless the parent is a RegInt with a value. With mask 0x00F0, shift 4 and
     * parent value 0x1234, the result is 3.
     */
    public Object getValue() {
        if ( parent instanceof RegInt ) {
            Integer io = ((RegInt)parent).getIntValue();
            if ( io == null ) return null;
            int i = io;
            i &= mask;
            // positive shift moves right, negative shift moves left
            if ( shift > 0 ) {
                i >>= shift;
            } else if ( shift < 0 ) {
                i <<= -shift;
            }
            return i;
        }
        return null;
    }

}

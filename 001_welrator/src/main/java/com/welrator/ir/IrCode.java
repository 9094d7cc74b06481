/*
 * A bit string of size bits (1 to 64) kept in the low bits of a long. It is read either from the
 * least significant end or, with reverse set, from the most significant end of those bits. match
 * compares another code against this one at an offset, which IrDict uses to look up and chain
 * words.
 */
package com.welrator.ir;

import java.io.Serializable;

public class IrCode implements Serializable {

    protected long code;
    protected int size;
    protected boolean reverse = false;

    public IrCode(long code, int bits) {
        this(code, bits, false);
    }

    public IrCode(long code, int bits, boolean reverse) {
        this.code = code;
        this.size = bits;
        this.reverse = reverse;
        if ((bits <= 0) || (bits > 64)) {
            throw new NullPointerException(
                    "BUG! Bits cannot exceed 64 and cannot be negative!");
        }
    }

    public final int size() {
        return size;
    }

    public final long code() {
        return code;
    }

    public final boolean isReverse() {
        return reverse;
    }

    /**
     * Example: code 0b110 with size 3 gives bit(0)=0, bit(1)=1, bit(2)=1 and toString IrCode[011];
     * with reverse set the order becomes 1,1,0. reverseBit reads in the opposite order to bit.
     */
    public final int bit(int index) {
        if ((index < 0) || (index >= size)) {
            throw new IndexOutOfBoundsException();
        }
        if (reverse) {
            index = size - 1 - index;
        }
        return (int) ((code >>> index) & 1);
    }

    public final int reverseBit(int index) {
        if ((index < 0) || (index >= size)) {
            throw new IndexOutOfBoundsException();
        }
        if (!reverse) {
            index = size - index - 1;
        }
        return (int) ((code >>> index) & 1);
    }

    /**
     * True when every bit of code equals this code's bit from offset onward, false if code would
     * run past this code's end; e.g. 0b110 (size 3) matches the 1-bit code 1 at offset 1 but not
     * at offset 0.
     */
    public final boolean match(IrCode code, int offset) {
        for (int x = 0; x < code.size; ++x) {
            if (offset >= size) {
                return false;
            }
            if (bit(offset) != code.bit(x)) {
                return false;
            }
            offset++;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IrCode[");
        for (int x = 0; x < size; ++x) {
            if (bit(x) != 0) {
                sb.append('1');
            } else {
                sb.append('0');
            }
        }
        sb.append(']');
        return sb.toString();
    }
}

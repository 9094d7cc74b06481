/*
 * Variants are bit flags: mask 0x11 holds odd/even, mask 0x1100 holds press/release, and the
 * combined constants OR one of each. F_EVEN contains the F_ODD bit, so the checks compare the
 * masked value rather than test one bit: EVEN_RELEASE (0x1111) masks to 0x11, so isEven() is true
 * and isOdd() false, and to 0x1100, so isRelease() is true and isPress() false.
 */
package com.welrator.ir;

public enum IrCmdVariant {
    NONE(0x00), ODD(0x10), EVEN(0x11),
    PRESS(0x1000), RELEASE(0x1100),
    ODD_PRESS(0x1010), ODD_RELEASE(0x1110),
    EVEN_PRESS(0x1011), EVEN_RELEASE(0x1111);

    public static final int M_ODDEVEN   = 0x11;
    public static final int F_ODD   = 0x10;
    public static final int F_EVEN  = 0x11;

    public static final int M_PRESSRELEASE = 0x1100;
    public static final int F_PRESS   = 0x1000;
    public static final int F_RELEASE  = 0x1100;

    private final int flags;

    IrCmdVariant(int flags) {
        this.flags = flags;
    }

    public final int getFlags() {
        return flags;
    }

    public final boolean isOddOrEven() {
        return (flags & M_ODDEVEN) != 0;
    }

    public final boolean isOdd() {
        return (flags & M_ODDEVEN) == F_ODD;
    }

    public final boolean isEven() {
        return (flags & M_ODDEVEN) == F_EVEN;
    }

    public final boolean isPressRelease() {
        return (flags & M_PRESSRELEASE) != 0;
    }

    public final boolean isPress() {
        return (flags & M_PRESSRELEASE) == F_PRESS;
    }

    public final boolean isRelease() {
        return (flags & M_PRESSRELEASE) == F_RELEASE;
    }

}

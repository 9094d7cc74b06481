/*
 * VarComp is a fixed set of link-compatibility results, each holding an integer code and a
 * message: zero means OK and negative codes are errors. The private constructor means only the
 * eight constants below are ever created, so callers can test a result with isOk or isError or by
 * comparing codes. Equality is decided by code through compareTo.
 */
package com.welrator.eib;

public class VarComp implements Comparable
{
    public static final int                 CODE_OK = 0;
    public static final int                 CODE_NULL = -1;
    public static final int                 CODE_BUSY = -2;
    public static final int                 CODE_NO_VARDEF = -3;
    public static final int                 CODE_NOT_COMPATIBLE = -4;
    public static final int                 CODE_NO_EIBTYPE = -5;
    public static final int                 CODE_LOOPBACK_DETECTED = -6;
    public static final int                 CODE_NOT_ALOWED = -7;

    public static final VarComp             OK = new VarComp(CODE_OK);
    public static final VarComp             NULL = new VarComp(CODE_NULL);
    public static final VarComp             BUSY = new VarComp(CODE_BUSY);
    public static final VarComp             NO_VARDEF = new VarComp(CODE_NO_VARDEF);
    public static final VarComp             NOT_COMPATIBLE = new VarComp(CODE_NOT_COMPATIBLE);
    public static final VarComp             NO_EIBTYPE = new VarComp(CODE_NO_EIBTYPE);
    public static final VarComp             LOOPBACK_DETECTED = new VarComp(CODE_LOOPBACK_DETECTED);
    public static final VarComp             NOT_ALOWED = new VarComp(CODE_NOT_ALOWED);

    protected int                           code;

    /**
     * Private, so no instances exist besides the constants declared above.
     */
    private VarComp(int code)
    {
        this.code = code;
    }

    public final int getCode()
    {
        return code;
    }

    public final boolean isOk()
    {
        return (code == 0);
    }

    public final boolean isError()
    {
        return (code < 0);
    }

    /**
     * None of the constants here has a positive code, so isWarning is false for every one of them.
     */
    public final boolean isWarning()
    {
        return (code > 0);
    }

    /**
     * Each constant has its own message; "Unknown" is returned only for a code outside the eight
     * listed.
     */
    public String getMessage()
    {
        switch (code)
        {
            case CODE_OK: return "Ok.";
            case CODE_NULL: return "Producer or consumer is null!";
            case CODE_BUSY: return "Consumer is 'Single Consumer' and is already connected!";
            case CODE_NO_VARDEF: return "Producer or Consumer cannot have valid VarDef!";
            case CODE_NOT_COMPATIBLE: return "Producer and Consumer are not compatible!";
            case CODE_NO_EIBTYPE: return "Cannot link Group Address without EIB Data Type! Please define EIB Data type.";
            case CODE_LOOPBACK_DETECTED: return "Loopback Detected! Cannot create Link!";
            case CODE_NOT_ALOWED: return "Link between this components is not alowed!";
            default: return "Unknown";
        }
    }

    @Override
    public int compareTo(Object o)
    {
        // Null sorts before any VarComp, and other types sort after it. VarComp values sort by
        // ascending code, so NOT_ALOWED (-7) comes first and OK (0) comes last.
        if (o == null)
        {
            return 1;
        }

        if (o instanceof VarComp)
        {
            int ocode = ((VarComp)o).code;
            if (code < ocode) return -1;
            if (code > ocode) return 1;
            return 0;
        }

        return -1;
    }

    @Override
    public boolean equals(Object o)
    {
        // Two results are equal exactly when their codes match, which compareTo settles.
        if (o == this) return true;
        return (compareTo(o) == 0);
    }
}

/*
 * Wraps an int identifier for EIB objects and orders, compares and hashes it by value. Ids made at
 * runtime come from a shared counter that runs downward from -1. Each explicit nonzero id pushes
 * that counter below itself, so generated ids do not collide with ids already created.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.io.Serializable;

public class ObjId implements Serializable, Comparable {

    protected static final Logger log = Logger.getLogger(ObjId.class);

    private int            id;
    /**
     * Next value genId hands out; it only ever decreases.
     */
    private static transient int idGen = -1;

    public ObjId(int id) {
        if (id != 0) {
            synchronized (this) {
                this.id = id;
                fixIdGen();
            }
        }
        else {
            // Id 0 is accepted, but with debug logging on, a warning with the caller's stack trace
            // is logged.
            if (log.isDebugEnabled()) {
                try {
                    throw new RuntimeException("Stack Trace");
                }
                catch (Throwable t) {
                    log.warn("Construct ObjId with id=0!", t);
                }
            }
            this.id = 0;
        }

    }

    public ObjId(int id, boolean dontFixIdGen) {
        if (dontFixIdGen)
            this.id = id;
        else if (id != 0) {
            synchronized (this) {
                this.id = id;
                fixIdGen();
            }
        }
        else {
            if (log.isDebugEnabled()) {
                try {
                    throw new RuntimeException("Stack Trace");
                }
                catch (Throwable t) {
                    log.warn("Construct ObjId with id=0!", t);
                }
            }
            this.id = 0;
        }
    }

    public ObjId() {
        id = 0;
    }

    /**
     * Generate new id for Eib objects created internally in runtime
     */
    public static ObjId genId() {
        return new ObjId(getNextId());
    }

    /**
     * The post-decrement returns the current value, so ids come out as -1, then -2, and so on.
     * Being static synchronized, it locks ObjId.class, the same lock fixIdGen takes.
     */
    private static synchronized int getNextId() {
        return idGen--;
    }

    /**
     * Example: with idGen at -1, new ObjId(-5) sets it to -6, so the next genId yields -6.
     * Positive ids leave it unchanged while it is negative.
     */
    public final void fixIdGen() {
        synchronized (ObjId.class) {
            if (idGen >= id)
                idGen = id - 1;
        }
    }

    public final int getValue() {
        return id;
    }

    /**
     * Null sorts below any id and unrelated types sort above it. An EibObj is compared by its own
     * id, so equals can match an ObjId against an EibObj with the same value.
     */
    public final int compareTo(Object o) {
        if (o == null) {
            return 1;
        }
        else if (o instanceof ObjId) {
            if (this.id < ( (ObjId)o).id)
                return -1;
            else if (this.id > ( (ObjId)o).id)
                return 1;
            else
                return 0;
        }
        else if (o instanceof EibObj) {
            if (this.id < ( (EibObj)o).id.id)
                return -1;
            else if (this.id > ( (EibObj)o).id.id)
                return 1;
            else
                return 0;
        }
        else {
            return -1;
        }
    }

    public final int hashCode() {
        return id;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            return compareTo(obj) == 0;
        }
    }

    public String toString() {
        return "ObjId[" + id + "]";
    }
};

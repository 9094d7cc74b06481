package com.welrator.rmi.server;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies an exported remote object: a number within an address space. ObjID() is unique
 * across VMs (the space is a UID of this VM); ObjID(int) names a well-known object, such as
 * 0 for the registry and 2 for the DGC, which is the same in every VM.
 */
public final class ObjID implements Serializable {
	private static final long serialVersionUID = -6386392263968365220L;

	/**
	 * All fields 0, so this space, and with it ObjID(0), is equal in every VM.
	 */
	private static final UID WELL_KNOWN_SPACE = new UID((short)0);
	private static final UID VM_SPACE = new UID();
	private static final AtomicLong nextNum = new AtomicLong();

	private final long objNum;
	private final UID space;

	public ObjID() {
		// incrementAndGet makes the first number 1 and is safe between threads.
		this(nextNum.incrementAndGet(), VM_SPACE);
	}

	public ObjID(int objNum) {
		this(objNum, WELL_KNOWN_SPACE);
	}

	private ObjID(long objNum, UID space) {
		this.objNum = objNum;
		this.space = space;
	}

	/**
	 * 8 bytes of number, then the 14 bytes of the UID; read takes them in the same order.
	 */
	public void write(ObjectOutput out) throws IOException {
		out.writeLong(objNum);
		space.write(out);
	}

	public static ObjID read(ObjectInput in) throws IOException {
		long num = in.readLong();
		return new ObjID(num, UID.read(in));
	}

	public int hashCode() {
		// Only the low 32 bits of the number; equal ids have equal numbers, so equal hashes.
		return (int)objNum;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ObjID)) {
			return false;
		}
		ObjID other = (ObjID)obj;
		return objNum == other.objNum && space.equals(other.space);
	}

	public String toString() {
		// A well-known id prints as "[0]"; others show their space first.
		return "[" + (space.equals(WELL_KNOWN_SPACE) ? "" : space + ", ") + objNum + "]";
	}
}

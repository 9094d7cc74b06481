package com.welrator.rmi.server;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 * An identifier unique to the VM that made it: a random number drawn once per VM, the creation
 * time and a counter.
 */
public final class UID implements Serializable {
	private static final long serialVersionUID = 1086053664494604050L;

	private static final int VM_UNIQUE = new SecureRandom().nextInt();
	/**
	 * Guarded by UID.class; as a short it wraps after 65536 UIDs, and then only the time tells
	 * them apart.
	 */
	private static short lastCount = 0;

	private final int unique;
	private final long time;
	private final short count;

	public UID() {
		unique = VM_UNIQUE;
		time = System.currentTimeMillis();
		synchronized (UID.class) {
			count = lastCount++;
		}
	}

	/**
	 * A well-known UID, the same in every VM.
	 */
	UID(short num) {
		// unique and time are 0, so the value depends only on num.
		this(0, 0L, num);
	}

	private UID(int unique, long time, short count) {
		this.unique = unique;
		this.time = time;
		this.count = count;
	}

	/**
	 * 14 bytes: 4 of unique, 8 of time, 2 of count.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeInt(unique);
		out.writeLong(time);
		out.writeShort(count);
	}

	public static UID read(DataInput in) throws IOException {
		return new UID(in.readInt(), in.readLong(), in.readShort());
	}

	public int hashCode() {
		// unique is left out; equal UIDs still have equal hashes.
		return (int)time + count;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof UID)) {
			return false;
		}
		UID other = (UID)obj;
		return unique == other.unique && time == other.time && count == other.count;
	}

	public String toString() {
		// Hex fields; a negative one prints with a leading '-'.
		return Integer.toString(unique, 16) + ":" + Long.toString(time, 16) + ":" + Integer.toString(count, 16);
	}
}

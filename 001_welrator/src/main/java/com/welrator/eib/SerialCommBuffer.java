/*
 * Keeps a fixed-capacity window of received characters together with the millisecond time each was
 * appended, so callers can parse incoming serial data and drop stale input. Valid data lies
 * between start and end. Appends write at end, removals advance start, and pack slides the window
 * back to index 0 when an append would reach the array end. Bytes are stored as chars 0 to 255 and
 * can be read back as chars or bytes, while subSequence returns views over the same array without
 * copying.
 */
package com.welrator.eib;

import java.util.Arrays;

public class SerialCommBuffer implements CharSequence
{
	/**
	 * buffer and times are parallel arrays: times[i] is the append time of buffer[i], and only
	 * indices start to end-1 hold data.
	 */
	char[] buffer = null;
	int start = 0;
	int end = 0;
	long[] times = null;
	
	public SerialCommBuffer(int capacity) {
		buffer = new char[capacity];
		times = new long[capacity];
	}
	
	public final int length() {
		return end - start;
	}
	
	public final char charAt(int index) throws IndexOutOfBoundsException {
		if(index < 0 || index >= length()) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}
		return buffer[start + index];
	}

	public final long timeAt(int index) throws IndexOutOfBoundsException {
		if(index < 0 || index >= length()) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}
		return times[start + index];
	}

	public CharSequence subSequence(int sstart, int send) throws IndexOutOfBoundsException {
		int l = length();
		if(sstart < 0 || sstart > l) {
			throw new IndexOutOfBoundsException("start="+sstart+" end="+send+" l="+l);
		}
		if(send < sstart || send > l) {
			throw new IndexOutOfBoundsException("start="+sstart+" end="+send+" l="+l);
		}

		// The view stores absolute array positions, so later pack, append or remove calls change
		// what it reads; it is not a snapshot.
		return new SubSequence(start + sstart, start + send);
	}

	protected final int getFreeSpace() {
		return buffer.length - length();
	}
	
	public final boolean isEmpty() {
		return start == end;
	}
	
	protected final void pack() {
		if(start > 0) {
			System.arraycopy(buffer, start, buffer, 0, length());
			System.arraycopy(times, start, times, 0, length());
			end -= start;
			start = 0;
		}
	}

	protected final void reset() {
		start = 0;
		end = 0;
	}

	protected final void append(char[] chars, int off, int len) {
		long now = System.currentTimeMillis();
		// Throws when the data would exceed the remaining capacity, so callers must remove data or
		// check free space first.
		if(len > getFreeSpace()) {
			throw new NullPointerException("BUG! No Free Space in Buffer!");
		}
		// Packs only when the write would reach the array end. With capacity 16, start 10, end 14
		// and len 4, end+len is 18, so the 4 chars move to 0..3 and the new ones land at 4..7.
		if((end + len) >= buffer.length) pack();
		System.arraycopy(chars, off, buffer, end, len);
		Arrays.fill(times, end, end + len, now);
		end += len;
	}

	protected final void append(byte[] bytes, int off, int len) {
		long now = System.currentTimeMillis();
		if(len > getFreeSpace()) {
			throw new NullPointerException("BUG! No Free Space in Buffer!");
		}
		if((end + len) >= buffer.length) pack();
		for(int i = off; i < off + len; i++) {
			// Masking with 0xff maps signed bytes to 0..255, so byte -1 becomes char 0xff.
			buffer[end] = (char)(bytes[i] & 0xff);
			times[end++] = now;
		}
	}

	protected final void remove(int len) {
		if(len <= 0) return;
		// Removing everything resets both indices to 0, so the next append needs no pack.
		if(len >= length()) reset();
		else  start += len;
	}

	protected final int removeOlderThan(long time) {
		int len = 0;
		
		// Scans from the oldest char and stops at the first one stamped after time, so it returns
		// how many leading chars were dropped.
		for(int pos = start; pos < end && times[pos] <= time; pos++) {
			len++;
		}
		remove(len);
		
		return len;
	}
	
	

	public String toString() {
		return new String(buffer, start, length());
	}

	public String dump() {
		StringBuilder sb = new StringBuilder();
		
		long now = System.currentTimeMillis();
		
		for(int pos = 0; pos < length(); pos += 16) {
			// Each row shows the offset in hex, the age in ms of its first char, sixteen hex codes
			// padded with blanks, and the chars with codes 32 to 127 printed as is and all others
			// as dots.
			sb.append(String.format("%04x(%4d):", pos, now - timeAt(pos)));
			for(int i = 0; i < 16; i++) {
				if(pos + i < length())
					sb.append(String.format(" %02x", (int)charAt(pos + i)));
				else sb.append("   ");
			}
			sb.append(" - ");
			for(int i = 0; i < 16; i++) {
				if(pos + i < length()) {
					char ch = charAt(pos + i);
					if(ch > 31 && ch < 128) sb.append(ch);
					else sb.append('.');
				}
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	
	public final char[] getCharArray(int off, int len) throws IndexOutOfBoundsException {
		char[] res = new char[len]; 
		// off is relative to start, as in charAt.
		System.arraycopy(buffer, off + start, res, 0, len);
		return res;
	}

	public final byte[] getByteArray(int off, int len) throws IndexOutOfBoundsException {
		byte[] res = new byte[len]; 
		// Goes through charAt, so indices are checked against the data length, and the cast keeps
		// each char's low eight bits.
		for(int i = 0; i < len; i++) res[i] = (byte)charAt(off + i);
		return res;
	}

	
	
	/**
	 * Holds absolute positions into the enclosing buffer, and nested subSequence calls offset from
	 * sstart.
	 */
	private class SubSequence implements CharSequence
	{
		int sstart;
		int send;
		
		SubSequence(int sstart, int send) {
			this.sstart = sstart;
			this.send = send;
		}
		
		public final int length() {
			return send - sstart;
		}

		public final char charAt(int index) throws IndexOutOfBoundsException {
			if(index < 0 || index >= length()) {
				throw new IndexOutOfBoundsException(Integer.toString(index));
			}
			return buffer[sstart + index];
		}

		public final CharSequence subSequence(int start, int end) throws IndexOutOfBoundsException {
			int l = length();
			if(start < 0 || start > l) {
				throw new IndexOutOfBoundsException("start="+start);
			}
			if(end < start || end > l) {
				throw new IndexOutOfBoundsException("end="+end);
			}

			return new SubSequence(sstart + start, sstart + end);
		}
		
		public String toString() {
			return new String(buffer, sstart, length());
		}
	}
}

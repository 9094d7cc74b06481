package ice.storm;

import java.util.Hashtable;

public abstract class DynEnv
{
// getter/setter for script context field

	private final static Hashtable contextTable = new Hashtable();
	
	/* Set/clear context field of the current thread. A null value clears
		the field. Returns the previous value, or null. */
	public static Object setContextField(Object key, Object value) {
		Object olda;
		Thread t = Thread.currentThread();
		// The outer table is keyed by the calling thread, so fields set on one thread are never
		// visible from another.
		Hashtable ct = (Hashtable) DynEnv.contextTable.get(t);
		
		if (value == null) {
			if (ct == null) {
				olda = null;
			} else {
				olda = ct.remove(key);
				// Dropping an emptied per-thread table means a thread with no fields left holds no
				// entry in contextTable.
				if (ct.isEmpty())
					DynEnv.contextTable.remove(t);
			}
		} else {
			if (ct == null) {
                // The per-thread table is created lazily, only on the first non-null set.
                ct = new Hashtable();
				DynEnv.contextTable.put(t, ct);
            }
			olda = ct.put(key, value);
		}
		return olda;
	}
	
	/* Get the context field. Function return null if it is not set by
		setContextField. */
	public static Object getContextFieldOrNull(Object key) {
		Object result;
		Thread t = Thread.currentThread();
		Hashtable ct = (Hashtable) DynEnv.contextTable.get(t);
		
		if (ct == null) {
			result = null;
		} else {
			result = ct.get(key);
		}
		return result;
	}

// constants
    public static final String NOT_IMPL = "[NOT_IMPLEMENTED]";
	/**
	 * A distinct sentinel, meaningful only when compared by identity.
	 */
	public static final Object NULL_VALUE = new Object();

	public static final Integer INT_0 = new Integer(0);
	public static final Integer INT_1 = new Integer(1);
	public static final Integer INT_2 = new Integer(2);
	public static final Integer INT_3 = new Integer(3);
	public static final Integer INT_4 = new Integer(4);
	public static final Long LONG_0 = new Long(0);
	public static final String EMPTY_STRING = "";
	public static final Object[] EMPTY_OBJECT_ARRAY = {};
	public static final char[] EMPTY_CHAR_ARRAY = {};
	public static final int[] EMPTY_INT_ARRAY = {};
	public static final long[] EMPTY_LONG_ARRAY = {};
	
	public static Object[] newObjectArray(int length) {
		return (length == 0) ? EMPTY_OBJECT_ARRAY : new Object[length];
	}
	
	/**
	 * Returns a shared instance for 0 to 4 and a fresh object otherwise, so identity comparison of
	 * results holds only in that range.
	 */
	public static Integer wrapInt(int i)
	{
		switch (i) {
			case 0: return INT_0;
			case 1: return INT_1;
			case 2: return INT_2;
			case 3: return INT_3;
			case 4: return INT_4;
		}
		return new Integer(i);
	}
	public static Long wrapLong(long l) {
		return (l == 0L) ? LONG_0 : new Long(l);
	}
	public static Boolean wrapBoolean(boolean b)
	{
		return (b ? Boolean.TRUE : Boolean.FALSE);
	}

// number conversions
    public abstract boolean toBoolean(Object val);
    /**
     * Only the first argument is converted; an empty array gives false.
     */
    public boolean toBoolean(Object[] args)
    {
		int N = args.length;
		if (N == 0)
			return false;
		return toBoolean(args[0]);
    }
    public abstract double toDouble(Object val);
	public abstract int toInt(Object val, int min, int max);
	public int toInt(Object val) {
		return toInt(val, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	public short toShort(Object val) {
		return (short) toInt(val, Short.MIN_VALUE, Short.MAX_VALUE);
	}
	/**
	 * The value goes through toInt, so the result never leaves the int range.
	 */
	public long toLong(Object val) {
		return toInt(val);
	}
	public abstract long toPossibleInt(Object val, int min, int max);
	public long toPossibleInt(Object val) {
		return toPossibleInt(val, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	/**
	 * A Number whose double value equals its int truncation yields that int read as unsigned 32
	 * bits: 5.0 gives 5, -1 gives 4294967295. A value such as 2.5, NaN or 1e10 gives -1.
	 */
	public long toPossibleIndex(Object id)
	{
		long x;
		if (id instanceof Number) {
			double d = ((Number)id).doubleValue();
			int i = (int)d;
			if (i == d) {
				x = 0xFFFFFFFFL & i;
			}
			else {
				x = -1;
			}
		}
		else if (id instanceof String) {
			String s = (String)id;
			x = parseInt(s, 0, s.length());
		}
		else {
			String s = toStr(id);
			x = parseInt(s, 0, s.length());
		}
		return x;
    }
	public static long parseInt(String s)
	{
		return parseInt(s, 0, s.length());
	}
	// returns the value as unsigned 32 bits, or -1 if not a valid int
	public static long parseInt(String s, int start, int length)
	{
		// The digits are summed as a negative number so that Integer.MIN_VALUE can be reached
		// without overflow. Here sign -1 marks a positive input and 1 a negative one. Positive
		// input is bounded at MIN_VALUE+1 so that negating it at the end cannot overflow. Empty
		// input and a lone sign give -1.
		if (length == 0)
			return -1;
		int end = start + length;
		int i = start;
		int min = Integer.MIN_VALUE + 1;
		int multmin = min / 10;
		int sign = -1;
		char c = s.charAt(i);
		if (c == '-' || c == '+') {
			if (length == 1)
				return -1;
			if (c == '-') {
				sign = 1;
				min = Integer.MIN_VALUE;
				multmin = min / 10;
			}
			++i;
			c = s.charAt(i);
		}
		int digit = c - '0';
		if (digit < 0 || digit > 9)
			return -1;
		int v = -digit;
		while (true) {
			if (++i == end) {
				if (sign != 1)
					v = -v;
				// Masking turns "-1" into 4294967295, which keeps it apart from the failure
				// result, the long -1.
				return 0xFFFFFFFFL & v;
			}
			c = s.charAt(i);
			digit = c - '0';
			if (digit < 0 || digit > 9)
				return -1;
			int v0 = v;
			v *= 10;
			// v0 >= multmin ensures v*10 did not overflow, and v >= min + digit ensures
			// subtracting the digit stays in range. So "2147483648" gives -1, while "-2147483648"
			// gives 2147483648.
			if (v0 >= multmin && v >= min + digit) {
				v -= digit;
			}
			else {
				return -1;
			}
		}
	}
	public abstract Object toNative(Object val);
	public abstract String toStr(Object val);
	/**
	 * Concatenates toStr of each argument. No arguments give the empty string, and a single
	 * argument skips the buffer.
	 */
	public String fuseArgsToString(Object[] args)
	{
		int N = args.length;
		if (N == 0) {
			return DynEnv.EMPTY_STRING;
		}
		if (N == 1) {
			Object arg = args[0];
			return toStr(arg);
		}
		StringBuffer sb = new StringBuffer();
		synchronized (sb)
		{
			for (int i = 0; i != N; ++i) {
				Object arg = args[i];
				sb.append(toStr(arg));
			}
			return sb.toString();
		}
	}
}

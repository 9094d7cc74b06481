package com.welrator.email;

/**
 * Base64 for mail bodies, in the form of the Android helper that SimpleMail calls.
 */
public final class Base64 {

	/** flags: 0 (DEFAULT), lines of 76 characters ended by "\n". */
	public static String encodeToString(byte[] input, int flags) {
		// flags is not read; every call gives the same form. No separator follows the last line.
		return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(input);
	}
}

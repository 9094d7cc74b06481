/*
 * Splits a list of sizes such as "50%, *, 120px" into parallel arrays of numbers and unit codes.
 * The constructor feeds each token to parseToken, which leaves its result in the value and unit
 * fields for the constructor to copy out.
 */
package ice.pilots.html4;

import java.util.StringTokenizer;

final class CoordsList {
	private int value;
	// 0 = fixed, 1 = percent, 2 = relative
	private int unit;
	private int[] values;
	private int[] units;
	
	CoordsList(String str) {
		StringTokenizer tokens = new StringTokenizer(str, " \t\n\r,");
		int count = tokens.countTokens();
		values = new int[count];
		units = new int[count];
		
		try {
			int idx = 0;
			while (tokens.hasMoreElements()) {
			    String token = tokens.nextToken();
			    parseToken(token);
				values[idx] = value;
				units[idx++] = unit;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}   
		
		// a single fixed size of 0 is taken as 100%
		if (count == 1 && units[0] == 0 && values[0] == 0) {
			units[0] = 1;
			values[0] = 100;
		}
	}
	
	/**
	 * The unit comes from whether the token contains '%' or '*'; for those the last char is
	 * dropped, and fixed sizes lose a "px" suffix. A token that does not parse as an int gives 0,
	 * and "3*" gives 3 with unit 2.
	 */
	private void parseToken(String str) {
		value = 0;
		if (str.indexOf("%") != -1) {
			unit = 1;
		} else if (str.indexOf("*") != -1) {
			unit = 2;
		} else {
			unit = 0;
			if (str.endsWith("px")) {
				str = str.substring(0, str.length() -2);
			}
		}
		if (unit > 0) {
			str = str.substring(0, str.length() -1);
		}
		try {
			value += Integer.parseInt(str);
		} catch (Exception ex) {}
		// a bare "*" counts as "1*"
		if (unit == 2 && value == 0) {
			value = 1;
		}
	}
	
	int[] getValues() {
		return values;
	}
	
	int[] getUnits() {
		return units;
	}
}

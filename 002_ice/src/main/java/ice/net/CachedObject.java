/*
 * Holds one cached HTTP response: URL, body bytes, parallel header key and value arrays, and
 * millisecond time stamps. isFresh takes the freshness lifetime from maxAge or Expires minus Date
 * and compares it with an estimated current age.
 */
package ice.net;

import java.io.Serializable;
import java.util.Date;

class CachedObject implements Serializable {
    long skew = -1;
    String url;
    byte[] data;
    /**
     * Parallel to headers: index i of each array holds one header's key and value.
     */
    String[] headerKeys;
    String[] headers;
    long lastModified;
    long lastAccessed;
    long recieved;
    long expires;
    long maxAge;

    /**
     * Case-insensitive search that returns the first matching value, or null.
     */
    String getHeader (String key) {

	for (int i = 0; i < headers.length; i++) {
	    if (headerKeys[i].equalsIgnoreCase(key)) {
		return headers[i];
	    }
	}
	return null;
    }
    String getURL() {
	return url;
    }
    void setLastModified(long time) {
	lastModified = time;
    }
    void setRecieved(long time) {
	recieved = time;
    }
    // true while the object is within its freshness lifetime
    boolean isFresh() {
	// calculate if there is a freshness lifetime
	long freshnessLifetime = 0;
	boolean hasLifetime = false;
	if (maxAge != -1) {
	    freshnessLifetime = maxAge;
	    hasLifetime = true;
	} else if (getHeader("Expires") != null && getHeader("Date") != null) {
	    freshnessLifetime = getDateHeader("Expires") - getDateHeader("Date");
	    hasLifetime = true;
	}
	if (!hasLifetime) {
	    if (getHeader("Last-Modified") != null) {
		long i = getDateHeader("Last-Modified");
		long j = recieved - i;
		// Without a stated lifetime, the object is fresh while its age stays under a tenth of the
		// time from Last-Modified to receipt; modified ten days earlier gives one day.
		if (currentAge() >= (j / 10))
		    return false;
		else
		    return true;
	    } else {
		return false;
	    }

	}
	if (freshnessLifetime <= currentAge()) {
	    return false;
	} else {
	    return true;
	}
    }

    private long currentAge() {
	long dateValue = getDateHeader("Date");
	long nowTime = System.currentTimeMillis();
	long apparentAge = Math.max(0L,recieved - dateValue);
	long d = getDateHeader("Age");
	long ageValue = Math.max(apparentAge,d);
	long delay = nowTime - recieved;
	// Age is the larger of apparent age and Age, plus time since receipt, plus a fixed 4000 ms
	// margin.
	long right = 4000L;
	return ageValue + delay + right;
    }

    private long getDateHeader (String key) {
	String header = getHeader(key);
	Date date = null;
	if (header != null) {
	    date = Util.parseDate(header);
	    if (date != null) {
		return date.getTime()+skew;
	    }
	}
	// A missing or unparseable header gives 0, and parsed dates are shifted by skew.
	return 0;
    }
}

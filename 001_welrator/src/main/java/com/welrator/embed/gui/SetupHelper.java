/*
 * Turns a store that only holds strings into typed settings, so a subclass supplies just
 * getString(key) and setString(key, value). Each typed getter reads the raw string and parses it,
 * giving null when the key is absent or the text does not parse. Each overload with a default maps
 * that null to the caller's value. Each typed setter formats the value back to text, so what it
 * writes parses again under the matching getter.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base implementation of SetupIface: the typed getters and setters are
 * built on top of getString/setString, while the ctrl/refresh/write
 * methods are left unsupported for subclasses to override.
 */
abstract public class SetupHelper implements SetupIface {
	/**
	 * Every getter in this class reads through this method, so a null result here is what makes
	 * them report "absent".
	 */
	@Override
	abstract public String getString(String key) throws RemoteException;

	@Override
	public String getString(String key, String defaultValue) throws RemoteException {
		// Only null falls back to the default; an empty string is returned as it is.
		String value = getString(key);
		return (value != null) ? value : defaultValue;
	}

	@Override
	abstract public boolean setString(String key, String value) throws RemoteException;

	@Override
	public Boolean getBoolean(String key) throws RemoteException {
		// Booleans are stored as integers, so "1" and "2" read as TRUE and "0" as FALSE. The text
		// "true" does not parse as an integer and reads as null.
		Integer i = getInteger(key);
		if (i == null)
			return null;
		return (i != 0) ? Boolean.TRUE : Boolean.FALSE;
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) throws RemoteException {
		Boolean b = getBoolean(key);
		if (b == null)
			return defaultValue;
		else
			return b;
	}

	@Override
	public boolean setBoolean(String key, Boolean value) throws RemoteException {
		// Writes 1 or 0, the same form getBoolean parses, so TRUE written here reads back as TRUE.
		if (value != null)
			return setInteger(key, value.booleanValue() ? 1 : 0);
		else
			return setInteger(key, null);
	}

	@Override
	public Integer getInteger(String key) throws RemoteException {
		String str = getString(key);
		if (str == null)
			return null;
		try {
			// Integer.valueOf rejects anything outside the int range, so "2147483648" reads as
			// null here, while getLong accepts it.
			return Integer.valueOf(str);
		}
		catch (NumberFormatException nfe) {
		}
		return null;
	}

	@Override
	public int getInteger(String key, int defaultValue) throws RemoteException {
		Integer i = getInteger(key);
		if (i == null)
			return defaultValue;
		else
			return i.intValue();
	}

	@Override
	public boolean setInteger(String key, Integer value) throws RemoteException {
		// A null value is passed on to setString unchanged; what storing null means is up to the
		// subclass.
		if (value != null)
			return setString(key, value.toString());
		else
			return setString(key, null);
	}

	@Override
	public Double getDouble(String key) throws RemoteException {
		String str = getString(key);
		if (str == null)
			return null;
		try {
			// Double.valueOf also accepts forms such as "NaN" and "1e3", which reads as 1000.0.
			return Double.valueOf(str);
		}
		catch (NumberFormatException nfe) {
		}
		return null;
	}

	@Override
	public double getDouble(String key, double defaultValue) throws RemoteException {
		Double d = getDouble(key);
		if (d == null)
			return defaultValue;
		else
			return d.doubleValue();
	}

	@Override
	public boolean setDouble(String key, Double value) throws RemoteException {
		if (value != null)
			return setString(key, value.toString());
		else
			return setString(key, null);
	}

	@Override
	public Long getLong(String key) throws RemoteException {
		String str = getString(key);
		if (str == null)
			return null;
		try {
			return Long.valueOf(str);
		}
		catch (NumberFormatException nfe) {
		}
		return null;
	}

	@Override
	public long getLong(String key, long defaultValue) throws RemoteException {
		Long l = getLong(key);
		if (l == null)
			return defaultValue;
		else
			return l.longValue();
	}

	@Override
	public boolean setLong(String key, Long value) throws RemoteException {
		if (value != null)
			return setString(key, value.toString());
		else
			return setString(key, null);
	}

	@Override
	public Inet4Address getIP(String key) throws RemoteException {
		String str = getString(key);
		if (str == null)
			return null;
		String[] bs = str.split("\\.");
		if (bs.length != 4)
			return null;
		byte[] addr = new byte[4];
		for (int i = 0; i < 4; i++) {
			try {
				int v = Integer.parseInt(bs[i]);
				if ((v < 0) || (v > 255))
					return null;
				else
					addr[i] = (byte) (v & 0xFF);
			}
			catch (NumberFormatException nfe) {
				return null;
			}
		}
		try {
			// The array always has four bytes at this point, so getByAddress builds an IPv4
			// address and the cast holds.
			return (Inet4Address)Inet4Address.getByAddress(addr);
		}
		catch (UnknownHostException ex) {
			return null;
		}
	}

	@Override
	public boolean setIP(String key, Inet4Address value) throws RemoteException {
		// getHostAddress gives dotted-quad text, which is the form getIP parses back.
		if (value != null)
			return setString(key, value.getHostAddress());
		else
			return setString(key, null);
	}

	@Override
	public boolean ctrlHttpd(String cmd) throws RemoteException {
		// Each control, refresh and write method from here to the end of the class throws, so a
		// subclass must override every one that callers use.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean ctrlNetwork(String cmd) throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean ctrlVideo(String cmd) throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean ctrlAudio(String cmd) throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean ctrlRecalibrate(String cmd) throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean ctrlReboot(int delay) throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean ctrlPoweroff(int delay) throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean ctrlSetDateTime(Date gmt) throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean stopGracefully() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public TimeZone getTimeZoneLOC() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean setDefaultTimeZone() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public long getCurrentTimeMillis() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean refreshAllSettings(boolean force) throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean refreshCurrentNetworkSettings() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean refreshCurrentLicenseSettings() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean refreshCurrentSipSettings() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean writeLocaleConfig() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean writeNetworkConfig() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean writeVideoConfig() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean writeAudioConfig() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean writeProjectConfig() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean writeLoggerConfig() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean writeSipConfig() throws RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}

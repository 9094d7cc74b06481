/*
 * Reads the library's version numbers from a resource bundle loaded once at class initialization
 * and joins them into dotted text.
 */
package com.welrator.eibbus;

import java.util.ResourceBundle;

/**
 * Version of the bus library, from the bundle com/welrator/eibbus/version.properties.
 */
public class Version {

	/**
	 * If the bundle is absent, getBundle throws here, so no method of this class can run.
	 */
	private static final ResourceBundle data = ResourceBundle.getBundle("com/welrator/eibbus/version");

	private Version() {
	}

	public static int getVersionMajor() {
		return Integer.parseInt(data.getString("version.major"));
	}

	public static int getVersionMinor() {
		return Integer.parseInt(data.getString("version.minor"));
	}

	public static int getBuildNumber() {
		return Integer.parseInt(data.getString("build.number"));
	}

	/** "major.minor.build", for example "1.0.0". */
	public static String getVersionFull() {
		return getVersionMajor() + "." + getVersionMinor() + "." + getBuildNumber();
	}
}

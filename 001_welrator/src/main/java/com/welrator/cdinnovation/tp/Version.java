package com.welrator.cdinnovation.tp;

import java.util.ResourceBundle;

/**
 * Version of the touch panel program (the TP of Setup's firmware version), from the bundle
 * com/welrator/cdinnovation/tp/version.properties.
 */
public class Version {

	/**
	 * Loaded when the class initialises. A missing bundle then fails the class initialisation.
	 */
	private static final ResourceBundle data = ResourceBundle.getBundle("com/welrator/cdinnovation/tp/version");

	private Version() {
	}

	public static int getVersionMajor() {
		// A missing key or a non-numeric value throws at the call.
		return Integer.parseInt(data.getString("version.major"));
	}

	public static int getVersionMinor() {
		return Integer.parseInt(data.getString("version.minor"));
	}

	public static int getBuildNumber() {
		return Integer.parseInt(data.getString("build.number"));
	}
}

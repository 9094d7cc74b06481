/*
 * Loads build version data from a resource bundle on first use, and exposes it as parsed numbers
 * and strings. If the bundle cannot be found, a built-in bundle is used instead, with -1 for the
 * numeric keys and N/A for the date and time. getVersion and getVersionFull combine major, minor
 * and build number into display strings, mapping a negative major to N/A. main prints one of these
 * values chosen by its first argument.
 */
package com.welrator.eib;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The EIB7 versioner class that helps in build versioning
 */

public class Version {

	private static ResourceBundle data = null;

	private Version() {
	}

	/**
	 * Every accessor calls this first, and it is synchronized, so the bundle is looked up only
	 * once and shared by later calls.
	 */
	private static synchronized void init() {
		if (data == null) {
			try {
				// For this package the base name is "com/welrator/eib/version".
				data = ResourceBundle.getBundle(Version.class.getPackage().getName().replace('.', '/') + "/version");
			} catch (MissingResourceException mre) {
				System.err.println(mre);
				// will create -1 version and N/A fields as a workaround
				data = new ListResourceBundle() {
					protected Object[][] getContents() {
						return new Object[][] {
							{ "version.major", "-1" },
							{ "version.minor", "-1" },
							{ "build.number", "-1" },
							{ "build.date", "N/A" },
							{ "build.time", "N/A" }
						};
					}
				};
			}
		}
	}

	public static int getVersionMajor() {
		init();
		// Integer.parseInt throws NumberFormatException if the bundle value is not an integer; the
		// fallback value "-1" parses to -1.
		return Integer.parseInt(data.getString("version.major"));
	}

	public static int getVersionMinor() {
		init();
		return Integer.parseInt(data.getString("version.minor"));
	}

	public static String getVersion() {
		// the version is coded as major*100+minor
		int major = getVersionMajor();
		int minor = getVersionMinor();
		// The fallback major of -1 gives "N/A"; a negative minor counts as 0, so major 3 with
		// minor -1 gives "300" and minor 7 gives "307".
		if (major < 0) {
			return "N/A";
		}
		if (minor < 0) {
			minor = 0;
		}
		return Integer.toString(major*100+minor);
	}

	public static String getVersionFull() {
		// A negative minor or build number is shown as 0; for example, major 3, minor 7 and build
		// 42 give "3.7.42".
		int major = getVersionMajor();
		int minor = getVersionMinor();
		int bnum = getBuildNumber();
		if (major < 0) {
			return "N/A";
		}
		if (minor < 0) {
			minor = 0;
		}
		if (bnum < 0) {
			bnum = 0;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(major).append('.').append(minor).append('.').append(bnum);
		return sb.toString();
	}

	public static int getBuildNumber() {
		init();
		return Integer.parseInt(data.getString("build.number"));
	}

	public static String getBuildDate() {
		init();
		return data.getString("build.date");
	}

	public static String getBuildTime() {
		init();
		return data.getString("build.time");
	}

	public static void main(String[] args) {
		// Only the first argument is checked, case-insensitively; an argument that is not
		// recognised prints nothing.
		if (args.length > 0) {
			if ("-v".equalsIgnoreCase(args[0]) || "--version".equalsIgnoreCase(args[0])) {
				System.out.println(Version.getVersion());
				return;
			} else if ("-d".equalsIgnoreCase(args[0]) || "--date".equalsIgnoreCase(args[0])) {
				System.out.println(Version.getBuildDate());
				return;
			} else if ("-t".equalsIgnoreCase(args[0]) || "--time".equalsIgnoreCase(args[0])) {
				System.out.println(Version.getBuildTime());
				return;
			} else if ("-n".equalsIgnoreCase(args[0]) || "--number".equalsIgnoreCase(args[0])) {
				System.out.println(Version.getBuildNumber());
				return;
			}
		} else {
			System.out.println("Version " + getVersion() + " Build#" + getBuildNumber() + " from " + getBuildDate() + " " + getBuildTime());
		}
	}

}

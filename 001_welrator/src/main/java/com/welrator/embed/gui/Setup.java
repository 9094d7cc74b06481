/*
 * Loads, caches and saves the device's settings as one flat map from upper-case keys to text
 * values, and runs the shell commands that apply them. Each read method merges an optional
 * defaults file and then the area's own key=value file into the map, both parsed by readConfig. It
 * then fills every key that is still missing with a built-in default. The network, project,
 * license and product readers also add values taken from running commands, the current Project or
 * the hardware identity. readAllConfigs chains all readers into one shared map, cached for sixty
 * seconds, and the singleton's RemoteException-declaring instance methods read, edit, refresh or
 * write that cache.
 */
package com.welrator.embed.gui;

import com.welrator.eib.Project;
import com.welrator.eib.ProjectShell;
import com.welrator.eibbus.EibAddr;
import com.welrator.exservice.ExService;
import com.welrator.pprmi.TimeZoneHelper;
import com.welrator.pprmi.spi.PpRmiSimpleTimeZone;
import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Logger;
import com.welrator.util.HwI;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Setup extends SetupHelper
{
	/**
	 * Receives the warnings from the network probes and the errors from time zone lookup and
	 * stopGracefully; parser syntax errors go to standard output instead.
	 */
	private static final Logger		log					= Logger.getLogger(Setup.class);

	/** Prefix of every device file and command: the system property tp.root, empty on the device. */
	public static final String		TP_ROOT				= System.getProperty("tp.root", "");
	/**
	 * The write methods overwrite these files. Most read methods first load a sibling "-default"
	 * file and then this one, so entries here override the shipped defaults.
	 */
	public static final String		FILE_PRODUCT		= TP_ROOT + "/etc/tp-product.conf";
	public static final String		FILE_LICENSE		= TP_ROOT + "/etc/tp-license.conf";
	public static final String		FILE_NETWORK		= TP_ROOT + "/etc/tp-network.conf";
	/**
	 * Only readNetworkConfig reads this file; writeNetworkConfig saves to FILE_NETWORK, not here.
	 */
	public static final String		FILE_NETWORK2		= TP_ROOT + "/etc/tp-network2.conf";
	public static final String		FILE_VIDEO			= TP_ROOT + "/etc/tp-video.conf";
	public static final String		FILE_AUDIO			= TP_ROOT + "/etc/tp-audio.conf";
	public static final String		FILE_LOCALE			= TP_ROOT + "/etc/tp-locale.conf";
	public static final String		FILE_LOGGER			= TP_ROOT + "/etc/tp-logger.conf";
	public static final String		FILE_SIP			= TP_ROOT + "/etc/tp-sip.conf";
	public static final String		FILE_SMTP			= TP_ROOT + "/etc/tp-smtp.conf";

	/**
	 * Shared pattern for showing the project version date. readProjectConfig sets its time zone
	 * before each use, so the output follows the locale keys of the map passed in.
	 */
	protected static final SimpleDateFormat	SDF					= new SimpleDateFormat("dd-MM-yyyy HH:mm") ;
	protected static final SimpleDateFormat	STF					= new SimpleDateFormat("HH:mm:ss") ;

	/**
	 * Project whose values readProjectConfig and writeProjectConfig use; when it is null they fall
	 * back to ProjectShell.currentProject().
	 */
	private static Project	currentProject                      = null;
	/**
	 * The shared settings map that readAllConfigs fills and every instance accessor uses. It stays
	 * null until the first readAllConfigs, so before that the instance getters return null.
	 */
	private static Map		configData							= null;
	/**
	 * Wall-clock milliseconds of the last readAllConfigs; the initial -1 marks that no read has
	 * happened yet, and getConfigData compares against this value.
	 */
	private static long		readConfigDataTime					= -1;

	/**
	 * Consulted only when the singleton is first created, so setFactory must run before the first
	 * getInstance call to have any effect.
	 */
	private static SetupFactory		factory							= null;
	/**
	 * Lazily created singleton, kept for the life of the process once set.
	 */
	private static SetupIface		instance						= null;
	
	/**
	 * Private, so plain instances come only from getInstance; a factory may still supply a
	 * different SetupIface.
	 */
	private Setup()
	{
		// do nothing
	}

	/**
	 * Synchronized on the class, like getInstance, so a factory set by one thread is seen by the
	 * thread that creates the instance.
	 */
	public synchronized static void setFactory(SetupFactory factory)
	{
		Setup.factory = factory;
	}
	
	/**
	 * Synchronized so two threads calling this for the first time at once still create one
	 * instance. It uses the factory's result when a factory is set, otherwise a plain Setup.
	 */
	public synchronized static SetupIface getInstance()
	{
		if(instance == null)
		{
			if(factory != null)
				instance = factory.getSetupInstance();
			else
				instance = new Setup();
		}	
		return instance;
	}
	
	public static void setCurrentProject(Project project)
	{
		// A re-read happens only when a different, non-null project arrives. Setting null clears
		// the project without a re-read, and setting the same project again changes nothing.
		boolean isnew = (currentProject != project && project != null) ;
		currentProject = project;
		if(isnew)
			readAllConfigs(configData);
	}

	/**
	 * Asks the singleton, which may be a factory-made one, for DEVICE_ARCH and compares
	 * case-insensitively. A missing key or a RemoteException both give false.
	 */
	public static boolean isAndroid()
	{
		try
		{
			return "android".equalsIgnoreCase(getInstance().getString("DEVICE_ARCH")) ;
		}
		catch (RemoteException re)
		{
		}
		return false;
	}
	
	public static Project getCurrentProject()
	{
		return currentProject;
	}

	// --------------------------------------------------------------------------------------------
	// Configuration data reading and update
	// --------------------------------------------------------------------------------------------

	private static final String	PASSWORD_PS_KEY					= "password" ;
	/**
	 * These name entries in the project's own storage, not map keys; readProjectConfig and
	 * writeProjectConfig translate them to and from PROJECT_PASSWORD and PROJECT_PWDINTERVAL.
	 */
	private static final String	PASSWORD_VALIDITY_INTERVAL_PS_KEY	= "password_validity_interval" ;
	private static final String	VOLUME_PS_KEY					= "volume" ;

	/**
	 * Returns null for a null map or a missing key. Lookups are case-sensitive, and readConfig
	 * upper-cases file keys, so callers must pass upper-case names.
	 */
	public static String getString(Map data, String key)
	{
		if (data == null)
			return null;
		Object obj = data.get(key);
		if(obj == null)
			return null;
		// Values stored as other objects are converted with toString, so every typed getter below
		// parses from text whatever the stored type.
		if(obj instanceof String)
			return (String)obj;
		return obj.toString() ;
	}

	/**
	 * The default applies only when the key is absent; an empty string counts as present and is
	 * returned as is.
	 */
	public static String getString(Map data, String key, String defaultValue)
	{
		String res = getString(data, key);
		return res != null ? res : defaultValue;
	}

	/**
	 * Returns whether the map changed. Setting "5" over "5" gives false, null over an absent key
	 * gives false, and null over "5" removes the key and gives true. The comparison uses
	 * getString's text, so an Integer 5 already stored equals the value "5".
	 */
	public static boolean setString(Map data, String key, String value)
	{
		String prev = getString(data, key);
		if (prev != null)
		{
			if (prev.equals(value))
				return false;
		}
		else if (value == null)
		{
			return false;
		}
		// A null value removes the entry instead of storing null, so later getters see the key as
		// absent and use their defaults.
		if (value == null)
			data.remove(key);
		else
			data.put(key, value);
		return true;
	}

	/**
	 * Booleans are stored as integer text: any non-zero integer is true and "0" is false. Text
	 * such as "true" fails integer parsing and gives null.
	 */
	public static Boolean getBoolean(Map data, String key)
	{
		Integer i = getInteger(data, key);
		if (i == null)
			return null;
		if (i != 0)
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * Also falls back to the default when the stored text is not an integer.
	 */
	public static boolean getBoolean(Map data, String key, boolean defaultValue)
	{
		Boolean b = getBoolean(data, key);
		return b == null ? defaultValue : b;
	}

	/**
	 * Writes "1" or "0", so a later getBoolean reads the value back; null removes the key.
	 */
	public static boolean setBoolean(Map data, String key, Boolean value)
	{
		if (value != null)
			return setInteger(data, key, value ? 1 : 0);
		return setInteger(data, key, null);
	}

	/**
	 * Integer.valueOf neither trims nor accepts decimals, so " 5" or "5.0" give null, and so does
	 * a value beyond the int range. readConfig trims file values, so that whitespace comes only
	 * from direct puts.
	 */
	public static Integer getInteger(Map data, String key)
	{
		String str = getString(data, key);
		if (str == null)
			return null;
		try
		{
			return Integer.valueOf(str);
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
	}

	/**
	 * An absent key and an unparseable value look the same here; both yield the default.
	 */
	public static int getInteger(Map data, String key, int defaultValue)
	{
		Integer i = getInteger(data, key);
		return i == null ? defaultValue : i;
	}

	/**
	 * Goes through setString, so the change check compares decimal text, for example 7 and "7"
	 * count as equal.
	 */
	public static boolean setInteger(Map data, String key, Integer value)
	{
		if (value != null)
			return setString(data, key, value.toString());
		return setString(data, key, null);
	}

	/**
	 * Accepts any form Double.valueOf takes, such as "2.5" or "1e3"; unparseable text gives null.
	 */
	public static Double getDouble(Map data, String key)
	{
		String str = getString(data, key);
		if (str == null)
			return null;
		try
		{
			return Double.valueOf(str);
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
	}

	public static double getDouble(Map data, String key, double defaultValue)
	{
		Double d = getDouble(data, key);
		return d == null ? defaultValue : d;
	}

	/**
	 * Stored through Double.toString, so 30 becomes "30.0"; the change check then treats "30" and
	 * "30.0" as different.
	 */
	public static boolean setDouble(Map data, String key, Double value)
	{
		if (value != null)
			return setString(data, key, value.toString());
		return setString(data, key, null);
	}
	
	/**
	 * Same pattern as getInteger with the long range; used by no reader in this class, but
	 * available to callers.
	 */
	public static Long getLong(Map data, String key)
	{
		String str = getString(data, key);
		if (str == null)
			return null;
		try
		{
			return Long.valueOf(str);
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
	}

	public static long getLong(Map data, String key, long defaultValue)
	{
		Long l = getLong(data, key);
		return l == null ? defaultValue : l;
	}

	public static boolean setLong(Map data, String key, Long value)
	{
		if (value != null)
			return setString(data, key, value.toString());
		return setString(data, key, null);
	}

	public static Inet4Address getIP(Map data, String key)
	{
		String str = getString(data, key);
		if(str == null)
			return null;
		// The dot is escaped because split takes a regular expression, in which a bare dot would
		// match any character.
		String[] bs = str.split("\\.");
		if(bs.length != 4)
			return null;
		byte[] addr = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			try
			{
				int v = Integer.parseInt(bs[i]);
				// Values from 128 to 255 become negative bytes with the same bit pattern, for
				// example 192 is stored as -64, which getByAddress reads back as 192.
				if(v >= 0 && v <= 255)
					addr[i] = (byte)(v & 0xFF);
				else
					return null;
			}
			catch (NumberFormatException nfe)
			{
				return null;
			}
		}
		try
		{
			// Given a 4-byte array, getByAddress returns an Inet4Address, so the cast holds. Its
			// UnknownHostException is raised only for an illegal length, which cannot happen here.
			return (Inet4Address)Inet4Address.getByAddress(addr);
		}
		catch (UnknownHostException ex)
		{
			return null;
		}
	}

	/**
	 * Stores the dotted text from getHostAddress, the same form getIP parses back.
	 */
	public static boolean setIP(Map data, String key, Inet4Address value)
	{
		if(value != null)
			return setString(data, key, value.getHostAddress());
		return setString(data, key, null);
	}

	// --------------------------------------------------------------------------------------------
	// General config file helpers
	// --------------------------------------------------------------------------------------------

	public static Map readConfig(Map data, String filename) throws FileNotFoundException
	{
		// Opening the file before anything else means a missing file throws FileNotFoundException
		// before the map is created or changed; the read methods catch it to skip optional files.
		FileReader fr = new FileReader(filename);
		if (data == null)
			data = new HashMap();
		StreamTokenizer tokenizer = new StreamTokenizer(new BufferedReader(fr));
		// resetSyntax clears all default classes, including number parsing, so digits come back
		// inside word tokens and a value like 8388608 keeps its exact text.
		tokenizer.resetSyntax();
		// Every control character and the space count as separators, '#' comments out the rest of
		// a line, and line ends come back as tokens so that each line is one record.
		tokenizer.whitespaceChars(0, ' ');
		tokenizer.commentChar('#');
		tokenizer.eolIsSignificant(true);
		tokenizer.quoteChar('"');
		// Unquoted words may use only letters, digits and _ + - . : . Any other character is
		// returned alone and ignored by the switch. So LOGGER_DIR=/tmp/rtlog/ unquoted yields the
		// value "tmp", with an "Expected EOL" message at "rtlog"; this is why writeConfig quotes
		// every value.
		tokenizer.wordChars('a', 'z');
		tokenizer.wordChars('A', 'Z');
		tokenizer.wordChars('_', '_');
		tokenizer.wordChars('0', '9');
		tokenizer.wordChars('+', '+');
		tokenizer.wordChars('-', '-');
		tokenizer.wordChars('.', '.');
		tokenizer.wordChars(':', ':');
		try
		{
			String key = null;
			String value = null;
			// State 0 waits for a key, 1 has a key and waits for '=', 2 waits for a value, and 3
			// holds a complete pair until the line ends. -1 marks a bad line that is ignored until
			// the next line end.
			int state = 0;
			int token;
			while (-1 != (token = tokenizer.nextToken()))
			{
				switch (token)
				{
					// Only a complete pair is stored, so a line like KEY= with no value is dropped
					// and any earlier value for KEY, for example from a defaults file, stays in
					// the map.
					case StreamTokenizer.TT_EOL :
					{
						if (state == 3)
							data.put(key, value);
						state = 0;
						key = value = null;
						break;
					}
					case StreamTokenizer.TT_NUMBER :
					case StreamTokenizer.TT_WORD :
					{
						if (state == 0 && tokenizer.sval != null)
						{
							// Keys are trimmed and upper-cased, so network_mode and NETWORK_MODE
							// land on the same entry, while values keep their case.
							key = tokenizer.sval.trim().toUpperCase();
							state = 1;
						}
						else if (state == 2 && tokenizer.sval != null)
						{
							value = tokenizer.sval.trim();
							state = 3;
						}
						else if (state == 3)
						{
							System.out.println("Syntax Error at line " + tokenizer.lineno() + ". Expected EOL!");
						}
						break;
					}
					// A quoted value arrives without its quotes and may hold spaces, '#', '/' or
					// '='. A quote in any other position, such as a quoted key, marks the whole
					// line as bad.
					case '"' :
					{
						if (state == 2 && tokenizer.sval != null)
						{
							value = tokenizer.sval.trim();
							state = 3;
						}
						else
						{
							System.out.println("Syntax Error at line " + tokenizer.lineno() + ". Unexpected '\"'!");
							state = -1;
						}
						break;
					}
					// '=' is valid only right after a key, so A==B reaches state 2 on the first
					// '=' and is marked bad on the second, dropping the line.
					case '=' :
					{
						if (state == 1)
							state = 2;
						else
						{
							System.out.println("Syntax Error at line " + tokenizer.lineno() + ". Unexpected '='!");
							state = -1;
						}
						break;
					}
				}
			}
			// Stores the pair from a last line that has no trailing newline, since no end-of-line
			// token arrives for it.
			if (state == 3)
				data.put(key, value);
		}
		catch (IOException ex)
		{
			// A read error only prints a stack trace; the pairs read so far stay in the map and
			// are returned.
			ex.printStackTrace();
		}
		try
		{
			// The reader is closed after parsing ends, and a failure to close is only printed.
			fr.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		// Returns the same map it filled, so the callers chain several files into it and a key in
		// a later file overrides an earlier one.
		return data;
	}

	/**
	 * Truncates and rewrites the whole file. With tags it writes only those keys, in tag order,
	 * skipping absent ones; without tags it writes every entry. With tags {"A","B"}, A set to "1"
	 * and B absent, the file holds one line: A="1". Returns true only when all writes and the
	 * close succeed.
	 */
	public static boolean writeConfig(Map data, String filename, String[] tags)
	{
		try
		{
			FileWriter fw = new FileWriter(filename);
			if (tags != null)
			{
				for (int i = 0; i < tags.length; i++)
				{
					String value = getString(data, tags[i]);
					if (value != null)
					{
						// Values are quoted so that readConfig reads text with spaces, slashes or
						// '#' back as one value.
						fw.write(tags[i] + "=\"" + value + "\"\n");
					}
				}
			}
			else
			{
				for (Iterator iter = data.entrySet().iterator(); iter.hasNext();)
				{
					//noinspection rawtypes
					Map.Entry entry = (Map.Entry) iter.next();
					fw.write(entry.getKey() + "=\"" + entry.getValue() + "\"\n");
				}
			}
			fw.close();
			return true;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	// --------------------------------------------------------------------------------------------
	// Network config file helpers
	// --------------------------------------------------------------------------------------------

	public static Map readNetworkConfig(Map data)
	{
		// Four optional layers, each overriding the one before: network defaults, the network
		// file, then the second-interface defaults and file. Because of this order, a key present
		// in both areas takes its value from the second-interface files.
		try
		{
			data = readConfig(data, TP_ROOT + "/etc/tp-network.conf-default");
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		try
		{
			data = readConfig(data, FILE_NETWORK);
		}
		catch (FileNotFoundException ex)
		{
			//  ok
		}
		try
		{
			data = readConfig(data, TP_ROOT + "/etc/tp-network2.conf-default");
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		try
		{
			data = readConfig(data, FILE_NETWORK2);
		}
		catch (FileNotFoundException ex)
		{
			//  ok
		}
		// create default entries
		if (data == null)
			data = new HashMap();
		// Built-in values only fill keys still absent after every file, so they never override a
		// file entry.
		if (!data.containsKey("NETWORK_MODE"))
			data.put("NETWORK_MODE", "DHCP");
		if (!data.containsKey("STATIC_IP"))
			data.put("STATIC_IP", "192.168.1.70");
		if (!data.containsKey("STATIC_MASK"))
			data.put("STATIC_MASK", "255.255.255.0");
		if (!data.containsKey("STATIC_DNS"))
			data.put("STATIC_DNS", "192.168.1.1");
		if (!data.containsKey("STATIC_GW"))
			data.put("STATIC_GW", "192.168.1.1");
		if (!data.containsKey("HOST_NAME"))
			data.put("HOST_NAME", "tpctrl");
		if (!data.containsKey("HTTP_USER"))
			data.put("HTTP_USER", "user");
		if (!data.containsKey("HTTP_PASSWORD"))
			data.put("HTTP_PASSWORD", "1111");
		// EIB_ADDRESS alone is also replaced when it is present but empty, so a file line
		// EIB_ADDRESS="" still yields "0.0.127"; other keys keep an empty value.
		if (!data.containsKey("EIB_ADDRESS") || getString(data, "EIB_ADDRESS", "").isEmpty())
			data.put("EIB_ADDRESS", "0.0.127");
		if (!data.containsKey("EIBNET_SERVER"))
			data.put("EIBNET_SERVER", "0");
		if (!data.containsKey("NETWORK_MODE2"))
			data.put("NETWORK_MODE2", "OFF");
		return data;
	}

	/**
	 * Persists only the listed first-interface keys to FILE_NETWORK. NETWORK_MODE2 and the live
	 * CURRENT_* values are not written by this method.
	 */
	public static boolean writeNetworkConfig(Map data)
	{
		return writeConfig(data, FILE_NETWORK, new String[]{"NETWORK_MODE",
															"STATIC_IP",
															"STATIC_MASK",
															"STATIC_DNS",
															"STATIC_GW",
															"HOST_NAME",
															"HTTP_USER",
															"HTTP_PASSWORD",
															"EIB_ADDRESS",
															"EIBNET_SERVER"
		});

	}

	// --------------------------------------------------------------------------------------------
	// Current network settings
	// --------------------------------------------------------------------------------------------

	public static Map currentNetworkSettings(Map data)
	{
		// A null map is replaced by a new one, which is returned, so callers must keep the return
		// value.
		if (data == null)
			data = new HashMap();
	
		// eth0
		data.remove("CURRENT_IP");
		data.remove("CURRENT_MASK");
		// CURRENT_IP and CURRENT_MASK are removed first, so a failed probe leaves them absent
		// rather than stale. CURRENT_MAC is not removed, so a MAC found earlier survives a failed
		// probe and stays available to readLicenseConfig.
		try
		{
			// Reads the first interface's details from ifconfig output, allowing one second.
			// Output that lacks the "inet addr:" or "Mask:" fields matches nothing, and the keys
			// stay absent.
			String res = executeOutputCommand(TP_ROOT + "/sbin/ifconfig eth0", 1000);
			String ip = extract(res, "inet addr:([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)", 1);
			if (ip != null)
				data.put("CURRENT_IP", ip);
			String mask = extract(res, "Mask:([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)", 1);
			if (mask != null)
				data.put("CURRENT_MASK", mask);
			// Two hex digits followed by one or more ":xx" groups, so "HWaddr 00:11:22:33:44:55"
			// captures "00:11:22:33:44:55".
			String mac = extract(res, "HWaddr ([0-9a-fA-F]{2}(?:[:][0-9a-fA-F]{2})+)", 1);
			if (mac != null)
				data.put("CURRENT_MAC", mac);
		}
		catch (Throwable th)
		{
			// Throwable is caught, so a missing binary, a timeout or a regex failure only logs a
			// warning and the remaining probes still run.
			log.warn("Err: " + th.getMessage());
			//ignore
		}
		
		// eth1
		data.remove("CURRENT_IP2");
		data.remove("CURRENT_MASK2");
		// Same probe for the second interface, stored under keys ending in 2; CURRENT_MAC2 is
		// likewise not cleared beforehand.
		try
		{
			String res = executeOutputCommand(TP_ROOT + "/sbin/ifconfig eth1", 1000);
			String ip = extract(res, "inet addr:([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)", 1);
			if (ip != null)
				data.put("CURRENT_IP2", ip);
			String mask = extract(res, "Mask:([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)", 1);
			if (mask != null)
				data.put("CURRENT_MASK2", mask);
			String mac = extract(res, "HWaddr ([0-9a-fA-F]{2}(?:[:][0-9a-fA-F]{2})+)", 1);
			if (mac != null)
				data.put("CURRENT_MAC2", mac);
		}
		catch (Throwable th)
		{
			log.warn("Err: " + th.getMessage());
			//ignore
		}
		
		data.remove("CURRENT_DNS");
		try
		{
			// find() returns the first match, so only the first nameserver line of resolv.conf is
			// kept.
			String res = executeOutputCommand("/bin/cat " + TP_ROOT + "/etc/resolv.conf", 1000);
			String dns = extract(res, "nameserver\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)", 1);
			if (dns != null)
				data.put("CURRENT_DNS", dns);
		}
		catch (Throwable th)
		{
			log.warn("Err: " + th.getMessage());
			//ignore
		}

		data.remove("CURRENT_GW");
		try
		{
			String res = executeOutputCommand(TP_ROOT + "/sbin/route -n", 1000);
			String gw = extract(res, "0\\.0\\.0\\.0\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)\\s+0\\.0\\.0\\.0\\s+UG", 1);
			if (gw != null)
				data.put("CURRENT_GW", gw);
		}
		catch (Throwable th)
		{
			log.warn("Err: " + th.getMessage());
			//ignore
		}
		// Returns the same map, with the CURRENT_* keys updated in place.
		return data;
	}

	// --------------------------------------------------------------------------------------------
	// Project settings.
	// --------------------------------------------------------------------------------------------

	public static Map readProjectConfig(Map data)
	{
		// Prefers the project set through setCurrentProject and falls back to ProjectShell's
		// current project.
		Project project = Setup.getCurrentProject();
		if(project == null)
			project = ProjectShell.currentProject();
		return readProjectConfig(data, project);
	}
	
	/**
	 * Copies project values into the PROJECT_* keys as text. Without a project it writes
	 * placeholders whose numbers match the fallbacks writeProjectConfig uses: 2.5 and 5.0 for the
	 * delays and 30.0 seconds for the interval.
	 */
	public static Map readProjectConfig(Map data, Project project)
	{
		// create default entries
		if (data == null)
			data = new HashMap();
	
		if(project != null)
		{
			data.put("PROJECT_NAME", project.getName());
			// The local zone comes from this same map. In readAllConfigs this runs before
			// readLocaleConfig, so a first read into an empty map formats in the JVM default zone,
			// while later re-reads reuse the locale keys already cached.
			SDF.setTimeZone(getTimeZoneLOC(data)) ;
			// Version 7 reads "7 from " followed by the date in day-month-year hours:minutes form.
			data.put("PROJECT_VERSION", Integer.toString(project.getVersion()) + " from " + SDF.format(new Date(project.getVersionDate())));
			
			String str = null ;
			// The password is copied only when one is stored; otherwise any PROJECT_PASSWORD
			// already in the map stays as it is.
			if (project.storageGet(PASSWORD_PS_KEY) != null)
			{
				str =  project.storageGet(PASSWORD_PS_KEY).toString() ;
				data.put("PROJECT_PASSWORD", str);
			}
			
			// The interval is kept in milliseconds in the project and shown in seconds, so 30000
			// becomes "30.0"; a stored value that is not a Number is skipped.
			if(project.storageGet(PASSWORD_VALIDITY_INTERVAL_PS_KEY) instanceof Number)
			{
				double sec = ((Number)project.storageGet(PASSWORD_VALIDITY_INTERVAL_PS_KEY)).doubleValue() / 1000.0;
				data.put("PROJECT_PWDINTERVAL", Double.toString(sec));
			}

			data.put("PROJECT_LONGDELAY", Double.toString(project.getLongPushDelay()));
			data.put("PROJECT_ULONGDELAY", Double.toString(project.getUltraLongPushDelay()));
		}
		else
		{
			data.put("PROJECT_NAME", "N/A");
			data.put("PROJECT_VERSION", "N/A");
			data.put("PROJECT_PASSWORD", "");
			data.put("PROJECT_PWDINTERVAL", "30.0");
			data.put("PROJECT_LONGDELAY", "2.5");
			data.put("PROJECT_ULONGDELAY", "5.0");
		}
		return data;
	}

	public static boolean writeProjectConfig(Map data)
	{
		Project project = Setup.getCurrentProject();
		if(project == null)
			project = ProjectShell.currentProject();
		return writeProjectConfig(data, project);
	}
		
	/**
	 * Returns false when no project is available; in that case the map is not read at all.
	 */
	public static boolean writeProjectConfig(Map data, Project project)
	{
		if(project == null)
			return false ;
		
		// A missing or unparseable delay falls back to 2.5 or 5.0, so a bad entry resets the
		// project value instead of keeping it.
		project.setLongPushDelay(getDouble(data, "PROJECT_LONGDELAY", 2.5));
		project.setUltraLongPushDelay(getDouble(data, "PROJECT_ULONGDELAY", 5.0));
		String str = getString(data, "PROJECT_PASSWORD") ;
		if(str == null)
			str = "" ;
		project.storageSet(PASSWORD_PS_KEY, str) ;
		// Seconds are converted back to milliseconds, and the cast truncates: "30.0" becomes 30000
		// and "1.2345" becomes 1234.
		project.storageSet(PASSWORD_VALIDITY_INTERVAL_PS_KEY, Long.valueOf((long)(getDouble(data, "PROJECT_PWDINTERVAL", 30.0) * 1000)));
		
		// The EIB address and EIBNET_SERVER are applied inside their own try block. Any exception,
		// for example from an absent or malformed EIB_ADDRESS, skips both settings but still lets
		// the storage flush run.
		try
		{
			project.setEibLocalAddress(EibAddr.parseEibAddr(getString(data, "EIB_ADDRESS")));
			project.setEibNetServerEnabled(getBoolean(data, "EIBNET_SERVER", false));
		}
		catch (Exception ex)
		{
			// ok
		}
		try
		{
			// The result reflects only the flush; the setters above have already run whichever way
			// it ends.
			project.storageFlush() ;
			return true ;
		}
		catch(IOException ex)
		{
			return false ;
		}
	}

	// --------------------------------------------------------------------------------------------
	// Video settings
	// --------------------------------------------------------------------------------------------

	public static Map readVideoConfig(Map data)
	{
		// Same two layers as the other areas: the shipped defaults first, then the user file, then
		// built-in values for any missing key.
		try
		{
			data = readConfig(data, TP_ROOT + "/etc/tp-video.conf-default");
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		try
		{
			data = readConfig(data, FILE_VIDEO);
		}
		catch (FileNotFoundException ex)
		{
			//  ok
		}
		// create default entries
		if (data == null)
			data = new HashMap();
		// The built-in defaults are text, the same form readConfig produces, so the typed getters
		// treat both sources alike.
		if (!data.containsKey("VIDEO_CONTRAST"))
			data.put("VIDEO_CONTRAST", "32");
		if (!data.containsKey("VIDEO_BRIGHTNESS"))
			data.put("VIDEO_BRIGHTNESS", "32");
		
		if (!data.containsKey("SSAVER_TIMEOUT"))
			data.put("SSAVER_TIMEOUT", "1800"); // 30 minutes 
		if (!data.containsKey("SSAVER_CYCLE"))
			data.put("SSAVER_CYCLE", "600");    // 10 minutes
		if (!data.containsKey("SSAVER_GOTOSTARTUP"))
			data.put("SSAVER_GOTOSTARTUP", "0");
		
		if (!data.containsKey("MOUSE_CURSOR"))
			data.put("MOUSE_CURSOR", "1");
		
		return data;
	}

	/**
	 * Writes only the six video and screen-saver keys listed, in that order.
	 */
	public static boolean writeVideoConfig(Map data)
	{
		return writeConfig(data, FILE_VIDEO, new String[]{"VIDEO_CONTRAST", 
														  "VIDEO_BRIGHTNESS",
														  "SSAVER_TIMEOUT",
														  "SSAVER_CYCLE",
														  "SSAVER_GOTOSTARTUP",
														  "MOUSE_CURSOR"
		});

	}

	// --------------------------------------------------------------------------------------------
	// Audio settings
	// --------------------------------------------------------------------------------------------

	public static Map readAudioConfig(Map data)
	{
		try
		{
			data = readConfig(data, TP_ROOT + "/etc/tp-audio.conf-default");
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		try
		{
			data = readConfig(data, FILE_AUDIO);
		}
		catch (FileNotFoundException ex)
		{
			//  ok
		}
		// create default entries
		if (data == null)
			data = new HashMap();
		if (!data.containsKey("SOUND_MASTERVOLUME"))
			data.put("SOUND_MASTERVOLUME", "50");
		if (!data.containsKey("SOUND_CAPTURELEVEL"))
			data.put("SOUND_CAPTURELEVEL", "50");
		if (!data.containsKey("SOUND_MICBOOST"))
			data.put("SOUND_MICBOOST", "0");
		// The _MAX and _ENABLE keys get defaults here, but writeAudioConfig does not save them, so
		// they come only from the files or these defaults.
		if (!data.containsKey("SOUND_MASTERVOLUME_MAX"))
			data.put("SOUND_MASTERVOLUME_MAX", "100");
		if (!data.containsKey("SOUND_CAPTURELEVEL_MAX"))
			data.put("SOUND_CAPTURELEVEL_MAX", "100");
		if (!data.containsKey("SOUND_MICBOOST_ENABLE"))
			data.put("SOUND_MICBOOST_ENABLE", "1");
		return data;
	}

	public static boolean writeAudioConfig(Map data)
	{
		// Persists only the three adjustable levels.
		return writeConfig(data, FILE_AUDIO, new String[]{"SOUND_MASTERVOLUME",
														  "SOUND_CAPTURELEVEL",
														  "SOUND_MICBOOST"
		});

	}

	// --------------------------------------------------------------------------------------------
	// Logger settings
	// --------------------------------------------------------------------------------------------

	public static Map readLoggerConfig(Map data)
	{
		try
		{
			data = readConfig(data, TP_ROOT + "/etc/tp-logger.conf-default");
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		try
		{
			data = readConfig(data, FILE_LOGGER);
		}
		catch (FileNotFoundException ex)
		{
			//  ok
		}
		// create default entries
		if (data == null)
			data = new HashMap();
		if (!data.containsKey("LOGGER_TYPE"))
			data.put("LOGGER_TYPE", "ROTATE-DATE");
		if (!data.containsKey("LOGGER_DIR"))
			data.put("LOGGER_DIR", "/tmp/rtlog/");
		if (!data.containsKey("LOGGER_PREFIX"))
			data.put("LOGGER_PREFIX", "RtLog-");
		if (!data.containsKey("LOGGER_SUFFIX"))
			data.put("LOGGER_SUFFIX", ".csv");
		if (!data.containsKey("LOGGER_MAXROTATES"))
			data.put("LOGGER_MAXROTATES", "4");
		// 8388608 is 8 × 1024 × 1024.
		if (!data.containsKey("LOGGER_MAXFILESIZE"))
			data.put("LOGGER_MAXFILESIZE", "8388608");
		if (!data.containsKey("LOGGER_ROTATEONCLEAR"))
			data.put("LOGGER_ROTATEONCLEAR", "1");
		if (!data.containsKey("LOGGER_ROTATEONSTART"))
			data.put("LOGGER_ROTATEONSTART", "0");
		return data;
	}

	public static boolean writeLoggerConfig(Map data)
	{
		// Persists all eight logger keys that readLoggerConfig defaults.
		return writeConfig(data, FILE_LOGGER, new String[]{"LOGGER_TYPE",
														   "LOGGER_DIR",
														   "LOGGER_PREFIX",
														   "LOGGER_SUFFIX",
														   "LOGGER_MAXROTATES",
														   "LOGGER_MAXFILESIZE",
														   "LOGGER_ROTATEONCLEAR",
														   "LOGGER_ROTATEONSTART"		
		});

	}

	// --------------------------------------------------------------------------------------------
	// SIP settings
	// --------------------------------------------------------------------------------------------

	public static Map readSipConfig(Map data)
	{
		try
		{
			data = readConfig(data, TP_ROOT + "/etc/tp-sip.conf-default");
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		try
		{
			data = readConfig(data, FILE_SIP);
		}
		catch (FileNotFoundException ex)
		{
			//  ok
		}
		// create default entries
		if (data == null)
			data = new HashMap();
		if (!data.containsKey("SIP_FIREWALL_POLICY"))
			data.put("SIP_FIREWALL_POLICY", "0");
		if (!data.containsKey("SIP_NAT_ADDRESS"))
			data.put("SIP_NAT_ADDRESS", "0.0.0.0");
		if (!data.containsKey("SIP_STUN_SERVER"))
			data.put("SIP_STUN_SERVER", "stunserver.org");
		if (!data.containsKey("SIP_PORT"))
			data.put("SIP_PORT", "5060");
		if (!data.containsKey("SIP_CONTACT"))
			data.put("SIP_CONTACT", "sip:tclinux@localhost");
		if (!data.containsKey("SIP_AUDIO_RTP_PORT"))
			data.put("SIP_AUDIO_RTP_PORT", "7078");
		if (!data.containsKey("SIP_VIDEO_RTP_PORT"))
			data.put("SIP_VIDEO_RTP_PORT", "9078");
		if (!data.containsKey("SIP_ECHO_CANCELATION"))
			data.put("SIP_ECHO_CANCELATION", "1");
		// SIP_ECHO_CANCELATION_ENABLE is defaulted but absent from writeSipConfig's list, so it
		// comes only from the files or this default.
		if (!data.containsKey("SIP_ECHO_CANCELATION_ENABLE"))
			data.put("SIP_ECHO_CANCELATION_ENABLE", "1");
		if (!data.containsKey("SIP_DTMF_MODE"))
			data.put("SIP_DTMF_MODE", "info");
		if (!data.containsKey("SIP_INC_RING_TIMEOUT"))
			data.put("SIP_INC_RING_TIMEOUT", "30");
		if (!data.containsKey("SIP_USE_PROXY"))
			data.put("SIP_USE_PROXY", "0");
		if (!data.containsKey("SIP_PROXY"))
			data.put("SIP_PROXY", "sip:0.0.0.0");
		if (!data.containsKey("SIP_PROXY_IDENTITY"))
			data.put("SIP_PROXY_IDENTITY", "sip:tclinux@localhost");
		if (!data.containsKey("SIP_PROXY_PASSWORD"))
			data.put("SIP_PROXY_PASSWORD", "");
		if (!data.containsKey("SIP_AUTH_USER"))
			data.put("SIP_AUTH_USER", "");
		if (!data.containsKey("SIP_AUTH_USERID"))
			data.put("SIP_AUTH_USERID", "");
		if (!data.containsKey("SIP_AUTH_PASS"))
			data.put("SIP_AUTH_PASS", "");
		if (!data.containsKey("SIP_AUTH_REALM"))
			data.put("SIP_AUTH_REALM", "");
		return data;
	}

	/**
	 * Writes the listed SIP keys in order; a key removed from the map is skipped rather than
	 * written empty.
	 */
	public static boolean writeSipConfig(Map data)
	{
		return writeConfig(data, FILE_SIP, new String[]{"SIP_FIREWALL_POLICY",
														"SIP_NAT_ADDRESS",
														"SIP_STUN_SERVER",
														"SIP_PORT",
														"SIP_CONTACT",
														"SIP_AUDIO_RTP_PORT",
														"SIP_VIDEO_RTP_PORT",
														"SIP_ECHO_CANCELATION",
														"SIP_DTMF_MODE",
														"SIP_INC_RING_TIMEOUT",
														"SIP_USE_PROXY",
														"SIP_PROXY",
														"SIP_PROXY_IDENTITY",
														"SIP_PROXY_PASSWORD",
														"SIP_AUTH_USER",
														"SIP_AUTH_USERID",
														"SIP_AUTH_PASS",
														"SIP_AUTH_REALM"																								
		});

	}

	// --------------------------------------------------------------------------------------------
	// SMTP settings
	// --------------------------------------------------------------------------------------------

	public static Map readSmtpConfig(Map data)
	{
		try
		{
			// Builds the defaults path from FILE_SMTP, which gives the same "-default" naming as
			// the other areas.
			data = readConfig(data, FILE_SMTP + "-default");
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		try
		{
			data = readConfig(data, FILE_SMTP);
		}
		catch (FileNotFoundException ex)
		{
			//  ok
		}
		// create default entries
		if (data == null)
			data = new HashMap();
		if (!data.containsKey("SMTP_MODE"))
			data.put("SMTP_MODE", "0");
		if (!data.containsKey("SMTP_SERVER"))
			data.put("SMTP_SERVER", "");
		if (!data.containsKey("SMTP_PORT"))
			data.put("SMTP_PORT", "25");
		if (!data.containsKey("SMTP_SSL_PORT"))
			data.put("SMTP_SSL_PORT", "465");
		if (!data.containsKey("SMTP_USE_SSL"))
			data.put("SMTP_USE_SSL", "0");
		if (!data.containsKey("SMTP_USE_TLS"))
			data.put("SMTP_USE_TLS", "0");
		if (!data.containsKey("SMTP_LOGIN_MODE"))
			data.put("SMTP_LOGIN_MODE", "0");
		if (!data.containsKey("SMTP_USER"))
			data.put("SMTP_USER", "");
		if (!data.containsKey("SMTP_PASSWORD"))
			data.put("SMTP_PASSWORD", "");
		if (!data.containsKey("SMTP_SEND_FROM"))
			data.put("SMTP_SEND_FROM", "");
		if (!data.containsKey("SMTP_SENDER_NAME"))
			data.put("SMTP_SENDER_NAME", "Maestro Controller");
		if (!data.containsKey("SMTP_BOUNCE_ADDRESS"))
			data.put("SMTP_BOUNCE_ADDRESS", "");
		return data;
	}

	public static boolean writeSmtpConfig(Map data)
	{
		return writeConfig(data, FILE_SMTP, new String[]{"SMTP_MODE",
														"SMTP_SERVER",
														"SMTP_PORT",
														"SMTP_SSL_PORT",
														"SMTP_USE_SSL",
														"SMTP_USE_TLS",
														"SMTP_LOGIN_MODE",
														"SMTP_USER",
														"SMTP_PASSWORD",
														"SMTP_SEND_FROM",
														"SMTP_SENDER_NAME",
														"SMTP_BOUNCE_ADDRESS"																								
		});

	}

	// --------------------------------------------------------------------------------------------
	// Product info
	// --------------------------------------------------------------------------------------------

	protected static String getVer(String packageName)
	{
		// Loads packageName + ".Version" by name and calls its three no-argument methods. The
		// results are joined with dots, so 2, 1 and 345 give "2.1.345".
		try
		{
			Class clsVersion = Class.forName(packageName + ".Version");
			Method getVersionMajor = clsVersion.getMethod("getVersionMajor");
			Method getVersionMinor = clsVersion.getMethod("getVersionMinor");
			Method getBuildNumber = clsVersion.getMethod("getBuildNumber");
			// invoke(null) needs the three methods to be static, since no receiver object is
			// passed.
			return getVersionMajor.invoke(null) + "." +
			getVersionMinor.invoke(null) + "." +
			getBuildNumber.invoke(null);
		}
		catch (ClassNotFoundException ex)
		{
			// ok
		}
		catch (NoSuchMethodException ex)
		{
			// ok
		}
		catch (IllegalArgumentException ex)
		{
			// ok
		}
		catch (IllegalAccessException ex)
		{
			// ok
		}
		catch (InvocationTargetException ex)
		{
			// ok
		}
		// Reached after any of the caught reflection failures, such as a package without a Version
		// class.
		return "?.?.?";
	}

	/**
	 * Has no defaults file. PRODUCT_VERSION is rebuilt on every call, so a value for it in the
	 * product file is overwritten, giving for example "TP2.1.345 EIB1.0.7 BUS1.0.3".
	 */
	public static Map readProductConfig(Map data)
	{
		try
		{
			data = readConfig(data, FILE_PRODUCT);
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		// create default entries
		if (data == null)
			data = new HashMap();
		if (!data.containsKey("PRODUCT_NAME"))
			data.put("PRODUCT_NAME", "Invalid");
		if (!data.containsKey("PRODUCT_SERIAL"))
			data.put("PRODUCT_SERIAL", "Invalid");
		StringBuilder ver = new StringBuilder("TP");
		ver.append(getVer("com.welrator.cdinnovation.tp"));
		ver.append(" EIB");
		ver.append(getVer("com.welrator.eib"));
		ver.append(" BUS");
		ver.append(getVer("com.welrator.eibbus"));
		data.put("PRODUCT_VERSION", ver.toString());
		return data;
	}

	// --------------------------------------------------------------------------------------------
	// License config file helpers
	// --------------------------------------------------------------------------------------------

	public static Map readLicenseConfig(Map data)
	{
		// Reads only the license file and then derives LICENSE_FUSES and LICENSE_IDENT, which are
		// recomputed on every call.
		try
		{
			data = readConfig(data, FILE_LICENSE);
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		// create default entries
		if (data == null)
			data = new HashMap();
		if (!data.containsKey("LICENSE_CODE"))
			data.put("LICENSE_CODE", "Invalid");
		if (!data.containsKey("LICENSE_STATUS"))
			data.put("LICENSE_STATUS", "Invalid");
		if (!data.containsKey("LICENSE_CONSUMER"))
			data.put("LICENSE_CONSUMER", "Invalid");
		
		// license fuse
		if (!data.containsKey("LICENSE_EXP"))
		{
			// Without an expiry value, both keys are set to "0".
			data.put("LICENSE_EXP", "0");
			data.put("LICENSE_FUSES", "0");
		}
		else
		{
			String s = String.valueOf(data.get("LICENSE_EXP"));
			try
			{
				long l = Long.parseLong(s);
				// Keeps the last four decimal digits and masks them to 13 bits: 1234567 gives
				// 4567, which passes the mask unchanged, and 98765 gives 8765 & 8191 = 573.
				int fuses = (int)(l % 10000) & 0x01FFF;
				data.put("LICENSE_FUSES", String.valueOf(fuses));
			}
			catch(NumberFormatException nfe)
			{
				data.put("LICENSE_FUSES", "0");
			}
		}
		
		// license lock
		byte[] hdid = HwI.getHdId();
		// Prefers the MAC that currentNetworkSettings stored under CURRENT_MAC, which is why
		// readAllConfigs runs that probe before this reader.
		String macStr = Setup.getString(data, "CURRENT_MAC");
		byte[] mac = null;
		if (macStr != null)
			mac = HwI.parseMac(macStr);
		// Falls back to HwI.getMac() when no MAC text is cached or HwI.parseMac returns null.
		if (mac == null)
			mac = HwI.getMac();

		// A null identity is stored as "Invalid", so LICENSE_IDENT is always present after this
		// call.
		String id = HwI.getHwIdStr(mac, hdid);
		if(id == null)
			id = "Invalid";
		data.put("LICENSE_IDENT", id);		
		
		return data;
	}

	// --------------------------------------------------------------------------------------------
	// Locale settings
	// --------------------------------------------------------------------------------------------

	public static Map readLocaleConfig(Map data)
	{
		// Same two file layers; getTimeZoneLOC reads the keys defaulted below.
		try
		{
			data = readConfig(data, TP_ROOT + "/etc/tp-locale.conf-default");
		}
		catch (FileNotFoundException ex)
		{
			// ok
		}
		try
		{
			data = readConfig(data, FILE_LOCALE);
		}
		catch (FileNotFoundException ex)
		{
			//  ok
		}
		// create default entries
		if (data == null)
			data = new HashMap();
		if (!data.containsKey("LOCALE_LATITUDE"))
			data.put("LOCALE_LATITUDE", Double.toString(42.70));
		if (!data.containsKey("LOCALE_LONGTITUDE"))
			data.put("LOCALE_LONGTITUDE", Double.toString(23.30));
		if (!data.containsKey("LOCALE_GMTOFFSET"))
			data.put("LOCALE_GMTOFFSET", "0");
		if (!data.containsKey("LOCALE_DLSMODE"))
			data.put("LOCALE_DLSMODE", "0");
		if (!data.containsKey("LOCALE_DLSFROM"))
			data.put("LOCALE_DLSFROM", "");
		if (!data.containsKey("LOCALE_DLSTO"))
			data.put("LOCALE_DLSTO", "");
		// An empty zone id makes getTimeZoneLOC use the GMT offset and daylight-saving keys
		// instead.
		if(!data.containsKey("LOCALE_TIMEZONEID"))
		    data.put("LOCALE_TIMEZONEID", "");		
		return data;
	}

	/**
	 * Writes the zone id along with the offset and daylight-saving keys, so either way of choosing
	 * a zone survives a restart.
	 */
	public static boolean writeLocaleConfig(Map data)
	{
		return writeConfig(data, FILE_LOCALE, new String[]{"LOCALE_LATITUDE",
														   "LOCALE_LONGTITUDE",
														   "LOCALE_TIMEZONEID",
														   "LOCALE_GMTOFFSET",
														   "LOCALE_DLSMODE",
														   "LOCALE_DLSFROM",
														   "LOCALE_DLSTO"
		});
	}

	// --------------------------------------------------------------------------------------------
	// All config settings
	// --------------------------------------------------------------------------------------------

	public static Map readAllConfigs(Map data)
	{
		// All readers fill and return the same map, starting from a new one when data is null. The
		// order matters: currentNetworkSettings must run before readLicenseConfig, which reads
		// CURRENT_MAC.
		data = readNetworkConfig(data);
		data = currentNetworkSettings(data);
		// Runs before readLocaleConfig, so the version date uses the locale keys already in the
		// map from an earlier read, if there are any.
		data = readProjectConfig(data);
		data = readVideoConfig(data);
		data = readAudioConfig(data);
		data = readLicenseConfig(data);
		data = readLocaleConfig(data);
		data = readProductConfig(data);
		data = readLoggerConfig(data);
		data = readSipConfig(data);
		data = readSmtpConfig(data);
		// Re-reading merges into the map passed in, so keys are overwritten or added but not
		// removed, apart from the CURRENT_* keys that currentNetworkSettings clears first.
		configData = data;
		readConfigDataTime = System.currentTimeMillis();
		return data;
	}

	/**
	 * Returns the cache without refreshing it; it is null until readAllConfigs has run once.
	 */
	public static Map getCurrentConfigData()
	{
		return configData;
	}

	public static Map getConfigData()
	{
		long now = System.currentTimeMillis();
		// Reuses the cache within 60 000 ms of the last read. Math.abs also forces a re-read when
		// the clock has moved backwards by more than a minute: a read at t reused at t+30 s is
		// cached, but a call at t+61 s or at t−2 min re-reads.
		if (configData != null && (Math.abs(now - readConfigDataTime)) <= 60 * 1000)
			return configData;
		return readAllConfigs(configData);
	}

	// --------------------------------------------------------------------------------------------
	// Services Control
	// --------------------------------------------------------------------------------------------
	
	public static void lctrlHttpd(String cmd)
	{
		try
		{
			// Every control wrapper runs a script with cmd appended and waits up to one second. A
			// failure is printed to standard error and not rethrown.
			executeNoOutputCommand(TP_ROOT + "/etc/init.d/S50httpd " + cmd, 1000);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot control Httpd: " + ex.getMessage());
		}
	}

	public static void lctrlNetwork(String cmd)
	{
		try
		{
			executeNoOutputCommand(TP_ROOT + "/etc/network/netctrl " + cmd, 1000);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot control Network: " + ex.getMessage());
		}
	}

	public static void lctrlVideo(String cmd)
	{
		try
		{
			executeNoOutputCommand(TP_ROOT + "/etc/init.d/S99video " + cmd, 1000);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot control Video: " + ex.getMessage());
		}
	}

	public static void lctrlAudio(String cmd)
	{
		try
		{
			executeNoOutputCommand(TP_ROOT + "/etc/init.d/S99audio " + cmd, 1000);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot control Audio: " + ex.getMessage());
		}
	}

	public static void lctrlRecalibrate(String cmd)
	{
		try
		{
			// The cmd argument is not used; the touchscreen calibration file is moved aside to
			// pointercal.bak, overwriting an older backup.
			executeNoOutputCommand("/bin/mv -f " + TP_ROOT + "/etc/pointercal " + TP_ROOT + "/etc/pointercal.bak", 1000);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot recalibrate touchscreen: " + ex.getMessage());
		}
	}

	/**
	 * Starts reboot through Runtime.exec without waiting for it. A positive delay adds "-d
	 * <delay>", while zero or a negative delay runs it without that option.
	 */
	public static void lctrlReboot(int delay)
	{
		try
		{
			String arg = "";
			if (delay > 0)
				arg = " -d " + delay;
			Runtime.getRuntime().exec(TP_ROOT + "/sbin/reboot" + arg);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot reboot device: " + ex.getMessage());
		}
	}

	/**
	 * Same launch as lctrlReboot, with poweroff and the same rule for the delay option.
	 */
	public static void lctrlPoweroff(int delay)
	{
		try
		{
			String arg = "";
			if (delay > 0)
				arg = " -d " + delay;
			else
				delay = 0;
			Runtime.getRuntime().exec(TP_ROOT + "/sbin/poweroff" + arg);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot poweroff device: " + ex.getMessage());
		}
	}

	/**
	 * A null date does nothing. The time is formatted in GMT for date's -u -s option as
	 * MMDDhhmmYYYY.ss, so month 7, day 3, 14:05:09 gives "07031405" followed by the four-digit
	 * year and ".09".
	 */
	public static void lctrlSetDateTime(Date gmt)
	{
		if (gmt == null)
			return;
		Calendar cal = Calendar.getInstance(getTimeZoneGMT(null));
		cal.setTime(gmt);
		// Calendar months count from 0, hence the +1.
		String arg = String.format("-u -s %02d%02d%02d%02d%04d.%02d",  new Object[]{
			Integer.valueOf(cal.get(Calendar.MONTH) + 1),
			Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)),
			Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)),
			Integer.valueOf(cal.get(Calendar.MINUTE)),
			Integer.valueOf(cal.get(Calendar.YEAR)),
			Integer.valueOf(cal.get(Calendar.SECOND))});
		try
		{
			executeNoOutputCommand(TP_ROOT + "/bin/date " + arg, 1000);
			// hwclock runs after date so that the hardware clock is written, in UTC, from the time
			// just set.
			executeNoOutputCommand(TP_ROOT + "/sbin/hwclock -w -u", 1000);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot control Network: " + ex.getMessage());
		}
	}

	// =============================================================================================
	// Current Time Helpers
	// =============================================================================================

	private static final TimeZone		TZ_GMT = new PpRmiSimpleTimeZone(0, "GMT") ;
	
	/**
	 * Ignores its argument and always returns the same GMT zone object.
	 */
	public static TimeZone getTimeZoneGMT(Map data)
	{
		return TZ_GMT;
	}

	/**
	 * Tries a non-blank LOCALE_TIMEZONEID first, then LOCALE_GMTOFFSET with LOCALE_DLSMODE, and
	 * otherwise returns TimeZone.getDefault(). That default is whatever setDefaultTimeZone last
	 * installed.
	 */
	public static synchronized TimeZone getTimeZoneLOC(Map data)
	{
		SimpleTimeZone LOC = null;
		if (data != null)
		{
			// An id that TimeZoneHelper cannot resolve is logged, and the offset keys are then
			// used as if no id were set.
			String tzid = getString(data, "LOCALE_TIMEZONEID") ;
			if(tzid != null)
			{
				tzid = tzid.trim() ;
				if(tzid.length() > 0)
				{
					TimeZone tz = TimeZoneHelper.getTimeZone(tzid) ;
					if(tz != null)
						return tz ;
					log.error("Cannot get system TimeZone for TZID='" + tzid + "'!");					
				}				
			}
			// The offset is in seconds and is multiplied by 1000 for the millisecond raw offset,
			// so 7200 gives UTC+2.
			Integer offset = getInteger(data, "LOCALE_GMTOFFSET");
			if (offset != null)
			{
				// A missing mode becomes -1, which matches no case; LOC then stays null and the
				// default zone is returned even though an offset exists.
				int mode = getInteger(data, "LOCALE_DLSMODE", -1);
				switch (mode)
				{
					case 0 : // off
					{
						LOC = new PpRmiSimpleTimeZone(offset * 1000, "LOC");
						break;
					}
					// Daylight time runs from January 1 at midnight to December 31 one millisecond
					// before midnight, so almost every instant reads as the offset plus one hour.
					case 1 : // DST for the whole year
					{
						LOC = new PpRmiSimpleTimeZone(offset * 1000, "LOC+1");
						LOC.setStartRule(Calendar.JANUARY, 1, 0);
						LOC.setEndRule(Calendar.DECEMBER, 31, 24 * 60 * 60 * 1000 - 1); // just before midnight
						LOC.setDSTSavings(60 * 60 * 1000);
						break;
					}
					// Each bound is parsed first with a time and then as a bare date, which means
					// midnight. parse(null) throws and is caught, so a missing key leaves that
					// bound null.
					case 2 : // custom DST range
					{
						String dstFrom = getString(data, "LOCALE_DLSFROM");
						String dstTo = getString(data, "LOCALE_DLSTO");
						Date dstFromDate = null;
						try
						{
							 dstFromDate = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(dstFrom);
						}
						catch (Exception ex1)
						{
							// ok
						}
						if(dstFromDate == null)
						{
							try
							{
								 dstFromDate = new SimpleDateFormat("dd-MM-yyyy").parse(dstFrom);
							}
							catch (Exception ex2)
							{
								// ok
							}							
						}
						Date dstToDate = null;
						try
						{
							dstToDate = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(dstTo);
						}
						catch (Exception ex1)
						{
							// ok
						}
						if(dstToDate == null)
						{
							try
							{
								 dstToDate = new SimpleDateFormat("dd-MM-yyyy").parse(dstTo);
							}
							catch (Exception ex2)
							{
								// ok
							}
						}						
						LOC = new PpRmiSimpleTimeZone(offset * 1000, "LOC-DST");
						// Without both bounds, the zone gets no start or end rule. Only month, day
						// and time of day are used, so the year is dropped: a start of 25 March at
						// 02:00 becomes setStartRule(2, 25, 7200000), repeated every year.
						if (dstFromDate != null && dstToDate != null)
						{
							// This Calendar uses the default zone, the same one the
							// SimpleDateFormat parse used, so the fields read back match the text
							// that was entered.
							Calendar cal = Calendar.getInstance();
							cal.setTime(dstFromDate);
							LOC.setStartRule(cal.get(Calendar.MONTH),
											 cal.get(Calendar.DAY_OF_MONTH),
											 ((cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60) * 1000));
							cal.setTime(dstToDate);
							LOC.setEndRule(cal.get(Calendar.MONTH),
										   cal.get(Calendar.DAY_OF_MONTH),
										   ((cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60) * 1000));
						}
						// The daylight saving is fixed at one hour whatever the bounds are.
						LOC.setDSTSavings(60 * 60 * 1000);
						break;
					}
				}
			}
		}
		if (LOC == null)
			return TimeZone.getDefault();
		return LOC;
	}

	/**
	 * Replaces the JVM default zone, which changes later Calendar and SimpleDateFormat results and
	 * the fallback that getTimeZoneLOC returns.
	 */
	public static void setDefaultTimeZone(Map data)
	{
		TimeZone loc = getTimeZoneLOC(data) ;
		if(loc != null)
			TimeZone.setDefault(loc) ;
	}

	// =========================================================================
	// Run command utilities
	// =========================================================================

	private static class StringBuilderOutputStream
	extends OutputStream
	{
		/**
		 * Buffer that receives the text; each byte becomes one char.
		 */
		StringBuilder sb;

		StringBuilderOutputStream(StringBuilder sb)
		{
			this.sb = sb;
		}

		/**
		 * Maps each byte to a char from 0 to 255, so ASCII stays exact while a multi-byte UTF-8
		 * character turns into several chars.
		 */
		public void write(int b) throws IOException
		{
			sb.append((char)(b & 0x0FF));
		}
	}

	private static class StreamRedirector
	extends Thread
	{
		/**
		 * Source that run reads to its end. With a null os the bytes are read and dropped.
		 */
		InputStream is;
		OutputStream os;

		StreamRedirector(InputStream is)
		{
			this(is, null);
		}

		StreamRedirector(InputStream is, OutputStream os)
		{
			this.is = is;
			this.os = os;
		}

		/**
		 * Copies in 512-byte chunks until end of stream. An IOException ends the copy silently,
		 * and the flush happens only on a normal end.
		 */
		public void run()
		{
			try
			{
				byte[] buffer = new byte[512];
				int readed;
				// read returns -1 at end of stream; it returns 0 only for an empty buffer, which
				// cannot happen here, so the loop ends at end of stream.
				while ((readed = is.read(buffer)) > 0)
				{
					if (os != null)
						os.write(buffer, 0, readed);
				}
				if (os != null)
					os.flush();
			}
			catch (IOException ioe)
			{
				// ok
			}
		}
	}

	public static int executeNoOutputCommand(String cmd, int timeoutMillis)
	throws Exception
	{
		// The first word names the service, so "/sbin/ifconfig eth0" is named "/sbin/ifconfig"; a
		// command without a space uses itself as the name.
		String name = cmd;
		int idx = cmd.indexOf(' ');
		if (idx > 0)
			name = cmd.substring(0, idx);
		// Runtime.exec(String) splits the text on whitespace, so arguments cannot contain spaces
		// and quoting is not interpreted.
		ExService proc = new ExService(name, cmd)
		{
			protected Process exec() throws IOException
			{
				Runtime rt = Runtime.getRuntime();
				return rt.exec((String)context);
			}
		};
		// Waits at most timeoutMillis and then stops the service whether or not it finished; the
		// exit code is read after that stop.
		proc.startService();
		proc.waitFor(timeoutMillis);
		proc.stopService();
		return proc.exitCode();
	}

	/**
	 * Same start, wait and stop sequence as executeNoOutputCommand, but returns the collected
	 * standard output, one "\n" after each line. Standard error is gathered but not returned.
	 */
	public static String executeOutputCommand(String cmd, int timeoutMillis)
	throws Exception
	{
		String name = cmd;
		int idx = cmd.indexOf(' ');
		if (idx > 0)
			name = cmd.substring(0, idx);
		// Final locals so that the anonymous ExService can append to them; output arriving after
		// stopService is not part of the result.
		final StringBuilder stdoutbuf = new StringBuilder();
		final StringBuilder stderrbuf = new StringBuilder();
		ExService proc = new ExService(name, cmd)
		{
			protected Process exec() throws IOException
			{
				Runtime rt = Runtime.getRuntime();
				return rt.exec((String)context);
			}
			protected void onOutput(String out)
			{
				super.onOutput(out);
				// The super call comes first so the base class still handles each line before it
				// is buffered.
				stdoutbuf.append(out).append("\n") ;
			}
			protected void onError(String err)
			{
				super.onError(err);
				stderrbuf.append(err).append("\n") ;
			}
		};
		proc.startService();
		proc.waitFor(timeoutMillis);
		proc.stopService();
		// Returns only what arrived before the timeout, so a slow command gives partial text or an
		// empty string.
		return stdoutbuf.toString();
	}

	/**
	 * Returns the requested group of the first match, or null when nothing matches. The groupCount
	 * check avoids an exception for a group number the regex lacks, and the pattern is compiled
	 * anew on each call.
	 */
	public static String extract(String str, String regex, int group)
	{
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		if (matcher.find() && (matcher.groupCount() >= group))
			return matcher.group(group);
		return null;
	}

	// =============================================================================================
	// RMI interface
	// =============================================================================================

	public String getString(String key) throws RemoteException
	{
		// Reads the cache without refreshing it, so it returns null until readAllConfigs has run.
		return getString(getCurrentConfigData(), key) ;
	}
	
	public boolean setString(String key, String value) throws RemoteException
	{
		// Changes only the cached map; a matching write method must run to put the value into its
		// file.
		return setString(getCurrentConfigData(), key, value) ;
	}
	
	public boolean ctrlHttpd(String cmd) throws RemoteException
	{
		// Every ctrl method returns true because the lctrl methods report failures to standard
		// error instead of throwing.
		lctrlHttpd(cmd) ;
		return true ;
	}
	
	public boolean ctrlNetwork(String cmd) throws RemoteException
	{
		lctrlNetwork(cmd) ;
		return true ;
	}
	
	public boolean ctrlVideo(String cmd) throws RemoteException
	{
		lctrlVideo(cmd) ;
		return true ;
	}
	
	public boolean ctrlAudio(String cmd) throws RemoteException
	{
		lctrlAudio(cmd) ;
		return true ;
	}
	
	public boolean ctrlRecalibrate(String cmd) throws RemoteException
	{
		lctrlRecalibrate(cmd) ;
		return true ;
	}
	
	public boolean ctrlReboot(int delay) throws RemoteException
	{
		lctrlReboot(delay) ;
		return true ;
	}
	
	public boolean ctrlPoweroff(int delay) throws RemoteException
	{
		lctrlPoweroff(delay) ;
		return true ;
	}
	
	public boolean ctrlSetDateTime(Date gmt) throws RemoteException
	{
		lctrlSetDateTime(gmt) ;
		return true ;
	}
	
	/**
	 * Loads the class by name and calls its static no-argument stopGracefully. It logs and returns
	 * false when the class or method is missing, access fails or the call throws.
	 */
	public boolean stopGracefully() throws RemoteException 
	{
		try 
		{
			Class c = Class.forName("com.welrator.cdinnovation.tp.objectcanvas.standalone.MainFrame");
			Method m = c.getMethod("stopGracefully") ;
			m.invoke(null) ;
			return true;
		} 
		catch(ClassNotFoundException cnfe) 
		{
			log.error("Unable to call MainFrame.stopGracefully()", cnfe) ;
		} catch(NoSuchMethodException nsme) {
			log.error("Unable to call MainFrame.stopGracefully()", nsme) ;
		} catch(IllegalAccessException iae) {
			log.error("Unable to call MainFrame.stopGracefully()", iae) ;
		} catch(InvocationTargetException ite) {
			log.error("Unable to call MainFrame.stopGracefully()", ite) ;
		}
		return false;
	}

	/**
	 * Resolves the zone from the cached map; before the first read the map is null, which gives
	 * the JVM default zone.
	 */
	public TimeZone	getTimeZoneLOC()	throws RemoteException
	{
		return getTimeZoneLOC(getCurrentConfigData()) ;
	}
	
	/**
	 * Lets a remote caller read this device's clock.
	 */
	public long	getCurrentTimeMillis()	throws RemoteException
	{
		return System.currentTimeMillis() ;
	}
	
	public boolean setDefaultTimeZone() throws RemoteException
	{
		setDefaultTimeZone(getCurrentConfigData()) ;
		return true;
	}
	
	/**
	 * Forcing re-reads into the cache at once; otherwise getConfigData re-reads only when the
	 * 60-second window has passed.
	 */
	public boolean refreshAllSettings(boolean force) throws RemoteException
	{
		if(force)
			readAllConfigs(getCurrentConfigData()) ;
		else
			getConfigData();
		return true;
	}
	
	/**
	 * Updates only the CURRENT_* keys in the cache.
	 */
	public boolean refreshCurrentNetworkSettings() throws RemoteException
	{
		currentNetworkSettings(getCurrentConfigData()) ;
		return true;
	}
	
	/**
	 * Re-derives LICENSE_FUSES and LICENSE_IDENT from the license file and the cached MAC.
	 */
	public boolean refreshCurrentLicenseSettings() throws RemoteException
	{
		readLicenseConfig(getCurrentConfigData()) ;
		return true;
	}
	
	/**
	 * Merges the SIP files into the cache again; defaults fill only keys that are still missing.
	 */
	public boolean refreshCurrentSipSettings() throws RemoteException
	{
		readSipConfig(getCurrentConfigData()) ;
		return true;
	}
	
	/**
	 * The instance write methods save the cached map, so setString calls must come first for their
	 * changes to be written.
	 */
	public boolean writeLocaleConfig() throws RemoteException
	{
		return writeLocaleConfig(getCurrentConfigData()) ;
	}
	
	public boolean writeNetworkConfig() throws RemoteException
	{
		return writeNetworkConfig(getCurrentConfigData()) ;
	}
	
	public boolean writeVideoConfig() throws RemoteException
	{
		return writeVideoConfig(getCurrentConfigData()) ;
	}
	
	public boolean writeAudioConfig() throws RemoteException
	{
		return writeAudioConfig(getCurrentConfigData()) ;
	}
		
	public boolean writeProjectConfig() throws RemoteException
	{
		return writeProjectConfig(getCurrentConfigData()) ;
	}
	
	public boolean writeLoggerConfig() throws RemoteException
	{
		return writeLoggerConfig(getCurrentConfigData());
	}
	
	public boolean writeSipConfig() throws RemoteException
	{
		return writeSipConfig(getCurrentConfigData());
	}
	
	// =============================================================================================
	// main - TEST ONLY
	// =============================================================================================

	public static void main(String[] args)
	{
		// Reads network, live network, license and logger settings, then rewrites the logger file
		// from them.
		Map data = null;
		data = Setup.readNetworkConfig(data);
		data = Setup.currentNetworkSettings(data);
		data = Setup.readLicenseConfig(data);
		data = Setup.readLoggerConfig(data);
		Setup.writeLoggerConfig(data);
	}
}

/*
 * Declares the remote settings contract: string keys name each setting, and constants name the
 * encoded values some settings take. All values travel as strings through getString/setString, and
 * the typed accessors are layered over them. Code that changes a group of keys then calls the
 * matching write or refresh method to apply or reload them. The ctrl methods perform device
 * actions and report success as a boolean.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;

import java.net.Inet4Address;
import java.util.Date;
import java.util.TimeZone;

/**
 * Remote access to the setup settings and setup control.
 * NOTE: Methods should explicitly declare the
 * RemoteException
 */
public interface SetupIface extends Remote {
	/**
	 * The MODE_ constants below are the stored texts, so compare them with equals on the result of
	 * getString. The typed getters would read them as null.
	 */
	static final String NETWORK_MODE = "NETWORK_MODE"; // could be
														// IP, DHCP, ZCIP or
														// OFF
	static final String NETWORK_MODE2 = "NETWORK_MODE2"; // could be IP,
															// DHCP, ZCIP or
															// OFF
	static final String MODE_DHCP = "DHCP"; // dynamic address thru DHCP
	static final String MODE_IP = "IP"; // static IP address
	static final String MODE_ZCIP = "ZCIP"; // zero configuration
	static final String MODE_OFF = "OFF"; // adapter is disabled

	/**
	 * Values kept as dotted-quad text can be read with getIP and written with setIP, and malformed
	 * text reads as null.
	 */
	static final String STATIC_IP = "STATIC_IP";
	static final String STATIC_MASK = "STATIC_MASK";
	static final String STATIC_DNS = "STATIC_DNS";
	static final String STATIC_GW = "STATIC_GW";

	/**
	 * The second adapter's keys reuse the first set's names with a 2 suffix, and there is no DNS
	 * key for it.
	 */
	static final String STATIC_IP2 = "STATIC_IP2";
	static final String STATIC_MASK2 = "STATIC_MASK2";
	static final String STATIC_GW2 = "STATIC_GW2";

	static final String HOST_NAME = "HOST_NAME";
	static final String HTTP_USER = "HTTP_USER";
	static final String HTTP_PASSWORD = "HTTP_PASSWORD";
	static final String EIB_ADDRESS = "EIB_ADDRESS";
	static final String EIBNET_SERVER = "EIBNET_SERVER";

	// whatever is performed currently (this is refreshable)
	static final String CURRENT_IP = "CURRENT_IP";
	/**
	 * In SetupHelper the refresh methods throw, so fresh values for these keys depend on a
	 * subclass implementing them.
	 */
	static final String CURRENT_MASK = "CURRENT_MASK";
	static final String CURRENT_DNS = "CURRENT_DNS";
	static final String CURRENT_GW = "CURRENT_GW";
	static final String CURRENT_MAC = "CURRENT_MAC";

	// whatever is performed currently (this is refreshable)
	static final String CURRENT_IP2 = "CURRENT_IP2";
	static final String CURRENT_MASK2 = "CURRENT_MASK2";
	static final String CURRENT_MAC2 = "CURRENT_MAC2";

	static final String PROJECT_NAME = "PROJECT_NAME";
	static final String PROJECT_VERSION = "PROJECT_VERSION";
	static final String PROJECT_PASSWORD = "PROJECT_PASSWORD";
	static final String PROJECT_PWDINTERVAL = "PROJECT_PWDINTERVAL";
	static final String PROJECT_LONGDELAY = "PROJECT_LONGDELAY";
	static final String PROJECT_ULONGDELAY = "PROJECT_ULONGDELAY";

	static final String SOUND_MASTERVOLUME = "SOUND_MASTERVOLUME";
	static final String SOUND_CAPTURELEVEL = "SOUND_CAPTURELEVEL";
	static final String SOUND_MICBOOST = "SOUND_MICBOOST";

	static final String SOUND_MASTERVOLUME_MAX = "SOUND_MASTERVOLUME_MAX";
	static final String SOUND_CAPTURELEVEL_MAX = "SOUND_CAPTURELEVEL_MAX";
	static final String SOUND_MICBOOST_ENABLE = "SOUND_MICBOOST_ENABLE";

	static final String VIDEO_CONTRAST = "VIDEO_CONTRAST";
	static final String VIDEO_BRIGHTNESS = "VIDEO_BRIGHTNESS";

	static final String SSAVER_TIMEOUT = "SSAVER_TIMEOUT";
	static final String SSAVER_CYCLE = "SSAVER_CYCLE";
	/**
	 * Read this 0/1 flag with getBoolean, which treats any nonzero integer as true.
	 */
	static final String SSAVER_GOTOSTARTUP = "SSAVER_GOTOSTARTUP"; // 0/1

	static final String MOUSE_CURSOR = "MOUSE_CURSOR";

	static final String PRODUCT_NAME = "PRODUCT_NAME";
	static final String PRODUCT_SERIAL = "PRODUCT_SERIAL";
	static final String PRODUCT_VERSION = "PRODUCT_VERSION";

	static final String LICENSE_IDENT = "LICENSE_IDENT";
	static final String LICENSE_CODE = "LICENSE_CODE";
	static final String LICENSE_STATUS = "LICENSE_STATUS";
	static final String LICENSE_CONSUMER = "LICENSE_CONSUMER";
	static final String LICENSE_EXP = "LICENSE_EXP";
	static final String LICENSE_FUSES = "LICENSE_FUSES";

	/**
	 * Latitude and longitude are numbers, so getDouble reads them, and DEFAULT_LATITUDE and
	 * DEFAULT_LONGTITUDE fit its default argument.
	 */
	static final String LOCALE_TIMEZONEID = "LOCALE_TIMEZONEID"; // write
																	// locale
																	// config to
																	// activate
	static final String LOCALE_LATITUDE = "LOCALE_LATITUDE"; // write locale
																// config to
																// activate
	static final String LOCALE_LONGTITUDE = "LOCALE_LONGTITUDE"; // write
																	// locale
																	// config to
																	// activate
	static final String LOCALE_GMTOFFSET = "LOCALE_GMTOFFSET"; // write locale
																// config to
																// activate
	static final String LOCALE_DLSMODE = "LOCALE_DLSMODE"; // write
															// locale config to
															// activate
	static final String LOCALE_DLSFROM = "LOCALE_DLSFROM"; // write locale
															// config to
															// activate
	static final String LOCALE_DLSTO = "LOCALE_DLSTO"; // write locale config to
														// activate

	static final String LOGGER_TYPE = "LOGGER_TYPE";
	static final String LOGGER_DIR = "LOGGER_DIR"; // write -"- to activate
	static final String LOGGER_PREFIX = "LOGGER_PREFIX"; // write -"- to
															// activate
	static final String LOGGER_SUFFIX = "LOGGER_SUFFIX"; // write -"- to
															// activate
	static final String LOGGER_MAXROTATES = "LOGGER_MAXROTATES"; // write
																	// -"-
																	// to
																	// activate
	static final String LOGGER_MAXFILESIZE = "LOGGER_MAXFILESIZE"; // write
																	// -"-
																	// to
																	// activate
	static final String LOGGER_ROTATEONCLEAR = "LOGGER_ROTATEONCLEAR"; // write
																		// -"-
																		// to
																		// activate
	static final String LOGGER_ROTATEONSTART = "LOGGER_ROTATEONSTART"; // write
																		// -"-
																		// to
																		// activate

	static final String LOGGER_TYPE_NONE = "NONE";
	/**
	 * The logger types are plain text compared with equals; "ROTATE" and "ROTATE-DATE" are
	 * distinct values.
	 */
	static final String LOGGER_TYPE_ROTATE_DATE = "ROTATE-DATE";
	static final String LOGGER_TYPE_ROTATE = "ROTATE";

	static final String SIP_FIREWALL_POLICY = "SIP_FIREWALL_POLICY";
	static final String SIP_NAT_ADDRESS = "SIP_NAT_ADDRESS";
	static final String SIP_STUN_SERVER = "SIP_STUN_SERVER";
	static final String SIP_PORT = "SIP_PORT";
	static final String SIP_CONTACT = "SIP_CONTACT";

	static final String SIP_AUDIO_RTP_PORT = "SIP_AUDIO_RTP_PORT";
	static final String SIP_VIDEO_RTP_PORT = "SIP_VIDEO_RTP_PORT";

	static final String SIP_ECHO_CANCELATION = "SIP_ECHO_CANCELATION";
	static final String SIP_ECHO_CANCELATION_ENABLE = "SIP_ECHO_CANCELATION_ENABLE";

	static final String SIP_DTMF_MODE = "SIP_DTMF_MODE";
	static final String SIP_INC_RING_TIMEOUT = "SIP_INC_RING_TIMEOUT";

	static final String SIP_USE_PROXY = "SIP_USE_PROXY";
	static final String SIP_PROXY = "SIP_PROXY";
	static final String SIP_PROXY_IDENTITY = "SIP_PROXY_IDENTITY";
	static final String SIP_PROXY_PASSWORD = "SIP_PROXY_PASSWORD";

	static final String SIP_AUTH_USER = "SIP_AUTH_USER";
	static final String SIP_AUTH_USERID = "SIP_AUTH_USERID";
	static final String SIP_AUTH_PASS = "SIP_AUTH_PASS";
	static final String SIP_AUTH_REALM = "SIP_AUTH_REALM";

	/**
	 * The policy codes are numeric strings. A value written with setString therefore also reads
	 * back through getInteger, for example "2" as 2.
	 */
	public static final String SIP_POLICY_NO_FIREWALL = "0";
	public static final String SIP_POLICY_USE_NAT_ADDRESS = "1";
	public static final String SIP_POLICY_USE_STUN = "2";

	/**
	 * The DTMF modes are lowercase, and equals is case-sensitive, so "INFO" would not match.
	 */
	public final static String SIP_DTMF_MODE_INBAND = "inband";
	public final static String SIP_DTMF_MODE_INFO = "info";


	/**
	 * These are plain degrees used as numeric defaults and are never stored under a key by this
	 * interface.
	 */
	static final double DEFAULT_LATITUDE = 42.7;
	static final double DEFAULT_LONGTITUDE = 23.3;


	// SMTP
	// SMTP_MODE: DISABLED, EMBEDDED, EXTERNAL
	// SMTP_LOGIN_MODE: ANONYMOUS(no user/pass required), ACCOUNT (user/pass
	// requires and optional sender name)

	static final String SMTP_MODE = "SMTP_MODE";

	static final String SMTP_SERVER = "SMTP_SERVER"; // can be DNS or IP4
	static final String SMTP_PORT = "SMTP_PORT"; // normally 25
	static final String SMTP_SSL_PORT = "SMTP_SSL_PORT"; // normally 465

	/**
	 * The on:1/off:0 form matches what setBoolean writes and getBoolean reads.
	 */
	static final String SMTP_USE_SSL = "SMTP_USE_SSL"; // on:1/off:0
	static final String SMTP_USE_TLS = "SMTP_USE_TLS"; // on:1/off:0

	static final String SMTP_ALLOW_UNTRUSTED_CERTS = "SMTP_ALLOW_UNTRUSTED_CERTS"; // on:1/off:0



	static final String SMTP_LOGIN_MODE = "SMTP_LOGIN_MODE"; // ANONYMOUS/ACCOUNT

	static final String SMTP_USER = "SMTP_USER";
	static final String SMTP_PASSWORD = "SMTP_PASSWORD";

	static final String SMTP_SEND_FROM = "SMTP_SEND_FROM"; // required (like
															// foo@example.com)
	static final String SMTP_SENDER_NAME = "SMTP_SENDER_NAME"; // optional (like
																// some dept or
																// other visible
																// name)
	static final String SMTP_BOUNCE_ADDRESS = "SMTP_BOUNCE_ADDRESS"; // optional
																		// (like
																		// foo@example.com)


	// values for SMTP_MODE
	static final String SMTP_MODE_DISABLED = "0";
	/**
	 * Mode codes are numeric strings, so setInteger(SMTP_MODE, 1) stores "1", equal to
	 * SMTP_MODE_EMBEDDED.
	 */
	static final String SMTP_MODE_EMBEDDED = "1";
	static final String SMTP_MODE_EXTERNAL = "2";

	// values for SMTP_LOGIN_MODE
	static final String SMTP_LOGIN_MODE_ANONYMOUS = "0";
	/**
	 * Like the SMTP modes, these codes read back through getInteger as 0 or 1.
	 */
	static final String SMTP_LOGIN_MODE_ACCOUNT = "1";

	/**
	 * A fixed name that both sides can share to look up this interface's remote object.
	 */
	static final String RMI_REGISTERED_NAME = "RmiSetup";

	// RMI util helpers
	public String getString(String key) throws RemoteException;

	/**
	 * In SetupHelper the default is used only when getString(key) returns null.
	 */
	public String getString(String key, String defaultValue) throws RemoteException;

	public boolean setString(String key, String value) throws RemoteException;

	/**
	 * In SetupHelper these typed getters return null both for a missing key and for text that
	 * fails to parse, so the two cases cannot be told apart.
	 */
	public Boolean getBoolean(String key) throws RemoteException;

	public boolean getBoolean(String key, boolean defaultValue) throws RemoteException;

	/**
	 * The setters return the boolean result of setString, so success is defined by the
	 * implementation.
	 */
	public boolean setBoolean(String key, Boolean value) throws RemoteException;

	public Integer getInteger(String key) throws RemoteException;

	public int getInteger(String key, int defaultValue) throws RemoteException;

	public boolean setInteger(String key, Integer value) throws RemoteException;

	public Double getDouble(String key) throws RemoteException;

	public double getDouble(String key, double defaultValue) throws RemoteException;

	public boolean setDouble(String key, Double value) throws RemoteException;

	public Long getLong(String key) throws RemoteException;

	public long getLong(String key, long defaultValue) throws RemoteException;

	public boolean setLong(String key, Long value) throws RemoteException;

	/**
	 * In SetupHelper only four dot-separated numbers, each in 0..255, produce an address; anything
	 * else gives null.
	 */
	public Inet4Address getIP(String key) throws RemoteException;

	public boolean setIP(String key, Inet4Address value) throws RemoteException;

	// generic control
	public boolean ctrlHttpd(String cmd) throws RemoteException;

	/**
	 * The command text is passed through as given; this interface defines no command constants for
	 * it.
	 */
	public boolean ctrlNetwork(String cmd) throws RemoteException;

	public boolean ctrlVideo(String cmd) throws RemoteException;

	public boolean ctrlAudio(String cmd) throws RemoteException;

	public boolean ctrlRecalibrate(String cmd) throws RemoteException;

	public boolean ctrlReboot(int delay) throws RemoteException;

	public boolean ctrlPoweroff(int delay) throws RemoteException;

	/**
	 * The parameter name marks the date as GMT, so a caller should not pass local wall-clock time.
	 */
	public boolean ctrlSetDateTime(Date gmt) throws RemoteException;

	public boolean stopGracefully() throws RemoteException;

	public TimeZone getTimeZoneLOC() throws RemoteException;

	public boolean setDefaultTimeZone() throws RemoteException;

	public long getCurrentTimeMillis() throws RemoteException;

	/**
	 * The force flag and the boolean result are left to the implementation; in SetupHelper the
	 * method throws.
	 */
	public boolean refreshAllSettings(boolean force) throws RemoteException;

	public boolean refreshCurrentNetworkSettings() throws RemoteException;

	public boolean refreshCurrentLicenseSettings() throws RemoteException;

	public boolean refreshCurrentSipSettings() throws RemoteException;

	/**
	 * Changes to the keys whose comments say to write the config apply only after the matching
	 * write method runs, for example writeLocaleConfig for the LOCALE_ keys.
	 */
	public boolean writeLocaleConfig() throws RemoteException;

	public boolean writeNetworkConfig() throws RemoteException;

	public boolean writeVideoConfig() throws RemoteException;

	public boolean writeAudioConfig() throws RemoteException;

	public boolean writeProjectConfig() throws RemoteException;

	public boolean writeLoggerConfig() throws RemoteException;

	public boolean writeSipConfig() throws RemoteException;

}

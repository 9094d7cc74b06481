package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The pilot and scripter factory of StormBase. It reads the registry
 * storm.properties beside this class (sections "pilot:", "scripter:" and
 * "content/type:" with file_extensions) and makes pilots and scripters from the
 * class names there. Content that no pilot supports goes to the pilot of type
 * "*&#47;*", the notsupported pilot.
 */
public class DynamicFactory implements PilotFactory, ScripterFactory {

	static final String REGISTRY = "storm.properties";
	private static final String FALLBACK_TYPE = "*/*";

	private static Vector pilotInfos;
	private static Vector scripterInfos;
	private static Hashtable fileExtensions;

	public DynamicFactory() {
		loadRegistry();
	}

	/**
	 * The registry is read once for all instances; a non-null pilotInfos marks it done. A missing
	 * file or a read error is only reported and never thrown.
	 */
	private static synchronized void loadRegistry() {
		if (pilotInfos != null)
			return;
		StormPropertiesLoader loader = new StormPropertiesLoader();
		Hashtable extensions = new Hashtable();
		// Resolved beside this class, in its package; the stream is null when the file is absent.
		try (InputStream in = DynamicFactory.class.getResourceAsStream(REGISTRY)) {
			if (in != null)
				loader.loadProperties(in, null, extensions);
		} catch (IOException e) {
			System.err.println("storm: cannot read " + REGISTRY + ": " + e);
		}
		pilotInfos = loader.pilotInfos;
		scripterInfos = loader.scripterInfos;
		fileExtensions = extensions;
	}

	/** The content type that the registry gives a file extension, or null. */
	static String getContentTypeOfExtension(String extension) {
		loadRegistry();
		// The extension is lower-cased before the lookup, and a null extension throws.
		return (String)fileExtensions.get(extension.toLowerCase());
	}

	// the enabled pilot for the type, else the fallback pilot
	PilotInfo findPilotInfo(String contentType) {
		for (int fallback = 0; fallback < 2; fallback++) {
			String type = fallback == 0 ? contentType : FALLBACK_TYPE;
			for (int i = 0; type != null && i < pilotInfos.size(); i++) {
				PilotInfo pi = (PilotInfo)pilotInfos.elementAt(i);
				if (pi.isEnabled() && pi.isSupportedContentType(type))
					return pi;
			}
		}
		return null;
	}

	public Pilot createPilot(String contentType) {
		PilotInfo pi = findPilotInfo(contentType);
		// Null when no enabled pilot fits, the fallback included, or when its class cannot be
		// made.
		return pi == null ? null : (Pilot)instantiate(pi.className, pi.codeBaseURLs);
	}

	public Pilot createPilot(ContentLoader contentLoader) {
		return createPilot(contentLoader.getContentType());
	}

	public Enumeration getAllPilotInfos() {
		return pilotInfos.elements();
	}

	public boolean isContentTypeSupported(Pilot pilot, ContentLoader contentLoader, String contentType) {
		if (contentLoader != null)
			contentType = contentLoader.getContentType();
		PilotInfo pi = findPilotInfo(contentType);
		// Class names are compared, so this is true only when pilot is of the very class the
		// registry picks for the type. That may be the fallback, and a subclass does not match.
		return pi != null && pi.className.equals(pilot.getClass().getName());
	}

	/**
	 * The name is tried, then each alias, ignoring case; the first enabled scripter in registry
	 * order wins.
	 */
	public ScripterInfo getScripterInfo(String language) {
		for (int i = 0; i < scripterInfos.size(); i++) {
			ScripterInfo si = (ScripterInfo)scripterInfos.elementAt(i);
			if (!si.isEnabled())
				continue;
			if (si.name.equalsIgnoreCase(language))
				return si;
			for (int a = 0; a < si.aliases.length; a++) {
				if (si.aliases[a].equalsIgnoreCase(language))
					return si;
			}
		}
		return null;
	}

	public Scripter createScripter(String language) {
		ScripterInfo si = getScripterInfo(language);
		return si == null ? null : (Scripter)instantiate(si.className, si.codeBaseURLs);
	}

	// an instance of the class, loaded from the urls when there are any; null when it fails
	private static Object instantiate(String className, java.net.URL[] urls) {
		try {
			// With urls, each call makes a new loader over them; otherwise Class.forName loads the
			// class.
			Class clazz = urls != null && urls.length > 0
				? new URLClassLoader_jdk11(urls).loadClass(className) : Class.forName(className);
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			System.err.println("storm: cannot create " + className + ": " + e);
			return null;
		}
	}
}

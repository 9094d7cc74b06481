package ice.storm;

import java.net.URL;

/**
 * A <code>PilotInfo</code> object contains all the relevant
 * information about a pilot installed in Storm, including whether
 * the pilot is enabled.
 */
public class PilotInfo {
	/**
	 * Fields are package-visible so loader code can fill them without the public setters.
	 */
	String name;
	String version;
	String author;
	String description;
	URL [] codeBaseURLs;
	String className;
	String [] supportedContentTypes;
	/**
	 * The loader used for this pilot's classes; it has no public accessor.
	 */
	ClassLoader cl;
	boolean loaded = false;
	boolean enabled = true;
	
	/**
	 * Return the pilot's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return the pilot's full class name (including package name).
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * Return the pilot's version.
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Return the name of the pilot's author, or the name of the
	 * organization to which he is affiliated.
	 */
	public String getAuthor() {
		return author;
	}
	
	/**
	 * Return a short informational paragraph containing the pilot's
	 * description, capabilities and other relevant information.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Return an array of strings specifying all natively supported 
	 * content types.
	 */
	public String [] getSupportedContentTypes() {
		// The array itself is returned, so callers can change the stored types.
		return supportedContentTypes;
	}
	
	/**
	 * Return <code>true</code> if the content type set <code>ct</code> 
	 * is supported by this pilot, <code>false</code>
	 * otherwise. Content type matching is case insensitive.
	 */
	public boolean isSupportedContentType(String ct) {
		// The length check is only a shortcut before the case-insensitive compare; a null ct
		// throws.
		boolean retval = false;
		String [] types = supportedContentTypes;
		if (types != null) {
			int ctlen = ct.length();
			int i = types.length;
			String type;
			while (i-- != 0) {
				type = types[i];
				if (type.length() == ctlen && 
						type.equalsIgnoreCase(ct)) {
					retval = true;
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Return <code>true</code> if the pilot represented by this 
	 * information object has been loaded, <code>false</code> if the 
	 * pilot is not loaded.
	 */
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Return <code>true</code> if the pilot represented by this
	 * information object is enabled, <code>false</code> otherwise.
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Allows the calling application to set a pilot's "enabled"
	 * flag to the desired value.
	 */
	public void setEnabled(boolean enabledFlag) {
		enabled = enabledFlag;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public void setDescription(String desc) {
		this.description = desc;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
	
	/**
	 * The array is stored as passed, with no copy.
	 */
	public void setCodeBaseURLs(URL [] codeBaseURLs) {
		this.codeBaseURLs = codeBaseURLs;
	}

	public void setSupportedContentTypes(String [] supportedContentTypes) {
		this.supportedContentTypes = supportedContentTypes;
	}
}

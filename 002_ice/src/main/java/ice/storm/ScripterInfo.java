package ice.storm;

import java.net.URL;

/**
 * A <code>ScripterInfo</code> object contains all the relevant
 * information about a scripter installed in Storm, including whether
 * the scripter is enabled.
 */
public class ScripterInfo {
	/**
	 * Fields are package-visible so loader code can fill them directly; codeBaseURLs, className
	 * and cl have no public getters.
	 */
	String name;
	String version;
	String author;
	String description;
	URL [] codeBaseURLs;
	String className;
	String [] aliases;
	ClassLoader cl;
	boolean loaded = false;
	boolean enabled = true;
	
	/**
	 * Return the scripter's name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Return the scripter's version.
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Return the name of the scripter's author, or the name of the
	 * organization to which he is affiliated.
	 */
	public String getAuthor() {
		return author;
	}
	
	/**
	 * Return a short informational paragraph containing the scripter's
	 * description, capabilities and other relevant information.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Return an array of strings specifying all aliases of this
	 * scripter.
	 */
	public String [] getAliases() {
		// The stored array is returned as is, so callers can change the aliases.
		return aliases;
	}
	
	/**
	 * Return <code>true</code> if the scripter represented by this 
	 * information object has been loaded, <code>false</code> if the 
	 * scripter is not loaded.
	 */
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Return <code>true</code> if the scripter represented by this
	 * information object is enabled, <code>false</code> otherwise.
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Allows the calling application to set a scripter's "enabled"
	 * flag to the desired value.
	 */
	public void setEnabled(boolean enabledFlag) {
		// Only the flag changes; loaded is not affected.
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
	
	public void setAliases(String [] aliases) {
		this.aliases = aliases;
	}
		
	/**
	 * The array is stored as passed, with no copy.
	 */
	public void setCodeBaseURLs(URL [] codeBaseURLs) {
		this.codeBaseURLs = codeBaseURLs;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
}

package ice.storm;

/**
 * Makes the scripter for a script language.
 */
public interface ScripterFactory {

	/**
	 * Returns null when no enabled scripter has that name or alias.
	 */
	ScripterInfo getScripterInfo(String language);

	Scripter createScripter(String language);
}

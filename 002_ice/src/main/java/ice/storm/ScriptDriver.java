package ice.storm;

/**
 * Connects a pilot's objects to a script engine.
 */
public interface ScriptDriver {

	/**
	 * Given the pilot made by Pilot.createScriptDriver.
	 */
	void init(Pilot pilot);

	void connect(Object document);

	void dispose();
}

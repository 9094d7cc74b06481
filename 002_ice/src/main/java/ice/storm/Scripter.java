package ice.storm;

/**
 * An abstract class that represents a script engine.
 */
public abstract class Scripter 
{
	// The following variable is passed to DynEnv.setContextField() or
	// DynEnv.getContextFieldOrNull().
	private static final Object contextKey = new Object();

	/**
	 * Returns the name of the scripting language this Scripter 
	 * supports.
	 */
	public abstract String scripterName();
	
	/**
	 * This method initializes the script engine, prior to any
	 * further evaluation of expressions.
	 */
	public abstract void init(StormBase base);
	
	/**
	 * This method disposes of the script engine. The scripter
	 * will not be used after this call returns.
	 */
	public abstract void dispose();
	
	/**
	 * This method evaluates the expression represented by script
	 * in the default (global) script scoping object.
	 */
	public abstract Object eval(DynamicObject defaultInterface, String script, 
									String filename, int lineno, Pilot pilot);

	/**
	 * Convert to a script the code specified by code, then evaluate
	 * the compiled script in global scope. This method is intended
	 * for evaluation of event handlers.
	 */
	public abstract Object evalEventHandler(DynamicObject defaultInterface, 
									Object ssp, Object event, String code, 
									int lineno, Pilot pilot);
	
	/**
	 * This method adds the specified viewport to the list of 
	 * viewports that may be accessed from within the executing 
	 * scripts. 
	 */
	public abstract void addViewport(Viewport vp);
	
	/**
	 * This method removes the specified viewport from the list of 
	 * viewports that may be accessed from within the executing 
	 * scripts.
	 */
	public abstract void removeViewport(Viewport vp);
	
	/**
	 * This method removes the viewport's global values and/or access
	 * variables set during the event execution process. 
	 */
	public abstract void clearViewport(Viewport vp);

	/**
	 * This method adds the specified pilot to the list of 
	 * pilots that may be controlled from within the executing 
	 * scripts.
	 */
	public abstract void addScriptDriver(Pilot scriptDriver);

	/**
	 * This method removes the specified pilot from the list of pilots 
	 * that may be controlled from within the executing scripts.
	 */
	public abstract void removeScriptDriver(Pilot scriptDriver);
	
	/**
	 * Suspend script execution.
	 */
	public abstract void suspend();
	
	/**
	 * Allow script execution to resume.
	 */
	public abstract void resume();

	/**
	 * Returns what DynEnv.setContextField returns, cast to Scripter, so whatever was stored under
	 * the key must be a Scripter or null.
	 */
	public static Scripter setContextScripter(Scripter scripter) {
		return (Scripter) DynEnv.setContextField (contextKey, scripter);
	}

	/**
	 * Returns null when no scripter has been set in the current context, rather than failing.
	 */
	public static Scripter contextScripter() {
		return (Scripter) DynEnv.getContextFieldOrNull(contextKey);
	}
}

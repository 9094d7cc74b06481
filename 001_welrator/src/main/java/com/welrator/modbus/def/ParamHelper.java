package com.welrator.modbus.def;

/**
 * Helper class for a Param, a configurable parameter. A Param is considered a
 * part of the node hierarchy so it can be referenced by id and appear in the
 * node hierarchy at arbitrary places.
 * 
 */
@SuppressWarnings({"serial", "unused"})
public abstract class ParamHelper<T> extends NodeHelper implements Param<T> {

	protected T value = null;
	protected T defaultValue = null;

	protected String dependsOn = null;

	///////////////////////////////////////////////////////////////////////////

	public ParamHelper() {
		super();
	}

	public ParamHelper(String id) {
		super(id);
	}

	///////////////////////////////////////////////////////////////////////////

	/** This parameter (current value or default if not set). */
	public T getValue() {
		if (value == null)
			return defaultValue;
		return value;
	}

	public void setValue(T newValue) {
		value = newValue;
	}

	/** The default value for this parameter. */
	public T getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(T newValue) {
		defaultValue = newValue;
	}

	/** The id of another param that this one depends on. */
	public String getDependsOn() {
		return dependsOn;
	}

	/** The id of another node that this one depends on. */
	public void setDependsOn(String id) {
		this.dependsOn = id;
	}

	/**
	 * Verify if dependencies of this parameter are fulfilled. Return true if
	 * this parameter depends on a parameter that is boolean true or if no such
	 * parameter exist.
	 */
	@SuppressWarnings("rawtypes")
	public boolean checkDependencies() {
		// An empty dependsOn counts as no dependency. The check recurses through the chain, so a
		// dependency cycle would overflow the stack.
		if (dependsOn == null || dependsOn.isEmpty()) {
			return true;
		}
		RootNode root = getRoot();
		if (root != null) {
			Node n = root.getNode(dependsOn);
			if (n instanceof Param) {
				Boolean b = ((Param) n).getAsBoolean();
				// A missing, non-Param or not-true dependency counts as unfulfilled.
				if (b != null && b)
					return ((Param) n).checkDependencies();
			}
		}
		return false;
	}

	/**
	 * Return value as a Boolean if it exists and can be converted meaningfully
	 * to a boolean value (for example, Integer, String or Boolean). May return
	 * null.
	 */
	abstract public Boolean getAsBoolean();

	///////////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		return "Param{" + "id=" + id + ", name=" + name + ", desc=" + desc + ", value=" + value + ", default="
			+ defaultValue + ", dependsOn=" + dependsOn + '}';
	}
}

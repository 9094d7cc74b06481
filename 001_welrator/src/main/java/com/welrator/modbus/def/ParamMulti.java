package com.welrator.modbus.def;

import java.util.ArrayList;

/**
 * A configurable Param with multiple choices (nested ParamMultiItems).
 * 
 */
@SuppressWarnings({ "serial", "unused" })
public abstract class ParamMulti<T> extends Nodes implements Param<T> {

	protected T value = null;
	protected T defaultValue = null;

	protected String dependsOn = null;

	///////////////////////////////////////////////////////////////////////////

	public ParamMulti() {
		super();
	}

	public ParamMulti(String id) {
		super(id);
	}

	///////////////////////////////////////////////////////////////////////////

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ParamMultiItem<T>[] getChoices() {
		ArrayList<ParamMultiItem> res = new ArrayList<ParamMultiItem>();
		for (Node n : nodes) {
			if (n instanceof ParamMultiItem) {
				res.add((ParamMultiItem) n);
			}
		}
		return res.toArray(new ParamMultiItem[res.size()]);
	}

	/** This parameter (current value or default if not set). */
	public T getValue() {
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public void setValue(T newValue) {
		this.value = newValue;
	}

	/** The default value for this parameter. */
	public T getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(T newValue) {
		this.defaultValue = newValue;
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
	public boolean checkDependencies() {
		// Unlike ParamHelper, an empty dependsOn string is not treated as no dependency.
		if (dependsOn == null) {
			return true;
		}
		RootNode root = getRoot();
		if (root != null) {
			Node n = root.getNode(dependsOn);
			if (n instanceof Param) {
				Boolean b = ((Param<?>) n).getAsBoolean();
				if (b != null && b)
					return ((Param<?>) n).checkDependencies();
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

}

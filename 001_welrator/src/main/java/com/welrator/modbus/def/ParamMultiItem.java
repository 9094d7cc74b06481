package com.welrator.modbus.def;

/**
 * One of the choices of a ParamMulti.
 * 
 */
@SuppressWarnings({"serial", "unused"})
public class ParamMultiItem<T> extends NodeHelper implements Param<T> {

	protected T value = null;

	protected String dependsOn = null;

	///////////////////////////////////////////////////////////////////////////

	public ParamMultiItem() {
		super();
	}

	public ParamMultiItem(String id) {
		super(id);
	}

	///////////////////////////////////////////////////////////////////////////

	/** The value of this choice. */
	@SuppressWarnings("unchecked")
	public T getValue() {
		return value;
	}

	@SuppressWarnings("unchecked")
	public void setValue(T newValue) {
		this.value = newValue;
	}

	/** The default value for this parameter. */
	public T getDefaultValue() {
		return getValue();
	}

	public void setDefaultValue(T newValue) {
		setValue(newValue);
	}

	/** The id of another param that this one depends on. */
	public String getDependsOn() {
		return dependsOn;
	}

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
		// An item counts as unfulfilled whenever its enclosing param is unfulfilled, whatever its
		// own dependsOn says.
		if (this.parent instanceof Param) {
			if (!((Param<?>) this.parent).checkDependencies()) {
				return false;
			}
		}
		if (dependsOn == null) {
			return true;
		}
		RootNode root = getRoot();
		if (root != null) {
			Node n = root.getNode(dependsOn);
			if (n instanceof Param) {
				Boolean b = ((Param) n).getAsBoolean();
				if (b != null && b)
					return ((Param) n).checkDependencies();
			}
		}
		return false;
	}

	/**
	 * Select this item as the value of the enclosing ParamMulti. If the parent
	 * of this item is not a ParamMulti, this is a no-op.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void select() {
		// Copies this item's value into the parent; a null item value leaves the parent showing
		// its default.
		if (parent instanceof ParamMulti) {
			((ParamMulti) parent).setValue(this.value);
		}
	}

	/**
	 * Return true if this item is the current choice for the enclosing
	 * ParamMulti parameter.
	 */
	@SuppressWarnings("unchecked")
	public boolean isSelected() {
		Boolean b = getAsBoolean();
		return b != null ? b : false;
	}

	/**
	 * Return true if this item's value equals the current value of the
	 * enclosing ParamMulti. May return null.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Boolean getAsBoolean() {
		if (this.value == null) {
			return null;
		}
		if (parent instanceof ParamMulti) {
			Object por = ((ParamMulti) parent).getValue();
			// True when this choice's value equals the parent's current or default value; null
			// when no ParamMulti parent exists.
			return this.value.equals(por);
		}
		return null;
	}

}

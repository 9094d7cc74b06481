/*
 * Lets a script read and write one element of an array, List or String held by a parent LValue,
 * fetching the container afresh from the parent on each call. isArray and getArraySize apply the
 * same three type tests to this element's own value, so nested elements can be reached by chaining
 * getArrayLValue. A String is treated as an array of characters; because strings are immutable,
 * writing one rebuilds the text and stores it back through the parent.
 */
package com.welrator.calc;

/** Calculator Array (Element) LValue implementation */
public class LValueArray implements LValue {
	/**
	 * Parent LValue that yields the container; get and set fetch from it on every call.
	 */
	LValue lvalue;
	/**
	 * Position inside the container; it is not range-checked here, so a bad index fails inside the
	 * array, List or String access.
	 */
	int index;
	/* NOTE: No Child elements, direct array-element -- LValueArray implements generic (Object/array, int/index) -- get/set are generic */
	public LValueArray(LValue value, int index) {
		this.lvalue = value;
		this.index = index;
	}

	/* LValue interface implementation */
	public boolean isArray(CalcEnv env) { 
		Object o;
		try { o = this.get(env); } 
		catch(CalcException ex) { ex.printStackTrace(); return false; }
		if (o == null) return false;
		if (o.getClass().isArray()) return true;
		if (o instanceof java.util.List) return true;
		if (o instanceof String) return true;
		return false; 
	} 
	/**
	 * Gives 0 for null, for unsupported types and when fetching fails, so getArrayLValue then
	 * rejects every index.
	 */
	public int getArraySize(CalcEnv env) {
		Object o; 
		try { o = this.get(env); }
		catch(CalcException ex) { ex.printStackTrace(); return 0; }
		if (o == null) return 0;
		if (o.getClass().isArray()) return java.lang.reflect.Array.getLength(o);
		if (o instanceof java.util.List) return ((java.util.List)o).size();
		if (o instanceof String) return ((String)o).length();
		return 0;
	}
	public LValue getArrayLValue(CalcEnv env, int index) throws CalcException {
		if (index<0) throw new IndexOutOfBoundsException("negative index!");
		// The child wraps this element, so for a[1][2] the outer element's get runs first and the
		// inner one then indexes into its result.
		if (index<this.getArraySize(env)) return new LValueArray(this, index);
		throw new IndexOutOfBoundsException("index="+index);
	}

	public void set(CalcEnv env, Object value) throws CalcException {
		Object o = lvalue.get(env);
		if (o==null) throw new IndexOutOfBoundsException("array value is null!");
		else if (o.getClass().isArray()) {
			java.lang.reflect.Array.set(o, this.index, value);
		} else if (o instanceof java.util.List) {
			((java.util.List)o).set(this.index, value);
		} else if (o instanceof String) {
			java.lang.StringBuilder sb = new java.lang.StringBuilder((String)o);
  		// Swaps the one character for the text of value: "abc" with index 1 and 'X' gives "aXc"; a
  		// longer text makes the string grow.
  		sb = sb.replace(this.index, this.index+1, String.valueOf(value));
  		// The new string replaces the parent's value, since the old String object cannot be
  		// modified.
  		lvalue.set(env, sb.toString());
  	} else 
  			throw new NullPointerException("BUG! Unsupported Array type: "+o.getClass().getName());
	}
	/**
	 * Gives the parent's value class, not a per-element class.
	 */
	public Class getValueClass() {
		return lvalue.getValueClass();
	}
	public Object get(CalcEnv env) throws CalcException {
		Object o = this.lvalue.get(env);
		if (o == null) throw new IndexOutOfBoundsException("array value is null!");
		if (o.getClass().isArray()) return java.lang.reflect.Array.get(o, this.index);
		else if (o instanceof java.util.List) return ((java.util.List)o).get(this.index);
		else if (o instanceof String) return Character.valueOf(((String)o).charAt(this.index));
		else throw new NullPointerException("BUG! Unsupported Array type: "+o.getClass().getName());
	}
	public String toString() {
		StringBuilder sb = new StringBuilder("LValueArray[ ");
		sb.append(this.lvalue);
		sb.append("[");
		sb.append(this.index);
		sb.append("] ]");
		return sb.toString();
	}
}

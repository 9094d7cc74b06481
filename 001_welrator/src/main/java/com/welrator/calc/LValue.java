package com.welrator.calc;

/**
 * LValue - represents an assignable value
 */

public interface LValue {
	/**
	 * Implementations give access to a value that can be read and assigned, with optional element
	 * access for arrays.
	 */
	public boolean isArray(CalcEnv env);
	public int getArraySize(CalcEnv env);
	/**
	 * 
	 * @param env 
	 * @param index
	 * @return if null then array is not existing!
	 * @throws IndexOutOfBoundsException if index is invalid (or env has arraySize==0!)
	 * @throws CalcException other errors like 
	 */
	public LValue getArrayLValue(CalcEnv env,int index) throws CalcException;
	/**
	 * Stores a value back; the increment and decrement expressions call it only with non-null
	 * values.
	 */
	public void set(CalcEnv env, Object value) throws CalcException;
	public Class getValueClass();
	public Object get(CalcEnv env) throws CalcException;
}

package com.welrator.calc;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Expression of accessing the "length" field of array objects<br>
 * 
 */
public class ExprFuncArrayLength extends ExprFunc {
	public ExprFuncArrayLength(Expr applyTo) {
		setApplyTo(applyTo);
	}

	@Override
	public Expr compile(CompEnv env) throws CompileException {
		applyTo = applyTo.compile(env);
		return this;
	}

	/**
	 * A null operand yields 0 rather than an exception, so a length of an unset value counts as
	 * empty.
	 */
	@Override
	public Object evaluate(CalcEnv env) throws CalcException {
		Object resArray = applyTo.evaluate(env);
		if (resArray == null)
			return CompEnv.INT_ZERO; // do not throw NullPointer exception
		// Arrays, Lists and Strings give their element or character count; any other type also
		// gives 0.
		if (resArray.getClass().isArray()) {
			return Array.getLength(resArray);
		} else if (resArray instanceof List) {
			return ((List) resArray).size();
		} else if (resArray instanceof String) {
			return ((String) resArray).length();
		}
		return CompEnv.INT_ZERO; // unsupported type is treated as empty
	}

	@Override
	public String toString() {
		return "ArrayLength[" + applyTo + "]";
	}

}

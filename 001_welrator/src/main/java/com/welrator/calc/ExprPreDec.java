/*
 * Pre-decrement: resolves the operand as an assignable location, applies "--" to its current
 * value, stores that back and yields the new value.
 */
package com.welrator.calc;

import com.welrator.calc.op.OperatorUnary;

/**
 * Pre decrement expression
 * --score->test.blaa
 * or TODO: One line command: --a; --a; --a -> can be replaced by a --a; and combining operators and such
 * 
 */
public class ExprPreDec extends ExprUnary {

	public ExprPreDec(Expr operand) {
		super(operand);
	}

	@Override
	protected final String getOperatorName() {
		return "--";
	}

	@Override
	protected final String getName() {
		return "PreDec";
	}
	/**
	 * Transient, so it is not serialized; evaluate resolves the location anew whenever it is null,
	 * as after compiling an ExprName, whose compileLValue returns null.
	 */
	transient private LValue compiledLValue = null;
	@Override
	public Expr compile(CompEnv env) throws CompileException {
		operand = operand.compile(env);
		compiledLValue = operand.compileLValue(env);
		return this;
	}

	@Override
	public Object evaluate(CalcEnv env) throws CalcException {
		LValue lval = compiledLValue;
		if (lval==null) lval = operand.evaluateLValue(env);
		if (lval !=null) {
			Object result = lval.get(env);
			if (result!=null) {
				// Lookup uses the runtime class of the stored value, e.g. an Integer picks the
				// Integer "--" operator.
				OperatorUnary op = env.find(getOperatorName(),result.getClass());				
				if (op !=null) {					
					// result now holds the decremented value, so that is what is returned; if the
					// operator gives null, null is returned and nothing is stored.
					result = op.evaluate(env, result);											
					if (result != null)
						lval.set(env, result);								
				} 
				return result;
			} else throw new CalcException(this,"Expression "+lval+" cannot be evaluated as null! Maybe is not initialized yet!");
		} else throw new CalcException(this,"Operand "+operand+" cannot be evaluated as LValue!");		
		 
	}

}

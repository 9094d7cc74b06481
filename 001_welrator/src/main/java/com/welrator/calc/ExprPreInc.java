/*
 * Pre-increment: resolves the operand as an assignable location, applies "++" to its current
 * value, stores that back and yields the new value.
 */
package com.welrator.calc;

import com.welrator.calc.op.OperatorUnary;

/**
 * Pre increment expression
 * ++name
 * 
 */
public class ExprPreInc extends ExprUnary {

	public ExprPreInc(Expr operand) {
		super(operand);
	}

	@Override
	protected final String getOperatorName() {
		return "++";
	}

	@Override
	protected final String getName() {
		return "PreInc";
	}
	/**
	 * Transient, so it is not serialized; evaluate resolves the location anew whenever it is null,
	 * as after compiling an ExprName.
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
		if( lval!=null ) {
			Object result = lval.get(env);
			if (result!=null) {
				OperatorUnary op = env.find(getOperatorName(),result.getClass());
				if (op !=null) {					
					// result now holds the incremented value and is returned; a null from the
					// operator is returned as is and nothing is stored.
					result = op.evaluate(env, result);											
					if (result != null)
						lval.set(env, result);								
				} 
				// With no matching "++" operator, the unchanged value read from the location is
				// returned.
				return result;
			} else throw new CalcException(this,"Expression "+lval+" cannot be evaluated as null! Maybe is not initialized yet!");
		} else throw new CalcException(this,"Operand "+operand+" cannot be evaluated as LValue!");
	}

}

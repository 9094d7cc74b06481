/*
 * Post-decrement: resolves the operand as an assignable location, stores the "--" result back into
 * it and yields the value read before the change.
 */
package com.welrator.calc;

import com.welrator.calc.op.OperatorUnary;

/**
 * Post decrement expression
 * postid--
 * or TODO: one line command a--; a--; a-- -> can be replaced by a break and combining operators and such
 * 
 */
public class ExprPostDec extends ExprUnary {

	public ExprPostDec(Expr operand) {
		super(operand);
	}

	@Override
	protected final String getOperatorName() {
		return "--";
	}

	@Override
	protected final String getName() {
		return "PostDec";
	}
	/**
	 * Transient, so it is not serialized; evaluate resolves the location anew whenever it is null,
	 * which also happens when compileLValue returns null, as ExprName's always does.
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
		if (lval != null) {

			Object result = lval.get(env);
			if( result !=null) {
				// If no "--" operator fits the value's class, nothing is stored but the old value
				// is still returned.
				OperatorUnary op = env.find(getOperatorName(),result.getClass());
				
				if (op !=null) {
					
					Object newval = op.evaluate(env, result);											
					if (newval != null)
						lval.set(env, newval);								
				} 
				return result;
			} else throw new CalcException(this,"Expression "+lval+" cannot be evaluated as null! Maybe is not initialized yet!");
		} else throw new CalcException(this,"Operand "+operand+" cannot be evaluated as LValue!");
	}


}

package com.welrator.calc;

import java.util.Vector;

/** 
 * The call of a function 
 * e.g. methodname(arg1,arg2) or 
 * Math.sin(arg) or array[1](arg) -> elements in array must be classes 
 * 
 */
public class ExprFuncCall extends ExprFunc {
	Vector<Expr> args = new Vector<Expr>();

	/**
	 * 
	 * @param applyTo
	 * @param args a vector of Expr's. Can be null for no Arguments
	 */
	public ExprFuncCall(Expr applyTo, Vector<Expr> args) {
		// A null argument list keeps the field's own empty Vector, so args is never null
		// afterwards.
		if (args==null) this.args.clear(); else this.args = args;
		setApplyTo(applyTo);
	}
	public ExprFuncCall(Vector<Expr> args) {
		if (args==null) this.args.clear(); else this.args = args;
		
	}


	@Override
	public Expr compile(CompEnv env) throws CompileException {
		applyTo = applyTo.compile(env);		
		for (int i=0;i<args.size();i++) {
			args.set(i,args.get(i).compile(env));
		}
		return this;
	}
	/**
	 * Arguments are evaluated left to right before the target is looked at, so their side effects
	 * happen even when the call then fails.
	 */
	@Override
	public Object evaluate(CalcEnv env) throws CalcException {
		Object[] eargs = new Object[args.size()];
		for (int i=0;i<eargs.length;i++) eargs[i] = args.get(i).evaluate(env);

		// Only member calls such as obj.method(...) are supported; any other target throws a
		// CalcException.
		if (applyTo instanceof ExprFuncMember) {
			return((ExprFuncMember)applyTo).evaluateMethod(env, eargs);
		} else throw new CalcException(this,"Not Implemented Yet! "+this);
		
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Call["+applyTo.toString());
		sb.append('(');
		// The null check guards toString only; the constructors already keep args non-null.
		for (int i=0;args!=null&&i<args.size();i++) {
			if (i>0) sb.append(',');
			sb.append(args.get(i).toString());
		}
		sb.append(")]");
		return sb.toString();
	}

}

package com.welrator.calc;

import java.util.Vector;

/**
 * Vector of Expressions. Evaluating this expr will simply return a new Vector
 * of all evaluated inner expressions. Can be used as params, return values etc.
 * If evaluate Vector returns empty Vector and not null!
 * TODO: evaluate Vector in vector?? must be handled explicit, because it returns!
 * 
 */
public class ExprVector extends Expr {

	protected Vector<Expr> expressions = new Vector<Expr>();

	public ExprVector() {
	}

	public ExprVector(Expr e) {
		addExpression(e);
		setSourcePos(e);
	}

	/**
	 * The first expression added sets the source position.
	 */
	protected void addExpression(Expr e) {
		expressions.add(e);
		if (expressions.size() == 1)
			setSourcePos(e);
	}

	@Override
	public Expr compile(CompEnv env) throws CompileException {
		for (int i = 0; i < expressions.size(); i++) {
			expressions.set(i, expressions.get(i).compile(env));
		}
		return this;

	}

	/**
	 * Each evaluation returns a new Vector in order, empty when there are no expressions, never
	 * null; nested vectors are not flattened.
	 */
	@Override
	public Object evaluate(CalcEnv env) throws CalcException {
		Vector<Object> res = new Vector<Object>(expressions.size());
		for (int i = 0; i < expressions.size(); i++) {
			res.add(expressions.get(i).evaluate(env));
		}
		return res;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Vector[");
		for (int i = 0; i < expressions.size(); i++) {
			if (i > 0)
				sb.append(',');
			sb.append(expressions.get(i).toString());
		}
		sb.append(']');
		return sb.toString();
	}

}

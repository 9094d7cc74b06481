/*
 * Holds a flat chain of operands sharing one operator and combines them strictly left to right, so
 * "a ^ b ^ c" is ((a ^ b) ^ c). Subclasses only name the operator; compile folds leading pairs
 * where the environment allows, and evaluate applies the operator pairwise to runtime values.
 */
package com.welrator.calc;

import com.welrator.calc.op.OperatorBinary;

import java.util.Vector;

/**
 * A c style expression that contains a Vector of Expressions, 
 * and calculates a result by chaining a two expressions into a list of operations
 * like "1 + 2 * var1 - 5 + 13"
 * 
 * 
 */
public abstract class ExprMulti extends Expr {

	protected Vector<Expr> operands = new Vector<Expr>();

	public ExprMulti() {		
	}
	public ExprMulti(Expr e) {
		operands.add(e);
		setSourcePos(e);
	}
	public ExprMulti(Expr e, Expr e2) {
		addOperand(e);		//also sets position
		addOperand(e2);
	}

	/**
	 * Only the first operand sets the source position, so errors point at the start of the chain.
	 */
	protected void addOperand(Expr e) {
		operands.add(e);
		if (operands.size()==1) setSourcePos(e);
	}

	protected abstract String getOperatorName();
	protected abstract String getName();

	@Override
	public Expr compile(CompEnv env) throws CompileException {

		for (int i = 0; i < operands.size(); i++) {
			operands.set(i, operands.get(i).compile(env));
		}
		// Folding works from the left only: each pass merges operands 0 and 1 into a new operand
		// 0, e.g. [c1,c2,x] becomes [c12,x]. It stops at the first pair with no operator or a null
		// result, leaving the rest for evaluate.
		while (true) {
			Expr cur = operands.firstElement();
			if (operands.size()==1) return cur;

			Expr next = operands.get(1);
			
			// Lookup uses the Expr node classes here, not value classes, since nothing has been
			// evaluated yet.
			OperatorBinary op = env.find(getOperatorName(),
					cur.getClass(), next.getClass());
			if (op == null)
				return this;
			try {
				cur = (Expr) op.evaluate(env, cur, next);
			} catch (CalcException ce) {
				throw new CompileException(ce.getFailExpr()!=null ? ce.getFailExpr() : this, ce.getMessage());
			}
			if (cur == null) break;
			operands.set(0, cur);			
			operands.remove(1);
		}
		return this;
	}
	@Override
	public Object evaluate(CalcEnv env) throws CalcException {
		Object res = operands.firstElement().evaluate(env);
		for (int i=1;i<operands.size();i++) {
			Object cur = operands.get(i).evaluate(env);
			// A null value is passed on as a null class, so the operator table decides whether
			// null operands are allowed.
			Class cop1 = res!=null ? res.getClass() : null;
			Class cop2 = cur!=null ? cur.getClass() : null;

			OperatorBinary op = env.find(getOperatorName(),
					cop1, cop2);

			if (op == null) {
				throw new CalcException(this,"Cannot find operator '"+getOperatorName()+"' for operand types "+cop1+","+cop2);
			}
			
			res = op.evaluate(env, res , cur);
		}
		return res;

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getName());
		sb.append('[');
		for (int i=0;i<operands.size();i++) {			
			if (i>0) sb.append(',');
			sb.append(operands.get(i).toString());
		}
		sb.append(']');
		return sb.toString();
	}

}

package com.welrator.calc;

import com.welrator.calc.op.OperatorUnary;

/**
 * ExprUnary - abstract class for unary expressions
 * => has
 * a Expr operand and
 * expr1 operator (postfix)
 * operator expr2 (prefix)
 * Subclasses have to define the operator via getOperatorName
 * 
 */
public abstract class ExprUnary extends Expr {

	protected Expr operand;
	
	public ExprUnary(Expr operand) {
		this.operand = operand;
		setSourcePos(operand);
	}
	
	public final Expr getOperand() {
		return operand;
	}
	
	
	/**
	 * get the unary operator ("-","++","--"..)
	 * @return string representation of operator
	 */
	protected abstract String getOperatorName();
	/**
	 * get the name of the term like "Minus", "PreInc", "PostDec"
	 */
	protected abstract String getName();
	
	/**
	 * After compiling the operand, the operator is applied at compile time to fold constants where
	 * possible.
	 */
	@Override
	public Expr compile(CompEnv env) throws CompileException {		
		//always compile my operand first
		operand = operand.compile(env);
		
		try {
			//get the operator by my name, and by the types of my operands
			OperatorUnary op = env.find(getOperatorName(),operand.getClass());
			// No operator for the compiled operand class: keep the node for runtime.
			if (op==null) return this;
			
			//can we optimize?
			Expr res = (Expr)op.evaluate(env,operand);				
			// A null result means folding is not possible; evaluation happens at runtime.
			if (res==null) return this;	//not possible now!
			
			return res;
		} catch (CalcException ce) {			
			throw new CompileException(ce.getFailExpr() != null ? ce
					.getFailExpr() : this, ce.getMessage());
		}
	}
	@Override
	public Object evaluate(CalcEnv env) throws CalcException {
		Object op1 = operand.evaluate(env);
		
		// A null value searches with a null type, so operators may handle null operands.
		Class cop1 = (op1!=null ? op1.getClass() : null);
		
		OperatorUnary op = env.find(getOperatorName(),cop1);
		if (op==null) {
			throw new CalcException(this,"Cannot find operator '"+getOperatorName()+"' for operand type "+cop1);			
		}
		return op.evaluate(env,op1);
	}
	@Override
	public String toString() {
		return getName()+"["+operand+"]";
	}

}

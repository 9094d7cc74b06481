/*
 * Cast node: compiles the type and the operand, then at evaluation takes the Class from the type
 * node and converts the operand value with env.convertTo.
 */
package com.welrator.calc;

public class ExprCast extends Expr {

    protected ExprType type;
    protected Expr operand;
    public ExprCast(ExprType type,Expr operand) {
        this.type = type;
        this.operand = operand;
    }

	
	public Expr compile(CompEnv env) throws CompileException {
		type = (ExprType)type.compile(env);
		operand = operand.compile(env);
		return this;
	}
	
    public Object evaluate(CalcEnv env) throws CalcException {
    	Class castTo = (Class)type.evaluate(env);
    	Object res = operand.evaluate(env);
    	// A null operand yields null without conversion, while a non-null value that converts to
    	// null raises a CalcException naming the value, its class and the target type.
    	if(res!=null) {
    		Object cres = env.convertTo(castTo,res);
    		if(cres==null)
    			throw new CalcException(this,"Cannot convert "+res+"("+res.getClass().getCanonicalName()+") to type "+castTo);
    		return cres;
    	}
    	return null;
    }
    
    public String toString() {
        return "CastTo[" + type + "," + operand + "]";
    }
}

/*
 * Assignment node: evaluation computes the right side, resolves the left side to an LValue,
 * converts the value to the LValue's class when needed and stores it.
 */
package com.welrator.calc;

public class ExprAssigment extends Expr {

    protected Expr loperand;
    protected Expr roperand;
    public ExprAssigment(Expr loperand,Expr roperand) {
        this.loperand = loperand;
        this.roperand = roperand;
        setSourcePos(loperand);
    }

	
	public Expr compile(CompEnv env) throws CompileException {
		loperand = loperand.compile(env);
		roperand = roperand.compile(env);
		return this;
	}
	public LValue evaluateLValue(CalcEnv env) throws CalcException {
		return null;
	}
	
    public Object evaluate(CalcEnv env) throws CalcException {
    	// The right operand is evaluated before the left LValue is resolved, so its side effects
    	// happen first.
    	Object rres = roperand.evaluate(env);
    	LValue lres = loperand.evaluateLValue(env);
    	if(lres!=null) {
    		Object newValue = rres;
    		// No conversion is tried for a null value or when the LValue reports no class, and an
    		// instance of that class is stored as is.
    		if(rres!=null && lres.getValueClass()!=null) {
    			if(!lres.getValueClass().isInstance(rres)) {
    				// Array targets go through castArrayTo with depth 1, others through castTo;
    				// any throwable is wrapped in a CalcException carrying this node.
    				if(lres.isArray(env)) {
    					try {
    						newValue = env.castArrayTo(lres.getValueClass(),1, rres);
    					}catch(Throwable t) {
    						throw new CalcException(this,"Exception during array cast "+rres+" to "+
    								lres.getValueClass() + ", Message:"+t.getMessage(),t);
    					}
    				}else {
	    				try {
	    					newValue = env.castTo(lres.getValueClass(), rres);
	    				}catch(Throwable t) {
	    					throw new CalcException(this,"Exception during cast "+rres+" to "+
	    							lres.getValueClass() + ", Message:"+t.getMessage(),t);
	    				}
    				}
    			}
    			// A cast yielding null counts as failure, so null is only stored when the right
    			// value itself was null.
    			if(newValue==null) {
    				throw new CalcException(this,"Cannot cast "+rres+" to "+lres.getValueClass());
    			}
    		}
    		try {
    			lres.set(env, newValue);
    		}catch(Throwable t) {
    			throw new CalcException(this,"Cannot set LValue "+lres+" to "+newValue+", Message:"+t.getMessage(),t);
    		}
    		// Returns rres, not the converted value.
    		return rres;
    	}
    	throw new CalcException(this,"Left Assignment Operand cannot be evaluated as LValue!");
    }
    
    public String toString() {
        return "Assignment[" + loperand + "," + roperand + "]";
    }

    
}

/*
 * Indexing node: evaluate reads the element at an index from a Java array, a List or a String,
 * while evaluateLValue resolves the target as an LValue and asks it for the element's LValue so
 * the item can be assigned to.
 */
package com.welrator.calc;

import java.lang.reflect.Array;
import java.util.List;

public class ExprFuncArrayItem extends ExprFunc {

    Expr index;
    public ExprFuncArrayItem(Expr applyTo,Expr index) {
        this.index = index;
        this.setApplyTo(applyTo);
    }

    /**
     * Leaves applyTo unset, and compile and both evaluate methods dereference it, so setApplyTo
     * must be called before them.
     */
    public ExprFuncArrayItem(Expr index) {
        this.index = index;
    }

    public Expr compile(CompEnv env) throws CompileException {
    	applyTo = applyTo.compile(env);
    	index = index.compile(env);
        return this;
    }
    
    public LValue evaluateLValue(CalcEnv env) throws CalcException {
    	// Resolving the target as an LValue, rather than as a value, lets an assignment write back
    	// into the element.
    	LValue resArrayLV = applyTo.evaluateLValue(env);
    	if(resArrayLV==null)
    		throw new CalcException(this,"Expression "+applyTo+" cannot be evaluated as LValue!");
    	Object resIndex = index.evaluate(env);
    	if(resIndex==null)
    		throw new CalcException(this,"Index "+index+" cannot be evaluated as null!");
    	// The index is converted with castToLong and narrowed with intValue, so a Long beyond int
    	// range wraps around.
    	Long i = env.castToLong(resIndex);
    	if(i==null)
    		throw new CalcException(this,"Cannot cast "+resIndex+" to integer!");
    	return resArrayLV.getArrayLValue(env, i.intValue());
    }
    

    public Object evaluate(CalcEnv env) throws CalcException {
    	Object resArray = applyTo.evaluate(env);    	
    	if(resArray==null)
    		throw new CalcException(this,"Expression "+applyTo+" cannot be evaluated!");
    	Object resIndex = index.evaluate(env);
    	if(resIndex==null)
    		throw new CalcException(this,"Index "+index+" cannot be evaluated as null!");
    	Long i = env.castToLong(resIndex);
    	if(i==null)
    		throw new CalcException(this,"Cannot cast "+resIndex+" to integer!");
    	try {
	    	// Strings yield a Character through autoboxing of charAt; an index out of range in any
	    	// of the three cases, including a negative one, becomes a CalcException carrying the
	    	// exception's message.
	    	if(resArray.getClass().isArray()) {
	    		return Array.get(resArray, i.intValue());
	    	} else if(resArray instanceof List<?>) {
	    		return ((List<?>)resArray).get(i.intValue());
	    	} else if(resArray instanceof String) {
	    		return ((String)resArray).charAt(i.intValue());
	    	}
    	} catch(IndexOutOfBoundsException iobe) {
    		throw new CalcException(this,iobe.getMessage());
    	}
    	// Any other non-null value type falls through to this error, so a Map or a plain object
    	// cannot be indexed.
    	throw new CalcException(this,"Not an Array Object "+resArray);
    }
    
	public String toString() {
        return "ArrayItem[" + applyTo + "," + index + "]";
    }    

}

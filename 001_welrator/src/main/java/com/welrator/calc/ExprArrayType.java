/*
 * Type node for an array of a base type, holding how many bracket pairs it has; toString appends
 * one "[]" per dimension.
 */
package com.welrator.calc;

public class ExprArrayType extends ExprType {

    int dimension;
    public ExprArrayType(Class type, int dimension) {
    	super(type);
    	this.dimension = dimension;
    }
    
    public ExprArrayType(ExprType type, int dimension) {
    	super(type);
    	this.dimension = dimension;
    }
    
    public boolean isArrayType() {
    	return true;
    }
    
    /**
     * Each call wraps one level deeper: dimension 2 gives a new node with dimension 3 over the
     * same base type.
     */
    protected ExprType getArrayType() {
    	return new ExprArrayType(type,dimension+1);
    }
    
    public Expr compile(CompEnv env) throws CompileException {
        super.compile(env);
        return this;
    }
    public String toString() {
    	StringBuilder sb = new StringBuilder(super.toString());
    	for(int i=0;i<dimension;i++)
    		sb.append("[]");
    	return sb.toString();
    }
}

package com.welrator.calc;

/**
 * Expression for java Type (int, Integer, etc..)
 * if complextype is resolved by a full name like java.new.MyObject then it will be resolved upon compEnv-Compilation
 * if simple type (like int) we cannot resolve simple type now!
 */
public class ExprType extends Expr {
	Class type;
	String complexTypeName = null;

	public ExprType(Class type) {
		this.type=type;
	}
	/**
	 * A named type stays unresolved (type is null) until compile looks it up by its full dotted
	 * name.
	 */
	public ExprType(ExprName complextype) {
		this.type=null;
		complexTypeName = complextype.getFullName();
		setSourcePos(complextype);
	}
	public ExprType(ExprType t) {
		this.type=t.type;
		this.complexTypeName = t.complexTypeName;
		setSourcePos(t);
	}

	public boolean isArrayType() {
		return false;
	}
	/**
	 * Yields a one-dimensional array type of this type.
	 */
	protected ExprType getArrayType() {
		return new ExprArrayType(this,1);
	}
	
	@Override
	public Expr compile(CompEnv env) throws CompileException {
		// Resolution happens only once; a name that cannot be found fails compilation, not
		// evaluation.
		if (type==null) {
			try {
				type = TypeFactory.createType(complexTypeName);
			} catch(ClassNotFoundException cnfe) {
				throw new CompileException(this,"Undefined Type! Cannot create type from name='"+complexTypeName+"'.",cnfe);
			}
		} 
		return this;
	}
	/**
	 * Evaluates to the Class object itself; it is null if compile was never called for a named
	 * type.
	 */
	@Override
	public Object evaluate(CalcEnv env) throws CalcException {
		return type;
	}

	@Override
	public String toString() {
		if (type==null) return complexTypeName;
		else return type.getName();
	}

}

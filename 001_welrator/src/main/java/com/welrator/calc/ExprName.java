package com.welrator.calc;

/**
 * @todo: check if name is a keyword, like if, throw, for, while
 * 
 */
public class ExprName extends Expr {

	String name;			//my name
	String fullName = null;	//name including parents name
	ExprName parent = null;	//parent Name e.g. (this).name(fullName), or (parent).name

	public ExprName(String name) {
		this.name = name;
	}

	public ExprName(ExprName parent, String name) {
		this.name = name;
		this.parent = parent;
		this.fullName = parent.getFullName() + "." + name;
		setSourcePos(parent);
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return (fullName != null ? fullName : name);
	}

	/**
	 * With a parent, the parent must resolve to a namespace, but the lookup still uses only this
	 * name, not the full name.
	 */
	public NamespaceProvider getAsNamespace(CalcEnv env) {
		if (parent!=null) {
			NamespaceProvider ns = parent.getAsNamespace(env);
			if (ns!=null) return env.lookupNs(getName());
			else return null;
		} else {
			return env.lookupNs(getName());		
		}
	}

	/**
	 * Returning null makes assignment and increment fall back to evaluateLValue at runtime.
	 */
	@Override
	public LValue compileLValue(CompEnv env) {
		// here we always return null -> must be calced how all others
		// -> this is important for ExprFuncMember declaration!
		return null;
	}

	/**
	 * The compile environment is asked first; a resolved and compiled entry replaces this name.
	 */
	@Override
	public Expr compile(CompEnv env) throws CompileException {		
		Expr e;
		e = env.compLookup(this);
		if (e != null) {
			e = e.compile(env);
			if (e != null) return e;
		}
		
		//name is "intermediate" / member of super expression, maintain the rule
		//that a none-first-resolvable name
		//is always a member-entry
		//-> if none resolveabble create a member construct out of it
		// e.g. this is an ExprName and it its "parent" expression is not a namespace
		// e.g. it does not exist in the namespace -> create a member out of it. (happens 
		// e.g. for expr->varname = 5 etc.. so this is the expr name)
		if (parent!=null) {
			// An unresolved dotted name whose parent compiles becomes a member access on that
			// parent.
			Expr p = parent.compile(env);
			if (p!=null) {
				Expr res = new ExprFuncMember(p,name);
				//compile it for class finding! (runtime env has nothing)
				return res.compile(env);
			}
		}
		// Still unresolved: kept as a name and looked up at runtime, which throws if it is missing
		// there too.
		return this;
	}

	@Override
	public LValue evaluateLValue(CalcEnv env) throws CalcException {
		Expr e = env.lookup(this);		
		if (e != null) return e.evaluateLValue(env);
		throw new CalcException(this,"Cannot find "+this+" in Calc Environment!");
	}

	@Override
	public Object evaluate(CalcEnv env) throws CalcException {
		Expr e = env.lookup(this);		
		if (e != null) return e.evaluate(env);
		throw new CalcException(this,"Cannot find "+this+" in Calc Environment!");

	}
	
	@Override
	public String toString() {
		return "Name[" + getFullName() + "]";
	}

}

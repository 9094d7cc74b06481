/*
 * Declares one or more variables of a single type, with optional initializers. Compilation fixes
 * each variable's class and total array dimension. It reserves a slot either in the current
 * compile frame or, for static variables, in the environment's static store, where an existing
 * variable is reused if its class and dimension match. Execution evaluates each initializer, with
 * null when there is none, looks up the reserved slot, and assigns the value through LValue.set.
 */
package com.welrator.calc;

import java.util.Iterator;
import java.util.Vector;

public class StmtVarDecl extends Stmt {
	/**
	 * Declared type; after compileStmt it holds the compiled ExprType, whose type field is the
	 * resolved class.
	 */
	ExprType type;
	Vector<VarDecl> vars;
	/**
	 * Static variables go to env's static store instead of the current stack frame.
	 */
	boolean isStatic = false;
	public StmtVarDecl(ExprType type, Vector<VarDecl> vars) {
		this.type = type;
		this.vars = vars;
		this.setSourcePos(type);
	}
	/**
	 * Must be called before compileStmt, because compilation picks the storage kind from this
	 * flag.
	 */
	protected void setStatic(boolean isStatic) { this.isStatic = isStatic; }
	
	public Stmt compileStmt(CompEnv env) throws CompileException {
		/* NOTE: an already declared static variable is re-used if type and dimension match */
		type = (ExprType)type.compile(env);
		Iterator<VarDecl> iter = vars.iterator();
		while(iter.hasNext()) {
			VarDecl varDecl = iter.next();
			// Initializers are compiled before the variable is declared, so a name used in its own
			// initializer is looked up without the new declaration.
			if (varDecl.initializer != null) varDecl.initializer = varDecl.initializer.compile(env);
			
			Class clazz = type.type;
			// Array dimensions on the type add to any on the name: type int[] with dimension 1 and
			// a name with dimension 1 give 2.
			if (type.isArrayType()) varDecl.dimension += ((ExprArrayType)type).dimension;
			varDecl.compiledClass = clazz;
			
			if (isStatic) {
  		
				Expr var = env.staticLookup(varDecl.name);
				// An existing static variable is reused only if it matches. A null class must
				// match a null value class, and both the class and the dimension are checked.
				if (var != null) {
					if (var instanceof VariableSlot) {
						VariableSlot vars = (VariableSlot)var;
						if (clazz != null) {
							if (!clazz.equals(vars.getValueClass())) 
							  throw new CompileException(this, "Redefinition of Static Variable '"+varDecl.name+"' with different type!");
						} else {
							if (vars.getValueClass() != null)
								throw new CompileException(this, "Redefinition of Static Variable '"+varDecl.name+"' with different type!");
						}						  
					  if (varDecl.dimension != vars.getDimension())
					  	throw new CompileException(this, "Redefinition of Static Variable '"+varDecl.name+"' with different dimension!");
			  	}
				} else {
					// First declaration of this static name creates its storage.
					env.declareStaticVar(varDecl.name, clazz, varDecl.dimension);
				}
			} else {
				StackFrame sf = env.peekCompFrame();
				// Only the innermost compile frame is checked, so redeclaring a name in the same
				// block fails while shadowing an outer one is allowed.
				if (sf.isVarDeclaredInFrame(varDecl.name))
					throw new CompileException(this, "Variable '"+varDecl.name+"' is already defined!");
				sf.declareVar(varDecl.name, clazz, varDecl.dimension);
			}
		}
		return this;
	}
	
  public ExecResult execute(CalcEnv env) throws CalcException {
  	Iterator<VarDecl> iter = vars.iterator();
  	while(iter.hasNext()) {
  		VarDecl varDecl = iter.next();
  		
  		Object init = null;
  		// Without an initializer the variable is set to null on every run, including for a reused
  		// static.
  		if (varDecl.initializer!=null) init = varDecl.initializer.evaluate(env);
  		LValue var = null;
			if (isStatic) {
  			// Assumes the static entry is an LValue, as a VariableSlot declared at compile time
  			// is.
  			var = (LValue) env.staticLookup(varDecl.name);
			} else {
				// Finds the slot StmtBlock's pushed frame got at compile time, searching parent
				// frames if needed.
				var = env.peekFrame().getVar(varDecl.name);
  		}
  		
  		if (var == null) throw new CalcException(this, "Try to use undefined variable '"+varDecl.name+"' "+this.toString());
  		// Assignment goes through LValue.set, so any type handling is left to the slot.
  		var.set(env, init);
  	}        	
  	return ExecResult.NONE;
  }

	public String toString() {
  	StringBuilder sb = new StringBuilder("VarDecl[type=");
  	sb.append(type.toString());
  	if (isStatic) sb.append(",STATIC");
  	sb.append(",{");
  	Iterator<VarDecl> iter = vars.iterator();
  	while(iter.hasNext()) {
  		VarDecl varDecl = iter.next();
  		sb.append(varDecl.toString());
  		if (iter.hasNext()) sb.append(","); 		
  	}
  	sb.append("}]");
  	return sb.toString();
	}
  
}

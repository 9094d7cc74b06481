/*
 * Runs a braced sequence of statements in its own scope. Compiling pushes a compile frame, so
 * declarations inside the block land there; empty children are dropped, and the frame is kept only
 * if something was declared in it. On each run, that same frame object is attached under the
 * current runtime frame and pushed, so variable lookups find the slots declared during
 * compilation. Execution stops at the first child whose result is not NONE, which lets break,
 * continue and return leave the block.
 */
package com.welrator.calc;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

/** Calculator StatementBlock implementation class */
public class StmtBlock extends Stmt {
  /* {statements} */
  Vector<Stmt> statements;
  public StmtBlock(Vector<Stmt> statements) {
    this.statements = statements;
  }
  
  /**
   * Frame built at compile time and reused on every run; null means the block declared nothing and
   * needs no frame.
   */
  private transient StackFrame compStackFrame = null;
  public Stmt compileStmt(CompEnv env) throws CompileException {
  	try {
  		this.compStackFrame = env.pushCompFrame(true);
	    ListIterator<Stmt> iter = statements.listIterator();
	    while(iter.hasNext()) {
	    	Stmt compiledStmt = iter.next().compileStmt(env);
	    	// Removing an entry through the iterator keeps the loop safe while the Vector is being
	    	// changed.
	    	if (compiledStmt==null || compiledStmt == StmtEmpty.EMPTY) iter.remove();
	    	else iter.set(compiledStmt);
	    }
	    if (!statements.isEmpty()) return this;
	    // A block left with no statements compiles to the shared empty statement.
	    return StmtEmpty.EMPTY;
  	} finally {  	
  		env.popCompFrame();
  		// The frame is popped in finally even when compiling throws. It is then dropped if it
  		// holds no slots, so execute skips pushing it.
  		if (this.compStackFrame.getSlotsCount() <= 0) this.compStackFrame = null;
  	}
  }
  
	public ExecResult execute(CalcEnv env) throws CalcException {
	  try {
		  if (this.compStackFrame!=null) {
		  	StackFrame cur = env.peekFrame();
		  	// Relinking on each run makes the parent whatever frame is current at that moment, not
		  	// the one current at compile time.
		  	this.compStackFrame.attachParent(cur);
		    env.pushFrame(this.compStackFrame);
		  }
		  
	  	java.util.Iterator<Stmt> iter = this.statements.iterator();
	  	while(iter.hasNext()) {
	  		ExecResult result = iter.next().execute(env);
	  		// For example, a StmtBreak result skips the remaining statements and is passed up to
	  		// the enclosing loop.
	  		if (!result.isNone()) return result;
	  	}
	  	return ExecResult.NONE;
	  } finally {
	    // Pops only when execute pushed a frame, mirroring the test at the start.
	    if (this.compStackFrame != null) env.popFrame();
	  }
  }

	public String toString() {
	  StringBuilder sb = new StringBuilder("Block[");
    Iterator<Stmt> iter = statements.iterator();
    while(iter.hasNext()) {
    	sb.append("\n");
     	sb.append(iter.next().toString());
      sb.append(";");
    }
    sb.append(" ]");
    return sb.toString();
  }
}

/*
 * Runs a while loop over a condition expression and a body statement: compileStmt replaces both
 * with their compiled forms, and execute re-evaluates the condition before each pass, stopping on
 * false or on a break result and passing a return result straight up.
 */
package com.welrator.calc;

public class StmtWhile extends Stmt {

    protected Expr expression;
    protected Stmt stmt;

    public StmtWhile( Expr expression, Stmt stmt ) {
        this.expression = expression;
        this.stmt = stmt;
    }

    public Stmt compileStmt( CompEnv env ) throws CompileException {
        this.expression = this.expression.compile( env );
        this.stmt = this.stmt.compileStmt( env );

        return this;
    }

    public ExecResult execute( CalcEnv env ) throws CalcException {
        boolean loop;
        // Although shaped as do/while, the condition is tested before the body, because loop is
        // set from the condition first; a condition false at the start runs the body zero times.
        do
        {
            final Object cond = this.expression.evaluate( env );
            final Boolean b = env.castToBoolean( cond );
            // A null from castToBoolean means the value could not be turned into a boolean, so the
            // loop fails here instead of treating it as false.
            if( b == null ) {
                throw new CalcException( this, "Cond Result " + cond + " cannot be cast to boolean!" );
            }
            loop = b.booleanValue();

            if( loop )
            {
                final ExecResult result = this.stmt.execute( env );
                if( result.isBreak() ) {
                    loop = false;
                }
                else if( result.isReturn() ) {
                    return result;
                }
            }

        } while( loop );

        // Both normal exit and break end with ExecResult.NONE, so a break is consumed by this loop
        // and does not reach the enclosing statement.
        return ExecResult.NONE;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder( "While[" );

        sb.append( expression );

        sb.append( "," );
        sb.append( stmt );

        sb.append( "]" );

        return sb.toString();
    }
}

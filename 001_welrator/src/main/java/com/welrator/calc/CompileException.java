package com.welrator.calc;

/**
 * Exception that is raised when a compile-time error occurs.
 */
public class CompileException extends CalcExceptionBase {

	/**
	 * Constructor for CompileException.
	 * @param expr Expr that caused the CompileException
	 * @param message custom message
	 */
	public CompileException(Expr expr, String message) {
		super(expr, message);
	}
	/**
	 * Constructor for CompileException.
	 * @param expr Expr that caused the CompileException
	 * @param message custom message
	 * @param root caused Throwable
	 */
	public CompileException(Expr expr, String message, Throwable root) {
		super(expr,message,root);
	}

	/**
	 * Describe Error for Compile-Exception.
	 */
	@Override
	public String describeError() {
		StringBuilder sb = new StringBuilder( "Compiler: " );
		sb.append( super.getMessage() );
		// Only a positive line number gets a position; line 0 or less prints only the message.
		if (getSourceLine()>0) {
			sb.append( " at line ");
			sb.append( getSourceLine());
			sb.append( ", column ");
			sb.append( getSourceCol());
			String line = this.getSourceLineStr();
			if (line!=null) {
				sb.append( "\n" );
				// The source line is echoed with its number as a prefix, e.g. "3:x = y +".
				sb.append( getSourceLine() );
				sb.append( ':' );
				sb.append( line );
			}
		}
		return sb.toString();
	}

}

/*
 * Builds a readable message that adds the line, column and source text when the line is known, and
 * appends the description of each chained calc exception cause in turn.
 */
package com.welrator.calc;

/**
 * Calc evaluation exception.
 *
 */
public class CalcException extends CalcExceptionBase {

	public CalcException(Expr expr, String message) {
		super(expr, message);
	}

	public CalcException(Expr expr, String message, Throwable cause) {
		super(expr, message, cause);
	}

	public String describeError() {
		StringBuilder sb = new StringBuilder("Evaluator: ");
		sb.append(super.getMessage());
		if (getSourceLine() > 0) {
			sb.append(" at line ");
			sb.append(getSourceLine());
			sb.append(", column ");
			sb.append(getSourceCol());

            String line = getSourceLineStr();
            if (line != null) {
                sb.append("\n");
                sb.append(getSourceLine());
                sb.append(':');
                sb.append(line);
            }
		}
		
		// Recursion follows the cause chain only while each cause is a calc exception.
		if (getCause() instanceof CalcExceptionBase) {
			sb.append("\nCaused By ");
			sb.append(((CalcExceptionBase)getCause()).describeError());
		}
		
		return sb.toString();
	}
	
}

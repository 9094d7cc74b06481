package com.welrator.calc;

/**
 * Calc exception base, keeps reference to failing expression.
 *
 */
public abstract class CalcExceptionBase extends Exception {
	
	protected Expr expr;
	/**
	 * -1 means no known position until set from an expression or by the compiler.
	 */
	protected int sourceLine = -1, sourceCol = -1;
    protected String sourceLineStr = null;

	public CalcExceptionBase(Expr expr, String message) {
		super(message);
		this.expr = expr;
		// With a null expression, the position stays -1 unless set later.
		if (expr != null) {
			setSourceLine(expr.getSourceLine());
			setSourceCol(expr.getSourceCol());
		}
	}
	
	public CalcExceptionBase(Expr expr, String message, Throwable cause) {
		super(message, cause);
		this.expr = expr;
		if (expr != null) {
			setSourceLine(expr.getSourceLine());
			setSourceCol(expr.getSourceCol());
		}
	}

	public Expr getFailExpr() {
		return expr;
	}

	public int getSourceLine() {
		return sourceLine;
	}

	/**
	 * @param sourceLine the sourceLine to set
	 */
	protected void setSourceLine(int sourceLine) {
		this.sourceLine = sourceLine;
	}

	/**
	 * @return the sourceCol
	 */
	public int getSourceCol() {
		return sourceCol;
	}

	/**
	 * @param sourceCol the sourceCol to set
	 */
	protected void setSourceCol(int sourceCol) {
		this.sourceCol = sourceCol;
	}

    /**
	 * @return the source line text
	 */
	public String getSourceLineStr() {
		return sourceLineStr;
	}

	/**
	 * @param sourceLineStr the source line text
     */
	protected void setSourceLineStr(String sourceLineStr) {
		this.sourceLineStr = sourceLineStr;
	}
	
	public abstract String describeError();

}

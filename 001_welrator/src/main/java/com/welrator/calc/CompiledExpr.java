package com.welrator.calc;

import com.welrator.tp.comp.Logger;

/**
* This object contains or manages the information which is nessessary to
* execute the precompiled expression.
*/
public class CompiledExpr {
	protected static final Logger     log     = Logger.getLogger( CompiledExpr.class );

	private Expr compiledExpr;
	private String source          = null;
	private int    deltaLines      = 0;
	private int    deltaPosFirstLine = 0;

	protected CompiledExpr( Expr compiledExpr ) {
		this.compiledExpr = compiledExpr;
	}

	/**
	 * Evaluates the code and returns the result.
	*/
	public Object eval( CalcEnv env ) throws CalcException {
		try {
			return compiledExpr.evaluate( env );
		} catch (CalcException ce) {
			if (ce.getSourceLine()>0) {
				// Only errors in the first line are shifted by the template offset, because the
				// embedded code starts mid-line there; later lines start at column 1.
				if (ce.getSourceLine()==1) { // the offset of the template is affecting column in first line
					ce.setSourceCol( ce.getSourceCol() + deltaPosFirstLine );
				}
				// The line is shifted before getSourceLine runs, so the text is taken from the
				// shifted line number.
				ce.setSourceLine( ce.getSourceLine() + deltaLines );
				ce.setSourceLineStr( Calc.getSourceLine( source, ce.getSourceLine() ));
			}
			throw ce;
		} catch( Throwable th ) {
			log.error( "Unhandled eval() exception: "+th.getMessage(), th );
			throw new CalcException( compiledExpr, "Unhandled eval() exception: "+th.getMessage() );
		}
	}

	// for debugging and error-messages:
	public String getSource() {
		return this.source;
	}
	protected void setSource( String source ) {
		this.source = source;
	}

	@Override
	public String toString() {
		return "CompiledExpr["+compiledExpr+"]";
	}

	/**
	 * Get the line-count, this compiled code is offset to source-part.
	 * Used internally to recalculate source-lines in error-messages for
	 * code included to other code, since lineoffset is changed by the
	 * amount of the parent-skripts sourcecode-lines.
	 * @return line-offset.
	 */
	protected int getDeltaLines() {
		return deltaLines;
	}

	/**
	 * Set the line-count, this compiled code is offset to source-part.
	 * Used internally to recalculate source-lines in error-messages for
	 * code included to other code, since lineoffset is changed by the
	 * amount of the parent-skripts sourcecode-lines.
	 * @param deltaLines the line-offset to the (included) source
	 */
	protected void setDeltaLines(int deltaLines) {
		this.deltaLines = deltaLines;
	}

	protected int getDeltaPosFirstLine() {
		return deltaPosFirstLine;
	}

	protected void setDeltaPosFirstLine(int deltaPosFirstLine) {
		this.deltaPosFirstLine = deltaPosFirstLine;
	}

}

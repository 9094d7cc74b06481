/*
 * Turns source text into a CompiledExpr by parsing it with a shared parser and then compiling the
 * parsed tree against the given environment. A null or blank source yields null. Text starting
 * with "=" is parsed as a single expression, text starting with "{" as a block, and anything else
 * is first wrapped in a block. The line and column shifts caused by that rewriting are taken back
 * out of error positions and stored on the result. The method is synchronized because every call
 * reinitializes the one static parser.
 */
package com.welrator.calc;

import com.welrator.tp.comp.Logger;

import java.io.Reader;
import java.io.StringReader;

/**
 * The smallest and purest part of the Calc engine.
 *
 */
public class Calc {

	protected static final Logger log = Logger.getLogger(Calc.class);

    /**
     * Created on the first compile and then reused through ReInit, so two parses must never
     * overlap.
     */
    protected static CalcParser parser = null;

    public static synchronized CompiledExpr compile(CompEnv env, String exprSource) throws CompileException {

        String expr;
        int deltaLines, deltaPosFirstLine;
        boolean isExpression = false;

        if (exprSource == null) return null;
        expr = exprSource.trim();

        // Nothing to compile if the expression is empty
        if (expr.length() == 0) return null;

        if (parser == null) parser = new CalcParser((Reader) null);

        // Parse
        deltaLines = 0;
        deltaPosFirstLine = 0;
        if (expr.startsWith("=")) {
            expr = expr.substring(1);
            isExpression = true;
            deltaPosFirstLine = 1;
        } else if (!expr.startsWith("{")) {
            expr = "{\n" + expr + ";\n}";
            deltaLines = -1;
        }
        StringReader r = new StringReader(expr);
        parser.ReInit(r);
        Expr e = null;
        try {
            if (isExpression) e = parser.VariableInitializer();
            else e = parser.Block();
        } catch (ParseException pe) {
            CompileException ce = new CompileException(null, "Syntax error: " + pe.getMessage());
            if (pe.currentToken != null) {
                ce.setSourceLine(pe.currentToken.beginLine + deltaLines);
                // Only the first line can be shifted by the stripped "=", so other lines keep the
                // parser's column.
                if (pe.currentToken.beginLine == 1) {
                    ce.setSourceCol(pe.currentToken.beginColumn + deltaPosFirstLine);
                } else {
                    ce.setSourceCol(pe.currentToken.beginColumn);
                }
                ce.setSourceLineStr(getSourceLine(exprSource, ce.getSourceLine()));
            }
            throw ce;
        } catch (Throwable th) {
            log.error("Strange Parse Exception: " + th.getMessage(), th);
            throw new CompileException(null, th.getMessage());
        }

        // Compile
        Expr compExpr = null;
        try {
            compExpr = e.compile(env);
        } catch (CompileException ce) {
            // The column check uses the parser's line numbering, so it must run before the line is
            // shifted back.
            if (ce.getSourceLine() > 0) {
                if (ce.getSourceLine() == 1) ce.setSourceCol(ce.getSourceCol() + deltaPosFirstLine);
                ce.setSourceLine(ce.getSourceLine() + deltaLines);
                ce.setSourceLineStr(getSourceLine(exprSource, ce.getSourceLine()));
            }
            throw ce;
        } catch (Throwable th) {
            log.error("Strange Compilation Exception: " + th.getMessage(), th);
            throw new CompileException(e, th.getMessage());
        }

		CompiledExpr result = new CompiledExpr(compExpr);
		result.setSource(exprSource);
		result.setDeltaLines(deltaLines);
		result.setDeltaPosFirstLine(deltaPosFirstLine);
		return result;
	}

    protected static String getSourceLine(String source, int line) {
        int pos;
        StringBuilder res;

        if (source == null) return "<NO-SOURCE>";
        if (line <= 0) return "<BOF>";

        pos = 0;
        while (line > 1 && pos < source.length()) {
            char ch = source.charAt(pos++);
            if (ch == '\n') line--;
        }

        if (line > 1) return "<EOF>";

        res = new StringBuilder();
        while (pos < source.length()) {
            char ch = source.charAt(pos++);
            if (ch == '\n') break;
            res.append(ch);
        }

        return res.toString();
    }

}

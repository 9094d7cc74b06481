package com.welrator.eib;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.FunctionFactory;
import com.welrator.calc.StackFrame;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * SerialCommReceiver class for RX commands.
 * Attached variable is used to exchange data.
 */
public class SerialCommReceiver extends SerialCommIO {

    /** The packet matcher. */
    protected String packetMatcher = null;

    /** The header expression. */
    protected String headerExpression = null;

    /** The result expression. */
    protected String resultExpression = null;

    public SerialCommReceiver(String name, String descr) {
	super(name, descr);
	// postInit runs again here after the superclass constructor has already called it.
	postInit();
    }

    /**
     * Instantiates a new SerialCommReceiver.
     *
     * @param expReceiver the exp receiver
     */
    public SerialCommReceiver(SerialCommExpReceiver expReceiver) {
	super(expReceiver.name, expReceiver.descr);
	// Setters are used rather than fields so each one resets its compiled cache.
	setRtLogLevel(expReceiver.rtLogLevel);
	setRtLogFormatter(expReceiver.rtLogFormatter);
	setPacketMatcher(expReceiver.packetMatcher);
	setHeaderExpression(expReceiver.headerExpression);
	setResultExpression(expReceiver.resultExpression);
	postInit();
    }

    // ************************************************************************
    // IMPL EibObj
    // ************************************************************************

    /* (non-Javadoc)
     * @see com.welrator.eib.SerialCommIO#getDisplayName()
     */
    public String getDisplayName() {
	return "Inp[ '" + getName() + "' ]";
    }

    // ************************************************************************
    // EXPORT/IMPORT
    // ************************************************************************

    /**
     * Gets the exp receiver.
     *
     * @return the exp receiver
     */
    protected SerialCommExpReceiver getExpReceiver() {
	return new SerialCommExpReceiver(this);
    }

    // ************************************************************************
    // Packet Matcher
    // ************************************************************************

    /**
     * Gets the packet matcher.
     * 
     * @return the packet matcher
     */
    public String getPacketMatcher() {
	return packetMatcher;
    }

    /**
     * Sets the packet matcher.
     * 
     * @param packetMatcher the new packet matcher
     */
    public void setPacketMatcher(String packetMatcher) {
	// A blank matcher is stored as null, so getPattern treats it as no matcher.
	if (packetMatcher != null && packetMatcher.trim().length() == 0) {
	    this.packetMatcher = null;
	} else {
	    this.packetMatcher = packetMatcher;
	}
	// Clears the cached pattern and error flag so the next getPattern compiles the new text.
	patternError = false;
	pattern = null;
    }

    /**
     * Gets the result expression.
     * 
     * @return the result expression
     */
    public String getResultExpression() {
	return resultExpression;
    }

    /**
     * Sets the result expression.
     * 
     * @param expr the new result expression
     */
    public void setResultExpression(String expr) {
	// Clears the compiled form and error flag so the new text is compiled on next use.
	compResultExpression = null;
	compResultExpressionError = false;
	resultExpression = expr;
    }

    /**
     * Gets the header expression.
     * 
     * @return the header expression
     */
    public String getHeaderExpression() {
	return headerExpression;
    }

    /**
     * Sets the header expression.
     * 
     * @param expr the new header expression
     */
    public void setHeaderExpression(String expr) {
	// Clears the compiled form and error flag so the new text is compiled on next use.
	compHeaderExpression = null;
	compHeaderExpressionError = false;
	headerExpression = expr;
    }

    // ************************************************************************
    // IMPL EibVirtualConverter
    // ************************************************************************

    /* (non-Javadoc)
     * @see com.welrator.eib.SerialCommIO#isDataValid(java.lang.Object)
     */
    public boolean isDataValid(Object data) {
	// Receivers accept any value, unlike the Boolean-only base IO.
	return true;
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.SerialCommIO#convertData(java.lang.Object)
     */
    public Object convertData(Object data) {
	return data;
    }

    // ************************************************************************
    // Pattern handling
    // ************************************************************************

    /** The pattern. */
    private transient Pattern pattern = null;

    /** The pattern error. */
    private transient boolean patternError = false;

    /**
     * Gets the pattern.
     * 
     * @return the pattern
     */
    protected Pattern getPattern() {
	// A syntax error is remembered, so a bad regex is compiled and reported only once until the
	// matcher changes.
	if (pattern == null) {
	    if (patternError || getPacketMatcher() == null)
		return null;
	    try {
		pattern = Pattern.compile(getPacketMatcher());
	    } catch (PatternSyntaxException pse) {
		pse.printStackTrace();
		patternError = true;
	    }
	}
	return pattern;
    }

    /**
     * On receive.
     * 
     * @param result the result
     * @param packet the packet
     */
    protected void onReceive(MatchResult result, byte packet[]) {
	// Compile expression
	CompiledExpr e = compileResultExpr();
	// With no result expression, or one that failed to compile, the packet is ignored.
	if (e == null)
	    return;
	// Prepare environment
	CalcEnv env = new CalcEnv();
	// Names resolve against the static namespace, the utility functions, the project and the local
	// namespace.
	env.setStaticNamespace(getStaticNamespace());
	env.addNamespace(FunctionFactory.getUtilsNs());
	env.addNamespace(getProject());
	env.addNamespace(getNamespace());
	// Push stack frame
	StackFrame f = env.pushFrame();
	// argv[0] holds the whole match and argv[i] holds group i, so argc is groupCount + 1; for
	// example, two groups give argc 3.
	f.declareVar("argc", Integer.class, new Integer(result.groupCount() + 1));
	String[] argv = new String[result.groupCount() + 1];
	for (int i = 0; i < argv.length; i++)
	    argv[i] = result.group(i);
	f.declareVar("argv", String.class, argv);
	f.declareVar("packet", Byte.class, packet);
	Object res = null;
	// Evaluate
	try {
	    res = e.eval(env);
	} catch (CalcException ce) {
	    log.error(getDisplayName() + ".resultExpr: " + ce.describeError(), ce);
	    if (getProject() != null && getSerialComm().getRtLogLevel() != 0)
		getProject().rtLog(
		getSerialComm().getRtLogLevel(),
		new RtLogSrcHelper(getRtLogSrcName() + ".resultExpr"),
		null,
		ce.describeError());
	    return;
	}
	// Process result
	if (res != null) {
	    Variable var = getVariable();
	    if (var != null)
		var.set(res);
	}
    }

    /**
     * Calc packet length.
     * 
     * @param result the result
     * @return the packet length, or -1 on error
     */
    protected int calcPacketLength(MatchResult result) {
	// Compile expression
	CompiledExpr e = compileHeaderExpr();
	// With no header expression, the packet length is the length of the match, for example start 4
	// and end 10 give 6.
	if (e == null)
	    return result.end() - result.start();
	// Prepare environment
	CalcEnv env = new CalcEnv();
	env.setStaticNamespace(getStaticNamespace());
	env.addNamespace(FunctionFactory.getUtilsNs());
	env.addNamespace(getProject());
	env.addNamespace(getNamespace());
	// Push stack frame
	StackFrame f = env.pushFrame();
	// The header expression gets argc and argv but no packet bytes.
	f.declareVar("argc", Integer.class, new Integer(result.groupCount() + 1));
	String[] argv = new String[result.groupCount() + 1];
	for (int i = 0; i < argv.length; i++)
	    argv[i] = result.group(i);
	f.declareVar("argv", String.class, argv);
	Object res = null;
	// Evaluate
	try {
	    res = e.eval(env);
	} catch (CalcException ce) {
	    log.error(getDisplayName() + ".headerExpr: " + ce.describeError(), ce);
	    if (getProject() != null && getSerialComm().getRtLogLevel() != 0)
		getProject().rtLog(
		getSerialComm().getRtLogLevel(),
		new RtLogSrcHelper(getRtLogSrcName() + ".headerExpr"),
		null,
		ce.describeError());
	    // -1 signals that the length could not be determined.
	    return -1;
	}
	// Non-numeric results give -1; a fractional number is cut to an int.
	Integer ires = convertToInteger(res);
	if (ires != null)
	    return ires.intValue();
	return -1;
    }

    // ************************************************************************
    // EXPRESSION HANDLING
    // ************************************************************************

    /** The compiled result expression. */
    private transient CompiledExpr compResultExpression = null;
	
	/** The result expression compile error flag. */
	private transient boolean compResultExpressionError = false;

    /**
     * Compile resultExpr.
     * 
     * @return the compiled expr
     */
    protected CompiledExpr compileResultExpr() {
	if (compResultExpression == null) {
			// The error flag stops repeated compile attempts and repeated logging until the
			// expression is set again.
			if (compResultExpressionError) {
				return null;
			}
	    // A null expression is also marked as an error, so later calls return at once.
	    if (resultExpression == null) {
				compResultExpressionError = true;
				return null;
			}
	    CompEnv env = new CompEnv();
	    env.setStaticNamespace(getStaticNamespace());
	    try {
		compResultExpression = Calc.compile(env, resultExpression);
	    } catch (CompileException ce) {
		log.error(getDisplayName() + ".resultExpr: " + ce.describeError(), ce);
				compResultExpressionError = true;
		compResultExpression = null;
		if (getProject() != null && getSerialComm().getRtLogLevel() != 0)
		    getProject().rtLog(
		    getSerialComm().getRtLogLevel(),
		    new RtLogSrcHelper(getRtLogSrcName() + ".resultExpr"),
		    null,
		    ce.describeError());
		return null;
	    }
	    if (log.isDebugEnabled()) {
		log.debug("Compiled Result Expr=" + compResultExpression);
	    }
	}
	return compResultExpression;
    }

    /** The compHeaderExpression. */
    private transient CompiledExpr compHeaderExpression = null;
    
    /** The compHeaderError. */
    private transient boolean compHeaderExpressionError = false;

    /**
     * Compile headerExpr.
     * 
     * @return the compiled expr
     */
    protected CompiledExpr compileHeaderExpr() {
		if (compHeaderExpression == null) {
			if (compHeaderExpressionError) return null;
			if (headerExpression == null) {
				compHeaderExpressionError = true;
				return null;
			}
			CompEnv env = new CompEnv();
			env.setStaticNamespace(getStaticNamespace());
			try {
				compHeaderExpression = Calc.compile(env, headerExpression);
			} catch (CompileException ce) {
				log.error(getDisplayName() + ".headerExpr: " + ce.describeError(), ce);
				compHeaderExpressionError = true;
				compHeaderExpression = null;
				if (getProject() != null && getSerialComm().getRtLogLevel() != 0)
				getProject().rtLog(
				getSerialComm().getRtLogLevel(),
				new RtLogSrcHelper(getRtLogSrcName() + ".headerExpr"),
				null,
				ce.describeError());
				return null;
			}
			if (log.isDebugEnabled()) {
			log.debug("Compiled Header Expr=" + compHeaderExpression);
			}
		}
		return compHeaderExpression;
    }

    // ************************************************************************
    // HELPER FUNCTIONS
    // ************************************************************************

    /**
     * Convert to integer.
     * 
     * @param o the o
     * @return the integer
     */
    private Integer convertToInteger(Object o) {
	if (o == null) {
	    return null;
	} else if (o instanceof Number) {
	    // Numbers are cut to int by intValue, for example 7.9 gives 7.
	    return new Integer(((Number) o).intValue());
	} else if (o instanceof Character) {
	    // A Character gives its UTF-16 code value.
	    return new Integer(((Character) o).charValue());
	} else {
	    return null;
	}
    }
}

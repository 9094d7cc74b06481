package com.welrator.eib;

import com.welrator.calc.SimpleNamespace;

/**
 * SerialCommIO is Bi-directional IO for SerialComm commands.
 * Attached variable is used to exchange data.
 */
public class SerialCommIO extends EibObj implements CtrlIface, EibVirtualConverter, RtLogSrc {

    /** The name. */
    protected String name;

    /** The descr. */
    protected String descr;

    /** The variable. */
    protected ObjId variableId = null;

    /** The rt log level. */
    protected int rtLogLevel = 0;

	/** The rt log formatter. */
	protected String rtLogFormatter = null;

    // ************************************************************************
    /**
     * Instantiates a new SerialCommIO.
     *
     * @param id the id
     * @param name the name
     * @param descr the descr
     */
    public SerialCommIO(int id, String name, String descr) {
	// Uses the given id, which is needed when an object must keep a known identity.
	super(new ObjId(id));
	this.name = name;
	this.descr = descr;
	postInit();
    }

    /**
     * Instantiates a new SerialCommIO.
     *
     * @param name the name
     * @param descr the descr
     */
    public SerialCommIO(String name, String descr) {
	// Generates a new id for a newly created object.
	super(ObjId.genId());
	this.name = name;
	this.descr = descr;
	postInit();
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.EibObj#getContainers()
     */
    protected EibContainer[] getContainers() {
	return null;
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.EibObj#attach(com.welrator.eib.EibObj)
     */
    protected void attach(EibObj parent) {
	super.attach(parent);
	// The variable can only be created once a parent gives access to a namespace, so this runs
	// after super.attach.
	checkAndCreateVariable();
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.EibObj#detach()
     */
    protected void detach() {
	super.detach();
    }

    /// ************************************************************************
    // Internal working with variable
    // ************************************************************************

    protected void checkAndCreateVariable() {
	// With no parent SerialComm there is no namespace yet; creation is retried on the next attach.
	Namespace ns = getNamespace();
	if (ns == null)
	    return;
	if (variableId != null) {
	    Variable var = ns.getVariable(variableId);
	    // The variable already exists, so this object is only bound again as its data processor.
	    if (var != null) {
		var.setDataProcessor(this);
		return;
	    } else {
		log.fatal("BUG! Corrensponding Variable is deleted!!! Try to create new one!");
		variableId = null;
	    }
	}
	// Spaces become underscores and a counter is appended until the name is free, e.g. "Door open"
	// gives "Door_open", then "Door_open1", "Door_open2" and so on.
	String varName = getName().trim().replace(' ', '_');
	String varFreeName = varName;
	int x = 1;
	while (ns.getVariable(varFreeName) != null) {
	    varFreeName = varName + Integer.toString(x++);
	}
	Variable var = new Variable(varFreeName, "SerialCommIO-Variable for " + getName());
	var.setRtLogLevel(getRtLogLevel());
	var.setRtLogFormatter(getRtLogFormatter());
	// If the add fails, variableId stays null and no variable is bound.
	try {
	    ns.addVariable(var);
	    var.setDataProcessor(this);
	} catch (EibDuplicateNameException e) {
	    log.fatal("Unable to create variable! " + var, e);
	    return;
	}
	variableId = var.getId();
    }

    /**
     * Removes the variable this IO created; the id is cleared even when the namespace or variable
     * is already gone.
     */
    protected void onRemove() {
	if (variableId != null) {
	    Namespace ns = getNamespace();
	    if (ns != null) {
		Variable var = ns.getVariable(variableId);
		if (var != null) {
		    ns.removeVariable(var);
		}
	    }
	    variableId = null;
	}
    }

    // ************************************************************************
    // Work with name and description
    // ************************************************************************

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
	return name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
	this.name = name;
	// The variable is renamed with the same free-name search, but hitting the variable itself
	// stops the loop.
	Namespace ns = getNamespace();
	Variable var = getVariable();
	if (var != null && ns != null) {
	    String varName = name.trim().replace(' ', '_');
	    String varFreeName = varName;
	    int x = 1;
	    Variable foundVar = null;
	    while ((foundVar = ns.getVariable(varFreeName)) != null && foundVar != var) {
		varFreeName = varName + Integer.toString(x++);
	    }
	    // foundVar is null only when a free name was found; if the current name already belongs to
	    // this variable, it is left unchanged.
	    if (foundVar == null) {
		var.setName(varFreeName);
	    }
	}
	// Code 1 signals a name change; setDescr uses 2.
	notify(1);
    }

    /**
     * Gets the descr.
     *
     * @return the descr
     */
    public String getDescr() {
	return descr;
    }

    /**
     * Sets the descr.
     *
     * @param descr the new descr
     */
    public void setDescr(String descr) {
	this.descr = descr;
	notify(2);
    }

    // ************************************************************************
    // IMPL EibObj
    // ************************************************************************

    /* (non-Javadoc)
     * @see com.welrator.eib.EibObj#getDisplayName()
     */
    public String getDisplayName() {
	return "IO[ '" + getName() + "' ]";
    }

    /**
     * Gets the parent SerialComm.
     *
     * @return the parent SerialComm, or null
     */
    public SerialComm getSerialComm() {
	EibObj p = getParent();
	if (p instanceof SerialComm)
	    return (SerialComm) p;
	return null;
    }

    /**
     * Gets the namespace of the parent SerialComm.
     *
     * @return the namespace, or null
     */
    public Namespace getNamespace() {
	SerialComm rem = getSerialComm();
	if (rem != null)
	    return rem.getNamespace();
	return null;
    }

    /**
     * Gets the static namespace of the parent SerialComm.
     *
     * @return the static namespace, or null
     */
    public SimpleNamespace getStaticNamespace() {
	SerialComm rem = getSerialComm();
	if (rem != null)
	    return rem.getStaticNamespace();
	return null;
    }

    /**
     * Gets the variable.
     *
     * @return the variable
     */
    public Variable getVariable() {
	// Looked up by id on every call, so the result is null once the variable is removed or the IO
	// is detached.
	if (variableId != null) {
	    Namespace ns = getNamespace();
	    if (ns != null) {
		return ns.getVariable(variableId);
	    }
	}
	return null;
    }

    // ************************************************************************
    // IMPL CtrlIface
    // ************************************************************************

    /* (non-Javadoc)
     * @see com.welrator.eib.CtrlIface#onCtrl(long, int, java.lang.Object)
     */
    public void onCtrl(long timeHint, int type, Object data) {
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.CtrlIface#onIdle()
     */
    public boolean onIdle() {
	return false;
    }

    // ************************************************************************
    // IMPL EibVirtualConverter (for Variable)
    // ************************************************************************

    /* (non-Javadoc)
     * @see com.welrator.eib.EibVirtualConverter#isDataValid(java.lang.Object)
     */
    public boolean isDataValid(Object data) {
	// The base IO accepts only Boolean values.
	if (data instanceof Boolean)
	    return true;
	else
	    return false;
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.EibVirtualConverter#convertData(java.lang.Object)
     */
    public Object convertData(Object data) {
	return data;
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.EibVirtualConverter#getDisplayString()
     */
    public String getDisplayString() {
	return getDisplayName();
    }

    // ************************************************************************
    // IMPL RtLogSrc (for RTLog)
    // ************************************************************************

    /* (non-Javadoc)
     * @see com.welrator.eib.RtLogSrc#getRtLogSrcName()
     */
    public String getRtLogSrcName() {
	return getDisplayName();
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.RtLogSrc#getRtLogLevel()
     */
    public int getRtLogLevel() {
	return rtLogLevel;
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.RtLogSrc#setRtLogLevel(int)
     */
    public void setRtLogLevel(int level) {
	// The level is also copied to the variable so both log at the same level.
	rtLogLevel = level;
	Variable var = getVariable();
	if (var != null)
	    var.setRtLogLevel(level);
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.RtLogSrc#getRtLogDetails()
     */
    public int getRtLogDetails() {
	return 0;
    }

    /* (non-Javadoc)
     * @see com.welrator.eib.RtLogSrc#setRtLogDetails(int)
     */
    public void setRtLogDetails(int level) {
    }

	/**
	 * Set the Real Time Log formatter for this object
	 * @param formatter Formatter to use
	 */
	public void setRtLogFormatter(String formatter) {
		rtLogFormatter = formatter;
		Variable var = getVariable();
		if (var != null)
			var.setRtLogFormatter(formatter);
	}

	/** 
	 * Returns the Real Time Log formatter set for this object
	 */
	public String getRtLogFormatter() {
		// When no formatter is set, "$" is returned as the default.
		if (rtLogFormatter == null) {
			return "$";
		} else {
			return rtLogFormatter;
		}
	}
}

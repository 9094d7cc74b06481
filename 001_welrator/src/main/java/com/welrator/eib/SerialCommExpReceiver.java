package com.welrator.eib;

import java.io.Serializable;

/**
 * The Class SerialCommExpReceiver facility to store and load Serial Communication protocols from
 * file.
 */
public class SerialCommExpReceiver implements Serializable {

    /** The name. */
    public String name = null;
    
    /** The descr. */
    public String descr = null;
    
    /** The rt log level. */
    public int rtLogLevel = 0;
	
	/** The Real Time Log formatter to log data */
	public String rtLogFormatter = null;
    
    /** The packet matcher. */
    public String packetMatcher = null;
    
    /** The header expression. */
    public String headerExpression = null;
    
    /** The result expression. */
    public String resultExpression = null;

    /**
     * Instantiates a new serial comm exp receiver.
     */
    public SerialCommExpReceiver() {
    }

    /**
     * Instantiates a new serial comm exp receiver.
     *
     * @param receiver the receiver
     */
    protected SerialCommExpReceiver(SerialCommReceiver receiver) {
	// Copies the receiver's settings field by field; the compiled pattern and expressions are not
	// part of the export.
	super();
	name = receiver.getName();
	descr = receiver.getDescr();
	rtLogLevel = receiver.getRtLogLevel();
	rtLogFormatter = receiver.getRtLogFormatter();
	packetMatcher = receiver.getPacketMatcher();
	headerExpression = receiver.getHeaderExpression();
	resultExpression = receiver.getResultExpression();
    }

}

package com.welrator.eib;

import java.io.Serializable;

/**
 * The Class SerialCommExpTransmitter facility to store and load Serial Communication protocols from
 * file.
 */
public class SerialCommExpTransmitter implements Serializable {

    /** The name. */
    public String name = null;
    
    /** The descr. */
    public String descr = null;
    
    /** The rt log level. */
    public int rtLogLevel = 0;
	
	/** The Real Time Log formatter to log data */
	public String rtLogFormatter = null;
    
    /** The packet expression. */
    public String packetExpression = null;
    
    /** The var type. */
    public VarDef varType = null;
    
    /** The timeout before send. */
    public int timeoutBeforeSend = 0;
    
    /** The timeout after send. */
    public int timeoutAfterSend = 0;

    /**
     * Instantiates a new serial comm exp transmitter.
     */
    public SerialCommExpTransmitter() {
    }

    /**
     * Instantiates a new serial comm exp transmitter.
     *
     * @param transmitter the transmitter
     */
    protected SerialCommExpTransmitter(SerialCommTransmitter transmitter) {
	// The VarDef is kept by reference, so it is written out as part of this transmitter.
	super();
	name = transmitter.getName();
	descr = transmitter.getDescr();
	rtLogLevel = transmitter.getRtLogLevel();
	rtLogFormatter = transmitter.getRtLogFormatter();
	packetExpression = transmitter.getPacketExpression();
	varType = transmitter.getType();
	timeoutBeforeSend = transmitter.getTimeoutBeforeSend();
	timeoutAfterSend = transmitter.getTimeoutAfterSend();
    }

}

/*
 * A service record of type SERIAL for one port, holding its network port, mode, timeout, device
 * and serial parameters. The mode arrives as text and is mapped onto the STATE_ constants. The
 * setters assign values without checking them.
 */
package com.welrator.ser2net;

import com.welrator.discovery.Host;
import com.welrator.discovery.spi.ServiceHelper;
import com.welrator.serial.SerialParams;

public class S2NServiceSERIAL extends ServiceHelper {
	/**
	 * -1 means the mode has not been set or its text was not recognised.
	 */
	public static final int STATE_UNKNOWN = -1;
	public static final int STATE_OFF = 0;
	public static final int STATE_RAW = 1;
	public static final int STATE_RAWLP = 2;
	public static final int STATE_TELNET = 3;
	
	protected int port;
	
	protected int state = STATE_UNKNOWN;
	protected int timeout;
	protected String device = "";
	/**
	 * Null until setSerialParams is called; the getter returns null before then.
	 */
	protected SerialParams serialParams = null;
	
	public S2NServiceSERIAL(Host host, String instanceId, int port) {
		super(host, "SERIAL", instanceId);
		
		setPort(port);
	}
	
	/**
	 * Assigns the inherited name field directly.
	 */
	protected void setName(String name) {
		this.name = name;
	}
	
	protected void setState(String state) {
		// Matching ignores case, so "RAW" and "raw" both give STATE_RAW; any other text, null
		// included, gives STATE_UNKNOWN.
		if ("off".equalsIgnoreCase(state))
			this.state = STATE_OFF;
		else if ("raw".equalsIgnoreCase(state))
			this.state = STATE_RAW;
		else if ("rawlp".equalsIgnoreCase(state))
			this.state = STATE_RAWLP;
		else if ("telnet".equalsIgnoreCase(state))
			this.state = STATE_TELNET;
		else
			this.state = STATE_UNKNOWN;
	}
	
	public int getState() {
		return state;
	}

	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public SerialParams getSerialParams() {
		return serialParams;
	}
	public void setSerialParams(SerialParams serialParams) {
		this.serialParams = serialParams;
	}

	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
}

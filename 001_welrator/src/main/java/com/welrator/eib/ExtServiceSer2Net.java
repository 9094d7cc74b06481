/*
 * Provides one serial channel carried over TCP to a remote ser2net device; the parent device
 * supplies the host, and this service holds the remote port and the serial parameters. Before each
 * TCP connect, the channel opens a control connection to the device, pushes the serial parameters
 * for this port, and releases the control connection. getChannel creates the channel once and
 * reuses it. releaseChannel closes it but keeps it for the next request.
 */
package com.welrator.eib;

import com.welrator.channel.Channel;
import com.welrator.channel.TcpChannel;
import com.welrator.ser2net.S2NServiceSERIAL;
import com.welrator.ser2net.Ser2Net;
import com.welrator.serial.SerialChannel;
import com.welrator.serial.SerialChannelFactory;
import com.welrator.serial.SerialParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ExtServiceSer2Net extends ExtService implements SerialChannelFactory
{
	/**
	 * Used both as the port whose parameters are set over the control connection and as the TCP
	 * port of the data channel.
	 */
	protected int port = 0;
	/**
	 * The baud, flow and other setters write into this object, and the channel reads it back
	 * through the service, so changes take effect on the next connect.
	 */
	protected SerialParams serialParams = new SerialParams();
	
	public ExtServiceSer2Net(int port, String name, String descr)
	{
		super("SERIAL", name, descr);
		this.port = port;
		postInit();
	}
	
	public ExtServiceSer2Net(S2NServiceSERIAL s)
	{
		super("SERIAL", s.getName(), s.getDescription());
		port = s.getPort();
		postInit();
	}
	
	/**
	 * Null when the parent is not an ExtDeviceSer2Net; getChannel turns that into an
	 * UnknownHostException.
	 */
	public InetAddress getAddress()
	{
		EibObj parent = getParent();
		if(parent instanceof ExtDeviceSer2Net)
			return ((ExtDeviceSer2Net)parent).getAddress();
		
		return null;
	}
	
	public int getPort() { return port; } 
	public void setPort(int port) { this.port = port; }
	
	public SerialParams getSerialParams() { return serialParams; } 
	public void setSerialParams(SerialParams serialParams) { this.serialParams = serialParams; }
	
	public int getBaud() { return serialParams.getBaud(); } 
	public void setBaud(int baud) { serialParams.setBaud(baud); }
	
	public int getFlow() { return serialParams.getFlow(); } 
	public void setFlow(int flow) { serialParams.setFlow(flow); }
	
	public int getDatabits() { return serialParams.getDatabits(); } 
	public void setDatabits(int databits) { serialParams.setDatabits(databits); }
	
	public int getStopbits() { return serialParams.getStopbits(); } 
	public void setStopbits(int stopbits) { serialParams.setStopbits(stopbits); }
	
	public int getParity() { return serialParams.getParity(); } 
	public void setParity(int parity) { serialParams.setParity(parity); }
	
	private transient PropertyIface[] properties = null;
	
	@Override
	public synchronized PropertyIface[] getProperties()
	{
		if(properties == null) {
		}
		return properties;
	}	
	
	protected class S2NChannel extends TcpChannel implements SerialChannel
	{
		S2NChannel(SocketAddress address)
		{
			super(address);
		}
		
		/**
		 * Synchronized on the channel, so two concurrent connects cannot both set parameters and
		 * open sockets; an already connected channel returns at once.
		 */
		@Override
		public synchronized void connect() throws IOException,InterruptedException
		{
			if(super.isConnected()) return;
			
			// The control connection goes to the device's own port, not to this service's data
			// port.
			Ser2Net s2n = Ser2Net.getConnection(
				((ExtDeviceSer2Net)ExtServiceSer2Net.this.parent).getAddress(), 
				((ExtDeviceSer2Net)ExtServiceSer2Net.this.parent).getPort(), true);
			
			// A connection that exists but is not connected is still released before throwing.
			if(s2n == null || !s2n.isConnected()) {
				if(s2n != null) Ser2Net.releaseConnection(s2n);
				EibObj.log.error("Cannot create SER2NET control connection!");
				throw new IOException("Cannot create SER2NET control connection!");
			}
			else {
				try {
					if(!s2n.setSerialParams(ExtServiceSer2Net.this.getPort(), getSerialParams())) {
						EibObj.log.error("Cannot set SerialParams to port "+ExtServiceSer2Net.this.getPort()+": "+getSerialParams());
						Ser2Net.releaseConnection(s2n);
						throw new IOException("Cannot set SerialParams to port "+ExtServiceSer2Net.this.getPort()+": "+getSerialParams());
					}
				}
				catch(InterruptedException ie) {
					EibObj.log.debug("Interrupted exception!");
					Ser2Net.releaseConnection(s2n);
					throw ie;
				}
				// The control connection is released before the data connection is opened.
				Ser2Net.releaseConnection(s2n);
				super.connect();
			}
		}
		
		@Override
		public SerialParams getSerialParams()
		{
			// Reads through the service, so the service's parameter object is the single copy.
			return ExtServiceSer2Net.this.getSerialParams();
		}
		
		@Override
		public void setSerialParams(SerialParams params)
		{
			ExtServiceSer2Net.this.setSerialParams(params);
		}
	}
	
	/**
	 * One channel per service, shared by every caller of getChannel.
	 */
	private transient S2NChannel channel = null;
	
	@Override
	public synchronized Channel getChannel(boolean connect) throws IOException,InterruptedException
	{
		// Refuses to create or connect a channel unless the project is running.
		if(!getProject().isRunning()) 
			throw new IOException("Controller is not running! Cannot create channel!");
		
		if(channel == null) {
			// Detail level 3 logs routine steps; level 0 logs failures.
			if(getRtLogDetails() >= 3 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Create SER2NET Channel to remote device!");
			InetAddress addr = getAddress();
			if(addr == null) {
				if(getRtLogDetails() >= 0 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Remote IP Address is invalid!");
				throw new UnknownHostException("Remote Host Address is invalid!");
			}
			
			if(getPort() <= 0) {
				if(getRtLogDetails() >= 0 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Remote IP Port is invalid!");
				throw new UnknownHostException("Remote Host Port is invalid!");
			}
			
			// Address and port are fixed when the channel is created, so a later setPort does not
			// change an existing channel.
			channel = new S2NChannel(new InetSocketAddress(addr, getPort()));
		}
		
		if(connect) {
			try { channel.connect(); }
			catch(IOException ioe) {
				if(getRtLogDetails() >= 0 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Remote SER2NET Channel connect failed! Msg:"+ioe.getMessage());
				throw ioe;
			}
			catch(InterruptedException ie) { throw ie; }
		}
		
		return channel;
	}
	
	@Override
	public synchronized void releaseChannel(Channel channel)
	{
		if(channel == null) return;
		if(channel == this.channel && channel.isConnected()) {
			if(getRtLogDetails() >= 3 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Release SER2NET Channel to remote device!");
			channel.close();
		}
	}
}

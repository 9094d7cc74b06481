/*
 * Keeps one reusable TCP channel to the address of the parent ExtDeviceIPSocket on this service's
 * port. The channel is created on the first getChannel and reused afterwards. It is closed when
 * the project stops or when it is released, but the object is kept for the next connect.
 */
package com.welrator.eib;

import com.welrator.channel.Channel;
import com.welrator.channel.TcpChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class ExtServiceTCPClient extends ExtService
{
	protected int port = 0;
	
	public ExtServiceTCPClient(String name, String descr)
	{
		super("TCP", name, descr);
		postInit();
	}
	
	/**
	 * Null when the parent is not an ExtDeviceIPSocket; getChannel turns that into an
	 * UnknownHostException.
	 */
	public InetAddress getAddress()
	{
		EibObj parent = getParent();
		if(parent instanceof ExtDeviceIPSocket)
			return ((ExtDeviceIPSocket)parent).getAddress();
		
		return null;
	}
	
	public int getPort() { return port; } 
	public void setPort(int port) { this.port = port; }
	
	@Override
	public void onCtrl(long hint, int event, Object data)
	{
		// The base class handles the event first; on stop, the channel is read once into a local
		// and closed if it is connected.
		super.onCtrl(hint, event, data);
		if(event == 2) { // project stopped
			Channel ch = channel;
			if(ch != null && ch.isConnected()) ch.close();
		}
	}
	
	private transient TcpChannel channel = null;
	
	@Override
	public synchronized Channel getChannel(boolean connect) throws IOException,InterruptedException
	{
		if(channel == null) {
			if(getRtLogDetails() >= 3 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Create TCP/IP Channel to remote device!");
			InetAddress addr = getAddress();
			if(addr == null) {
				if(getRtLogDetails() >= 0 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Remote IP Address is invalid!");
				throw new UnknownHostException("Remote Host Address is invalid!");
			}
			
			if(getPort() <= 0) {
				if(getRtLogDetails() >= 0 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Remote IP Port is invalid!");
				throw new UnknownHostException("Remote Host Port is invalid!");
			}
			
			// Address and port are fixed here, so a later setPort does not affect an existing
			// channel.
			channel = new TcpChannel(new InetSocketAddress(addr, getPort()));
		}
		
		if(connect) {
			try { channel.connect(); }
			catch(IOException ioe) {
				if(getRtLogDetails() >= 0 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Remote TCP/IP Channel connect failed! Msg:"+ioe.getMessage());
				throw ioe;
			}
		}
		
		return channel;
	}
	
	@Override
	public synchronized void releaseChannel(Channel channel)
	{
		if(channel == null) return;
		if(channel == this.channel && channel.isConnected()) {
			if(getRtLogDetails() >= 3 && getProject() != null) getProject().rtLog(getRtLogLevel(), this, "Release TCP/IP Channel to remote device!");
			channel.close();
		}
	}
}

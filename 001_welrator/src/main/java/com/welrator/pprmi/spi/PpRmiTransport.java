package com.welrator.pprmi.spi;

import com.welrator.rmi.server.ObjID;

import java.io.IOException;
import java.io.Serializable;

/**
 * This interface represents an abstract
 * low-level data transport.
 * It is responsible for:
 * <br>- Detect connection loss
 * <br>- Deliver inbound messages to the attached receivers
 * <br>- Send outbound messages to the remote instance
 * <br>- Send messages to the dead objects on client side cleanup
 * <p>
 * There is no "connect", "close" or "disconnect" method.
 */
public interface PpRmiTransport
{
	
	/**
	 * Returns the connection state flag.
	 * 
	 * @return true if transport is connected to the remote instance
	 * 		and can send and receive messages.
	 */
	public boolean isConnected();

	/**
	 * Returns the Remote Instance PpRmiVersion.
	 * 
	 * @return the Remote Instance ID and version 
	 */
	public PpRmiVersion getRemoteVersion();
	
	/**
	 * Sends object to the Remote Instance object
	 * with specified ID.
	 *
	 * @param rID ObjID of remote object
	 * @param o object to send.
	 * @throws IOException in case of object serialization and/or write error.
	 */
	public void send( ObjID rID, Serializable o ) throws IOException;

	
	/**
	 * Attaches message receiver for the specified objID.
	 *
	 * @param rID ObjID of the local object with this rID as "remoteID"
	 * @param listener PpRmiReceiver to receive incoming messages 
	 */
	public void attachReceiver( ObjID rID, PpRmiReceiver listener );

	/**
	 * Detaches receiver from object with specified objID. 
	 *
	 * @param rID local object ID
	 */
	public void detachReceiver( ObjID rID );
	
	/**
	 * Detaches receiver from all objects which are using it.
	 *
	 * @param receiver PpRmiReceiver to detach
	 */
	public void detachReceiver( PpRmiReceiver receiver );
	
	/**
	 * Cleanup routine.
	 * Notifies Remote Instance that the specified objects
	 * are going to be released by local instance.
	 *
	 * @param ids array of remote objID  
	 */
	public void clean( ObjID[] ids );

}

/*
 * Turns one socket into a two-way channel for remote objects, sending each Java-serialized object
 * as a frame made of a 'Z' byte, a two-byte big-endian length and the payload, while a lone '['
 * byte asks the peer to close. The constructor registers this instance as the local DGC under
 * ObjID 2, starts a Worker thread that parses incoming frames, sends the local version, then
 * builds stubs for the peer's registry (ObjID 0) and DGC (ObjID 2). Incoming invocations go to
 * ppRmi, and other packets are routed through a receivers map keyed by ObjID. The connected flag,
 * guarded by this object's monitor, gates send and is cleared on every teardown path.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.AccessException;
import com.welrator.rmi.AlreadyBoundException;
import com.welrator.rmi.NotBoundException;
import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.registry.Registry;
import com.welrator.rmi.server.ObjID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PpRmiClient
implements
	Registry,
	PpRmiDGC,
	PpRmiTransport
{
	//-------------------------------------------------------------------------
	protected final static com.welrator.tp.comp.Logger log = com.welrator.tp.comp.Logger.getLogger( PpRmiClient.class );

	//-------------------------------------------------------------------------
	PpRmi ppRmi = new PpRmi();

	//-------------------------------------------------------------------------
	private PpRmiClient( Socket socket ) throws IOException
	{
		this.socket = socket;
		socket.setKeepAlive( true );
		socket.setTcpNoDelay( true );
		// Registering before the worker starts lets DGC clean calls that the peer addresses to
		// ObjID 2 reach this instance.
		ppRmi.masterRebindInstance( new ObjID( 2 ), PpRmiDGC.class, this );
		out = socket.getOutputStream();
		in = socket.getInputStream();
		// The wrappers start with no underlying stream; a fresh ObjectInputStream or
		// ObjectOutputStream is plugged in for each frame.
		ppIn = new PpRmiObjectInput( null );
		ppOut = new PpRmiObjectOutput( null );
		worker = new Worker( this );
		worker.start();

		// send throws "Not Connected!" unless this flag is set, so it is set here before the
		// version is sent instead of waiting for the worker thread to set it.
		synchronized ( this )
		{
			connected = true;
		}

		// Send current RMI version to remote party
		send( ppRmi.getVersion() );

		// Both stubs route their calls through this transport, and the Registry methods below
		// delegate to remoteRegistry.
		remoteRegistry = (Registry)ppRmi.newStub( new PpRmiInstance( new ObjID( 0 ), PpRmiClass.newInstance( Registry.class ) ), this );
		remoteDGC = (PpRmiDGC)ppRmi.newStub( new PpRmiInstance( new ObjID( 2 ), PpRmiClass.newInstance( PpRmiDGC.class ) ), this );
	}

	//-------------------------------------------------------------------------
	public static PpRmiClient createInstance( Socket socket ) throws IOException
	{
		return new PpRmiClient( socket );
	}

	//-------------------------------------------------------------------------
	Socket socket;
	InputStream in;
	OutputStream out;
	PpRmiObjectInput ppIn;
	PpRmiObjectOutput ppOut;
	Worker worker;


	private class Worker extends Thread
	{
		//---------------------------------------------------------------------
		private final static int RS_SIG   =	0;
		private final static int RS_SIZE_HI   =	1;
		private final static int RS_SIZE_LO   =	2;
		private final static int RS_DATA   = 3;

		//---------------------------------------------------------------------
		PpRmiClient client;
		Worker( PpRmiClient client )
		{
			super( "PpRmiClient.Worker" );
			this.client = client;
		}

		//---------------------------------------------------------------------
		int rs = RS_SIG;
		byte[] receiveBuffer = null;
		int receiveBufferPos = 0;

		//---------------------------------------------------------------------
		private void resizeReceiveBuffer( int minSize )
		{
			// Capacity is rounded up to a multiple of 256, so minSize 300 gives (555 / 256) * 256
			// = 512; the buffer is reused and only ever grows.
			if( receiveBuffer == null || receiveBuffer.length < minSize )
				receiveBuffer = new byte[ ( minSize + 255 ) / 256 * 256 ];
		}

		//---------------------------------------------------------------------
		public void run()
		{
			int size = 0;
			synchronized ( client )
			{
				client.connected = true;
			}

			do
			{
				try
				{
					int b;
					switch( rs )
					{
						case RS_SIG: // Signature
							b = in.read();
							if( b < 0 ) throw new EOFException();
							if( b == 0x5B ) //'['
							{
								onShutdown( false );

								synchronized ( client )
								{
									client.connected = false;
								}

								return;
							}

							if( b == 0x5A ) //'Z'
							{
								rs = RS_SIZE_HI;
							}
							else // Unknown signature detected!
							{
								throw new IOException( "Invalid Signature!" );
							}
						case RS_SIZE_HI: // Fetch Size
							b = in.read();
							if( b < 0 ) throw new EOFException();
							// The high byte comes first, so 0x01 then 0x2C gives 300.
							size = ( b << 8 );

							rs = RS_SIZE_LO;
						case RS_SIZE_LO:
							b = in.read();
							if( b < 0 ) throw new EOFException();
							size |= b;
							// An empty frame is what send(null) produces, and it is delivered as
							// null without touching the buffer.
							if( size == 0 )
							{
								onReceive( null );
								rs = RS_SIG;
								break;
							}

							resizeReceiveBuffer( size );
							receiveBufferPos = 0;

							rs = RS_DATA;
						case RS_DATA:
							// in.read may return fewer bytes than requested; when delta stays
							// positive the switch ends with rs still RS_DATA and the next loop
							// pass continues at receiveBufferPos.
							int delta = size - receiveBufferPos;
							if( delta > 0 )
							{
								int readed = in.read( receiveBuffer, receiveBufferPos, delta );
								if( readed < 0 ) throw new EOFException();
								receiveBufferPos += readed;
								delta -= readed;
							}

							if( delta == 0 )
							{
								rs = RS_SIG;
								// The stream spans the whole buffer, which may be longer than
								// size, but only the single object at its front is read; the
								// filter is installed before that read so it checks every class in
								// the frame.
								ByteArrayInputStream bain = new ByteArrayInputStream( receiveBuffer );
								ObjectInputStream oin = new ObjectInputStream( bain );
								oin.setObjectInputFilter( PpRmiUtil.SERIAL_FILTER );
								ppIn.setObjectInput( oin );

								Object obj = ppIn.readObject();
								onReceive( obj );

								rs = RS_SIG;
							}
					}
				}
				catch ( EOFException eofe )
				{
					synchronized ( client )
					{
						client.connected = false;
					}

					onShutdown( true );
					return;
				}
				catch ( SocketException se )
				{
					synchronized ( client )
					{
						client.connected = false;
					}

					onShutdown( true );
					return;
				}
				catch ( OptionalDataException ode )
				{
					log.error( "java.io.OptionalDataException! eof=" + ode.eof + " length=" + ode.length );
				}
				catch ( IOException ioe )
				{
					log.error( "IO Error:" + ioe.getMessage(), ioe );
				}
				catch ( ClassNotFoundException cnfe )
				{
					log.error( "IO Error:" + cnfe.getMessage(), cnfe );
				}
			}
			while( !isInterrupted() );

			synchronized ( client )
			{
				client.connected = false;
			}
		}
	}

	//-------------------------------------------------------------------------
	private void onShutdown( boolean byError )
	{
		// Teardown started by the peer's '[' or by a read or DGC error; receivers get onDetach and
		// onShutdown before ppRmi is notified and shut down.
		if( log.isDebugEnabled() )
			log.debug( "onShutdown( byError=" + byError + " )" );

		detachReceivers( true );
		ppRmi.onShutdown( this );
		ppRmi.shutdown();

		synchronized ( this )
		{
			connected = false;
		}
	}

	//-------------------------------------------------------------------------
	public void shutdown()
	{
		// Writing '[' under the transmitBuffer lock keeps it from landing inside a frame that send
		// is writing.
		if( socket.isConnected() )
		{
			synchronized ( transmitBuffer )
			{
				try
				{
					out.write( 0x5B ); // '['
					out.flush();
				}
				catch ( IOException ioe )
				{}
			}
		}

		detachReceivers( true );
		synchronized ( this )
		{
			connected = false;
		}
		worker.interrupt();

		try
		{
			// Closing the socket makes a read blocked in the worker fail, which ends the worker's
			// loop.
			socket.close();
		}
		catch ( IOException ioe )
		{
			
		}
		
		ppRmi.shutdown();
	}

	// Registry --------------------------------------------------------------
	@Override
	public Remote lookup( String name ) throws RemoteException,
			NotBoundException, AccessException
	{
		// The Registry methods forward to the peer's registry stub, so names are looked up and
		// bound on the remote side.
		return remoteRegistry.lookup( name );
	}

	@Override
	public void bind( String name, Remote obj ) throws RemoteException,
			AlreadyBoundException, AccessException
	{
		remoteRegistry.bind( name, obj );
	}

	@Override
	public void unbind( String name ) throws RemoteException,
			NotBoundException, AccessException
	{
		remoteRegistry.unbind( name );
	}

	@Override
	public void rebind( String name, Remote obj ) throws RemoteException,
			AccessException
	{
		remoteRegistry.rebind( name, obj );
	}

	@Override
	public String[] list() throws RemoteException, AccessException
	{
		return remoteRegistry.list();
	}

	/**
	 * Used both as the frame buffer and as the lock that serializes writes to out.
	 */
	private ByteArrayOutputStream transmitBuffer = new ByteArrayOutputStream();

	protected void send( Serializable data ) throws IOException
	{
		synchronized ( this )
		{
			if( !connected )
				throw new IOException( "Not Connected!" );
		}

		synchronized ( transmitBuffer )
		{
			transmitBuffer.reset();

			if( data != null )
			{
				// A new ObjectOutputStream for each frame writes its own stream header, matching
				// the new ObjectInputStream the worker makes for each frame.
				ObjectOutputStream os = new ObjectOutputStream( transmitBuffer );
				ppOut.setObjectOutput( os );
				ppOut.writeObject( data );
				ppOut.flush();
				os.close();
			}

			int size = transmitBuffer.size();
			// The length field has two bytes, so 65535 is the limit; a 70000-byte payload throws
			// here before any byte is written, which keeps the stream aligned on frame boundaries.
			if( size > 0xFFFF )
				throw new IOException( "Packet too large: " + size );

			out.write( 0x5A ); // Signature
			out.write( ( size >> 8 ) & 0xFF );
			out.write( size & 0xFF ); // Size
			transmitBuffer.writeTo( out );
			out.flush(); // Send'em
		}
	}

	//-------------------------------------------------------------------------
	private void onReceive( Object data )
	{
		// Invocations go straight to ppRmi; other packets go to the receiver registered for their
		// ObjID.
		if( data instanceof PpRmiPacket ) // Make routing for this packet!
		{
			PpRmiPacket packet = (PpRmiPacket)data;

			if( packet.getData() instanceof PpRmiInvoke )
			{
				ppRmi.onReceive( this, packet.getId(), packet.getData() );
				return;
			}
			else // Route to attached Object or Skeleton or ...
			{
				PpRmiReceiver receiver = null;
				synchronized ( receivers )
				{
					receiver = (PpRmiReceiver)receivers.get( packet.getId() );

					// Not found in receivers -> try to get default(Master) receiver
					if( receiver == null )
					{
						// The receiver registered under the null key acts as the default for
						// unknown ids.
						receiver = (PpRmiReceiver)receivers.get( null );
					}
				}

				if( receiver != null )
				{
					receiver.onReceive( this, packet.getId(), packet.getData() );
					return;
				}
			}
		}

		if( data instanceof PpRmiVersion ) // Remote Version
		{
			remoteVersion = (PpRmiVersion)data;
			return;
		}

		// Reached by packets that no receiver accepted and by any payload that is neither a packet
		// nor a version.
		log.error( "BUG! NotProcessed! onReceive( " + data + " )" );
	}

	private HashMap receivers = new HashMap();
	boolean connected;

	PpRmiVersion remoteVersion = null;

	@Override
	synchronized public boolean isConnected()
	{
		return connected;
	}

	// PpRmiTransport Imp.
	@Override
	public PpRmiVersion getRemoteVersion()
	{
		return remoteVersion;
	}

	@Override
	public void send( ObjID sender, Serializable data ) throws IOException
	{
		// Tags the payload with the sender's ObjID so the peer can route it through its own
		// receivers map.
		send( new PpRmiPacket( sender, data ) );
	}

	// PpRmiTransport Imp.
	@Override
	public void attachReceiver( ObjID sender, PpRmiReceiver receiver )
	{
		synchronized ( receivers )
		{
			receivers.put( sender, receiver );
		}
	}

	@Override
	public void detachReceiver( ObjID sender )
	{
		PpRmiReceiver receiver = null;
		synchronized ( receivers )
		{
			receiver = (PpRmiReceiver)receivers.remove( sender );
		}

		// onDetach runs after the lock is released, so a receiver can call back into this map
		// without blocking.
		if( receiver != null )
			receiver.onDetach( this, sender );
	}

	@Override
	public void detachReceiver( PpRmiReceiver receiver )
	{
		// A receiver registered under several ids is removed from all of them and gets one
		// onDetach call for each id, made outside the lock.
		Vector removedIds = new Vector();
		synchronized ( receivers )
		{
			Iterator iter = receivers.entrySet().iterator();
			while( iter.hasNext() )
			{
				Map.Entry entry = (Map.Entry)iter.next();
				if( entry.getValue() == receiver )
				{
					removedIds.add( entry.getKey() );
					iter.remove();
				}
			}
		}

		for( int i = 0; i < removedIds.size(); i++ )
		{
			receiver.onDetach( this, (ObjID)removedIds.get( i ) );
		}
	}

	/**
	 * Unlike the two detachReceiver methods, this one notifies each receiver while still holding
	 * the receivers lock.
	 */
	private void detachReceivers( boolean onShutdown )
	{
		synchronized ( receivers )
		{
			Iterator iter = receivers.entrySet().iterator();
			while( iter.hasNext() )
			{
				Map.Entry entry = (Map.Entry)iter.next();
				PpRmiReceiver receiver = (PpRmiReceiver)entry.getValue();
				ObjID id = (ObjID)entry.getKey();
				iter.remove();
				receiver.onDetach( this, id );

				if( onShutdown )
				{
					receiver.onShutdown( this );
				}
			}
		}
	}

	// Remote call by local side!
	@Override
	public void clean( ObjID[] objs )
	{
		// Asks the peer's DGC to drop its references to these objects for this VM; a
		// RemoteException is treated as a lost connection.
		if( objs == null || objs.length == 0 )
			return;

		try
		{
			remoteDGC.clean( objs, 0L, PpRmi.getVMID(), true );
		}
		catch ( RemoteException re )
		{
			onShutdown( true );
		}
	}

	//-------------------------------------------------------------------------
	Registry remoteRegistry;
	PpRmiDGC remoteDGC;

	// PpRmiDGC -------------------------------------------------------------------
	@Override
	public PpRmiLease dirty( ObjID[] ids, long sequenceNum, PpRmiLease lease )
			throws RemoteException
	{
		return null;
	}

	@Override
	public void clean( ObjID[] ids, long sequenceNum, PpRmiVMID vmid,
			boolean strong ) throws RemoteException
	{
		if( log.isDebugEnabled() )
			log.debug( "clean( ids[" + ( ids == null ? "null" : "" + ids.length ) + "], vmid=" + vmid + " strong=" + strong + " ) is called!" );

		// Each id with a local object server has the export held for vmid removed; unknown ids are
		// skipped.
		if( ids == null || ids.length == 0 || vmid == null )
			return;

		for( int i = 0; i < ids.length; i++ )
		{
			PpRmiObjServer obj = ppRmi.getObjServer( ids[ i ] );
			if( obj != null )
			{
				obj.removeExport( vmid );
			}
		}
	}
}

/*
 * Registers with PpRmiFactory the wire codecs for the protocol's own types. Each anonymous
 * externalizer pairs a class with a fixed short numeric ID and delegates to that class's instance
 * writer and its static read. PpRmiClass, PpRmiMethodSig and PpRmiVMID are also marked cacheable.
 * The time zone and calendar codecs are registered with a null class, as super-externalizers that
 * use canExternalize to decide which objects they take.
 */
package com.welrator.pprmi.spi;

import com.welrator.pprmi.PpRmiExternalizer;
import com.welrator.pprmi.PpRmiFactory;
import com.welrator.rmi.server.ObjID;
import com.welrator.rmi.server.UID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class PpRmiExternalizers
{
	//-------------------------------------------------------------------------
	private PpRmiExternalizers() {}

	//-------------------------------------------------------------------------
	protected static void registerExternalizers()
	{
		//-------------------------------------------------------------------------
		PpRmiFactory.register( PpRmiVersion.class, new PpRmiExternalizer()
		{
			// Short IDs 1 to 12 are each used once in this file, and 13 and 14 belong to
			// PpRmiExtTimeZone and PpRmiExtCalendar, so a new registration needs an unused number
			// such as 15.
			public int getShortSerialVersionUID() { return 1; }
			// The cast assumes the factory hands this codec only PpRmiVersion objects, and the
			// class's own writeExternal and static read must consume the same fields in the same
			// order.
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiVersion)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiVersion.read( in );
			}
		});

		// PpRmiPacket and every entry below use the same pattern: cast and call the instance
		// writer on output, and call the static reader on input.
		PpRmiFactory.register( PpRmiPacket.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 2; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiPacket)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiPacket.read( in );
			}
		});

		PpRmiFactory.register( PpRmiClass.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 3; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiClass)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiClass.read( in );
			}
		});
		PpRmiFactory.registerCacheable( PpRmiClass.class, true );

		PpRmiFactory.register( PpRmiInstance.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 4; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiInstance)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiInstance.read( in );
			}
		});

		PpRmiFactory.register( PpRmiInvoke.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 5; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiInvoke)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiInvoke.read( in );
			}
		});

		PpRmiFactory.register( PpRmiInvokeResult.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 6; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiInvokeResult)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiInvokeResult.read( in );
			}
		});

		PpRmiFactory.register( PpRmiLease.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 7; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiLease)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiLease.read( in );
			}
		});

		PpRmiFactory.register( PpRmiMethodSig.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 8; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiMethodSig)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiMethodSig.read( in );
			}
		});
		PpRmiFactory.registerCacheable( PpRmiMethodSig.class, true );

		PpRmiFactory.register( PpRmiVMID.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 9; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiVMID)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiVMID.read( in );
			}
		});
		PpRmiFactory.registerCacheable( PpRmiVMID.class, true );

		// UID and ObjID come from the rmi.server package and use write rather than writeExternal,
		// with a static read to rebuild them.
		PpRmiFactory.register( UID.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 10; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((UID)data).write( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return UID.read( in );
			}
		});

		PpRmiFactory.register( ObjID.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 11; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((ObjID)data).write( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return ObjID.read( in );
			}
		});

//		SimpleTimeZone
		PpRmiFactory.register( PpRmiSimpleTimeZone.class, new PpRmiExternalizer()
		{
			public int getShortSerialVersionUID() { return 12; }
			public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
			{
				((PpRmiSimpleTimeZone)data).writeExternal( out );
			}

			public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
			{
				return PpRmiSimpleTimeZone.read( in );
			}
		});
		
		// A null class registers a super-externalizer: the time zone one takes PpRmiSimpleTimeZone
		// and any TimeZone whose ID TimeZoneHelper resolves, and the calendar one takes any
		// Calendar. Both come from their getInstance singletons, so repeated calls pass the same
		// objects.
		PpRmiFactory.register( null, PpRmiExtTimeZone.getInstance() );
		PpRmiFactory.register( null, PpRmiExtCalendar.getInstance() );
		
	}
}

/*
 * Starts a server registry and a client registry in one process, binds a Test object on the server
 * and looks it up through the client. It then calls the standard Object methods and remote methods
 * on the looked-up object. ping calls getName and pong back on its sender argument, so each ping
 * makes a round trip into the client-side objects. main then drops the client objects, forces
 * collection and the client's cleanup task, and always shuts both registries down.
 */
package com.welrator.pprmi.spi;

import com.welrator.pprmi.PpRmiFactory;
import com.welrator.rmi.AlreadyBoundException;
import com.welrator.rmi.NotBoundException;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.registry.Registry;

import java.io.IOException;
import java.net.InetAddress;

public class Test implements TestIface
{
	String name;
	
	public Test(String _name)
	{
		this.name = _name;
	}

	/**
	 * args[0], optional: the address to listen on and connect to; by default the server listens
	 * on all interfaces and the client connects to the local host by name.
	 */
	public static void main(String[] args)
	{
		Registry server = null;
		Registry client = null;
		
		try
		{
			InetAddress address = args.length > 0 ? InetAddress.getByName(args[0]) : null;
			server = PpRmiFactory.createRegistry(-1, address); 		// server instance
			client = PpRmiFactory.connectRegistry(-1, address != null ? address : InetAddress.getLocalHost());		// client instance 
			
			TestIface srvObj = new Test("SrvObj");
			TestIface cliObj1 = new Test("CliObj1");
			TestIface cliObj2 = new Test("CliObj2");

			// Test Registry - bind and lookup
			server.bind("server", srvObj);
			String[] exportedObjects = client.list();
			// list() may return null, which the loop guards against.
			for (int i = 0;exportedObjects != null && i < exportedObjects.length;i++)
				System.out.println("Exported: '"+exportedObjects[i]+"'");
			
			TestIface srvIface = (TestIface)client.lookup("server");
			if (srvIface == null)
			{
				System.out.println("Unable to get the 'server' interface!");
				return;
			}

			// Test Standard Object Methods:
			System.out.println("Test hashCode(): "+srvIface.hashCode());
			System.out.println("Test toString(): "+srvIface.toString());
			System.out.println("Test equals(): "+srvIface.equals(srvIface));
			System.out.println("Test !equals(): "+srvIface.equals(srvObj));
			System.out.print("Test wait(): ");
			// wait(500) needs the caller to hold the monitor of the same object, or
			// IllegalMonitorStateException is thrown.
			synchronized(srvIface)
			{
				try
				{
					srvIface.wait(500);
				} catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
			System.out.println("done!");

			// Test Server and Client GC
			srvIface.ping(cliObj1, "BabaYaga-1!");

			srvIface.ping(cliObj2, "BabaYaga-2!");
			
			// Test Client GC
			srvIface.ping(cliObj2, "BabaYaga!");
			
			// Test Server GC
			cliObj1 = null;
			cliObj2 = null;
			System.gc();
			System.runFinalization();
			((PpRmiClient)client).ppRmi.doCleanupTask();
			try
			{
				Thread.sleep(5000);
			} catch (InterruptedException ie)
			{
			}
			
		} catch (IOException ex)
		{
			ex.printStackTrace();
		} catch (AlreadyBoundException abe)
		{
			abe.printStackTrace();
		} catch (NotBoundException nbe)
		{
			nbe.printStackTrace();
		} finally
		{
			// Runs after the early return as well, so both registries are shut down on every path.
			PpRmiFactory.shutdownRegistry(client);
			PpRmiFactory.shutdownRegistry(server);
		}

	}
	
	public void ping( TestIface sender, String msg ) throws RemoteException
	{
		// name belongs to the receiver, while getName is called on the sender.
		System.out.println(name+".ping( "+msg+" ) from '"+sender.getName()+"'");
		// The sender passes itself as pingSender, so pong prints its own name.
		sender.pong( sender, msg );
	}

	public void pong( TestIface pingSender, String msg ) throws RemoteException
	{
		System.out.println(name+".pong( "+msg+" ) from '"+pingSender.getName()+"'");
	}

	public String getName( ) throws RemoteException
	{
		return name;
	}
}

/*
 * Static entry point that creates or connects Registry endpoints and keeps process-wide tables of
 * externalizers and cacheable classes. The create methods build a bound ServerSocket and pass it
 * to PpRmiServer, while the connect methods open a Socket and pass it to PpRmiClient.
 * shutdownRegistry dispatches on the same two concrete types. register fills an index by short
 * UID, a map by exact class and a list of hierarchy externalizers, and lookup(Object) consults
 * them in that order: class first, then supers.
 */
package com.welrator.pprmi;

import com.welrator.pprmi.spi.PpRmiClient;
import com.welrator.pprmi.spi.PpRmiServer;
import com.welrator.rmi.registry.Registry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PpRmiFactory
{
  /**
   * Used whenever a create or connect call is given a port of zero or below. The -1 passed by the
   * no-argument overloads lands here.
   */
  protected static final int PPRMI_DEFAULT_PORT = 1999;
  private PpRmiFactory() { }

  // Factory methods
  public static Registry createRegistry() throws IOException
  {
    return createRegistry(-1);
  }
  public static Registry createRegistry(int bindPort) throws IOException
  {
    return createRegistry(bindPort, null);
  }
  /**
   * A null bindAddress makes InetSocketAddress use the wildcard address, so the no-address
   * overloads listen on all local interfaces.
   */
  public static Registry createRegistry(int bindPort, InetAddress bindAddress) throws IOException
  {
    if (bindPort <= 0)
    {
      // Default to PPRMI_DEFAULT_PORT (which is different from RMI)
      bindPort = PPRMI_DEFAULT_PORT;
    }
    ServerSocket ss = new ServerSocket();
    // Address reuse has to be enabled before bind for it to take effect. The bind call then asks
    // for a backlog of 20 pending connections.
    ss.setReuseAddress(true);
    ss.bind(new InetSocketAddress(bindAddress, bindPort), 20);
    return createRegistry(ss);
  }
  public static Registry createRegistry(ServerSocket serverSocket) throws IOException
  {
    return PpRmiServer.createInstance(serverSocket);
  }

  public static Registry connectRegistry() throws IOException
  {
    return connectRegistry(-1);
  }
  public static Registry connectRegistry(int registryPort) throws IOException
  {
    // Defaults to InetAddress.getLocalHost(), the address of the local host name, which may differ
    // from the loopback address.
    return connectRegistry(registryPort, InetAddress.getLocalHost());
  }
  public static Registry connectRegistry(int registryPort, InetAddress registryAddress) throws IOException
  {
    if (registryPort <= 0)
    {
      // Default to PPRMI_DEFAULT_PORT (which is different from RMI)
      registryPort = PPRMI_DEFAULT_PORT;
    }
    // The Socket constructor connects immediately and throws IOException if no registry is
    // listening at that address and port.
    return connectRegistry(new Socket(registryAddress, registryPort));
  }
  public static Registry connectRegistry(Socket socket) throws IOException
  {
    return PpRmiClient.createInstance(socket);
  }

  /**
   * A null registry is ignored. A Registry that is neither a PpRmiServer nor a PpRmiClient reaches
   * the throw at the end.
   */
  public static void shutdownRegistry(Registry registry)
  {
    if (registry == null)
    {
      return;
    }
    if (registry instanceof PpRmiServer)
    {
      ((PpRmiServer)registry).shutdown();
      return;
    }
    if (registry instanceof PpRmiClient)
    {
      ((PpRmiClient)registry).shutdown();
      return;
    }
    throw new NullPointerException("BUG! BUG! BUG! Registry is nor PpRmiServer, nor PpRmiClient!");
  }

  // PpRmiExternalizer-s support

  private static Vector<PpRmiExternalizer> registryUID = new Vector<PpRmiExternalizer>();
  /**
   * registryUID is indexed directly by short UID and may hold null gaps. registryClass matches
   * only the exact runtime class. registrySuper is scanned in registration order.
   */
  private static Map<Class, PpRmiExternalizer> registryClass = new HashMap<Class, PpRmiExternalizer>();
  private static Vector<PpRmiSuperExternalizer> registrySuper = new Vector<PpRmiSuperExternalizer>();
  /**
   * Every check here throws NullPointerException. Re-registering the same externalizer object
   * under its own UID and class passes the duplicate checks, but a super externalizer registered
   * twice fails at the registrySuper check.
   */
  public static final synchronized void register(Class clazz, PpRmiExternalizer externalizer)
  {
    int shortUID = externalizer.getShortSerialVersionUID();
    if (shortUID < 0 || shortUID > Short.MAX_VALUE)
    {
      throw new NullPointerException("BUG! shortUID must be positive! shortUID="+shortUID);
    }
    // Check for a different externalizer with the same shortUID
    PpRmiExternalizer prev = lookup(shortUID);
    if (prev != null  &&  prev != externalizer)
    {
      throw new NullPointerException("BUG! Dublicate shortUID for PpRmiExternalizer! shortUID="+shortUID);
    }
    // Check for a different externalizer for the same class
    prev = registryClass.get(clazz);
    if (prev != null  &&  prev != externalizer)
    {
      throw new NullPointerException("BUG! Dublicate Class for PpRmiExternalizer! shortUID="+shortUID);
    }

    // The vector grows to just past the new UID. For example, registering UID 5 while the size is
    // 2 gives size 6, and indices 2 to 4 read as null.
    if (shortUID >= registryUID.size())
    {
      registryUID.setSize(shortUID+1); // Fill gap with nulls
    }
    registryUID.set(shortUID, externalizer);
    // A null class is allowed; such an externalizer is then found only through lookup(int) or, if
    // it is a super externalizer, through the super scan.
    if (clazz != null)
    {
      registryClass.put(clazz, externalizer);
    }
    // Handle supers
    if (externalizer instanceof PpRmiSuperExternalizer)
    {
      if (registrySuper.contains(externalizer))
      {
        throw new NullPointerException("BUG! Dublicate PpRmiSuperExternalizer! shortUID="+shortUID);
      }
      registrySuper.add((PpRmiSuperExternalizer)externalizer);
    }
  }

  /**
   * Any UID outside the filled range, or one landing on a gap, yields null rather than an
   * exception.
   */
  public static final synchronized PpRmiExternalizer lookup(int shortUID)
  {
    if (shortUID < 0  ||  shortUID >= registryUID.size())
    {
      return null;
    }
    return registryUID.get(shortUID);
  }

  /**
   * A subclass of a registered class is not matched by the map. It is found only if some super
   * externalizer accepts it, and the first one that returns true from canExternalize wins.
   */
  public static final synchronized PpRmiExternalizer lookup(Object obj)
  {
    if (obj == null)
    {
      return null;
    }
    Class clazz = obj.getClass();
    PpRmiExternalizer res = registryClass.get(clazz);
    if (res != null)
    {
      return res;
    }
    // No externalizer specific for this class. Check supers
    Iterator<PpRmiSuperExternalizer> iter = registrySuper.iterator();
    while (iter.hasNext())
    {
      PpRmiSuperExternalizer superRes = iter.next();
      if (superRes.canExternalize(obj))
      {
        return superRes;
      }
    }
    return null;
  }

  // Cacheable Classes support
  private static Map<Class, Boolean> cacheables = new HashMap<Class, Boolean>();

  /**
   * A null class is silently ignored. A later call for the same class overwrites the earlier flag.
   */
  public static final synchronized void registerCacheable(Class clazz, boolean cacheable)
  {
    if (clazz == null)
    {
      return;
    }
    cacheables.put(clazz, cacheable?Boolean.TRUE:Boolean.FALSE);
  }
  /**
   * Classes never registered, including a null class, report false.
   */
  public static final synchronized boolean isCacheable(Class clazz)
  {
    Boolean res = cacheables.get(clazz);
    if (res != null)
    {
      return res.booleanValue();
    }
    return false;
  }
}

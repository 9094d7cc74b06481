/*
 * Accepts TCP clients on a given server socket and serves as both a name registry and a PpRmiDGC.
 * The constructor binds this object in its PpRmi instance under ObjID 0 as Registry and under
 * ObjID 2 as PpRmiDGC. It then starts a worker thread that wraps each accepted socket in a
 * PpRmiServerConn and keeps it in the clients list. A connection that ends reports through
 * onShutdownConn, which drops it from the list and tells PpRmi. The shared shutdownInProgress flag
 * stops the accept loop, and shutdown closes the clients, stops the worker and finally shuts down
 * PpRmi.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.AccessException;
import com.welrator.rmi.AlreadyBoundException;
import com.welrator.rmi.NotBoundException;
import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.registry.Registry;
import com.welrator.rmi.server.ObjID;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class PpRmiServer implements Registry, PpRmiDGC {
  protected static final Logger log = Logger.getLogger(PpRmiServer.class);

  PpRmi ppRmi = new PpRmi();

  ServerSocket serverSocket;

  Worker worker;

  /**
   * Live connections, guarded by locking the list itself, because the worker adds to it while
   * onShutdownConn and shutdown remove from it.
   */
  LinkedList clients = new LinkedList();

  private class Worker extends Thread {
    PpRmiServer server;
    /**
     * Counts NullPointerExceptions raised in the accept loop; the sixth one ends the loop.
     */
    int fatalErrors = 0;

    Worker(PpRmiServer pprmiServer) {
      server = pprmiServer;
    }

    public void run() {
      while (!shutdownInProgress) {
        try {
          // The one-second timeout makes accept return regularly, so the loop can recheck
          // shutdownInProgress and the interrupt flag instead of blocking with no limit.
          serverSocket.setSoTimeout(1000 /* 1 sec */);
          serverSocket.setReuseAddress(true);

          Socket clientSocket = serverSocket.accept();

          if (log.isDebugEnabled()) {
            log.debug("Accepted socket from " +
                clientSocket.getRemoteSocketAddress() +
                " RcvSize=" +
                clientSocket.getReceiveBufferSize() +
                " SndSize=" + clientSocket.getSendBufferSize());
          }

          try {
            clientSocket.setTcpNoDelay(true);
            clientSocket.setKeepAlive(true);
            clientSocket.setReuseAddress(true);

            synchronized (clients) {
              clients.add(new PpRmiServerConn(server, clientSocket));
            }
          } catch (IOException cex) {
            if (log.isDebugEnabled()) {
              log.debug("Cannot set up client socket: " + cex.getMessage());
            }
            try {
              clientSocket.close();
            } catch (IOException ignore) {
              ;
            }
          }

        } catch (SocketTimeoutException ste) {
          // A timeout only means no client arrived within the second, so the loop goes round
          // again.
          ;
        } catch (IOException ex) {
          // Any other accept failure ends the loop, including the SocketException raised when
          // shutdown closes the server socket.
          log.fatal("Cannot accept from server socket! " + ex.getMessage());
          break;
        }

        catch (NullPointerException npe) {
          log.fatal("Strange NPE!" + npe.getMessage(), npe);
          // The counter starts at 0, so the sixth NPE raises it to 6, which exceeds 5 and stops
          // the loop.
          if (++fatalErrors > 5) {
            break;
          }
        }

        if (isInterrupted()) {
          break;
        }

      }
      // Also set when the loop leaves on its own after an error, and not only when shutdown was
      // requested.
      shutdownInProgress = true;
    }

  }

  public PpRmiServer(ServerSocket serverSocket) {
    // Null and closed sockets are both rejected with NullPointerException before any binding or
    // thread is created.
    if (serverSocket == null) {
      throw new NullPointerException("serverSocket is null!");
    }

    if (serverSocket.isClosed()) {
      throw new NullPointerException("serverSocket is closed!");
    }
    this.serverSocket = serverSocket;

    // Both bindings are made before the worker starts, so they already exist when the first client
    // is accepted.
    ppRmi.masterRebindInstance(new ObjID(0), Registry.class, this);
    ppRmi.masterRebindInstance(new ObjID(2), PpRmiDGC.class, this);

    worker = new Worker(this);
    worker.start();
  }

  public static PpRmiServer createInstance(ServerSocket serverSocket)
      throws IOException {
    return new PpRmiServer(serverSocket);
  }

  /**
   * Called when a connection ends; it removes the connection under the clients lock, then passes
   * it to PpRmi.onShutdown.
   */
  protected void onShutdownConn(PpRmiServerConn conn) {
    synchronized (clients) {
      clients.remove(conn);
    }
    ppRmi.onShutdown(conn);
  }

  boolean shutdownInProgress = false;

  public void shutdown() {
    // The check and the set happen together under this object's lock, so only the first of several
    // concurrent shutdown calls goes on.
    synchronized (this) {
      if (shutdownInProgress) {
        return;
      }
      shutdownInProgress = true;
    }

    if (log.isDebugEnabled()) {
      log.debug("PpRmiServer.shutdown(): Shutdown clients.");
    }

    synchronized (clients) {
      Iterator iter = clients.iterator();
      while (iter.hasNext()) {
        PpRmiServerConn client = (PpRmiServerConn) iter.next();
        // Each connection is taken off the list through the iterator before its own shutdown is
        // called.
        iter.remove();
        client.shutdown();
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("PpRmiServer.shutdown(): Interrupt worker thread.");
    }

    // Interrupting comes first, then closing the socket makes a blocked accept fail, and the join
    // ensures the worker has finished before PpRmi is shut down.
    worker.interrupt();

    if (log.isDebugEnabled()) {
      log.debug("PpRmiServer.shutdown(): Close server socket.");
    }

    try {
      serverSocket.close();
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }

    try {
      worker.join();
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
    }

    if (log.isDebugEnabled()) {
      log.debug("PpRmiServer.shutdown(): Calling PpRmi.shutdown().");
    }
    ppRmi.shutdown();
  }

  /**
   * Name-to-Remote bindings used by the Registry methods, kept apart from the ObjID bindings held
   * in PpRmi.
   */
  private HashMap registry = new HashMap();

  public Remote lookup(String name) throws RemoteException,
      NotBoundException, AccessException {
    if (log.isDebugEnabled()) {
      log.debug("lookup( '" + name + "' )");
    }
    Remote result = (Remote) registry.get(name);
    if (result == null) {
      throw new NotBoundException(name);
    }
    return result;
  }

  public void bind(String name, Remote obj) throws RemoteException,
      AlreadyBoundException, AccessException {
    if (log.isDebugEnabled()) {
      log.debug("bind( '" + name + "', " + obj + " )");
    }

    // Unlike rebind, bind refuses a name that is already present, even one mapped to null.
    if (registry.containsKey(name)) {
      throw new AlreadyBoundException(name);
    }
    registry.put(name, obj);
  }

  public void unbind(String name) throws RemoteException, NotBoundException,
      AccessException {
    if (log.isDebugEnabled()) {
      log.debug("unbind( '" + name + "' )");
    }

    // remove returns null for a name that is absent, and that case is reported as
    // NotBoundException.
    if (registry.remove(name) == null) {
      throw new NotBoundException(name);
    }
  }

  public void rebind(String name, Remote obj) throws RemoteException,
      AccessException {
    if (log.isDebugEnabled()) {
      log.debug("rebind( '" + name + "', " + obj + " )");
    }
    registry.put(name, obj);
  }

  public String[] list() throws RemoteException, AccessException {
    if (log.isDebugEnabled()) {
      log.debug("list()");
    }
    // Returns a new array of the current names; an empty registry gives an empty array.
    return (String[]) registry.keySet().toArray(
        new String[registry.size()]);
  }

  public PpRmiLease dirty(ObjID[] ids, long sequenceNum, PpRmiLease lease)
      throws RemoteException {
    return null;
  }

  public void clean(ObjID[] ids, long sequenceNum, PpRmiVMID vmid,
      boolean strong) throws RemoteException {
    if (log.isDebugEnabled()) {
      log.debug("clean( ids[" + (ids != null ? ids.length : 0) + "], vmid=" + vmid + " strong=" +
          strong + " ) is called!");
    }
    // A null or empty id array, or a null vmid, is ignored without an error.
    if (ids == null || ids.length == 0) {
      return;
    }
    if (vmid == null) {
      return;
    }
    int i = 0;
    while (i < ids.length) {
      // Ids with no object server are skipped; for each of the others, removeExport is called with
      // this vmid.
      PpRmiObjServer obj = ppRmi.getObjServer(ids[i]);
      if (obj != null) {
        obj.removeExport(vmid);
      }
      i++;
    }
  }
}

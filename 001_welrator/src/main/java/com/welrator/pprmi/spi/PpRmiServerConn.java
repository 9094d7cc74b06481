/*
 * Carries serialized objects over one socket in frames made of a 'Z' byte, a two-byte big-endian
 * length and the Java-serialized payload, while a lone '[' byte asks the peer to close. The
 * constructor starts a Worker thread that reads frames, deserializes them through a filter and
 * hands each to onReceive. onReceive routes invocations to PpRmi, routes other packets to
 * receivers registered per ObjID, and answers a version object with the local version. Outgoing
 * frames are built and written under the transmitBuffer lock, and the connected flag is guarded by
 * the instance monitor. Both shutdown paths detach every receiver, close the socket and notify the
 * server.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.RemoteException;
import com.welrator.rmi.server.ObjID;
import com.welrator.tp.comp.Logger;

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
import java.nio.channels.NotYetConnectedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PpRmiServerConn implements PpRmiTransport {
  protected static final Logger log = Logger
      .getLogger(PpRmiServerConn.class);

  PpRmiServer server;
  Socket socket;
  InputStream in;
  OutputStream out;
  /**
   * The same wrapper is reused for every received frame, with its underlying ObjectInput replaced
   * each time.
   */
  PpRmiObjectInput ppIn;
  /**
   * The same wrapper is reused for every sent frame, with its underlying ObjectOutput replaced
   * while the transmitBuffer lock is held.
   */
  PpRmiObjectOutput ppOut;

  Worker worker;

  /**
   * A stub for the peer's distributed garbage collector at ObjID 2, used by clean.
   */
  PpRmiDGC remoteDGC;

  /**
   * Stays null until the peer sends its PpRmiVersion.
   */
  PpRmiVersion remoteVersion = null;

  /**
   * Read and written only while holding this connection's monitor; send refuses to write while it
   * is false.
   */
  boolean connected;

  private class Worker extends Thread {
    PpRmiServerConn serverConn;

    /**
     * The states name the part of a frame to read next; the cases fall through, so a whole frame
     * can be handled in one pass of the loop.
     */
    private static final int RS_SIG = 0;

    private static final int RS_SIZE_HI = 1;

    private static final int RS_SIZE_LO = 2;

    private static final int RS_DATA = 3;

    /**
     * Kept across loop iterations, so a payload that arrives in pieces resumes at RS_DATA.
     */
    int rs = RS_SIG;

    byte[] receiveBuffer = null;

    int receiveBufferPos = 0;

    Worker(PpRmiServerConn serverConn) {
      super("PpRmiServerConn.Worker");
      this.serverConn = serverConn;
    }

    /**
     * The buffer only grows and is rounded up to a multiple of 256 bytes, e.g. minSize 300 gives
     * 512.
     */
    private void resizeReceiveBuffer(int minSize) {
      if ((receiveBuffer == null) || (receiveBuffer.length < minSize)) {
        receiveBuffer = new byte[((minSize + 255) / 256) * 256];
      }
    }

    public void run() {
      int b;
      int size = 0;
      synchronized (serverConn) {
        serverConn.connected = true;
      }
      while (true) {
        try {

          switch (rs) {
          case RS_SIG:
            // The initial state of each frame, expecting either the frame signature or the close
            // marker.
            b = in.read();
            if (b < 0) {
              throw new EOFException();
            }

            // '[' is the marker written by shutdown, so it is treated as an orderly close and
            // reported as not caused by an error.
            if (b == '[') {
              synchronized (serverConn) {
                serverConn.connected = false;
              }
              onShutdown(false);
              return;
            }

            if (b != 'Z') {
              throw new IOException("Invalid Signature!");
            }
            rs = RS_SIZE_HI;
            // no break;
          case RS_SIZE_HI:
            b = in.read();
            if (b < 0) {
              throw new EOFException();
            }
            // The length is unsigned big-endian, e.g. bytes 0x01 and 0x2C give 300; the largest is
            // 65535, matching send's limit.
            size = (b << 8);
            rs = RS_SIZE_LO;
            // no break;
          case RS_SIZE_LO:
            b = in.read();
            if (b < 0) {
              throw new EOFException();
            }
            size |= b;

            // send writes a zero-length frame for null data, so null is delivered without reading
            // a payload.
            if (size == 0) {
              onReceive(null);
              rs = RS_SIG;
              break;
            }

            resizeReceiveBuffer(size);
            receiveBufferPos = 0;
            rs = RS_DATA;
            // no break;
          case RS_DATA:
            // read may return fewer bytes than requested; delta then stays positive, and the next
            // iteration re-enters RS_DATA at receiveBufferPos.
            int delta = size - receiveBufferPos;
            if (delta > 0) {
              int readed = in.read(receiveBuffer, receiveBufferPos, delta);
              if (readed < 0) {
                throw new EOFException();
              }
              receiveBufferPos += readed;
              delta -= readed;
            }
            if (delta == 0) {
              rs = RS_SIG;

              // A new ObjectInputStream is created per frame because send writes each frame with
              // its own new ObjectOutputStream, and therefore its own stream header.
              ByteArrayInputStream bain = new ByteArrayInputStream(
                  receiveBuffer);
              ObjectInputStream oin = new ObjectInputStream(bain);
              // The filter is installed before any object is read from the frame.
              oin.setObjectInputFilter(PpRmiUtil.SERIAL_FILTER);

              ppIn.setObjectInput(oin);
              Object obj = ppIn.readObject();
              onReceive(obj);

              rs = RS_SIG;
            }
          }
        }
        catch (EOFException eofe) {
          if (log.isDebugEnabled()) {
            log.error("Remote party is closing the socket", eofe);
          }
          synchronized (serverConn) {
            serverConn.connected = false;
          }
          onShutdown(true);
          return;
        }
        catch (SocketException se) {
          if (log.isDebugEnabled()) {
            log.error("Remote party is closing the socket", se);
          }
          synchronized (serverConn) {
            serverConn.connected = false;
          }
          onShutdown(true);
          return;
        }
        catch (NotYetConnectedException nyce) {
          if (log.isDebugEnabled()) {
            log.error("Remote party is closing the socket", nyce);
          }
          synchronized (serverConn) {
            serverConn.connected = false;
          }
          onShutdown(true);
          return;
        }
        catch (OptionalDataException ode) {
          log.error("java.io.OptionalDataException! eof=" + ode.eof +
              " length=" + ode.length);

        }
        catch (IOException ioe) {
          log.error("IO Error:" + ioe.getMessage(), ioe);
        }
        catch (ClassNotFoundException cnfe) {
          log.error("IO Error:" + cnfe.getMessage(), cnfe);
        }
        // The interrupt from shutdown is checked only here; shutdown also closes the socket, which
        // makes a blocked socket read throw.
        if (isInterrupted()) {
          break;
        }
      }

      synchronized (serverConn) {
        serverConn.connected = false;
      }
    }
  }

  /**
   * The worker starts reading before the DGC stub exists, and ppIn and ppOut start with no stream
   * because one is attached per frame.
   */
  public PpRmiServerConn(PpRmiServer server, Socket socket) throws IOException {
    this.server = server;
    this.socket = socket;
    out = socket.getOutputStream();
    in = socket.getInputStream();

    ppIn = new PpRmiObjectInput(null);
    ppOut = new PpRmiObjectOutput(null);

    worker = new Worker(this);
    worker.start();

    remoteDGC = (PpRmiDGC) getPpRmi().newStub(
        new PpRmiInstance(new ObjID(2), PpRmiClass.newInstance(PpRmiDGC.class)),
        this);

    log.debug("<init>");
  }

  private PpRmi getPpRmi() {
    return server.ppRmi;
  }

  /**
   * Runs on the worker thread when the peer closes the connection or the stream fails; receivers
   * also get their onShutdown callback.
   */
  private void onShutdown(boolean byError) {
    synchronized (this) {
      connected = false;
    }

    if (log.isDebugEnabled()) {
      log.debug("onShutdown( byError=" + byError + " )");
    }

    detachReceivers(true);

    try {
      socket.close();
    }
    catch (IOException ioe) {
    }

    server.onShutdownConn(this);
  }

  /**
   * Clears connected first so that new sends are refused, and writes '[' under the transmitBuffer
   * lock so that the marker cannot land inside another thread's frame.
   */
  protected void shutdown() {
    synchronized (this) {
      connected = false;
    }
    if (socket.isConnected()) {
      synchronized (transmitBuffer) {
        try {
          out.write('[');
          out.flush();
        }
        catch (IOException ioe) {
          ;
        }
      }
    }

    detachReceivers(true);
    worker.interrupt();
    try {
      socket.close();
    }
    catch (IOException ioe) {
    }
    server.onShutdownConn(this);
  }

  /**
   * Also serves as the lock that keeps concurrent frames from interleaving on out.
   */
  private ByteArrayOutputStream transmitBuffer = new ByteArrayOutputStream();

  /**
   * For example, a 300-byte payload is sent as 'Z', 0x01, 0x2C and then the 300 bytes.
   */
  private void send(Serializable data) throws IOException {
    synchronized (this) {
      if (!connected) {
        throw new IOException("Not Connected!");
      }
    }

    synchronized (transmitBuffer) {
      transmitBuffer.reset();

      // With null data the buffer stays empty, so a zero-length frame is sent.
      if (data != null) {
        ObjectOutputStream os = new ObjectOutputStream(transmitBuffer);
        ppOut.setObjectOutput(os);
        ppOut.writeObject(data);
        ppOut.flush();
        os.flush();
        os.close();
      }

      int size = transmitBuffer.size();
      // The size is checked before anything is written, so an oversize object leaves the stream
      // untouched.
      if (size > 0xffff) {
        throw new IOException("Data too large: " + size);
      }
      out.write('Z');
      out.write((size >> 8) & 0xff);
      out.write((size) & 0xff);
      transmitBuffer.writeTo(out);
      out.flush();
    }
  }

  /**
   * Invocation packets go to PpRmi first; other packets go to the receiver for their id, or else
   * to the receiver stored under the null key; a PpRmiVersion is recorded and answered; anything
   * else is logged.
   */
  private void onReceive(Object data) {
    if (data instanceof PpRmiPacket) {
      PpRmiPacket packet = (PpRmiPacket) data;
      if (packet.getData() instanceof PpRmiInvoke) {
        getPpRmi().onReceive(this, packet.getId(), packet.getData());
        return;
      }

      PpRmiReceiver receiver = null;
      synchronized (receivers) {
        receiver = (PpRmiReceiver) receivers.get(packet.getId());
        if (receiver == null) {
          receiver = (PpRmiReceiver) receivers.get(null);
        }
      }
      if (receiver != null) {
        receiver.onReceive(this, packet.getId(), packet.getData());
        return;
      }
    }

    if (data instanceof PpRmiVersion) {
      remoteVersion = (PpRmiVersion) data;
      try {
        send(getPpRmi().getVersion());
      }
      catch (IOException ex) {
        log.error("Unable to send own PpRmiVersion to remote party!", ex);
      }
      return;
    }

    log.error("BUG! NotProcessed! onReceive( " + data + " )");
  }

  /**
   * Maps ObjID to PpRmiReceiver, may hold a null key as the catch-all receiver, and is guarded by
   * its own lock.
   */
  private HashMap receivers = new HashMap();

  public synchronized boolean isConnected() {
    return connected;
  }

  public PpRmiVersion getRemoteVersion() {
    return remoteVersion;
  }

  public void send(ObjID sender, Serializable data) throws IOException {
    send(new PpRmiPacket(sender, data));
  }

  /**
   * A second receiver attached for the same id replaces the first without any onDetach call.
   */
  public void attachReceiver(ObjID sender, PpRmiReceiver receiver) {
    synchronized (receivers) {
      receivers.put(sender, receiver);
    }
  }

  /**
   * onDetach is called after the lock is released.
   */
  public void detachReceiver(ObjID sender) {
    PpRmiReceiver receiver = null;

    synchronized (receivers) {
      receiver = (PpRmiReceiver) receivers.remove(sender);
    }

    if (receiver != null) {
      receiver.onDetach(this, sender);
    }
  }

  /**
   * Matches receivers by identity across all ids, collects the removed ids, and calls onDetach
   * outside the lock.
   */
  public void detachReceiver(PpRmiReceiver receiver) {
    Vector removedIds = new Vector();
    synchronized (receivers) {
      Iterator iter = receivers.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        if (entry.getValue() == receiver) {
          removedIds.add(entry.getKey());
          iter.remove();
        }
      }
    }

    for (int i = 0; i < removedIds.size(); i++) {
      receiver.onDetach(this, (ObjID) removedIds.get(i));
    }
  }

  /**
   * Unlike the single detach methods, this one runs onDetach, and onShutdown when requested, while
   * still holding the receivers lock.
   */
  private void detachReceivers(boolean onShutdown) {
    synchronized (receivers) {
      Iterator iter = receivers.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        PpRmiReceiver receiver = (PpRmiReceiver) entry.getValue();
        ObjID id = (ObjID) entry.getKey();
        iter.remove();

        receiver.onDetach(this, id);
        if (onShutdown) {
          receiver.onShutdown(this);
        }
      }
    }
  }

  /**
   * A RemoteException from the peer's collector is handled by shutting the connection down as an
   * error.
   */
  public void clean(ObjID[] objs) {
    if ((objs == null) || (objs.length == 0)) {
      return;
    }
    try {
      remoteDGC.clean(objs, 0, PpRmi.getVMID(), true);
    }
    catch (RemoteException re) {
      onShutdown(true);
    }

  }
}

package com.welrator.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>Title: SocketShell</p>
 * <p>Description: Socket based shell implementation. Connected from socket!</p>
 */
public class SocketShell implements Shell
{
  private SocketShellServer server;
  private Socket socket;
  private PrintWriter out = null;
  private HashMap<String, Object> parameters = new HashMap();
  private LinkedList<ShellEventHandler> handlers = new LinkedList();

  /**
   *
   * @param server SocketShellServer
   * @param socket Socket
   */
  public SocketShell(SocketShellServer server, Socket socket)
  {
    this.server = server;
    this.socket = socket;
  }

  /**
   * Returns null if the stream cannot be obtained.
   */
  public InputStream in()
  {
    try
    {
      return socket.getInputStream();
    } catch (IOException ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Built once with autoflush so every println reaches the socket; if the stream cannot be
   * obtained it returns null and tries again on the next call.
   */
  public synchronized PrintWriter out()
  {
    if (this.out == null)
    {
      try
      {
        this.out = new PrintWriter(socket.getOutputStream(), true);
      } catch (IOException ex)
      {
        ex.printStackTrace();
        return null;
      }
    }
    return this.out;
  }

  public void sendOOB(String oobData)
  {
    this.out().println(oobData);
  }





/**
   *
   * @return boolean
   */
  public boolean isConnected()
  {
    // Socket.isConnected stays true after the peer goes away, so the prompt ends when readLine
    // returns null or fails.
    return socket.isConnected();
  }

/**
 * <p>close</p>
 */
  public void close()
  {
    // <p> first broadcast event informing all listeners
    // that shell close is pending
    Iterator<ShellEventHandler> iter = new LinkedList<ShellEventHandler>(handlers).iterator();
    while (iter.hasNext())
    {
      ShellEventHandler handler = iter.next();
      try
      {
        handler.onShellClose(this);
      } catch (Throwable th)
      {
        th.printStackTrace();
      }
    }

    try
    {
      socket.close();
    } catch (IOException ex)
    {
      ex.printStackTrace();
    }

    handlers.clear();
    parameters.clear();

    // <p> do not forget to de-attach myself from shells collection!
    server.detachShell(this);
  }

/**
 * <p>run</p>
 */
  public void run()
  {
    try
    {
      Shell.Prompt.run(this);
    } catch (Throwable th)
    {
      th.printStackTrace();
    }

    // Runs however the prompt ended, including after an exception.
    close();
  }

// <p>parameter support

  /**
   *
   * @param name String
   * @param parameter Object
   * @return Object
   */
  public synchronized Object setParameter(String name, Object parameter)
  {
    // A null value removes the entry; both branches return the previous value.
    if (parameter == null)
    {//remove
      return parameters.remove(name);
    }

    return parameters.put(name, parameter);
  }

  /**
   *
   * @param name String
   * @return Object
   */
  public synchronized Object getParameter(String name)
  {
    return parameters.get(name);
  }

  /**
   *
   * @return Iterator
   */
  public synchronized Iterator<String> getParameterNames()
  {
    // Iterates the live key set, so changing parameters meanwhile can throw
    // ConcurrentModificationException.
    return this.parameters.keySet().iterator();
  }

// <p> Shell events support

  /**
   *
   * @param handler ShellEventHandler
   */
  public synchronized void registerShellEventHandler(ShellEventHandler handler)
  {
    // Duplicates are ignored, and handlers are called in registration order.
    if (handlers.contains(handler))
    {
      return;
    }

    handlers.addLast(handler);
  }

  /**
   *
   * @param handler ShellEventHandler
   */
  public synchronized void unregisterShellEventHandler(ShellEventHandler handler)
  {
    handlers.remove(handler);
  }

// newLine
  final public String newl()
  {
    return "\r\n";
  }
}//SocketShell

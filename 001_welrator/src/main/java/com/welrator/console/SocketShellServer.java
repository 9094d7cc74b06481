package com.welrator.console;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

/**
 * <p>Title: SocketShellServer</p>
 * <p>Description: Provide socket based shell, like telnet like behaviour!</p>
 */
public class SocketShellServer
{
  private ServerSocket serverSocket;
  private Worker worker;
  private boolean shutdownInProgress = false;
  private LinkedList<SocketShell> shells = new LinkedList();

  /**
   *
   * @param serverSocket ServerSocket
   */
  public SocketShellServer(ServerSocket serverSocket)
  {

    // A null or already closed socket is rejected with NullPointerException.
    if (serverSocket == null) {
      throw new NullPointerException("serverSocket is null!");
    }

    if (serverSocket.isClosed()) {
      throw new NullPointerException("serverSocket is closed!");
    }

    this.serverSocket = serverSocket;
    this.worker = new Worker(this);
    // Accepting starts at once, inside the constructor.
    worker.start();
  }

  /**
   * <p>shutdown</p>
   */
  public void shutdown()
  {
    // The flag is checked and set under the lock, so only the first call goes on.
    synchronized (this) {
      if (shutdownInProgress) {
        return;
      }
      shutdownInProgress = true;
    }

  // <p> first interrupt worker thread!
    worker.interrupt();

  // <p> close listener socket!
    try{
      serverSocket.close();
    }catch(IOException ioe)
    {ioe.printStackTrace();}

  // <p> do we really have to wait for worker?
    try
    {
      worker.join();
    } catch (InterruptedException ex)
    {
      ex.printStackTrace();
    }

 // <p> close shells!
    SocketShell shell;
    // Each shell is taken out under the lock before close(), whose detachShell call then finds
    // nothing to remove.
    while (!shells.isEmpty())
    {
      synchronized (this) {
        shell = shells.removeFirst();
      }

      if (shell != null) {
        shell.close();
      }
    }
  }


//  helper methods
  /**
   *
   * @return int
   */
  public int getShellsCount()
  {
      return shells.size();
  }

  /**
   * <p> subclasses may override this,
   * it is call upon accepting connection, and give a chance
   * to abort connection
   * @param client Socket
   * @return boolean
   */
  public boolean onAcceptConnection(Socket client)
  {
    // <p> return false to disconnect!
    return true;
  }

  protected synchronized void detachShell(SocketShell shell)
  {
    // <p> called by shell to de-attach itself!
    shells.remove(shell);
  }

  // <p> Worker thread, which accept clients!
  private class Worker extends Thread
  {
    SocketShellServer server;
    int fatalErrors = 0;

    Worker(SocketShellServer owner)
    {
      super("SocketShellServer-Worker");
      // Daemon, so it does not keep the JVM alive.
      this.setDaemon(true);
      this.server = owner;
    }

    public void run()
    {
      while (!shutdownInProgress)
      {
        try
        {
          // <p> reset timeout
          serverSocket.setSoTimeout(0);

          // <p> wait data from clients
          Socket clientSocket = serverSocket.accept();

          clientSocket.setTcpNoDelay(true);
          clientSocket.setKeepAlive(true);
          clientSocket.setReuseAddress(true);
          // <p> Let others to handle connection
          if (!onAcceptConnection(clientSocket))
          {
            try
            {
              clientSocket.close();
            } catch (Throwable t)
            {
              t.printStackTrace();
            }
            continue;
          }

          SocketShell sh = new SocketShell(server, clientSocket);
          Thread t = new Thread(sh, "SocketShell");
          t.setDaemon(true);
          t.start();
          // Listed so shutdown can close it; detachShell removes it again.
          shells.addLast(sh);
        } catch (java.net.SocketTimeoutException ste)
        {//time-out is OK, do nothing
        } catch (IOException ex)
        {
          // The count is never reset, so six such failures over the server's life stop the worker.
          if (++fatalErrors > 5)
            break;
        }catch(NullPointerException npe)//on fast-fast open/close series
        {
          if (++fatalErrors > 5)
            break;
        }

        if (isInterrupted())
          break;
      }

      // <p> signal global stop! this is fatal error!
      shutdownInProgress = true;

      try
      {
        serverSocket.close();
      } catch (IOException ex)
      {//ignore i/o exceptions on server socket!
      }
    }
  }
}

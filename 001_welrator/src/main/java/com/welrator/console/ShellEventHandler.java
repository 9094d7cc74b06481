package com.welrator.console;

/**
 * SocketShell.close calls this before closing the socket and ignores anything thrown.
 */
public interface ShellEventHandler
{
// <p> Shell events
  /**
   * <p>onShellClose</p>
   * <p>This method is called just before shell closes!</p>
   * @param sh Shell
   */
  public abstract void onShellClose(Shell sh);
}

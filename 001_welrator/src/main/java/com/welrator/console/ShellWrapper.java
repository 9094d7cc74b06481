/*
 * Implements every Shell method by forwarding it to the wrapped shell, so a subclass such as
 * JsonShell only overrides the calls whose behaviour it changes.
 */
package com.welrator.console;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * <p>Title: ShellWrapper</p>
 * <p>Description: Base shell wrapper.</p>
 */
public class ShellWrapper implements Shell
{
  /**
   * Not checked for null, so a null delegate fails on the first forwarded call.
   */
  protected Shell sh;

  /**
   *
   * @param sh Shell
   */
  public ShellWrapper(Shell sh)
  {
    this.sh = sh;
  }

  public InputStream in()
  {
    return sh.in();
  }

  public PrintWriter out()
  {
    return sh.out();
  }

  public void sendOOB(String oobData)
  {
    sh.sendOOB(oobData);
  }

  public boolean isConnected()
  {
    return sh.isConnected();
  }

  public void close()
  {
    sh.close();
  }

  public Object setParameter(String name, Object parameter)
  {
    return sh.setParameter(name, parameter);
  }

  public Object getParameter(String name)
  {
    return sh.getParameter(name);
  }

  public Iterator<String> getParameterNames()
  {
    return sh.getParameterNames();
  }

  public void registerShellEventHandler(ShellEventHandler handler)
  {
    sh.registerShellEventHandler(handler);
  }

  public void unregisterShellEventHandler(ShellEventHandler handler)
  {
    sh.unregisterShellEventHandler(handler);
  }

  public String newl()
  {
    return sh.newl();
  }

  /**
   * Runs the wrapped shell's own loop, so that loop reads and writes through the inner shell
   * rather than through any overrides in the wrapper.
   */
  public void run()
  {
    sh.run();
  }


}

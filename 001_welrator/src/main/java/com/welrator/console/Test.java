/*
 * Starts a socket shell server on port 7000, then runs a console shell in the current thread and
 * shuts the server down when the console loop returns.
 */
package com.welrator.console;

import com.welrator.eib.ProjectShell;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * <p>Title: Test</p>
 * <p>Description: Test console version.</p>
 */
public class Test
{
  static Logger log = Logger.getLogger(Test.class);

  public static void main(String[] args)
  {
    log.info("Start Test!");
// <p> setup shell
    ProjectShell.currentProject();
    
    SocketShellServer sss = null;
    try{
      // If the port cannot be bound, the error is printed, sss stays null and only the console
      // shell runs.
      sss = new SocketShellServer(new ServerSocket(7000));
    }catch(IOException ex){ex.printStackTrace();}

    Shell sh = new ConsoleShell();
    sh.run();
    
    if (sss!=null)
      sss.shutdown();
    log.info("Stop Test!");
  }
}

/*
 * Remote interface through which a macro is started, switched into edit mode, stopped and queried
 * for its running state, and through which its loads are read, added, removed, changed and
 * test-sent. Every call declares RemoteException.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.Load;
import com.welrator.eib.ObjId;
import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;

/**
 * Macro manipulation interface
 */
public interface MacroCommand extends Remote
{
  /**
   * Start play macro
   */
  void startMacro() throws RemoteException;
  
  /**
   * Switches Macro in EditMode
   */
  void startEditMacro(boolean sendAllLoads) throws RemoteException;

  void stopMacro() throws RemoteException;
  /**
   * Returns whether macro is run
   */
  boolean isMacroRunning() throws RemoteException;

  /**
   * Each load is addressed by the id of its load definition.
   */
  Load getLoad(ObjId loadDefId) throws RemoteException;
  Load addLoad(ObjId loadDefId) throws RemoteException;
  boolean delLoad(ObjId loadDefId) throws RemoteException;
  Load modifyLoad(Load load) throws RemoteException;
  ObjId getVirtualPeerId() throws RemoteException;
  boolean sendTestLoad(ObjId loadDefId, Number value) throws RemoteException;
}

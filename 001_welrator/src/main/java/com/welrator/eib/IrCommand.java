package com.welrator.eib;

import com.welrator.ir.IrChannel;
import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrNotifier;
import com.welrator.ir.spi.IrCmdGCIRE;
import com.welrator.ir.spi.IrCmdStd;

import java.io.IOException;

/**
 * Represents one command in IR remote control.
 * <p/>
 * Also IrCommand has one Variable inside to allow link real IR conversitations with
 * other parts of system.
 * <p/>
 * IrCommand is sub-object of IrRemote so it lives its own lifecicle inside IrRemote.
 */
public class IrCommand
        extends EibObj
        implements CtrlIface, EibVirtualConverter, RtLogSrc {

  protected String name;

  protected String descr;

  /**
   * Every command is virtualy stored in Namespace of its remote last in bindable Variable.
   * User can work with this command from it's Variable either directly or as linked one users.
   */
  protected ObjId variableId = null;

  /**
   * True if command should be sent in press-release mode otherwise it is sent in release-only
   * mode.
   */
  protected boolean pressRelease = false;

  /**
   * Minimal number of retransmittings in case of press-release mode disabled.
   */
  protected int minRetransmit = 1;

  /**
   * Text represented command.
   */
  protected String textCommand = null;

  /**
   * Compiled from textual form command.
   */
  protected IrCmd command = null;

  /**
   * Specifies time interval in msec between receiving inbound data (command is "true" for
   * sending) and real sending IR signal. 0 means 'no delay'. Valid only in release-only mode.
   */
  protected int timeoutBeforeSend = 0;

  /**
   * Specifies time interval in msec between attempt to stop IR sending process.
   * 0 means 'no delay'. If pressRelease mode is ON then this attribute has no effect.
   */
  protected int timeoutAfterSend = 0;

  protected int rtLogLevel = 0;
  protected String rtLogFormatter = null;

  /**
   * Create a new IrCommand with the given id.
   */
  public IrCommand(int id, String name, String descr) {
    super(new ObjId(id));

    this.name = name;
    this.descr = descr;

    postInit();
  }

  /**
   * Create a new IrCommand with generated id.
   */
  public IrCommand(String name, String descr) {
    super(ObjId.genId());

    this.name = name;
    this.descr = descr;

    postInit();
  }

  protected EibContainer[] getContainers() {
    return null;
  }

  /**
   * Attach to parent and make sure the bound Variable exists.
   */
  protected void attach(EibObj parent) {
    super.attach(parent);

    checkAndCreateVariable();
  }

  protected void detach() {
    super.detach();
  }

  /**
   * Binds this command to a BOOL Variable in the remote's hidden Namespace and makes this object
   * its data processor. Does nothing while no Namespace is reachable, so attach() must run before
   * the Variable exists. A stored id whose Variable is gone is dropped and a fresh Variable is
   * created.
   */
  protected void checkAndCreateVariable() {
    Namespace ns = getNamespace();
    if (ns == null) {
      return;
    }

    if (variableId != null) {
      Variable var = ns.getVariable(variableId);
      if (var != null) {
        var.setDataProcessor(this);
        return;
      } else {
        log.fatal("BUG! Corrensponding Variable is deleted!!! Try to create new one!");
        variableId = null;
      }
    }

    // We need to create IR-variable
    // make it has not empty and not space-containing name. Free name as well.
    String varName = getName().trim().replace(' ', '_');
    String varFreeName = varName;
    int suffix = 1;
    while (ns.getVariable(varFreeName) != null) varFreeName = varName + Integer.toString(suffix++);

    Variable var = new Variable(varFreeName, "IrRemote-Variable for " + getName());

    // Type is fixed to BOOL
    var.setType(VarDef.BOOL);
    var.setRtLogLevel(getRtLogLevel());
    var.setRtLogFormatter(getRtLogFormatter());

    try {
      ns.addVariable(var);
      var.setDataProcessor(this);
    } catch (EibDuplicateNameException ex) {
      log.fatal("Unable to create variable! " + var, ex);
      return;
    }

    // The id is stored only after addVariable succeeds; on a duplicate-name failure variableId
    // stays null and the command has no Variable.
    variableId = var.getId();
  }

  /**
   * Called when command is going to be removed.
   * Removes the bound Variable from the Namespace.
   */
  protected void onRemove() {
    if (variableId != null) {
      Namespace ns = getNamespace();
      if (ns != null) {
        Variable var = ns.getVariable(variableId);
        if (var != null) {
          ns.removeVariable(var);
        }
      }
      variableId = null;
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;

    // Rename variable
    Namespace ns = getNamespace();
    Variable var = getVariable();
    if (var != null && ns != null) {
      String varName = name.trim().replace(' ', '_');
      String varFreeName = varName;
      int suffix = 1;
      Variable foundVar = null;
      // The loop stops either on a free name or on the name this Variable already holds.
      while (true) {
        foundVar = ns.getVariable(varFreeName);

        if (foundVar == null ||
            foundVar == var) {
          break;
        } else {
          varFreeName = varName + Integer.toString(suffix++);
        }
      }

      // When the loop stopped on our own Variable the name already fits, so nothing is renamed.
      if (foundVar == null) {
        var.setName(varFreeName);
      }
    }

    notify(1);
  }

  public String getDescr() {
    return descr;
  }

  public void setDescr(String descr) {
    this.descr = descr;

    notify(2);
  }

  public boolean isPressRelease() {
    return pressRelease;
  }

  public boolean getPressRelease() {
    return pressRelease;
  }

  public void setPressRelease(boolean pressRelease) {
    this.pressRelease = pressRelease;
  }

  public int getMinRetransmit() {
    return minRetransmit;
  }

  public void setMinRetransmit(int min) {
    this.minRetransmit = min;
  }

  private transient boolean alreadyCompiled = false;

  /**
   * Lazily compiles textCommand once. If parsing yields null, alreadyCompiled keeps later calls
   * from parsing again until setTextCommand is called directly.
   */
  public IrCmd getCommand() {
    if (command == null) {
      // Compile the textual command once on first access
      if (!alreadyCompiled) {
        setTextCommand(getTextCommand());
        alreadyCompiled = true;
      }
    }
    return command;
  }

  public void setCommand(IrCmd command) {
    this.command = command;
  }

  public String getDisplayName() {
    return "Ir[ '" + getName() + "' ]";
  }

  public String getDisplayString() {
    return getDisplayName();
  }

  /**
   * Return parent IrRemote or null.
   */
  public IrRemote getRemote() {
    EibObj p = getParent();
    if (p instanceof IrRemote) {
      return (IrRemote)p;
    } else {
      return null;
    }
  }

  /**
   * Return Namespace of the parent IrRemote or null.
   */
  public Namespace getNamespace() {
    IrRemote ir = getRemote();
    if (ir != null) return ir.getNamespace();
    else return null;
  }

  /**
   * If null - then return null.
   * Otherwise - try to find this Id in Namespace and return variable if found.
   */
  public Variable getVariable() {
    if (variableId != null) {
      Namespace ns = getNamespace();
      if (ns != null) return ns.getVariable(variableId);
    }

    return null;
  }

  public String getTextCommand() {
    return textCommand;
  }

  /**
   * Tries the GCIRE format first and falls back to the standard format. Any Throwable from either
   * parser is swallowed, so unparsable or null text leaves command null and the command is never
   * sent.
   */
  public void setTextCommand(String textCommand) {
    this.textCommand = textCommand;

    try {
      command = IrCmdGCIRE.parse(textCommand);
    } catch (Throwable th) {
      command = null;
    }

    if (command == null) {
      try {
        command = IrCmdStd.parse(textCommand);
      } catch (Throwable th1) {
        command = null;
      }
    }
  }

  public int getTimeoutBeforeSend() {
    return timeoutBeforeSend;
  }

  public void setTimeoutBeforeSend(int timeout) {
    // Negative delays are clamped to 0, meaning no delay.
    if (timeout < 0) timeout = 0;
    this.timeoutBeforeSend = timeout;
  }

  public int getTimeoutAfterSend() {
    return timeoutAfterSend;
  }

  public void setTimeoutAfterSend(int timeout) {
    if (timeout < 0) timeout = 0;
    this.timeoutAfterSend = timeout;
  }

  public void onCtrl(long hint, int event, Object data) {
  }

  public boolean onIdle() {
    return false;
  }

  public boolean isDataValid(Object data) {
    if (data instanceof Boolean) return true;
    else return false;
  }

  private transient volatile IrNotifier irNotifier = null;

  //...........................................................................
  //... EibVirtualConverter implementation
  //...........................................................................

  public Object convertData(Object data) {
    // Only Boolean input is accepted; true starts sending and false stops or releases. The method
    // always returns null, so it never passes a converted value on.
    if (!(data instanceof Boolean)) {
      return null;
    }

    if (getCommand() == null) {
      return null;
    }

    // getRemote() is not null-checked here, so a command with no IrRemote parent throws at this
    // point.
    ExtService service = getRemote().getService();
    if (service == null) {
      return null;
    }

    boolean send = ((Boolean)data).booleanValue();

    // A non-null irNotifier marks a transmission in progress. A second true is ignored. A false
    // stops the IR only in press-release mode, because release-only sends end by themselves after
    // minRetransmit repeats.
    IrNotifier n = irNotifier;
    if (n != null) {
      // Sending already in progress
      if (send) return null;

      if (isPressRelease()) {
        n.stopIr();
      }
      return null;
    }

    IrChannel irch = null;
    try {
      irch = (IrChannel)service.getChannel(false);
    } catch (IOException ioe) {
      return null;
    } catch (InterruptedException ie) {
      return null;
    }

    if (irch == null) return null;

    if (send) {
      // The notifier is set before sending so a concurrent convertData sees the send in progress.
      // MyIrNotifier clears it on done, cancel or error.
      irNotifier = new MyIrNotifier();
      try {
        if (isPressRelease()) {
          // Press-release repeats up to Integer.MAX_VALUE times, so it runs until stopIr() is
          // called on a later false.
          irch.sendIr(getCommand(), IrCmdVariant.NONE, Integer.MAX_VALUE, irNotifier);
        } else {
          irch.sendIrDelayed(timeoutBeforeSend, getCommand(), IrCmdVariant.NONE, minRetransmit, irNotifier, timeoutAfterSend);
        }
      } catch (IOException ex) {
        ex.printStackTrace();
        irNotifier = null;
      } finally {
        // The channel is released right after the send call in every case, including after an
        // IOException.
        service.releaseChannel(irch);
      }
    } else {
      service.releaseChannel(irch);
    }

    return null;
  }

  // IR Notifier Task
  private class MyIrNotifier extends IrNotifier {

    MyIrNotifier() {
    }

    /**
     * Event codes: 1 start, 2 done, 3 cancel, 4 error. Every code except start clears irNotifier
     * so the next true can send again. The bound Variable mirrors the state, true while sending
     * and false afterwards. Start, done and cancel are logged only at remote log details 3 or
     * higher; errors are logged at any details level whenever logging is on. getVariable() is not
     * null-checked.
     */
    public void irNotify(int event) {
      switch (event) {
        case 1:
          if (getRemote().getRtLogLevel() != 0 &&
              getRemote().getRtLogDetails() >= 3) {
            getProject().rtLog(getRemote().getRtLogLevel(), getRemote(), "Start sending command " + getRtLogSrcName());
          }
          getVariable().set(Boolean.TRUE);
          break;
        case 2:
          if (getRemote().getRtLogLevel() != 0 &&
              getRemote().getRtLogDetails() >= 3) {
            getProject().rtLog(getRemote().getRtLogLevel(), getRemote(), "Done sending command " + getRtLogSrcName());
          }
          irNotifier = null;
          getVariable().set(Boolean.FALSE);
          break;
        case 3:
          if (getRemote().getRtLogLevel() != 0 &&
              getRemote().getRtLogDetails() >= 3) {
            getProject().rtLog(getRemote().getRtLogLevel(), getRemote(), "Cancel sending command " + getRtLogSrcName());
          }
          irNotifier = null;
          getVariable().set(Boolean.FALSE);
          break;
        case 4:
          if (getRemote().getRtLogLevel() != 0 &&
              getRemote().getRtLogDetails() >= 0) {
            getProject().rtLog(getRemote().getRtLogLevel(), getRemote(), "Error sending command " + getRtLogSrcName());
          }
          irNotifier = null;
          getVariable().set(Boolean.FALSE);
          break;
      }
    }
  }

  //...........................................................................
  //... RtLogSrc implementation
  //...........................................................................

  public String getRtLogSrcName() {
    return getDisplayName();
  }

  public int getRtLogLevel() {
    return rtLogLevel;
  }

  /**
   * The level is pushed to the bound Variable as well, so both stay in step.
   */
  public void setRtLogLevel(int level) {
    rtLogLevel = level;

    Variable var = getVariable();
    if (var != null) {
      var.setRtLogLevel(level);
    }
  }

  public int getRtLogDetails() {
    return 0;
  }

  public void setRtLogDetails(int level) {
  }

  /**
   * With no formatter set, "$" is returned.
   */
  public String getRtLogFormatter() {
    if (rtLogFormatter == null) {
      return "$";
    } else {
      return rtLogFormatter;
    }
  }

  public void setRtLogFormatter(String formatter) {
    rtLogFormatter = formatter;
    Variable var = getVariable();
    if (var != null) {
      var.setRtLogFormatter(formatter);
    }
  }
}

/*
 * Links a byte-stream connection (a TCP or serial service) to the project's expression engine and
 * its named receivers and transmitters. A control event starts two daemon threads. The Worker
 * thread connects, runs the connect expression, reads bytes into a shared receive buffer and hands
 * complete packets to the best-matching receiver. The SendWorker thread drains a queue of delayed
 * packets with timing gaps. Both threads share the output stream under the object lock, and a null
 * stream means "not connected". Init, connect, idle and fast-idle expressions are compiled lazily
 * against one static namespace, cached, and rebuilt only after their setter is called.
 */
package com.welrator.eib;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.FunctionFactory;
import com.welrator.calc.SimpleNamespace;
import com.welrator.channel.Channel;
import com.welrator.channel.ChannelFactory;
import com.welrator.eib.ctrl.EibTimer;
import com.welrator.eib.ctrl.EibTimerTask;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.NotYetConnectedException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialComm extends EibObj implements CtrlIface, RtLogSrc
{
  protected static final Logger log = Logger.getLogger(SerialComm.class);

  protected String name;
  protected String descr;

  protected ObjId namespaceId = null;
  protected ObjId serviceId = null;

  /**
   * Receivers and transmitters live in separate containers, so name uniqueness is checked per
   * container and a receiver may share a name with a transmitter.
   */
  protected EibContainer receivers = new EibContainer();
  protected EibContainer transmitters = new EibContainer();

  protected int rtLogLevel = 0;
  protected int rtLogDetails = 0;

  protected String exprInit = null;
  protected String exprConnect = null;
  protected String exprIdle = null;
  protected String exprFIdle = null;
  /**
   * Fast-idle period in tenths of a second; startFastIdle multiplies by 100, so 5 gives a 500 ms
   * period, and zero or less disables the fast-idle task.
   */
  protected int fIdleDelay = 0; // in 0.1sec
  protected boolean idleAlways = false;

  protected int bufferSize = 512;
  /**
   * Receive-buffer age limit; 0 turns age pruning off because onReceive prunes only when this is
   * positive.
   */
  protected int bufferTimeout = 1000; // in millis, by default
  

  public SerialComm(int id, String name, String descr)
  {
    super(new ObjId(id));
    this.name = name;
    this.descr = descr;

    postInit();
  }

  public SerialComm(String name, String descr)
  {
    super(ObjId.genId());
    this.name = name;
    this.descr = descr;

    postInit();
  }

  /**
   * Builds the object from an exported SerialCommExp and clamps the buffer settings: a size of 0
   * or 5000 becomes 4096, 100 becomes 128, and a negative timeout becomes 0. Transmitters are
   * added before receivers, and an entry whose name is already taken is logged and skipped rather
   * than aborting construction.
   */
  public SerialComm(String name, SerialCommExp exp)
  {
    super(ObjId.genId());
    this.name = name;
    this.descr = exp.descr;

    rtLogLevel = exp.rtLogLevel;
    rtLogDetails = exp.rtLogDetails;

    exprInit = exp.exprInit;
    exprConnect = exp.exprConnect;
    exprIdle = exp.exprIdle;
    exprFIdle = exp.exprFIdle;
    fIdleDelay = exp.fIdleDelay;
    idleAlways = exp.idleAlways;

    bufferSize = exp.bufferSize;
    if (bufferSize <= 0 || bufferSize > 4 * 1024)
      bufferSize = 4 * 1024;
    if (bufferSize < 128)
      bufferSize = 128;
    
    bufferTimeout = exp.bufferTimeout;
    if (bufferTimeout <=0)
      bufferTimeout = 0;
    
    if (exp.transmitters != null)
      for (int i = 0; i < exp.transmitters.length; i++)
      {
        try
        {
          addTransmitter(new SerialCommTransmitter(exp.transmitters[i]));
        }
        catch (EibDuplicateNameException ex)
        {
          log.error("Dublicate Transmitter Name! " + ex.getMessage(), ex);
        }
      }
    if (exp.receivers != null)
      for (int i = 0; i < exp.receivers.length; i++)
      {
        try
        {
          addReceiver(new SerialCommReceiver(exp.receivers[i]));
        }
        catch (EibDuplicateNameException ex)
        {
          log.error("Dublicate Receiver Name! " + ex.getMessage(), ex);
        }
      }

    postInit();
  }

  public SerialCommExp getSerialCommExp()
  {
    return new SerialCommExp(this);
  }
  
  protected EibContainer[] getContainers()
  {
    return new EibContainer[] { receivers, transmitters };
  }

  /**
   * Ensures the object owns a hidden namespace in its project, reusing the stored one if the
   * project still has it and otherwise creating one under a free name. Child variables are created
   * only when a new namespace is made here.
   */
  protected void attach(EibObj parent)
  {
    super.attach(parent);

    Project prj = getProject();
    if (prj == null)
      return;
    if (namespaceId != null)
    {
      if (prj.getNamespace(namespaceId) != null)
        return;
      log.fatal("BUG! Corrensponding Namespace is deleted!!! Try to create new one!");
      namespaceId = null;
    }

    // Spaces become underscores and a numeric suffix is added until the name is free: "My Port"
    // tries "My_Port", then "My_Port1", then "My_Port2".
    String nsName = getName().trim().replace(' ', '_');
    String nsFreeName = nsName;
    int suffix = 1;
    while (prj.getNamespace(nsFreeName) != null)
      nsFreeName = nsName + Integer.toString(suffix++);

    Namespace ns = new Namespace(nsFreeName, "SerialComm-Namespace for " + getName(), true);
    try
    {
      prj.addNamespace(ns);
    }
    catch (EibDuplicateNameException ex)
    {
      log.fatal("Unable to create hidden namespace! " + ns, ex);
      return;
    }
    namespaceId = ns.getId();

    // Child variables are created only after namespaceId is set, presumably because
    // checkAndCreateVariable needs the namespace to exist.
    Iterator<SerialCommIO> iter = receivers.iterator();
    while (iter.hasNext())
      iter.next().checkAndCreateVariable();
    iter = transmitters.iterator();
    while (iter.hasNext())
      iter.next().checkAndCreateVariable();
  }

  protected void detach()
  {
    super.detach();
  }

  /**
   * Children are removed first, then the hidden namespace is dropped from the project and the id
   * is cleared so a later attach creates a fresh one.
   */
  protected void onRemove()
  {
    Iterator<SerialCommIO> iter = receivers.iterator();
    while (iter.hasNext())
      iter.next().onRemove();
    iter = transmitters.iterator();
    while (iter.hasNext())
      iter.next().onRemove();

    if (namespaceId != null)
    {
      Project prj = getProject();
      Namespace ns = getNamespace();
      if (prj != null && ns != null)
        prj.removeNamespace(ns);
      namespaceId = null;
    }
  }

  public String getName()
  {
    return name;
  }

  /**
   * Renames the hidden namespace along with the object. The loop stops either at a free name or at
   * the name this namespace already holds; only in the free case is a rename done, so renaming to
   * the current name does not pick up a suffix.
   */
  public void setName(String name)
  {
    this.name = name;
    Project prj = getProject();
    Namespace ns = getNamespace();
    if (ns != null && prj != null)
    {
      String nsName = name.trim().replace(' ', '_');
      String nsFreeName = nsName;
      Namespace foundNs = null;
      int suffix = 1;
      while ((foundNs = prj.getNamespace(nsFreeName)) != null && foundNs != ns)
        nsFreeName = nsName + Integer.toString(suffix++);
      if (foundNs == null)
        ns.setName(nsFreeName);
    }

    // Change code 1 is used for the name and 2 for the description.
    notify(1);
  }

  public String getDescr()
  {
    return descr;
  }

  public void setDescr(String descr)
  {
    this.descr = descr;
    notify(2);
  }

  public String getDisplayName()
  {
    return "SerialComm[ '" + getName() + "' ]";
  }

  public Namespace getNamespace()
  {
    Project prj = getProject();
    if (prj != null && namespaceId != null)
      return prj.getNamespace(namespaceId);
    return null;
  }

  private transient long prevEventHint = -1;
  /**
   * Lifecycle entry point. The hint must be strictly greater than any previous hint, so duplicate
   * or out-of-order deliveries are ignored. Event 1 runs the init expression, starts both threads
   * and registers for idle callbacks with the Project passed as data; event 2 stops the threads.
   */
  public void onCtrl(long hint, int event, Object data)
  {
    synchronized (this)
    {
      if (hint <= prevEventHint)
        return;
      prevEventHint = hint;
    }

    switch (event)
    {
      case 1:
        initialize();
        startWorker();
        ((Project) data).registerIdle(this);
        break;
      case 2:
        stopWorker();
        break;
    }
  }

  /**
   * Returns false only when there is no usable idle expression. Otherwise it evaluates the
   * expression when idleAlways is set or a connection exists. A non-null result is converted to
   * bytes and sent, but only while connected, so with idleAlways and no connection the expression
   * runs for its side effects alone.
   */
  public boolean onIdle()
  {
    CompiledExpr e = compileExprIdle();
    if (e == null)
      return false;

    if (idleAlways || isConnected())
    {
      // Each evaluation sees the static runtime namespace, the shared utility functions, the
      // project and this object's own namespace; every other evaluation site builds the same
      // environment.
      CalcEnv env = new CalcEnv();
      env.setStaticNamespace(getStaticNamespace());
      env.addNamespace(FunctionFactory.getUtilsNs());
      env.addNamespace(getProject());
      env.addNamespace(getNamespace());

      Object res = null;
      try
      {
        res = e.eval(env);
      }
      catch (CalcException ce)
      {
        log.error(ce.describeError(), ce);
        if (getProject() != null && getRtLogLevel() != 0)
          getProject().rtLog(getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName() + ".exprIdle"), null, ce.describeError());
      }

      if (res != null)
      {
        if (isConnected())
        {
          byte[] packet = SerialCommTransmitter.convertToBytes(res, true, 1);
          if (packet != null && packet.length > 0)
            send(packet, 0, packet.length);
        }
      }
    }

    return true;
  }

  /**
   * Rejects a name already used by another receiver; the name lookup is a linear scan and uses
   * equals, so a null name in obj would fail in getReceiver.
   */
  public boolean addReceiver(SerialCommReceiver obj) throws EibDuplicateNameException
  {
    if (getReceiver(obj.getName()) != null)
      throw new EibDuplicateNameException("SerialCommReceiver '" + obj.getName() + "' is duplicated in " + getDisplayName() + "!");
    return receivers.add(obj);
  }

  public SerialCommReceiver getReceiver(String rcvName)
  {
    Iterator<SerialCommReceiver> iter = receivers.iterator();
    while (iter.hasNext())
    {
      SerialCommReceiver rcv = iter.next();
      if (rcvName.equals(rcv.getName()))
        return rcv;
    }
    return null;
  }

  public SerialCommReceiver getReceiver(ObjId rcvId)
  {
    return (SerialCommReceiver) receivers.get(rcvId);
  }

  /**
   * Resolves obj through the container first, so an object that is not a member returns null
   * without being touched; a member gets onRemove before it leaves the container.
   */
  public SerialCommReceiver removeReceiver(SerialCommReceiver obj)
  {
    obj = (SerialCommReceiver) receivers.get(obj);
    if (obj == null)
      return null;
    obj.onRemove();
    receivers.remove(obj);
    return obj;
  }

  /**
   * Uses the iterator's own remove so the containers can be emptied while being walked, after each
   * child has been told it is being removed.
   */
  public void removeAll()
  {
    Iterator<SerialCommIO> iter = receivers.iterator();
    while (iter.hasNext())
    {
      SerialCommIO obj = iter.next();
      obj.onRemove();
      iter.remove();
    }
    iter = transmitters.iterator();
    while (iter.hasNext())
    {
      SerialCommIO obj = iter.next();
      obj.onRemove();
      iter.remove();
    }
  }

  public Iterator receivers()
  {
    return receivers.iterator();
  }

  public Iterator receivers(Comparator comp)
  {
    return receivers.iterator(comp);
  }

  public int getReceiversCount()
  {
    return receivers.size();
  }

  public boolean addTransmitter(SerialCommTransmitter obj) throws EibDuplicateNameException
  {
    if (getTransmitter(obj.getName()) != null)
      throw new EibDuplicateNameException("SerialCommTransmitter '" + obj.getName() + "' is duplicated in " + getDisplayName() + "!");
    return transmitters.add(obj);
  }

  public SerialCommTransmitter getTransmitter(String cmdName)
  {
    Iterator<SerialCommTransmitter> iter = transmitters.iterator();
    while (iter.hasNext())
    {
      SerialCommTransmitter cmd = iter.next();
      if (cmdName.equals(cmd.getName()))
        return cmd;
    }
    return null;
  }

  public SerialCommTransmitter getTransmitter(ObjId cmdId)
  {
    return (SerialCommTransmitter) transmitters.get(cmdId);
  }

  public SerialCommTransmitter removeTransmitter(SerialCommTransmitter obj)
  {
    obj = (SerialCommTransmitter) transmitters.get(obj);
    if (obj == null)
      return null;
    obj.onRemove();
    transmitters.remove(obj);
    return obj;
  }

  public Iterator transmitters()
  {
    return transmitters.iterator();
  }

  public Iterator transmitters(Comparator comp)
  {
    return transmitters.iterator(comp);
  }

  public int getTransmittersCount()
  {
    return transmitters.size();
  }

  /**
   * Only services whose type is "TCP" or "SERIAL", in any letter case, are accepted; a null
   * service is rejected.
   */
  public boolean isServiceCompatible(ExtService service)
  {
    if (service == null)
      return false;

    if ("TCP".equalsIgnoreCase(service.getType()))
      return true;
    if ("SERIAL".equalsIgnoreCase(service.getType()))
      return true;

    return false;
  }

  /**
   * The service is stored by id and looked up in the project on every call, so this returns null
   * while detached or after the project no longer holds it.
   */
  public ExtService getService()
  {
    if (serviceId == null)
      return null;
    Project prj = getProject();
    if (prj != null)
      return (ExtService) prj.get(serviceId);
    return null;
  }

  /**
   * Null clears the service, while an incompatible service is ignored silently and the previous
   * one stays.
   */
  public void setService(ExtService service)
  {
    if (service == null)
    {
      serviceId = null;
      return;
    }
    if (!isServiceCompatible(service))
      return;
    serviceId = service.getId();
  }

  public String getExprInit()
  {
    return exprInit;
  }

  /**
   * Clearing the cached compile result and error flag makes the next compileExprInit retry and
   * also rebuild the static namespace; the other expression setters do the same for their own
   * caches.
   */
  public void setExprInit(String expr)
  {
    exprInit = expr;
    compExprInit = null;
    compExprInitError = false;
  }

  public String getExprConnect()
  {
    return exprConnect;
  }

  public void setExprConnect(String expr)
  {
    exprConnect = expr;
    compExprConnect = null;
    compExprConnectError = false;
  }

  public String getExprIdle()
  {
    return exprIdle;
  }

  public void setExprIdle(String expr)
  {
    exprIdle = expr;
    compExprIdle = null;
    compExprIdleError = false;
  }

  public boolean getIdleAlways()
  {
    return idleAlways;
  }

  public boolean isIdleAlways()
  {
    return idleAlways;
  }

  public void setIdleAlways(boolean idleAlways)
  {
    this.idleAlways = idleAlways;
  }

  public int getFIdleDelay()
  {
    return fIdleDelay;
  }

  public void setFIdleDelay(int delay)
  {
    fIdleDelay = delay;
  }

  public String getExprFIdle()
  {
    return exprFIdle;
  }

  public void setExprFIdle(String expr)
  {
    exprFIdle = expr;
    compExprFIdle = null;
    compExprFIdleError = false;
  }

  private transient SimpleNamespace staticNamespace = null;

  private transient CompiledExpr compExprInit = null;
  private transient boolean compExprInitError = false;

  /**
   * Lazily compiles the init expression and, as a side effect, builds the static runtime namespace
   * that every other expression compiles and evaluates against. A null expression or a compile
   * failure sets the error flag, so later calls return null at once without retrying until
   * setExprInit resets the flag.
   */
  protected synchronized CompiledExpr compileExprInit()
  {
    if (compExprInit == null)
    {
      if (compExprInitError)
        return null;

      // The namespace is rebuilt before the null check, so it exists even when there is no init
      // expression; getStaticNamespace depends on this.
      staticNamespace = new SimpleNamespace();
      FunctionFactory.addRuntime(staticNamespace, this);

      if (exprInit == null)
      {
        compExprInitError = true;
        return null;
      }
      CompEnv env = new CompEnv();
      env.setStaticNamespace(staticNamespace);
      try
      {
        compExprInit = Calc.compile(env, exprInit);
      }
      catch (CompileException ce)
      {
        log.error(ce.describeError(), ce);
        compExprInit = null;
        compExprInitError = true;
        if (getProject() != null && getRtLogLevel() != 0)
          getProject().rtLog(getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName() + ".exprInit"), null, ce.describeError());
        return null;
      }
      if (log.isDebugEnabled())
        log.debug("Compiled Result Expr=" + compExprInit);
    }
    return compExprInit;
  }

  /**
   * Calling compileExprInit first guarantees the static namespace has been created, even if the
   * init expression itself is missing or broken.
   */
  protected SimpleNamespace getStaticNamespace()
  {
    compileExprInit();
    return staticNamespace;
  }

  private transient CompiledExpr compExprConnect = null;
  private transient boolean compExprConnectError = false;

  /**
   * Same caching rules as compileExprInit: a successful result is kept, and a null or failing
   * expression is remembered as an error until setExprConnect clears it.
   */
  protected CompiledExpr compileExprConnect()
  {
    if (compExprConnect == null)
    {
      if (compExprConnectError)
        return null;

      if (exprConnect == null)
      {
        compExprConnectError = true;
        return null;
      }
      CompEnv env = new CompEnv();
      env.setStaticNamespace(getStaticNamespace());
      try
      {
        compExprConnect = Calc.compile(env, exprConnect);
      }
      catch (CompileException ce)
      {
        log.error(ce.describeError(), ce);
        compExprConnect = null;
        compExprConnectError = true;
        if (getProject() != null && getRtLogLevel() != 0)
          getProject().rtLog(getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName() + ".exprConnect"), null, ce.describeError());
        return null;
      }
      if (log.isDebugEnabled())
        log.debug("Compiled Result Expr=" + compExprConnect);
    }
    return compExprConnect;
  }

  private transient CompiledExpr compExprIdle = null;
  private transient boolean compExprIdleError = false;

  protected CompiledExpr compileExprIdle()
  {
    if (compExprIdle == null)
    {
      if (compExprIdleError)
        return null;

      if (exprIdle == null)
      {
        compExprIdleError = true;
        return null;
      }
      CompEnv env = new CompEnv();
      env.setStaticNamespace(getStaticNamespace());
      try
      {
        compExprIdle = Calc.compile(env, exprIdle);
      }
      catch (CompileException ce)
      {
        log.error(ce.describeError(), ce);
        compExprIdle = null;
        compExprIdleError = true;
        if (getProject() != null && getRtLogLevel() != 0)
          getProject().rtLog(getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName() + ".exprIdle"), null, ce.describeError());
        return null;
      }
      if (log.isDebugEnabled())
        log.debug("Compiled Result Expr=" + compExprIdle);
    }
    return compExprIdle;
  }

  private transient CompiledExpr compExprFIdle = null;
  private transient boolean compExprFIdleError = false;

  protected CompiledExpr compileExprFIdle()
  {
    if (compExprFIdle == null)
    {
      if (compExprFIdleError)
        return null;

      if (exprFIdle == null)
      {
        compExprFIdleError = true;
        return null;
      }
      CompEnv env = new CompEnv();
      env.setStaticNamespace(getStaticNamespace());
      try
      {
        compExprFIdle = Calc.compile(env, exprFIdle);
      }
      catch (CompileException ce)
      {
        log.error(ce.describeError(), ce);
        compExprFIdle = null;
        compExprFIdleError = true;
        if (getProject() != null && getRtLogLevel() != 0)
          getProject().rtLog(getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName() + ".exprFastIdle"), null, ce.describeError());
        return null;
      }
      if (log.isDebugEnabled())
        log.debug("Compiled Result Expr=" + compExprFIdle);
    }
    return compExprFIdle;
  }

  protected transient FastIdleTask fastIdleTask = null;

  /**
   * Starts at most one repeating fast-idle timer. It does nothing if a task already runs, if the
   * period is zero or less, or if the expression is missing or fails to compile. The evaluation
   * environment is built once here and reused by every tick.
   */
  protected void startFastIdle()
  {
    if (fastIdleTask != null)
      return;

    long period = 100L * fIdleDelay;
    if (period <= 0)
      return;

    CompiledExpr expr = compileExprFIdle();
    if (expr == null)
      return;

    CalcEnv env = new CalcEnv();
    env.setStaticNamespace(getStaticNamespace());
    env.addNamespace(FunctionFactory.getUtilsNs());
    env.addNamespace(getProject());
    env.addNamespace(getNamespace());

    fastIdleTask = new FastIdleTask(env, expr);
    // The first run is 500 ms after start, and later runs come every 100 × fIdleDelay ms.
    EibTimer.getTimer().schedule(fastIdleTask, 500 /* delay before first run */, period);
  }

  protected void stopFastIdle()
  {
    if (fastIdleTask == null)
      return;
    fastIdleTask.cancel();
    fastIdleTask = null;
  }

  /**
   * Timer task that evaluates the fast-idle expression on each tick while connected and throws the
   * result away. Errors go to the project's own rt-log level, not to this object's level.
   */
  protected class FastIdleTask extends EibTimerTask
  {
    CalcEnv env;
    CompiledExpr expr;

    FastIdleTask(CalcEnv env, CompiledExpr expr)
    {
      this.env = env;
      this.expr = expr;
    }

    public void run()
    {
      if (SerialComm.this.isConnected())
      {
        try
        {
          expr.eval(env);
        }
        catch (CalcException ce)
        {
          log.error(ce.describeError(), ce);
          if (SerialComm.this.getProject() != null && SerialComm.this.getProject().getRtLogLevel() != 0)
            SerialComm.this.getProject().rtLog(SerialComm.this.getProject().getRtLogLevel(), new RtLogSrcHelper(SerialComm.this.getRtLogSrcName() + ".fastIdleExpr"), null, ce.describeError());
        }
      }
    }
  }

  /**
   * A stored size below 128 reads back as 512; otherwise the stored value is returned unchanged.
   */
  public int getBufferSize()
  {
    if (bufferSize < 128)
      return 512;
    else
      return bufferSize;
  }

  /**
   * Clamps to 128..4096, so 100 becomes 128 and 5000 becomes 4096.
   */
  public void setBufferSize(int size)
  {
    if (size < 128)
      size = 128;
    if (size > 4 * 1024)
      size = 4 * 1024;
    this.bufferSize = size;
  }

  public int getBufferTimeout()
  {
    return bufferTimeout;
  }

  public void setBufferTimeout(int timeout)
  {
    if (timeout < 0)
      timeout = 0;
    this.bufferTimeout = timeout;
  }

  private transient OutputStream out = null;
  private transient Thread worker = null;
  private transient Thread sendWorker = null;
  private transient boolean forceReconnect = false;
  private transient boolean isInitialized = false;

  private static final int MAX_PACKET = 2 * 1024;

  /**
   * Runs the init expression once per worker lifetime; the Worker's shutdown clears isInitialized
   * so the next start runs it again. The result is ignored and only errors are reported.
   */
  private synchronized void initialize()
  {
    if (isInitialized)
      return;
    isInitialized = true;

    CompiledExpr e = compileExprInit();
    if (e != null)
    {
      CalcEnv env = new CalcEnv();
      env.setStaticNamespace(getStaticNamespace());
      env.addNamespace(FunctionFactory.getUtilsNs());
      env.addNamespace(getProject());
      env.addNamespace(getNamespace());
      Object res = null;
      try
      {
        res = e.eval(env);
      }
      catch (CalcException ce)
      {
        log.error(ce.describeError(), ce);
        if (getProject() != null && getRtLogLevel() != 0)
          getProject().rtLog(getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName() + ".exprInit"), null, ce.describeError());
      }
    }
  }

  /**
   * Receive thread. It loops until interrupted, reconnecting after a failure and waiting 10
   * seconds between attempts, fetching the streams and running the connect expression once per
   * connection, and feeding read bytes to onReceive. On exit it stops fast idle, clears the shared
   * connection state, interrupts the send thread and closes the channel.
   */
  private class Worker implements Runnable
  {
    Channel channel = null;
    InputStream in = null;

    Worker(Channel channel)
    {
      this.channel = channel;
    }

    public void run()
    {
      if (log.isDebugEnabled())
        log.debug("Worker.Run( " + Thread.currentThread().getName() + " ) - Enter!");

      // A stale reconnect request from an earlier run must not tear down the new connection at
      // once.
      forceReconnect = false;
      initialize();

      byte[] buffer = new byte[512];
      int errCnt = 0;

      while (!Thread.interrupted())
      {
        if (!channel.isConnected())
        {
          try
          {
            if (getRtLogLevel() != 0 && getRtLogDetails() >= 3)
              getProject().rtLog(getRtLogLevel(), SerialComm.this, "Connect Channel!");
            // A successful connect loops back so the reconnect flag is checked and the streams are
            // fetched before any read.
            channel.connect();
            errCnt = 0;
            continue;
          }
          catch (ConnectException ce)
          {
            log.debug("Connect Exception! " + ce.getMessage() + " Force Reconnect Procedure in few seconds!");
            if (getRtLogLevel() != 0 && getRtLogDetails() >= 0)
              getProject().rtLog(getRtLogLevel(), SerialComm.this, "Connect Failed! " + ce.getMessage());
          }
          catch (IOException ex)
          {
            log.debug("Connect Exception" + ex.getMessage() + " Force Reconnect Procedure in few seconds!");
            if (getRtLogLevel() != 0 && getRtLogDetails() >= 0)
              getProject().rtLog(getRtLogLevel(), SerialComm.this, "Connect Failed! " + ex.getMessage());
          }
          catch (InterruptedException ie)
          {
            break;
          }
          try
          {
            Thread.sleep(10 * 1000);
          }
          catch (InterruptedException ex)
          {
            break;
          }
          continue;
        }

        // Set by send after a write failure; the channel is closed from this thread, which owns
        // it, and the next connect waits 10 seconds.
        if (isForceReconnect())
        {
          log.warn("Force Reconnect!");
          closeChannel();
          try
          {
            Thread.sleep(10 * 1000);
          }
          catch (InterruptedException ex)
          {
            break;
          }
          continue;
        }

        // A null stream means a fresh connection (or one just closed by closeChannel). Fetching
        // both streams under the lock publishes out to isConnected and send together.
        if (in == null || out == null)
        {
          synchronized (SerialComm.this)
          {
            forceReconnect = false;
            try
            {
              in = channel.getInputStream();
              out = channel.getOutputStream();
            }
            catch (IOException ioe)
            {
              log.error("Get In/Out Stream Exception", ioe);
              in = null;
              out = null;
              channel.close();
              if (getRtLogLevel() != 0 && getRtLogDetails() >= 0)
                getProject().rtLog(getRtLogLevel(), SerialComm.this, "Get In/Out Stream Failed! " + ioe.getMessage());
              // The continue leaves the synchronized block and retries on the next pass, which
              // reconnects because the channel was closed.
              continue;
            }
          }
          if (out != null)
          {
            CompiledExpr e = compileExprConnect();
            if (e != null)
            {
              CalcEnv env = new CalcEnv();
              env.setStaticNamespace(getStaticNamespace());
              env.addNamespace(FunctionFactory.getUtilsNs());
              env.addNamespace(getProject());
              env.addNamespace(getNamespace());

              Object res = null;
              try
              {
                res = e.eval(env);
              }
              catch (CalcException ce)
              {
                log.error(ce.describeError(), ce);
                if (getProject() != null && getRtLogLevel() != 0)
                  getProject().rtLog(getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName() + ".exprConnect"), null, ce.describeError());
              }

              if (res != null)
              {
                // The connect expression's result is sent straight away as the first packet of
                // each new connection.
                byte[] packet = SerialCommTransmitter.convertToBytes(res, true, 1);
                if (packet != null && packet.length > 0)
                  send(packet, 0, packet.length);
              }
            }
            // Fast idle runs only while a connection is up; closeChannel and the shutdown path
            // stop it again.
            startFastIdle();
          }
        }
        try
        {
          // The read size follows the receive buffer's free space but is capped at the 512-byte
          // local array, and falls back to 128 when the buffer is full: 1000 free reads up to 512,
          // 0 free reads up to 128. onReceive drops old bytes to make room.
          int free = buf != null ? buf.getFreeSpace() : getBufferSize();
          if (free > buffer.length)
            free = buffer.length;
          else if (free <= 0)
            free = 128;

          int len = in.read(buffer, 0, free);

          if (len < 0)
          {
            if (!Thread.interrupted())
            {

              // End of stream is tolerated three times, with errCnt 0, 1 and 2 each sleeping 1
              // second. The fourth consecutive end, at errCnt 3, closes the channel and waits 10
              // seconds. Any received data or a successful connect resets the count.
              if (errCnt++ >= 3)
              {
                log.error("Worker.Run() - Stream is closed!");
                if (getRtLogLevel() != 0 && getRtLogDetails() >= 1)
                  getProject().rtLog(getRtLogLevel(), SerialComm.this, "Receive Failed! Stream is closed!");
                closeChannel();
                try
                {
                  Thread.sleep(10 * 1000);
                }
                catch (InterruptedException ex)
                {
                  break;
                }
              }
              else
              {
                log.debug("Worker.Run() - Stream MAYBE is closed! (attempt=" + errCnt + ")");
                if (getRtLogLevel() != 0 && getRtLogDetails() >= 3)
                  getProject().rtLog(getRtLogLevel(), SerialComm.this, "Receive Failed! Stream MAYBE is closed! (attempt=" + errCnt + ")");
                try
                {
                  Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {
                  break;
                }
              }
              continue;
            }
            // interrupted while reading a closed stream
            break;
          }
          else if (len > 0)
          {
            onReceive(buffer, 0, len);
            errCnt = 0;
          }
        }
        catch (SocketTimeoutException ste)
        {
          // It is OK - read timeout
        }
        catch (SocketException se)
        {
          if (getRtLogLevel() != 0 && getRtLogDetails() >= 1)
            getProject().rtLog(getRtLogLevel(), SerialComm.this, "Receive Failed! " + se.getMessage());
          log.warn("Receive Failed! " + se.getMessage() + " Force Reconnect Procedure in few seconds!");
          closeChannel();
        }
        catch (IOException ex)
        {
          if (getRtLogLevel() != 0 && getRtLogDetails() >= 1)
            getProject().rtLog(getRtLogLevel(), SerialComm.this, "Receive Failed! " + ex.getMessage());
          log.warn("Receive Failed! " + ex.getMessage() + " Force Reconnect Procedure in few seconds!");
          closeChannel();
        }
        catch (NotYetConnectedException nyce)
        {
          log.warn("Receive Failed! " + nyce.getMessage() + " Force Reconnect Procedure in few seconds!");
          closeChannel();
        }
      }
      // Shutdown path, reached only by interruption or an interrupted sleep.
      stopFastIdle();

      synchronized (SerialComm.this)
      {
        out = null;
        worker = null;
        if (sendWorker != null)
          sendWorker.interrupt();
        // Cleared so a later start runs the init expression again.
        isInitialized = false;
      }
      channel.close();
      if (getRtLogLevel() != 0 && getRtLogDetails() >= 3)
        getProject().rtLog(getRtLogLevel(), SerialComm.this, "Disconnect Channel!");

      if (log.isDebugEnabled())
        log.debug("Worker.Run( " + Thread.currentThread().getName() + " ) - Leave!");
    }

    /**
     * Drops the connection so the main loop reconnects. Clearing out marks the object disconnected
     * for send and isConnected, clearing in forces the streams and connect expression to be
     * redone, and resetting the receive buffer discards any partial packet from the old
     * connection.
     */
    protected void closeChannel()
    {
      synchronized (SerialComm.this)
      {
        forceReconnect = false;
        out = null;
      }
      stopFastIdle();
      in = null;
      channel.close();
      if (getRtLogLevel() != 0 && getRtLogDetails() >= 3)
        getProject().rtLog(getRtLogLevel(), SerialComm.this, "Close Channel!");

      if (SerialComm.this.buf != null)
        SerialComm.this.buf.reset();
    }
  }

  /**
   * Writes one packet on the caller's thread and returns true only if the write and flush
   * succeeded. The stream is copied under the lock, but the write happens outside it, so a slow
   * write does not block isConnected or the Worker. A failure only sets the reconnect flag, and
   * the Worker closes the channel.
   */
  private boolean send(byte[] data, int off, int len)
  {
    OutputStream out;
    synchronized (this)
    {
      if (this.out == null)
        return false;
      out = this.out;
    }

    try
    {
      if (log.isDebugEnabled())
        log.debug("Send Buffer len=" + len + " Dump:\n" + dump(data, off, len));
      if (getRtLogLevel() != 0 && getRtLogDetails() >= 1)
      {
        getProject().rtLog(getRtLogLevel(), this, "Send packet len=" + len);
        if (getRtLogDetails() >= 3)
          getProject().rtLog(getRtLogLevel(), this, "Send packet Dump:\n" + dump(data, off, len));
      }

      // A zero length skips the write but still flushes.
      if (len > 0)
        out.write(data, off, len);
      out.flush();
      return true;
    }
    catch (IOException ex)
    {
      log.warn("Cannot Send Packet! " + ex.getMessage() + " Force Reconnect Procedure in few seconds!");
      if (getRtLogLevel() != 0 && getRtLogDetails() >= 0)
        getProject().rtLog(getRtLogLevel(), this, "Send Packet Failed! " + ex.getMessage());
      forceReconnect();
    }
    catch (NotYetConnectedException nyce)
    {
      log.warn("Cannot Send Packet! " + nyce.getMessage() + " Force Reconnect Procedure in few seconds!");
      if (getRtLogLevel() != 0 && getRtLogDetails() >= 0)
        getProject().rtLog(getRtLogLevel(), this, "Send Packet Failed! " + nyce.getMessage());
      forceReconnect();
    }
    return false;
  }

  /**
   * Queues a copy of the bytes for the send thread, so the caller may reuse its array. It returns
   * false when disconnected or before the send thread has created the queue. The delays are in
   * milliseconds and are applied by SendWorker.
   */
  public boolean sendDelayed(int beforeSendTimeout, byte[] data, int off, int len, int afterSendTimeout)
  {
    if (!isConnected() || sendBuf == null)
      return false;

    SendBuffer sb = new SendBuffer();
    sb.beforeSendTimeout = beforeSendTimeout;
    sb.afterSendTimeout = afterSendTimeout;
    sb.buffer = new byte[len];
    System.arraycopy(data, off, sb.buffer, 0, len);

    synchronized (sendBuf)
    {
      sendBuf.addLast(sb);
      // Wakes the send thread if it is waiting on an empty queue.
      sendBuf.notify();
    }

    return true;
  }
  
  /**
   * The output stream doubles as the connection flag.
   */
  public synchronized boolean isConnected()
  {
    return out != null;
  }

  private synchronized void forceReconnect()
  {
    forceReconnect = true;
  }

  private synchronized boolean isForceReconnect()
  {
    return forceReconnect;
  }

  /**
   * Starts both threads only if none is running and a service is set. The service is used as the
   * channel factory. The receive buffer is created on the first start and only reset on later
   * starts.
   */
  private synchronized void startWorker()
  {
    log.debug("StartWorker()");
    if (worker == null)
    {
      ChannelFactory cf = getService();
      if (cf == null)
        return;

      if (buf == null)
        buf = new SerialCommBuffer(getBufferSize());
      else
        buf.reset();

      try
      {
        worker = new Thread(new Worker(cf.getChannel(false)), "RS[" + getName() + "].Wrkr");
        sendWorker = new Thread(new SendWorker(), "RS[" + getName() + "].SndW");
        worker.setDaemon(true);
        sendWorker.setDaemon(true);
        worker.start();
        sendWorker.start();
      }
      catch (IOException ex)
      {
        log.debug("Cannot Start Worker", ex);
      }
      catch (InterruptedException ie)
      {
        log.debug("Cannot Start Worker", ie);
      }
    }
  }

  /**
   * The threads are copied under the lock but interrupted and joined outside it, because both
   * threads take this object's lock while shutting down and a join under the lock would never
   * return.
   */
  private void stopWorker()
  {
    log.debug("StopWorker()");
    Thread tmpWorker = null;
    Thread tmpSendWorker = null;
    synchronized (this)
    {
      if (worker == null && sendWorker == null)
        return;
      tmpWorker = worker;
      tmpSendWorker = sendWorker;
    }
    if (tmpWorker != null)
      tmpWorker.interrupt();
    if (tmpSendWorker != null)
      tmpSendWorker.interrupt();
    try
    {
      if (tmpWorker != null)
        tmpWorker.join();
      if (tmpSendWorker != null)
        tmpSendWorker.join();
    }
    catch (InterruptedException ex)
    {
      log.debug("Problems when stopping worker", ex);
    }
  }

  private transient SerialCommBuffer buf = null;

  /**
   * Adds newly read bytes to the shared receive buffer and then takes out packets one at a time.
   * On each pass it picks, among receivers whose pattern matches and whose computed packet fits
   * inside the buffered bytes, the one matching earliest. It hands that receiver the packet and
   * removes everything up to the packet's end. Passes repeat until no receiver has a complete
   * packet.
   */
  private void onReceive(byte[] buffer, int off, int len)
  {
    log.debug("SerialComm.OnReceive( len=" + len + " bytes )");
    if (getRtLogLevel() != 0 && getRtLogDetails() >= 1)
    {
      getProject().rtLog(getRtLogLevel(), this, "Receive packet len=" + len);
      if (getRtLogDetails() >= 3)
        getProject().rtLog(getRtLogLevel(), this, "Receive packet Dump:\n" + dump(buffer, off, len));
    }

    // A read larger than the whole buffer keeps only its last bytes and clears the buffer: with
    // size 512 and len 600, off moves forward by 88 and 512 bytes remain.
    if (len > getBufferSize())
    {
      log.warn("Very big packet > MAX_PACKET, DROP extra bytes from begining! Current bufferSize=" + getBufferSize() + ", received packet len=" + len);
      off += len - getBufferSize();
      len = getBufferSize();
      buf.reset();
    }
    
    if (bufferTimeout > 0)
    {
      long now = System.currentTimeMillis();
      // The cutoff is bufferTimeout before now: with 1000 ms at time T, bytes older than T − 1000
      // are removed, so a packet left incomplete too long is dropped.
      long older = now - bufferTimeout;
      int deleted = buf.removeOlderThan(older);
      if (deleted > 0)
      {
        if (log.isDebugEnabled())
          log.debug("Remove " + deleted + " bytes from receive buffer, because are older than " + bufferTimeout + " millis.");
        if (getRtLogDetails() >= 3)
          getProject().rtLog(getRtLogLevel(), this, "Remove " + deleted + " bytes from receive buffer, because are older than " + bufferTimeout + " millis.");
      }
    }

    int free = buf.getFreeSpace();
    // Drops the oldest bytes to make room: with 100 free and 300 arriving, the first 200 buffered
    // bytes go.
    if (len > free)
    {
      buf.remove(len - free);
    }
    buf.append(buffer, off, len);
    if (log.isDebugEnabled())
      log.debug("Dump Receive Buffer:\n" + buf.dump());
    if (getRtLogDetails() >= 3)
      getProject().rtLog(getRtLogLevel(), this, "ALL Receive buffer Dump:\n" + buf.dump());

    for (;;)
    {
      Matcher bestMatcher = null;
      int bestMatcherPacketLen = -1;
      SerialCommReceiver bestReceiver = null;

      Iterator<SerialCommReceiver> iter = receivers();
      while (iter.hasNext())
      {
        SerialCommReceiver rcv = iter.next();
        Pattern p = rcv.getPattern();
        if (p == null)
          continue;

        // The receive buffer is used directly as the regex input, so patterns see its current
        // contents, including any bytes before a packet.
        Matcher matcher = p.matcher(buf);
        if (matcher.find())
        {
          if (log.isDebugEnabled())
            log.debug("Valid RegExp matcher for receiver name='" + rcv.getDisplayName() + " at buffer pos=" + matcher.start());
          if (getRtLogDetails() >= 3)
            getProject().rtLog(getRtLogLevel(), this, "Valid RegExp matcher for receiver name='" + rcv.getDisplayName() + " at buffer pos=" + matcher.start());

          int packetLen = rcv.calcPacketLength(matcher);
          // A zero or negative length, or a packet that runs past the buffered bytes, is skipped
          // so an incomplete packet can match again once more bytes arrive.
          if (packetLen <= 0 || (matcher.start() + packetLen > buf.length()))
            continue;

          if (bestMatcher == null)
          {
            bestMatcher = matcher;
            bestMatcherPacketLen = packetLen;
            bestReceiver = rcv;
          }
          else if (matcher.start() < bestMatcher.start())
          {
            bestMatcher = matcher;
            bestMatcherPacketLen = packetLen;
            bestReceiver = rcv;
          }
          else if (matcher.start() == bestMatcher.start())
          {
            // When two receivers match at the same position, the longer regex match wins; on an
            // exact tie the receiver found first keeps the packet.
            if (matcher.end() > bestMatcher.end())
            {
              bestMatcher = matcher;
              bestMatcherPacketLen = packetLen;
              bestReceiver = rcv;
            }
          }
        }
        else
        {
          if (log.isDebugEnabled())
            log.debug("INValid RegExp matcher for receiver name='" + rcv.getDisplayName() + "'");
          if (getRtLogDetails() >= 3)
            getProject().rtLog(getRtLogLevel(), this, "INValid RegExp matcher for receiver name='" + rcv.getDisplayName() + "'");
        }
      } // while

      if (bestMatcher == null)
        return;

      byte[] packet = buf.getByteArray(bestMatcher.start(), bestMatcherPacketLen);

      if (log.isDebugEnabled())
        log.debug("Found 'best' receiver name='" + bestReceiver.getDisplayName() + "' packetLen=" + bestMatcherPacketLen);
      if (getRtLogDetails() >= 3)
        getProject().rtLog(getRtLogLevel(), this, "Found 'best' receiver name='" + bestReceiver.getDisplayName() + "' packetLen=" + bestMatcherPacketLen);
      bestReceiver.onReceive(bestMatcher, packet);

      // Removes the packet and all bytes before it: a match at position 3 with packetLen 10
      // removes 13 bytes.
      buf.remove(bestMatcher.start() + bestMatcherPacketLen);
    }
  }

  public String getRtLogSrcName()
  {
    return getDisplayName();
  }

  public int getRtLogLevel()
  {
    return rtLogLevel;
  }

  public void setRtLogLevel(int level)
  {
    rtLogLevel = level;
  }

  public int getRtLogDetails()
  {
    return rtLogDetails;
  }

  public void setRtLogDetails(int level)
  {
    rtLogDetails = level;
  }

  public String getRtLogFormatter()
  {
    return null;
  }

  public void setRtLogFormatter(String formatter)
  {
  }

  /**
   * Formats len bytes starting at pos as lines of 16. Each line has a four-digit hex offset, hex
   * bytes padded with three spaces on a short last line, and a text column where bytes 0x20..0x7f
   * show as characters and all others as '.'.
   */
  public static String dump(byte[] buffer, int pos, int len)
  {
    StringBuilder sb = new StringBuilder();
    for (int cur = 0; cur < len; cur += 16)
    {
      sb.append(String.format("%04x:", cur));
      for (int i = 0; i < 16; i++)
      {
        if ((cur + i) < len)
          sb.append(String.format(" %02x", buffer[pos + cur + i] & 0xff));
        else
          sb.append("   ");
      }
      sb.append(" - ");
      for (int i = 0; i < 16; i++)
      {
        if ((cur + i) < len)
        {
          char ch = (char) (buffer[pos + cur + i] & 0xff);
          if (ch > 0x1f && ch < 0x80)
            sb.append(ch);
          else
            sb.append('.');
        }
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  public static String dump(byte[] buffer)
  {
    return dump(buffer, 0, buffer.length);
  }

  /**
   * One queued packet with its own pacing: beforeSendTimeout is the least gap before it is sent,
   * and afterSendTimeout is the least gap before the next packet.
   */
  static class SendBuffer
  {
    int beforeSendTimeout = 0; // in millis
    byte[] buffer;
    int afterSendTimeout = 0; // in millis
  }

  private transient LinkedList<SendBuffer> sendBuf = null;

  /**
   * Send thread. It takes queued packets in order and sleeps, when needed, until both the previous
   * packet's after-delay and the current packet's before-delay have passed since the last send. It
   * clears the queue on start and on exit, so packets still queued when it stops are never sent.
   */
  private class SendWorker implements Runnable
  {
    public void run()
    {
      if (log.isDebugEnabled())
        log.debug("SendWorker.Run( " + Thread.currentThread().getName() + " ) - Enter!");

      long lastSendTime = 0;
      int lastAfterSendTimeout = 0;

      if (sendBuf == null)
        sendBuf = new LinkedList<SendBuffer>();
      else
        synchronized (sendBuf)
        {
          sendBuf.clear();
        }

      while (!Thread.interrupted())
      {
        SendBuffer toSend = null;
        synchronized (sendBuf)
        {
          if (sendBuf.isEmpty())
          {
            try
            {
              // The wait is bounded at 10 seconds, so an empty queue is rechecked and the loop
              // stays responsive to interruption.
              sendBuf.wait(10*1000);
            }
            catch (InterruptedException ie)
            {
              break;
            }

            if (sendBuf.isEmpty())
              continue;
          }
          toSend = sendBuf.removeFirst();
        }

        long now = System.currentTimeMillis();
        long delta = now - lastSendTime;
        // The larger of the two delays, less the time already passed since the last send:
        // after-delay 200, before-delay 50 and 120 ms since the last send give an 80 ms sleep.
        long wait4 = Math.max(lastAfterSendTimeout, toSend.beforeSendTimeout) - delta;
        if (wait4 > 0)
        {
          try
          {
            Thread.sleep(wait4);
          }
          catch (InterruptedException ie)
          {
            break;
          }
        }

        // At this point packet is ready to send
        send(toSend.buffer, 0, toSend.buffer.length);
        // The send time is taken after the write, so the next gap is measured from when this
        // packet finished.
        lastSendTime = System.currentTimeMillis();
        lastAfterSendTimeout = toSend.afterSendTimeout;
      } // while

      synchronized (SerialComm.this)
      {
        sendWorker = null;
      }

      synchronized (sendBuf)
      {
        sendBuf.clear();
      }

      if (log.isDebugEnabled())
        log.debug("SendWorker.Run( " + Thread.currentThread().getName() + " ) - Leave!");
    }
  }
}

/*
 * Abstract base for control components that adds optional, configurable polling of their own IO
 * definitions. Two settings, poll-on-startup and a cyclic interval chosen from a fixed list, are
 * appended as their own IO group after the subclass fills in its definitions. startPolling raises
 * a guard and calls schedulePoll, which uses getNextPollTime to poll at once, stop, or arm one
 * shared timer task. onPoll polls every polling-enabled IODef, then either reschedules itself or
 * stops when none are enabled. onCtrl and onIdle arrange a single extra poll through the Project's
 * idle registration.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.Project;
import com.welrator.tp.comp.Logger;

import java.util.Iterator;
import java.util.Properties;

public abstract class CtrlComponentImpl extends AbstractDevice implements CtrlComponent
{
  protected final static Logger log = Logger.getLogger(CtrlComponentImpl.class);

  public CtrlComponentImpl()
  {
  }
  
  public CtrlComponentImpl(Properties initProperties)
  {
  }
  
  
  
  /*
   * Polling
   */
  private boolean pollingIsStarted = false;    /* State guard */
  /**
   * Time of the last onPoll call in milliseconds; any value <= 0 means polling has not happened
   * yet, so getNextPollTime asks for an immediate poll.
   */
  private long lastPollTime = -1;
  
  /**
   * One timer task reused for every scheduled poll; checking the guard here makes a run that fires
   * after stopPolling do nothing.
   */
  private EibTimerTask pollerTask = new EibTimerTask() {
    public void run()
    {
      if (pollingIsStarted)
        onPoll();
    }
  };
  
  private final static long POLL_DISABLED = -1;     /* Polling disabled */
  private final static long POLL_NOW = 0;           /* As soon as possible */
  
  private VarBoolean pollOnStartup = new VarBoolean(this, true);
  /**
   * The selected index picks the matching entry of pollCyclicMillis, so both lists must keep the
   * same order and length; the default index 0 means polling is disabled.
   */
  private VarInteger pollCyclic = new VarInteger(this, new String[] {
    str("disabled"), str("1sec"), str("5sec"), str("30sec"), 
    str("3min"), str("15min"), str("1h"), str("6h"), str("1day")},
    0);
  
  private static final long[] pollCyclicMillis = new long[] {
    POLL_DISABLED, 1 * 1000, 5 * 1000, 30 * 1000,
    3 * 60 * 1000, 15 * 60 * 1000, 60 * 60 * 1000,
    6 * 60 * 60 * 1000, 1 * 24 * 60 * 60 * 1000
  };
  
  /**
   * Выясняем, когда следует выполнить следующий опрос
   * @param now если <0 то текущее системное время
   * @return POLL_DISABLED - если отключён,
   *         POLL_NOW - немедленно, иначе абсолютное время, когда следует выполнить опрос в формате System.currentTimeMillis().
   */
  private long getNextPollTime(long now)
  {
    // With the 330 ms tolerance below, a 1sec interval counts as due once 670 ms have passed since
    // the last poll.
    if (now < 0)
      now = System.currentTimeMillis();
    long result = pollCyclicMillis[pollCyclic.getValue()];
    if (result == POLL_DISABLED || result == POLL_NOW)
    {
      return result;
    }
    if (lastPollTime <= 0)
      // Ещё не выполняли опрос
      return POLL_NOW;
    if (now - lastPollTime >= result - 330)
      // С момента последнего опроса прошло больше времени, чем интервал
      return POLL_NOW;
    // Сдвигаем опрос так, чтобы устройства не вводились в ступор одновремячной обработкой
    // сразу больших объёмов запросов
    long rnd = Math.min(600, result / 10);
    // Jitter lies in (-rnd/2, rnd/2]; for 30sec, rnd = min(600, 3000) = 600, so the next poll
    // falls within lastPollTime + 30000 ± 300 ms.
    rnd = rnd / 2 - (long) (Math.random() * rnd);
    return lastPollTime + result + rnd;
  }
  
  protected void schedulePoll()
  {
    if (!pollingIsStarted)
      return;
    long now = System.currentTimeMillis();
    long nextPollTime = getNextPollTime(now);
    if (nextPollTime == POLL_DISABLED)
    {
      stopPolling();
      return;
    }
    if (nextPollTime == POLL_NOW)
    {
      onPoll();
      return;
    }
    // The shared task is cancelled first so that the schedule call below is its only pending run.
    pollerTask.cancel();
    // The floor of 330 ms matches the throttle in onPoll, so a timer run never lands inside the
    // window where onPoll would skip polling.
    long delta = Math.max(330, nextPollTime - now);
    EibTimer.getTimer().schedule(pollerTask, delta);
  }
  
  protected void startPolling()
  {
    if (log.isDebugEnabled())
      log.debug(getDevName() + " startPolling()");
    // The guard must be raised before schedulePoll, which returns at once while it is false.
    pollingIsStarted = true;
    schedulePoll();
  }

  protected void stopPolling()
  {
    pollingIsStarted = false;
    pollerTask.cancel();
    if (log.isDebugEnabled())
      log.debug(getDevName() + " stopPolling()");
  }

  /**
   * Опрашиваем не чаще одного раза в 330 мс, а если реально дергали, то снова планируем опрос.
   * @return true, если хотя бы один опрос что-то получил
   */
  protected boolean onPoll()
  {
    long now = System.currentTimeMillis();
    boolean result = false;
    boolean foundPollingEnabledConsumers = false;
    // Calls within 330 ms of the previous one do not poll; they only move lastPollTime forward and
    // reschedule, which for a 1sec interval puts the next poll about 1000 ± 50 ms later.
    if (now - lastPollTime > 330)
    {
      lastPollTime = now;
      // A null iterator or an empty definition list finds no consumers, so polling is stopped
      // below.
      for (Iterator iter = getDefinitions().getIODefsIterator(); iter != null && iter.hasNext(); )
      {
        EibVirtualDevice.IODef def = (EibVirtualDevice.IODef) iter.next();
        if (def.isPollingEnabled())
        {
          foundPollingEnabledConsumers = true;
          if (def.poll())
            result = true;
        }
      }
    }
    else
    {
      foundPollingEnabledConsumers = true;      /* Нельзя так поступать, но чтобы
                                               * не грузить зря, лучше сообщим,
                                               * что потребители имеются */
      lastPollTime = now;
    }
    // Because lastPollTime was just set to now, schedulePoll normally computes a future time here
    // instead of calling back into onPoll.
    if (foundPollingEnabledConsumers)
      schedulePoll();
    else
      stopPolling();
    return result;
  }

  
  
  /*
   * Declare Interface
   */
  protected abstract void populateIoDefs(EibVirtualDevice.IODefs defs);

  private EibVirtualDevice.IODefs definitions = null;
  
  protected void populatePollingIoDefs(EibVirtualDevice.IODefs defs)
  {
    EibVirtualDevice.IOGroup grpPoll = new EibVirtualDevice.IOGroup(
        str("poll.grp.poll.name"),
        str("poll.grp.poll.desc"));
    grpPoll.addIODef(def(
        "poll.onstartup", 1,
        pollOnStartup, pollOnStartup));
    grpPoll.addIODef(def(
        "poll.cyclic", 1,
        pollCyclic, pollCyclic));
    defs.addIOGroup(grpPoll);
  }
  
  /**
   * Built lazily once: the subclass definitions come first and the polling group is appended after
   * them; the lock keeps two callers from building it twice.
   */
  protected final synchronized EibVirtualDevice.IODefs getDefinitions()
  {
    if (definitions == null)
    {
      definitions = new EibVirtualDevice.IODefs(this);
      populateIoDefs(definitions);
      populatePollingIoDefs(definitions);
    }
    return definitions;
  }

  /**
   * The next getDefinitions call rebuilds the whole list, the polling group included.
   */
  protected synchronized void resetDefinitions()
  {
    log.debug("Reset Definitions is called!");
    definitions = null;
  }

  
  private transient boolean pollOnNextIdle = false;
  
  /**
   * Events 1 and 10 both arm a one-time idle poll when poll-on-startup is set, but only event 1
   * also starts cyclic polling; event 2 stops it, and any other event is ignored.
   */
  public void onCtrl(int event, Object data)
  {
    PersistentStorage ps = null;
    switch (event)
    {
    case 1:
      pollOnNextIdle = pollOnStartup.getValue();
      if (pollOnNextIdle)
        ((Project) data).registerIdle(this);
      startPolling();
      break;
    case 2:
      stopPolling();
      break;
    case 10:
      pollOnNextIdle = pollOnStartup.getValue();
      if (pollOnNextIdle)
        ((Project) data).registerIdle(this);
      break;
    default:
      break;
    }
  }
  
  /**
   * Runs the pending startup poll once and returns false afterwards, and also returns false when
   * no poll was pending.
   */
  public boolean onIdle()
  {
    if (pollOnNextIdle)
    {
      pollOnNextIdle = false;
      onPoll();
    }
    return pollOnNextIdle;
  }
  
}

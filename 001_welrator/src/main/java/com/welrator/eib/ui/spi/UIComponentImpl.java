/*
 * Base for UI-facing devices: it holds one current value of each kind (text, state, analog, date,
 * time, color, white) and mirrors every change to the UI handler objects registered for that kind.
 * Each handler object maps to one UIHookHelper in uiHooks, which soft-references its handler roles
 * and records whether it is shown; the number of shown helpers drives visibility callbacks and
 * display-based polling. Polling runs the subclass's polling-enabled IO definitions on a timer
 * whose delay comes from configuration variables (cyclic, on display, trigger window). onCtrl
 * starts and stops polling and writes the current values to the project's persistent storage, and
 * loadLastState reads them back through the normal setters.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.ObjId;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.AbstractDevice;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.EibTimer;
import com.welrator.eib.ctrl.EibTimerTask;
import com.welrator.eib.ctrl.VarBoolean;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ui.HndAnalog;
import com.welrator.eib.ui.HndColor;
import com.welrator.eib.ui.HndDate;
import com.welrator.eib.ui.HndState;
import com.welrator.eib.ui.HndText;
import com.welrator.eib.ui.HndTime;
import com.welrator.eib.ui.HndUI;
import com.welrator.eib.ui.HndVideoStream;
import com.welrator.eib.ui.UIComponent;
import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Logger;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public abstract class UIComponentImpl extends AbstractDevice implements UIComponent {
  protected static final Logger log = Logger.getLogger(UIComponentImpl.class);

  /**
   * Count of helpers whose isVisible is true. onVisible adjusts it step by step,
   * checkVisibleStatus recounts it from uiHooks, and isVisible() treats any value above zero as
   * shown.
   */
  private int cntVisible = 0;

  /**
   * Initial values act as "no value yet" markers: null text, state -1, NaN analog and null date,
   * time and color. The addHnd methods test for them to decide whether to push the component's
   * value to a new handler or adopt the handler's value.
   */
  private String curText = null;
  private int curState = -1;
  private double curAnalog = Double.NaN;
  private Calendar curDate = null;
  private Calendar curTime = null;
  private Color curColor = null;
  /**
   * White has no such marker; addHndColor decides push or pull from the color alone and moves
   * white along with it.
   */
  private int curWhite = 0;

  /**
   * Maps each handler object to its UIHookHelper. One object that implements several handler
   * interfaces shares a single helper. Every access synchronizes on the map itself.
   */
  protected Map uiHooks = new HashMap();

  /**
   * Gates pollerTask and schedulePoll; lastPollTime -1 means never polled, which makes the first
   * scheduling poll at once, and lastTriggerTime -1 keeps the trigger window closed.
   */
  private boolean pollingIsStarted = false;
  private long lastPollTime   = -1L;
  private long lastTriggerTime = -1L;

  /**
   * One reusable timer task; schedulePoll cancels it before each reschedule. The flag check makes
   * a run that fires after stopPolling do nothing.
   */
  private EibTimerTask pollerTask = new EibTimerTask() {
    public void run() {
      if (pollingIsStarted) {
        onPoll();
      }
    }
  };

  /**
   * Sentinels returned by getNextPollTime and stored in the millisecond tables; any other return
   * value is an absolute time in epoch milliseconds.
   */
  private static final long POLL_DISABLED = -1L;
  private static final long POLL_NOW      =  0L;

  /**
   * Per-handler record of visibility plus one soft reference per handler role. Once the memory
   * manager clears a referent, its getter returns null and the broadcast loops skip that role.
   */
  protected static class UIHookHelper {
    boolean isVisible = false;

    Reference refHndText = null;
    Reference refHndState = null;
    Reference refHndAnalog = null;
    Reference refHndDate = null;
    Reference refHndTime = null;
    Reference refHndVideoStream = null;
    Reference refHndColor = null;

    /**
     * Each getter returns null both when the role was never set and when its referent has been
     * cleared.
     */
    synchronized HndText getHndText() {
      return (HndText)(refHndText != null ? refHndText.get() : null);
    }

    synchronized HndState getHndState() {
      return (HndState)(refHndState != null ? refHndState.get() : null);
    }

    synchronized HndAnalog getHndAnalog() {
      return (HndAnalog)(refHndAnalog != null ? refHndAnalog.get() : null);
    }

    synchronized HndDate getHndDate() {
      return (HndDate)(refHndDate != null ? refHndDate.get() : null);
    }

    synchronized HndTime getHndTime() {
      return (HndTime)(refHndTime != null ? refHndTime.get() : null);
    }

    synchronized HndVideoStream getHndVideoStream() {
      return (HndVideoStream)(refHndVideoStream != null ? refHndVideoStream.get() : null);
    }

    synchronized HndColor getHndColor() {
      return (HndColor)(refHndColor != null ? refHndColor.get() : null);
    }

    /**
     * Each setter keeps an existing reference when it already points at the same object; otherwise
     * it clears the old reference and wraps the new handler in a fresh SoftReference.
     */
    synchronized void setHndText(HndText hnd) {
      if (refHndText != null) {
        if (refHndText.get() == hnd) return;
        refHndText.clear();
      }
      refHndText = new SoftReference(hnd);
    }

    synchronized void setHndState(HndState hnd) {
      if (refHndState != null) {
        if (refHndState.get() == hnd) return;
        refHndState.clear();
      }
      refHndState = new SoftReference(hnd);
    }

    synchronized void setHndAnalog(HndAnalog hnd) {
      if (refHndAnalog != null) {
        if (refHndAnalog.get() == hnd) return;
        refHndAnalog.clear();
      }
      refHndAnalog = new SoftReference(hnd);
    }

    synchronized void setHndDate(HndDate hnd) {
      if (refHndDate != null) {
        if (refHndDate.get() == hnd) return;
        refHndDate.clear();
      }
      refHndDate = new SoftReference(hnd);
    }

    synchronized void setHndTime(HndTime hnd) {
      if (refHndTime != null) {
        if (refHndTime.get() == hnd) return;
        refHndTime.clear();
      }
      refHndTime = new SoftReference(hnd);
    }

    synchronized void setHndVideoStream(HndVideoStream hnd) {
      if (refHndVideoStream != null) {
        if (refHndVideoStream.get() == hnd) return;
        refHndVideoStream.clear();
      }
      refHndVideoStream = new SoftReference(hnd);
    }

    synchronized void setHndColor(HndColor hnd) {
      if (refHndColor != null) {
        if (refHndColor.get() == hnd) return;
        refHndColor.clear();
      }
      refHndColor = new SoftReference(hnd);
    }

    /**
     * Resets the helper to its initial state; it runs when a hook is deleted or when its client
     * throws RemoteException.
     */
    synchronized void clear() {
      isVisible = false;

      if (refHndText != null) refHndText.clear();
      refHndText = null;
      if (refHndState != null) refHndState.clear();
      refHndState = null;
      if (refHndAnalog != null) refHndAnalog.clear();
      refHndAnalog = null;
      if (refHndDate != null) refHndDate.clear();
      refHndDate = null;
      if (refHndTime != null) refHndTime.clear();
      refHndTime = null;
      if (refHndVideoStream != null) refHndVideoStream.clear();
      refHndVideoStream = null;
      if (refHndColor != null) refHndColor.clear();
      refHndColor = null;
    }
  }

  public UIComponentImpl () {
    super();
  }

  public UIComponentImpl (Properties initProperties) {
    super();
  }

  /**
   * Get-or-create under the map lock, so repeated onInit, onShow, onHide and addHnd calls for one
   * handler all work on the same helper.
   */
  protected final UIHookHelper newUIHookHelper(HndUI hnd) {
    synchronized (uiHooks) {
      UIHookHelper result = (UIHookHelper)uiHooks.get(hnd);

      if (result == null) {
        // Create and register a new helper for this handler
        result = new UIHookHelper();
        uiHooks.put(hnd, result);
      }
      return result;
    }
  }

  /**
   * Returns null for a handler that was never registered or has been removed.
   */
  protected final UIHookHelper getUIHookHelper(HndUI hnd) {
    synchronized (uiHooks) {
      return (UIHookHelper)uiHooks.get(hnd);
    }
  }

  /**
   * Removes the handler's helper and returns it, or null if there was none. With clearHelper true
   * the returned helper is already cleared, so its isVisible reads false.
   */
  protected final UIHookHelper delUIHookHelper(HndUI hnd, boolean clearHelper) {
    synchronized (uiHooks) {
      UIHookHelper helper = (UIHookHelper)uiHooks.remove(hnd);
      if (clearHelper && helper != null) {
        helper.clear();
      }
      return helper;
    }
  }

  /**
   * Loads the bundle by base name with the default locale; a missing bundle throws
   * MissingResourceException, which str and strS catch like a missing key.
   */
  protected static ResourceBundle getResourcesS() {
    return ResourceBundle.getBundle("com.welrator.eib.ui.spi.Resources");
  }

  protected ResourceBundle getResources() { return getResourcesS(); }

  /**
   * Returns the localized text for key, or the key in braces when it cannot be read, e.g. a
   * missing "1sec" yields "{1sec}". The field initializers below call this during construction,
   * before any subclass field is assigned, so an override of getResources must not rely on
   * subclass state.
   */
  protected String str(String key) {
    try {
      return getResources().getString(key);
    } catch (MissingResourceException mre) {
      log.error("Key='" + key + "' is missing in resource bundle!");
    } catch (ClassCastException cce) {
      log.error("Key='' cannot be casted to String!", cce);
    }
    return "{" + key + "}";
  }

  /**
   * Static variant for static contexts; it always reads the default bundle and ignores any
   * getResources override.
   */
  protected static String strS(String key) {
    try {
      return getResourcesS().getString(key);
    } catch (MissingResourceException mre) {
      log.error("Key='" + key + "' is missing in resource bundle!");
    } catch (ClassCastException cce) {
      log.error("Key='' cannot be casted to String!", cce);
    }
    return "{" + key + "}";
  }

  /**
   * When true, onCtrl events 1 and 10 arm pollOnNextIdle so the next onIdle performs one poll.
   */
  private VarBoolean pollOnStartup = new VarBoolean(this, false);
  /**
   * Index into these labels and into pollOnDisplayMillis: 0 is disabled, 1 requests a single
   * idle-time poll when the component becomes shown, and higher indices give a polling interval
   * while shown. Labels and table must keep the same length (11) and order.
   */
  private VarInteger pollOnDisplay = new VarInteger(this, new String[] {
    str("disabled"), str("once"), str("1sec"), str("5sec"), str("15sec"), str("30sec"),
    str("3min"), str("15min"), str("1h"), str("6h"), str("1day")
  }, 0);
  /**
   * Indices 0 and 1 both map to POLL_DISABLED because the single poll of index 1 is handled by
   * onVisible through onIdle, not by the scheduler.
   */
  private static final long pollOnDisplayMillis[] = {
    POLL_DISABLED, POLL_DISABLED, 1000L, 5000L, 15000L, 30000L,
    180000L, 900000L, 3600000L, 21600000L, 86400000L
  };
  /**
   * Cyclic polling interval, independent of visibility; index 0 disables it. The labels line up
   * with the 9 entries of pollCyclicMillis.
   */
  private VarInteger pollCyclic = new VarInteger(this, new String[] {
    str("disabled"), str("1sec"), str("5sec"), str("30sec"),
    str("3min"), str("15min"), str("1h"), str("6h"), str("1day")
  }, 0);
  private static final long pollCyclicMillis[] = {
    POLL_DISABLED, 1000L, 5000L, 30000L,
    180000L, 900000L, 3600000L, 21600000L, 86400000L
  };
  /**
   * Accepts input of any type; each datum stamps lastTriggerTime and starts polling, which opens
   * the trigger window used by getNextPollTime.
   */
  private ConsumerHelper pollTrigger = new ConsumerHelper(this) {
    protected void onData(long hint, Object data) {
      lastTriggerTime = System.currentTimeMillis();
      UIComponentImpl.this.startPolling();
    }
    public VarDef getInDef() { return VarDef.ANY; }
  };
  /**
   * Length of the trigger window after each trigger datum; the default index 0 is 1000 ms in
   * pollTriggerIntMillis.
   */
  private VarInteger pollTriggerInt = new VarInteger(this, new String[] {
    str("1sec"), str("5sec"), str("15sec"), str("30sec"), str("60sec")
  }, 0);
  private static final long pollTriggerIntMillis[] = {
    1000L, 5000L, 15000L, 30000L, 60000L
  };
  /**
   * Spacing of polls inside the trigger window; the default index 1 is 5000 ms in
   * pollTriggerDelMillis.
   */
  private VarInteger pollTriggerDel = new VarInteger(this, new String[] {
    str("1sec"), str("5sec"), str("15sec"), str("30sec"), str("60sec")
  }, 1);
  private static final long pollTriggerDelMillis[] = {
    1000L, 5000L, 15000L, 30000L, 60000L
  };

  /**
   * Combines up to three intervals, the shortest non-disabled one winning: cyclic, on-display
   * (only while shown) and trigger delay (only inside an open trigger window). Example: cyclic
   * 30000, shown with 5000, lastPollTime 10000, now 12000; 2000 is below 5000-330, so the result
   * is 15000 plus jitter in -249..250.
   */
  private long getNextPollTime(long now) {
    // A negative argument means "use the current clock".
    if (now < 0) now = System.currentTimeMillis();

    long result = pollCyclicMillis[pollCyclic.getValue()];

    if (isVisible()) {
      long displayMillis = pollOnDisplayMillis[pollOnDisplay.getValue()];
      if (result == POLL_DISABLED) {
        result = displayMillis;
      }
      else if (displayMillis != POLL_DISABLED && result > displayMillis) {
        result = displayMillis;
      }
    }

    long trigInterval = pollTriggerIntMillis[pollTriggerInt.getValue()];
    long trigDelay    = pollTriggerDelMillis[pollTriggerDel.getValue()];

    // Both tests must hold: the trigger was at most trigInterval ago, and the window ends after
    // lastPollTime plus the delay. Example: trigger at 100000, interval 15000, delay 5000; a last
    // poll at 108000 gives 115000 > 113000, so 5000 applies, while one at 111000 gives 115000 >
    // 116000, false.
    if (lastTriggerTime + trigInterval >= now
     && lastTriggerTime + trigInterval > lastPollTime + trigDelay) {
      long delayMillis = trigDelay;
      if (result == POLL_DISABLED) {
        result = delayMillis;
      }
      else if (delayMillis != POLL_DISABLED && result > delayMillis) {
        result = delayMillis;
      }
    }

    // Sentinels pass through unchanged; only a real interval goes on to the timing checks.
    if (result == POLL_DISABLED || result == POLL_NOW) {
      return result;
    }

    // If there was no poll yet,
    // it's time to poll without any delay...
    if (lastPollTime <= 0L) return POLL_NOW;

    // If there is less than 330 millis left to poll time,
    // we return NOW and poll without any delay...
    if (now - lastPollTime >= result - 330L) {
      // Polls at once when less than 330 ms of the interval remain, instead of scheduling a tiny
      // delay.
      return POLL_NOW;
    }

    // Finally, calculate the time for next poll plus
    // a random correction value within some mills around poll time...
    long rnd = Math.min(600L, result/10L);
    // Jitter spreads polls of many devices: rnd is at most 600 or a tenth of the interval, then
    // shifted to be centered on zero. For a 5000 ms interval, rnd=500 and the offset lies between
    // -249 and 250.
    rnd = (rnd/2) - ((long)(Math.random() * (double)rnd));
    return lastPollTime + result + rnd;
  }

  /**
   * Turns getNextPollTime into an action. POLL_NOW calls onPoll directly; onPoll stamps
   * lastPollTime and calls back here, and since the smallest table interval is 1000 ms the second
   * pass schedules a future run instead of polling again.
   */
  protected void schedulePoll() {
    if (!pollingIsStarted) return;

    long now = System.currentTimeMillis();

    long nextPollTime = getNextPollTime(now);

    if (nextPollTime == POLL_DISABLED) {
      stopPolling();
      return;
    }
    else if (nextPollTime == POLL_NOW) {
      onPoll();
      return;
    }

    // Drops any pending run so only one scheduled poll exists at a time.
    pollerTask.cancel();

    // Keeps at least 330 ms of delay, e.g. when negative jitter puts nextPollTime before now.
    long delta = Math.max(330L, (nextPollTime-now));
    EibTimer.getTimer().schedule(pollerTask, delta);
  }

  /**
   * Sets the flag before scheduling because schedulePoll returns immediately while the flag is
   * false.
   */
  protected void startPolling() {
    if (log.isDebugEnabled()) {
      log.debug(getDevName() + " startPolling()");
    }
    pollingIsStarted = true;
    schedulePoll();
  }

  protected void stopPolling() {
    pollingIsStarted = false;
    pollerTask.cancel();
    if (log.isDebugEnabled()) {
      log.debug(getDevName() + " stopPolling()");
    }
  }

  /**
   * Polls each IO definition with polling enabled, returning true if any poll() reported true.
   * Calls within 330 ms of the previous one skip the polls but still reschedule. When no
   * definition enables polling, polling stops, so a component without pollable IO never keeps a
   * timer running.
   */
  protected boolean onPoll() {
    long now = System.currentTimeMillis();

    boolean result = false;
    boolean foundPollingEnabledConsumers = false;

    if (now - lastPollTime > 330L) {
      lastPollTime = now;

      Iterator iter = getDefinitions().getIODefsIterator();
      while (iter != null && iter.hasNext()) {
        EibVirtualDevice.IODef def = (EibVirtualDevice.IODef)iter.next();
        if (def.isPollingEnabled()) {
          foundPollingEnabledConsumers = true;
          if (def.poll()) {
            result = true;
          }
        }
      }
    }
    else {
      // A throttled call counts as having consumers so the schedule continues rather than
      // stopping.
      foundPollingEnabledConsumers = true;
      lastPollTime = now;
    }

    if (foundPollingEnabledConsumers) {
      schedulePoll();
    }
    else {
      stopPolling();
    }

    return result;
  }

  /**
   * Subclasses add their own IO definitions here; getDefinitions calls it once per build.
   */
  protected abstract void populateIoDefs(EibVirtualDevice.IODefs defs);

  private EibVirtualDevice.IODefs definitions = null;

  /**
   * Adds two groups of configuration entries, one for startup, display and cyclic polling and one
   * for the trigger input and its interval and delay. Trigger and poll variables are therefore
   * only configurable when getDefinitions adds these groups.
   */
  protected void populatePollingIoDefs(EibVirtualDevice.IODefs defs) {
    EibVirtualDevice.IOGroup grpPoll = new EibVirtualDevice.IOGroup(str("poll.grp.poll.name"),
                                  str("poll.grp.poll.desc"));
    grpPoll.addIODef(def("poll.onstartup", 1,  pollOnStartup, pollOnStartup));
    grpPoll.addIODef(def("poll.ondisplay", 1,  pollOnDisplay, pollOnDisplay));
    grpPoll.addIODef(def("poll.cyclic",    1,  pollCyclic, pollCyclic));
    defs.addIOGroup(grpPoll);

    EibVirtualDevice.IOGroup grpTrig = new EibVirtualDevice.IOGroup(str("poll.grp.trig.name"),
                                  str("poll.grp.trig.desc"));
    grpTrig.addIODef(def("poll.triggers",  2, pollTrigger, null));
    grpTrig.addIODef(def("poll.interval",  1,  pollTriggerInt, pollTriggerInt));
    grpTrig.addIODef(def("poll.delay",     1,  pollTriggerDel, pollTriggerDel));
    defs.addIOGroup(grpTrig);
  }

  /**
   * Built lazily on first use under this object's lock. The polling groups are appended only if
   * some definition supplied by populateIoDefs has polling enabled.
   */
  protected synchronized EibVirtualDevice.IODefs getDefinitions() {
    if (definitions == null) {
      definitions = new EibVirtualDevice.IODefs(this);

      populateIoDefs(definitions);

      Iterator iter = definitions.getIODefsIterator();
      boolean foundPoolingEnabledConsumers = false;
      while (iter != null && iter.hasNext()) {
        EibVirtualDevice.IODef def = (EibVirtualDevice.IODef)iter.next();
        if (def.isPollingEnabled()) {
          foundPoolingEnabledConsumers = true;
          break;
        }
      }

      if (foundPoolingEnabledConsumers) {
        populatePollingIoDefs(definitions);
      }
    }

    return definitions;
  }

  /**
   * Forces a rebuild on the next getDefinitions, which calls populateIoDefs again.
   */
  protected synchronized void resetDefinitions () {
    log.debug("Reset Definitions is called!");
    definitions = null;
  }

  public abstract String getDevTypeName();
  public abstract String getDevTypeShortName();

  /**
   * Set when one poll should run on the next onIdle; cleared by onIdle before it polls.
   */
  private transient boolean pollOnNextIdle = false;

  /**
   * Storage keys shared by onStore and loadLastState; renaming one makes values stored under the
   * old key unreadable.
   */
  private static final String KEY_CUR_STATE = "uicomp.current.state";
  private static final String KEY_CUR_TEXT  = "uicomp.current.text";
  private static final String KEY_CUR_ANALOG= "uicomp.current.analog";
  private static final String KEY_CUR_DATE  = "uicomp.current.date";
  private static final String KEY_CUR_TIME  = "uicomp.current.time";
  private static final String KEY_CUR_COLOR = "uicomp.current.color";
  private static final String KEY_CUR_WHITE = "uicomp.current.white";

  /**
   * Event 1 calls onLoad (when a project is present), starts polling via onStart and arms the
   * startup poll; event 2 stops polling and then stores the values; event 10 only re-arms the
   * startup poll. Other events are ignored. For events 1 and 10, data must be a Project whenever
   * pollOnStartup is true.
   */
  public void onCtrl(int event, Object data) {
    PersistentStorage ps = null;
    switch (event) {
      case 1:
        ps = getProject();
        if (ps != null) {
          onLoad(ps);
        }
        onStart();
        pollOnNextIdle = pollOnStartup.getValue();
        if (pollOnNextIdle) {
          ((Project)data).registerIdle(this);
        }
        break;
      case 2:
        onStop();
        ps = getProject();
        if (ps != null) {
          onStore(ps);
        }
        break;
      case 10:
        pollOnNextIdle = pollOnStartup.getValue();
        if (pollOnNextIdle) {
          ((Project)data).registerIdle(this);
        }
        break;
    }
  }

  /**
   * Performs at most one poll per armed request and returns the flag as it stands afterwards.
   */
  public boolean onIdle() {
    if (pollOnNextIdle) {
      pollOnNextIdle = false;
      onPoll();
    }
    return pollOnNextIdle;
  }

  /**
   * Hook for subclasses, called on the transition from no shown helper to at least one; the
   * default only logs.
   */
  protected void isGoingVisible() {
    if (log.isDebugEnabled()) {
      log.debug(getDevName() + " is going visible!");
    }
  }

  /**
   * Hook for subclasses, called when the last shown helper goes away; the default only logs.
   */
  protected void isGoingHidden() {
    if (log.isDebugEnabled()) {
      log.debug(getDevName() + " is going hidden!");
    }
  }

  /**
   * Recounts visibility from uiHooks after helpers were dropped, then fires the matching
   * transition outside the lock. On a hidden-to-shown transition every enabled pollOnDisplay
   * setting asks for one idle-time poll, unlike onVisible, which starts periodic polling for
   * interval settings.
   */
  private void checkVisibleStatus() {
    boolean prevVisible;
    synchronized (uiHooks) {
      prevVisible = (cntVisible > 0);

      cntVisible = 0;
      Iterator iter = uiHooks.values().iterator();
      while (iter.hasNext()) {
        UIHookHelper hook = (UIHookHelper)iter.next();
        if (hook.isVisible) cntVisible++;
      }
    }

    if (prevVisible) {
      if (cntVisible == 0) {
        isGoingHidden();
      }
    }
    else if (cntVisible > 0) {
      isGoingVisible();
      if (pollOnDisplay.getValue() > 0) {
        pollOnNextIdle = true;
        getProject().registerIdle(this);
      }
    }
  }

  /**
   * Incremental counterpart of checkVisibleStatus. On becoming shown, setting 1 asks for one idle
   * poll and interval settings start polling so getNextPollTime includes the display interval. On
   * becoming hidden, polling stops only when no other source still yields an interval; otherwise
   * the next schedulePoll picks up the longer interval.
   */
  private void onVisible(HndUI handler, boolean visible) {
    if (visible) {
      // Post-increment compares the old value, so only the 0-to-1 step counts as a transition.
      if (cntVisible++ == 0) {
        isGoingVisible();
        if (pollOnDisplay.getValue() > 0) {
          if (pollOnDisplay.getValue() == 1) {
            pollOnNextIdle = true;
            getProject().registerIdle(this);
          }
          else {
            startPolling();
          }
        }
      }
    }
    else {
      // Post-decrement: only the 1-to-0 step counts as becoming hidden.
      if (cntVisible-- == 1) {
        isGoingHidden();
        long now = System.currentTimeMillis();
        long nextPollTime = getNextPollTime(now);
        if (nextPollTime == POLL_DISABLED) {
          stopPolling();
        }
      }
      else if (cntVisible < 0) {
        // Counter got out of sync; recount from the hooks
        checkVisibleStatus();
      }
    }
  }

  /**
   * A null handler is logged as an error; with debug logging on it also throws
   * NullPointerException, otherwise the call is ignored. The other handler entry points follow the
   * same rule.
   */
  public void onInit(HndUI handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }
    newUIHookHelper(handler);
  }

  /**
   * Unlike the other entry points, a null handler is ignored silently.
   */
  public void onDestroy(HndUI handler) {
    if (handler == null) return;
    delUIHookHelper(handler, true);
  }

  /**
   * On a hidden-to-shown change, resends the current values to every role the helper holds so the
   * handler shows up-to-date data. Text, time and date are sent only when set; state, analog,
   * color and white are always sent.
   */
  public void onShow(HndUI handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }

    UIHookHelper hook = newUIHookHelper(handler);

    if (log.isDebugEnabled()) {
      log.debug(getDevName() + " onShow() prev=" + hook.isVisible);
    }

    // Repeated onShow calls for a shown helper do nothing, so the visible count is raised once per
    // helper.
    if (!hook.isVisible) {
      hook.isVisible = true;
      try {
        HndText   hndText   = hook.getHndText();
        if (hndText != null && getText() != null) {
          hndText.setDynamicText(getText());
        }
        HndState  hndState  = hook.getHndState();
        if (hndState != null) {
          hndState.setState(getState());
        }
        HndAnalog hndAnalog = hook.getHndAnalog();
        if (hndAnalog != null) {
          hndAnalog.setAnalog(getAnalog());
        }
        HndTime   hndTime   = hook.getHndTime();
        if (hndTime != null && getTime() != null) {
          hndTime.setTime(getTime());
        }
        HndDate   hndDate   = hook.getHndDate();
        if (hndDate != null && getDate() != null) {
          hndDate.setDate(getDate());
        }
        HndColor  hndColor  = hook.getHndColor();
        if (hndColor != null) {
          hndColor.setColor(getColor());
          hndColor.setWhite(getWhite());
        }
      } catch (RemoteException ex) {
        log.error(ex.getMessage(), ex);
        delUIHookHelper(handler, true);
        checkVisibleStatus();
        return;
      }
      onVisible(handler, true);
    }
  }

  /**
   * Uses get-or-create, so hiding an unknown handler just registers a helper that stays hidden.
   */
  public void onHide(HndUI handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }

    UIHookHelper hook = newUIHookHelper(handler);

    if (log.isDebugEnabled()) {
      log.debug(getDevName() + " onHide() prev=" + hook.isVisible);
    }

    if (hook.isVisible) {
      hook.isVisible = false;
      onVisible(handler, false);
    }
  }

  /**
   * If the component already has text it is pushed to the handler; otherwise the handler's text is
   * adopted through setText, which also forwards it to the other text handlers. Any
   * RemoteException removes the handler's whole helper, not only its text role.
   */
  public void addHndText(HndText handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }
    UIHookHelper hook = newUIHookHelper(handler);
    hook.setHndText(handler);

    String s = getText();
    try {
      if (s != null) {
        handler.setDynamicText(s);
      }
      else {
        setText(handler.getDynamicText());
      }
    } catch (RemoteException re) {
      log.error(re.getMessage(), re);
      delUIHookHelper(handler, true);
      checkVisibleStatus();
      return;
    }
  }

  /**
   * State -1 means "none yet", so a state of zero or more is pushed and otherwise the handler's
   * state is adopted; setState rejects a negative value from the handler.
   */
  public void addHndState(HndState handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }
    UIHookHelper hook = newUIHookHelper(handler);
    hook.setHndState(handler);

    int s = getState();
    try {
      if (s >= 0) {
        handler.setState(s);
      }
      else {
        setState(handler.getState());
      }
    } catch (RemoteException re) {
      log.error(re.getMessage(), re);
      delUIHookHelper(handler, true);
      checkVisibleStatus();
      return;
    }
  }

  /**
   * NaN is the "no value" marker, tested with isNaN because NaN never equals itself.
   */
  public void addHndAnalog(HndAnalog handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }
    UIHookHelper hook = newUIHookHelper(handler);
    hook.setHndAnalog(handler);

    double analog = getAnalog();
    try {
      if (!Double.isNaN(analog)) {
        handler.setAnalog(analog);
      }
      else {
        setAnalog(handler.getAnalog());
      }
    } catch (RemoteException re) {
      log.error(re.getMessage(), re);
      delUIHookHelper(handler, true);
      checkVisibleStatus();
      return;
    }
  }

  /**
   * A null handler date is ignored by setDate, so the component then stays without a date.
   */
  public void addHndDate(HndDate handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }
    UIHookHelper hook = newUIHookHelper(handler);
    hook.setHndDate(handler);

    Calendar date = getDate();
    try {
      if (date != null) {
        handler.setDate(date);
      }
      else {
        setDate(handler.getDate());
      }
    } catch (RemoteException re) {
      log.error(re.getMessage(), re);
      delUIHookHelper(handler, true);
      checkVisibleStatus();
      return;
    }
  }

  public void addHndTime(HndTime handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }
    UIHookHelper hook = newUIHookHelper(handler);
    hook.setHndTime(handler);

    Calendar time = getTime();
    try {
      if (time != null) {
        handler.setTime(time);
      }
      else {
        setTime(handler.getTime());
      }
    } catch (RemoteException re) {
      log.error(re.getMessage(), re);
      delUIHookHelper(handler, true);
      checkVisibleStatus();
      return;
    }
  }

  /**
   * White is sent or adopted together with color, because the push-or-pull choice looks at color
   * only.
   */
  public void addHndColor(HndColor handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }
    UIHookHelper hook = newUIHookHelper(handler);
    hook.setHndColor(handler);

    Color color = getColor();
    int white = getWhite();
    try {
      if (color != null) {
        handler.setColor(color);
        handler.setWhite(white);
      }
      else {
        setColor(handler.getColor());
        setWhite(handler.getWhite());
      }
    } catch (RemoteException re) {
      log.error(re.getMessage(), re);
      delUIHookHelper(handler, true);
      checkVisibleStatus();
      return;
    }
  }

  /**
   * Removes the handler's helper and updates the visible count. With clearing enabled the returned
   * helper already reads hidden, so the visible count is recounted from the remaining hooks.
   */
  public void delHnd(HndUI handler) {
    if (handler == null) {
      log.error("BUG! handler == null, passed from app level!");
      if (log.isDebugEnabled()) throw new NullPointerException("BUG! handler == null, passed from app level!");
      return;
    }
    // When the handler was unknown or already hidden, the visible count is recounted from the
    // remaining hooks.
    UIHookHelper hook = delUIHookHelper(handler, true);
    if (hook != null && hook.isVisible) {
      hook.isVisible = false;
      onVisible(handler, false);
    }
    else {
      checkVisibleStatus();
    }
  }

  /**
   * Returns this device's own identifier from the superclass.
   */
  public ObjId getVirtualPeerId() {
    return super.getId();
  }

  protected boolean isVisible() {
    return (cntVisible > 0);
  }

  /**
   * Starts polling; since lastPollTime starts at -1, the first scheduling polls at once when any
   * interval applies.
   */
  protected void onStart() {
    startPolling();
  }

  protected void onStop() {
    stopPolling();
  }

  /**
   * Restores each stored value through its setter, so handlers are updated and the onChange hooks
   * may veto. Missing entries are skipped and a stored color of -1 means none. The first
   * exception, e.g. a ClassCastException from a value of another type, stops the remaining keys
   * and is only logged.
   */
  protected void loadLastState(PersistentStorage ps) {
    try {
      Integer state = (Integer)ps.storageGet(getId(), KEY_CUR_STATE);
      if (state != null) {
        setState(state.intValue());
      }
      String text = (String)ps.storageGet(getId(), KEY_CUR_TEXT);
      if (text != null) {
        setText(text);
      }
      Double analog = (Double)ps.storageGet(getId(), KEY_CUR_ANALOG);
      if (analog != null) {
        setAnalog(analog.doubleValue());
      }
      Calendar cal = (Calendar)ps.storageGet(getId(), KEY_CUR_DATE);
      if (cal != null) {
        setDate(cal);
      }
      cal = (Calendar)ps.storageGet(getId(), KEY_CUR_TIME);
      if (cal != null) {
        setTime(cal);
      }
      Integer col = (Integer)ps.storageGet(getId(), KEY_CUR_COLOR);
      Integer white = (Integer)ps.storageGet(getId(), KEY_CUR_WHITE);
      if (col != null && col.intValue() >= 0) {
        setColor(Color.fromRgb(col.intValue()));
      }
      if (white != null) {
        setWhite(white.intValue());
      }
    } catch (Exception e) {
      log.error("Unable to LOAD from persistent storage: " + e.getMessage(), e);
    }
  }

  /**
   * Empty by default; onCtrl event 1 calls it before onStart when a project is present.
   */
  protected void onLoad(PersistentStorage ps) {
  }

  /**
   * Writes every value, markers included (state -1, NaN analog, null text, date or time). Color is
   * stored as its low 24 bits or -1 when absent; e.g. argb 0x80FF8000 is stored as 0xFF8000, so
   * alpha is lost on reload. The flush is attempted once all keys are written.
   */
  protected void onStore(PersistentStorage ps) {
    try {
      ps.storageSet(getId(), KEY_CUR_STATE, new Integer(getState()));
      ps.storageSet(getId(), KEY_CUR_TEXT, getText());
      ps.storageSet(getId(), KEY_CUR_ANALOG, new Double(getAnalog()));
      ps.storageSet(getId(), KEY_CUR_DATE, getDate());
      ps.storageSet(getId(), KEY_CUR_TIME, getTime());
      Color color = getColor();
      ps.storageSet(getId(), KEY_CUR_COLOR, new Integer(color != null ? (color.argb & 0xFFFFFF) : -1));
      ps.storageSet(getId(), KEY_CUR_WHITE, new Integer(getWhite()));
      ps.storageFlush(1000L);
    } catch (Exception e) {
      log.error("Unable to STORE to persistent storage: " + e.getMessage(), e);
    }
  }

  /**
   * Veto hook: returning false leaves the value and all handlers unchanged. The other onChange
   * methods work the same way.
   */
  protected boolean onChangeText(String oldText, String newText) {
    return true;
  }

  protected void setText(String newText) {
    setText(null, newText);
  }

  /**
   * Null becomes "", and equal text does nothing. The value is stored before handlers are called,
   * and the handler that caused the change is skipped so it is not echoed. Handler calls run while
   * holding the uiHooks lock. A failing client is removed through the iterator, which is allowed
   * during iteration; the visible count is recounted after the lock is released.
   */
  protected void setText(HndUI setterHnd, String newText) {
    if (newText == null) newText = "";
    if (newText.equals(curText)) return;

    if (!onChangeText(curText, newText)) return;
    curText = newText;

    boolean error = false;

    synchronized (uiHooks) {
      Iterator iter = uiHooks.values().iterator();
      while (iter.hasNext()) {
        UIHookHelper hook = (UIHookHelper)iter.next();
        HndText hnd = hook.getHndText();
        if (hnd == setterHnd || hnd == null) continue;
        try {
          hnd.setDynamicText(newText);
        } catch (RemoteException re) {
          // This remote client is disconnected!
          // Drop its hook; visibility is recounted afterwards.
          log.info("Remote Client is disconnected: " + re.getMessage());
          iter.remove();
          hook.clear();
          error = true;
        }
      }
    }

    if (error) checkVisibleStatus();
  }

  protected String getText() {
    return curText;
  }

  protected boolean onChangeState(int oldState, int newState) {
    return true;
  }

  protected void setState(int newState) {
    setState(null, newState);
  }

  /**
   * Negative values are rejected, so once set the state can never return to -1.
   */
  protected void setState(HndUI setterHnd, int newState) {
    if (newState < 0 || newState == curState) return;

    if (!onChangeState(curState, newState)) return;
    curState = newState;

    boolean error = false;

    synchronized (uiHooks) {
      Iterator iter = uiHooks.values().iterator();
      while (iter.hasNext()) {
        UIHookHelper hook = (UIHookHelper)iter.next();
        HndState hnd = hook.getHndState();
        if (hnd == setterHnd || hnd == null) continue;
        try {
          hnd.setState(newState);
        } catch (RemoteException re) {
          // This remote client is disconnected!
          // Drop its hook; visibility is recounted afterwards.
          log.info("Remote Client is disconnected: " + re.getMessage());
          iter.remove();
          hook.clear();
          error = true;
        }
      }
    }

    if (error) checkVisibleStatus();
  }

  protected int getState() {
    return curState;
  }

  protected boolean onChangeAnalog(double oldAnalog, double newAnalog) {
    return true;
  }

  protected void setAnalog(double newAnalog) {
    setAnalog(null, newAnalog);
  }

  /**
   * Changes below 1e-7 are ignored, e.g. 21.5 to 21.50000005. Any comparison involving NaN is
   * false, so a change from or to NaN always propagates.
   */
  protected void setAnalog(HndUI setterHnd, double newAnalog) {
    if (Math.abs(newAnalog - curAnalog) < 0.0000001d) return;

    if (!onChangeAnalog(curAnalog, newAnalog)) return;
    curAnalog = newAnalog;

    boolean error = false;

    synchronized (uiHooks) {
      Iterator iter = uiHooks.values().iterator();
      while (iter.hasNext()) {
        UIHookHelper hook = (UIHookHelper)iter.next();
        HndAnalog hnd = hook.getHndAnalog();
        if (hnd == setterHnd || hnd == null) continue;
        try {
          hnd.setAnalog(newAnalog);
        } catch (RemoteException re) {
          // This remote client is disconnected!
          // Drop its hook; visibility is recounted afterwards.
          log.info("Remote Client is disconnected: " + re.getMessage());
          iter.remove();
          hook.clear();
          error = true;
        }
      }
    }

    if (error) checkVisibleStatus();
  }

  protected double getAnalog() {
    return curAnalog;
  }

  protected boolean onChangeColor(Color oldColor, Color newColor) {
    return true;
  }

  protected void setColor(Color newColor) {
    setColor(null, newColor);
  }

  /**
   * No-change detection uses Color.equals on the current and new color.
   */
  protected void setColor(HndUI setterHnd, Color newColor) {
    if (Color.equals(curColor, newColor)) return;

    if (!onChangeColor(curColor, newColor)) return;
    curColor = newColor;

    boolean error = false;

    synchronized (uiHooks) {
      Iterator iter = uiHooks.values().iterator();
      while (iter.hasNext()) {
        UIHookHelper hook = (UIHookHelper)iter.next();
        HndColor hnd = hook.getHndColor();
        if (hnd == setterHnd || hnd == null) continue;
        try {
          hnd.setColor(newColor);
        } catch (RemoteException re) {
          // This remote client is disconnected!
          // Drop its hook; visibility is recounted afterwards.
          log.info("Remote Client is disconnected: " + re.getMessage());
          iter.remove();
          hook.clear();
          error = true;
        }
      }
    }

    if (error) checkVisibleStatus();
  }

  protected Color getColor() {
    return curColor;
  }

  protected boolean onChangeWhite(int oldWhite, int newWhite) {
    return true;
  }

  protected void setWhite(int newWhite) {
    setWhite(null, newWhite);
  }

  /**
   * White is compared exactly and sent only to the color role of each helper.
   */
  protected void setWhite(HndUI setterHnd, int newWhite) {
    if (curWhite == newWhite) return;

    if (!onChangeWhite(curWhite, newWhite)) return;
    curWhite = newWhite;

    boolean error = false;

    synchronized (uiHooks) {
      Iterator iter = uiHooks.values().iterator();
      while (iter.hasNext()) {
        UIHookHelper hook = (UIHookHelper)iter.next();
        HndColor hnd = hook.getHndColor();
        if (hnd == setterHnd || hnd == null) continue;
        try {
          hnd.setWhite(newWhite);
        } catch (RemoteException re) {
          // This remote client is disconnected!
          // Drop its hook; visibility is recounted afterwards.
          log.info("Remote Client is disconnected: " + re.getMessage());
          iter.remove();
          hook.clear();
          error = true;
        }
      }
    }

    if (error) checkVisibleStatus();
  }

  protected int getWhite() {
    return curWhite;
  }

  protected boolean onChangeDate(Calendar oldDate, Calendar newDate) {
    return true;
  }

  protected void setDate(Calendar newDate) {
    setDate(null, newDate);
  }

  /**
   * Null is ignored, so a date cannot be cleared once set. The caller's Calendar object itself is
   * kept, so changing it later also changes curDate.
   */
  protected void setDate(HndUI setterHnd, Calendar newDate) {
    if (newDate == null || newDate.equals(curDate)) return;

    if (!onChangeDate(curDate, newDate)) return;
    curDate = newDate;

    boolean error = false;

    synchronized (uiHooks) {
      Iterator iter = uiHooks.values().iterator();
      while (iter.hasNext()) {
        UIHookHelper hook = (UIHookHelper)iter.next();
        HndDate hnd = hook.getHndDate();
        if (hnd == setterHnd || hnd == null) continue;
        try {
          hnd.setDate(newDate);
        } catch (RemoteException re) {
          // This remote client is disconnected!
          // Drop its hook; visibility is recounted afterwards.
          log.info("Remote Client is disconnected: " + re.getMessage());
          iter.remove();
          hook.clear();
          error = true;
        }
      }
    }

    if (error) checkVisibleStatus();
  }

  protected Calendar getDate() {
    return curDate;
  }

  protected boolean onChangeTime(Calendar oldTime, Calendar newTime) {
    return true;
  }

  protected void setTime(Calendar newTime) {
    setTime(null, newTime);
  }

  /**
   * Same rules as setDate: null is ignored and the caller's Calendar object is kept.
   */
  protected void setTime(HndUI setterHnd, Calendar newTime) {
    if (newTime == null || newTime.equals(curTime)) return;

    if (!onChangeTime(curTime, newTime)) return;
    curTime = newTime;

    boolean error = false;

    synchronized (uiHooks) {
      Iterator iter = uiHooks.values().iterator();
      while (iter.hasNext()) {
        UIHookHelper hook = (UIHookHelper)iter.next();
        HndTime hnd = hook.getHndTime();
        if (hnd == setterHnd || hnd == null) continue;
        try {
          hnd.setTime(newTime);
        } catch (RemoteException re) {
          // This remote client is disconnected!
          // Drop its hook; visibility is recounted afterwards.
          log.info("Remote Client is disconnected: " + re.getMessage());
          iter.remove();
          hook.clear();
          error = true;
        }
      }
    }

    if (error) checkVisibleStatus();
  }

  protected Calendar getTime() {
    return curTime;
  }
}

/*
 * Forwards data from its input pin to its output unchanged and decides when to ask the upstream
 * source for fresh data. Every poll goes through onPoll, which calls input.pollData and then
 * schedulePoll; polls come from the timer task, the trigger pin, a downstream poll of the output,
 * or a pending startup request. schedulePoll asks getNextPollTime for the next moment, derived
 * from the cyclic period, a recent trigger and random jitter. It then either polls at once or arms
 * the timer. The loop runs only between startPolling and stopPolling, which onCtrl calls on start
 * and stop events.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

public class Poller extends AbstractDevice implements CtrlComponent {

  protected static final Logger log = Logger.getLogger(Poller.class);

  /**
   * Set by startPolling and cleared by stopPolling. While it is false, the timer task and
   * schedulePoll do nothing, so a task still pending after a stop runs as a no-op.
   */
  private boolean pollingIsStarted = false;
  /**
   * Time of the last onPoll call, -1 until the first one. getNextPollTime treats any value at or
   * below 0 as never polled and returns POLL_NOW.
   */
  private long lastPollTime = -1;
  /**
   * Time of the last trigger input, -1 until one arrives. A trigger counts as recent for the
   * selected trigger interval after it.
   */
  private long lastTriggerTime = -1;

  private EibTimerTask pollerTask = new EibTimerTask() {
                                      public void run() {
                                        if( pollingIsStarted ) {
                                          onPoll();
                                        }
                                      }
                                    };

  private ConsumerHelper input = new ConsumerHelper(this) {
                                        protected void onData(long seq, Object data) {
                                            output.set(seq,data);
                                        }

                                        public VarDef getInDef() {
                                          return VarDef.ANY;
                                        }
  };


  /**
   * A downstream poll request on the output becomes a poll of the upstream input through onPoll.
   */
  private ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false) {
                                          public boolean pollData() {
                                            return onPoll();
                                          }
  };


  private static final long POLL_DISABLED = -1;
  private static final long POLL_NOW = 0;


  //----------------------- Poll settings ---------------------------------------------
  // РЕГУЛЯРНЫЙ ОПРОС

  // опрашивать при старте
  private VarBoolean pollOnStartup = new VarBoolean(this,false);

  // выбор интервала
  private VarInteger pollCyclic = new VarInteger(this,
                            new String[] {str("disabled"), str("1sec"), str("5sec"), str("30sec"), str("3min"), str("15min"), str("1h"), str("6h"), str("1day")},
                             0);

  /**
   * Indexed by the pollCyclic selection; its nine entries line up with the nine option labels, and
   * the first one means disabled.
   */
  private static final long[] pollCyclicMillis = {
                                        POLL_DISABLED,
                                        1000,
                                        5000,
                                        30000,
                                        180000,
                                        900000,
                                        3600000,
                                        21600000,
                                        86400000
  };

  //-----------------------  триггеры опроса ---------------------------------------------
  // ТРИГГЕРЫ ОПРОСА

  // триггеры
   private ConsumerHelper pollTrigger = new ConsumerHelper(this) {
                                                   protected void onData(long seq, Object data) {
                                                     lastTriggerTime = System.currentTimeMillis();

                                                     onPoll();
                                                   }

                                                   public VarDef getInDef() {
                                                     return VarDef.ANY;
                                                   }
   };

  // интервал
  private VarInteger pollTriggerInt = new VarInteger(this,
    new String[] {str("1sec"),str("5sec"),str("15sec"),str("30sec"),str("60sec")},
     0);

  /**
   * Indexed by the pollTriggerInt selection, with five entries matching its labels. The default
   * index 0 gives a 1 second window in which a trigger counts as recent.
   */
  private static final long[] pollTriggerIntMillis = {
    1000,
    5000,
    15000,
    30000,
    60000};

  // задержка
  private VarInteger pollTriggerDel = new VarInteger(this,
      new String[] {str("1sec"),str("5sec"),str("15sec"),str("30sec"),str("60sec")},
       1);

  /**
   * Indexed by pollTriggerDel; its default index 1 gives a 5 second delay while a trigger is
   * recent.
   */
  private static final long[] pollTriggerDelMillis = {
    1000,
    5000,
    15000,
    30000,
    60000};


  /**
   * получить момент времени в милисекундах, когда нужно выполнить опрос
   * (или POLL_DISABLED / POLL_NOW)
   */
  private long getNextPollTime(long now) {
    // A negative now means the caller has no timestamp, so the clock is read here instead.
    if( now < 0 ) {
      now = System.currentTimeMillis();
    }

    long result = pollCyclicMillis[ this.pollCyclic.getValue() ];

    // анализируем триггер
    // если он стоял недавно...
    long trigInterval = pollTriggerIntMillis[this.pollTriggerInt.getValue()];
    // A recent trigger replaces a disabled cyclic period with the trigger delay, or shortens a
    // longer period. For example, a 30 s cycle with a 5 s delay gives 5 s.
    if( ( lastTriggerTime > 0 ) &&
        ( (lastTriggerTime+trigInterval) >= now ) ) {
      long p = pollTriggerDelMillis[this.pollTriggerDel.getValue()];
      if( result == POLL_DISABLED ) {
        result = p;
      } else if(  (p != POLL_DISABLED) && (result > p) ) {
        result = p;
      }
    }

    if( ( result == POLL_DISABLED ) || (result == POLL_NOW) ) {
      return result;
    }

    if( lastPollTime <= 0 ) {
      return POLL_NOW;
    }

     // Within 330 ms of the due time, this polls at once instead of scheduling a very short wait.
     // With a 5000 ms period, 4700 ms since the last poll already returns POLL_NOW.
     if( (now-lastPollTime) >= (result-330) ) {
        // время опрашивать!
        return POLL_NOW;
     }


   // Добавляем случайное смещение (не более 600 мс)
   long rnd = Math.min( 600, result/10 );
   // The jitter spans about plus or minus half of min(600, period/10). For a 5000 ms period rnd is
   // 500, so the next poll falls between 250 ms before and 250 ms after lastPollTime+5000.
   rnd = (rnd/2) - (long)(Math.random()*(double)(rnd));
   return lastPollTime+result+rnd;

  }

  /**
   * запланировать очередной опрос
   */
  protected void schedulePoll() {
    if( !pollingIsStarted ) {
      return;
    }

    long now = System.currentTimeMillis();
    long nextPollTime = getNextPollTime(now);

    if( nextPollTime == POLL_DISABLED ) {
      return; // опрос запрещен
    }

    if( nextPollTime == POLL_NOW ) {
      // надо опросить прямо сейчас
      onPoll();
      return;
    }

    // Any pending run is cancelled before rescheduling. The delay is at least 330 ms even when the
    // computed time has already passed.
    pollerTask.cancel();

    // иначе - запланируем в следующий раз
    long delta = Math.max( 330, nextPollTime - now );

    EibTimer.getTimer().schedule(pollerTask,delta);
  }


  /**
   * запустить опросы
   */
  protected void startPolling() {
    if( log.isDebugEnabled() ) {
      log.debug(getDevName()+" startPolling()");

    }
    pollingIsStarted = true;
    schedulePoll();
  }

  /**
   * остановить опросы
   */
  protected void stopPolling() {
    pollingIsStarted = false;
    if( log.isDebugEnabled() ) {
      log.debug(getDevName()+" stopPolling()");
    }
  }

  protected boolean onPoll() {
    long now = System.currentTimeMillis();
    boolean result = false;

    boolean foundPollingEnabledConsumers = false;

    // A poll arriving within 330 ms of the previous one only refreshes lastPollTime and skips the
    // upstream request. Either way the next poll is rescheduled. The method returns the upstream
    // result, or false when the request was skipped.
    if( ( now - lastPollTime ) > 330 ) {
       lastPollTime = now;

       result = input.pollData();
    } else {
       foundPollingEnabledConsumers = true;
       lastPollTime = now;
    }

    schedulePoll();

    return result;
  }



  private IODefs defs = null;

  /**
   * Builds the pin and parameter groups once and caches them; being synchronized, concurrent first
   * calls share one instance.
   */
  protected synchronized IODefs getDefinitions() {
    if( defs != null ) return defs;
    defs = new IODefs(this);

    IOGroup grp = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
    grp.addIODef(def("poller.in", 2,input, null));
    defs.addIOGroup(grp);


    grp = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
    grp.addIODef(def("poller.out", 4, null, output));
    defs.addIOGroup(grp);

    grp = new IOGroup(str("poll.grp.poll.name"), str("poll.grp.poll.desc"));
    grp.addIODef(def("poll.onstartup", 1, pollOnStartup, pollOnStartup));
    grp.addIODef(def("poll.cyclic", 1, pollCyclic, pollCyclic));
    defs.addIOGroup(grp);

    grp = new IOGroup(str("poll.grp.trig.name"), str("poll.grp.trig.desc"));
    grp.addIODef(def("poll.triggers", 2, pollTrigger, null));
    grp.addIODef(def("poll.interval", 1, pollTriggerInt, pollTriggerInt));
    grp.addIODef(def("poll.delay", 1, pollTriggerDel, pollTriggerDel));
    defs.addIOGroup(grp);


    return defs;
  }


   public String getDevTypeName() {
    return str("poller.name");
   }

   // Флаг того, что нужно опросить на очередном бездействии Проекта,...
   private transient boolean pollOnNextIdle = false;

   /**
    * Event 1 starts polling and, when poll on startup is set, asks the Project passed as data to
    * call onIdle later. Event 2 stops polling. Event 10 re-arms the startup poll without
    * restarting polling.
    */
   protected void onCtrl( int event, Object data ) {
      switch( event ) {
        case 1: { // запуск
          startPolling();

          // отложить до Idle
          pollOnNextIdle = pollOnStartup.getValue();
          if( pollOnNextIdle ) {
            ((Project)data).registerIdle(this);
          }
          break;
        }

        case 2: { // остановка
          stopPolling();
          break;
        }

        case 10: {
          // отложить до Idle
          pollOnNextIdle = pollOnStartup.getValue();
          if( pollOnNextIdle ) {
            ((Project)data).registerIdle(this);
          }
          break;
        }
      } // switch

   }

  /** вызывается в момент бездействия системы */
  public boolean onIdle() {
      // Performs one poll for a pending startup request. The flag is cleared before returning, so
      // this method always returns false.
      if( pollOnNextIdle ) {
        pollOnNextIdle = false; // остальные бездействия не интересуют

        onPoll();
      }

      return pollOnNextIdle; // больше мы не анализируем эти бездействия
  }

}

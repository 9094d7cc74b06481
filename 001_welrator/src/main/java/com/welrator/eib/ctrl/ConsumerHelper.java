package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualConsumerEx;
import com.welrator.eib.EibVirtualConverter;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.Project;
import com.welrator.eib.VarComp;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;
import java.util.Iterator;

/** ConsumerHelper implements EibVirtualConsumerEx interface.
 *  It simplifies development of electronic components.
 *  The component developer:<br>
 *  - should keep a reference to this class<br>
 *  - in inpact event eg. onData, should use the reference to data_consumer and calculate
 *    with the new value<br>
 *  - in onData event should setData of producer<br>
 */
public abstract class ConsumerHelper implements EibVirtualConsumerEx
{
  protected static final Logger log = Logger.getLogger(ConsumerHelper.class);


  private static class ProdConv
  { EibVirtualProducer producer;
    EibVirtualConverter converter;
    boolean polling;
    ProdConv(EibVirtualProducer _producer, EibVirtualConverter _converter, boolean _polling)
    { this.producer = _producer;
      this.converter = _converter;
      this.polling = _polling;
    }
  }

  /**
   * thiz is what gets registered with producers, so a wrapping consumer can pass itself in place
   * of this helper.
   */
  private EibVirtualConsumer thiz = null;
  private HashMap producers = new HashMap();
  private long prevChangeHint = -1;
  private long prevDataHint = -1;
  private EibVirtualDevice vdev = null;


  public ConsumerHelper(EibVirtualDevice _vdev)
  { thiz = this;
    vdev = _vdev;
  }

  public ConsumerHelper(EibVirtualConsumer _thiz, EibVirtualDevice _vdev)
  { thiz = _thiz;
    vdev = _vdev;
  }

  public EibVirtualDevice getVirtualDevice()
  { return vdev;
  }

  public abstract VarDef getInDef();

  public VarComp canAttach(EibVirtualProducer producer)
  { if (producer == null)
    { return VarComp.NULL;
    }
    // check definitions if possible - default = ok
    return VarComp.OK;
  }

  /**
   * Re-attaching a known producer only replaces its converter; the polling flag keeps its first
   * value and addConsumer is not called again.
   */
  public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter, boolean enablePolling)
  { if (producer == null)
    { return;
    }
    synchronized (producers)
    { ProdConv pc = (ProdConv)producers.get(producer);
      if (pc != null)
      { pc.converter = converter;
        // Polling is not changed
        return;
      }
      producers.put(producer, new ProdConv(producer, converter, enablePolling));
    }
    // producer.addConsumer is called outside of synchronized (producers) section
    producer.addConsumer(thiz);
  }

  public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter)
  { this.onAttach(producer, converter, true);
  }

  public void onAttach(EibVirtualProducer producer)
  { this.onAttach(producer, null);
  }

  /**
   * Removing from the map under the lock and calling removeConsumer after it keeps the producer
   * callback from running while the lock is held.
   */
  public void onDetach(EibVirtualProducer producer)
  { if (producer == null)
    { return;
    }
    synchronized (producers)
    { ProdConv pc = (ProdConv)producers.remove(producer);
      if (pc == null)
      { return;
      }
    }
    // producer.removeConsumer must be called outside of synchronized (producers) section!
    producer.removeConsumer(thiz);
  }

  /**
   * Hints of zero or below are treated as unordered and always accepted; positive hints older than
   * the last one are dropped.
   */
  public void onChange(EibVirtualProducer producer, long hint)
  { if (producer == null)
    { return;
    }
    if (hint > 0)
    { // hint > 0 -->> hint is valid
      if (hint <= prevChangeHint)
      { // old hint
        return;
      }
    }
    prevChangeHint = hint;
  }

  public void onData(EibVirtualProducer producer, long hint, Object data)
  { if (producer == null)
    { return;
    }
    // Here an equal hint still passes, so several data items may share one hint, unlike change and
    // control events.
    if (hint > 0)
    { // hint > 0 -->> hint is valid
      if (hint < prevDataHint)
      { // old hint
        return;
      }
    }
    ProdConv pc = (ProdConv)producers.get(producer);
    if (pc == null)
    { // this is not our registered producer!
      return;
    }
    // The hint is recorded before conversion, so data rejected by the converter still advances
    // prevDataHint.
    prevDataHint = hint;
    if (pc.converter != null)
    { if (!pc.converter.isDataValid(data))
      { return;
      }
      data = pc.converter.convertData(data);
    }
    onDataEx(producer, hint, data);
  }

  /**
   * Local data uses hint -1, which skips the staleness check, and is only passed on if onData
   * receives a registered producer.
   */
  public void setData(Object data)
  { this.onData(-1, data);
  }

  /** Calls pollData for all producers.
   *  @see EibVirtualProducer#pollData()
   */
  public boolean pollData()
  { boolean result = false;
    Iterator iter = producers.values().iterator();
    while (iter != null && iter.hasNext())
    { ProdConv pc = (ProdConv)iter.next();
      if (pc.polling)
      { result |= pc.producer.pollData();
      }
    }
    return result;
  }


  protected void onDataEx(EibVirtualProducer producer, long hint, Object data)
  { this.onData(hint, data);
  }

  /** onData is called for source data with attached converter */
  protected abstract void onData(long hint, Object data);


  // ************* Control events *****************
  private transient long prevEventHint = -1;
  /**
   * A control event with a hint not newer than the last one is ignored, which stops events from
   * looping back through connected producers.
   */
  public void onCtrl(long hint, int event, Object data)
  { synchronized (this)
    { if (hint <= prevEventHint)
      { // discard this hint = OLD hint
        return;
      }
      prevEventHint = hint;
    }

    if (vdev != null)
    { vdev.onCtrl(hint, event, data);
    }
    // Forward event to producers
    Iterator iter = producers.values().iterator();
    while (iter != null && iter.hasNext())
    { ProdConv pc = (ProdConv)iter.next();
      pc.producer.onCtrl(hint, event, data);
    }

    switch (event) // local event processing
    { case 1: // project start
      { startPolling(pollInterval); // start automatic pollData method
        break;
      }
      case 2: // project stop
      { stopPolling(); // stop automatic pollData method
        break;
      }
    }
  }

  /** onIdle is called only when the component is registered for idle events
   *  - that means in onCtrl calling Project.registerIdle(this).
   *  onIdle should return true only then if it would like to process next idle event
   *  immediatelly!!! To avoid cpu about 100% return false in most cases.
   */
  public boolean onIdle()
  { return false;
  }


  /** Returns Project that created this virtual device. */
  public Project getProject()
  { return vdev != null ? vdev.getProject() : null;
  }


  public boolean isProducer(EibVirtualProducer producer)
  { return producers.containsKey(producer);
  }

  public boolean setConverter(EibVirtualProducer producer, EibVirtualConverter converter)
  { ProdConv pc = (ProdConv)producers.get(producer);
    if (pc != null)
    { pc.converter = converter;
      return true;
    }
    return false;
  }

  public EibVirtualConverter getConverter(EibVirtualProducer producer)
  { ProdConv pc = (ProdConv)producers.get(producer);
    if (pc != null)
    { return pc.converter;
    }
    return null;
  }

  public boolean getPolling(EibVirtualProducer producer)
  { ProdConv pc = (ProdConv)producers.get(producer);
    if (pc != null)
    { return pc.polling;
    }
    return false;
  }

  public boolean setPolling(EibVirtualProducer producer, boolean enablePolling)
  { ProdConv pc = (ProdConv)producers.get(producer);
    if (pc != null)
    { boolean result = pc.polling;
      pc.polling = enablePolling;
      // Turning polling on for one producer turns it off for all others, so at most one newly
      // enabled producer is polled.
      if (enablePolling && result != enablePolling)
      { // Polling switched from disabled to enabled
        // Disable the other Producers
        Iterator iter = producers.values().iterator();
        while (iter.hasNext())
        { ProdConv cur = (ProdConv)iter.next();
          if (cur != pc)
          {  if (cur.polling == true)
             { cur.polling = false;
             }
          }
        }
      }
      return result;
    }
    return false;
  }

  /**
   * Removing through the iterator lets each producer be detached while walking the map.
   */
  public void clearProducers()
  { Iterator iter = producers.values().iterator();
    while (iter != null && iter.hasNext())
    { ProdConv pc = (ProdConv)iter.next();
      iter.remove();
      pc.producer.removeConsumer(thiz);
    }
  }

  public Iterator getAttachedProducersIterator()
  { return producers.keySet().iterator();
  }

  protected int getAttachedProducersCount()
  { return producers.size();
  }

  // Producer polling management
  // ===========================

  /** Internal TimerTask, that periodically calls pollData method on the onwerDevice. */
  private class AutoPoller extends EibTimerTask
  { /** Avoids of running polling that is still running. */
    boolean isActive = false;

    /**
     * Clears isActive after each run, so a later shedule call can schedule the task again.
     */
    public synchronized void run()
    { ConsumerHelper.this.pollData();
      isActive = false;
    }

    public synchronized boolean isActive()
    { return isActive;
    }

    /**
     * The isActive flag keeps the same task from being scheduled twice while it is pending.
     */
    public synchronized void shedule(EibTimer timer, long delay)
    { if (isActive)
      { // already scheduled in EibTimer for execution
        return;
      }
      isActive = true;
      timer.schedule(this, delay, delay);
    }
  }

  private AutoPoller autoPoller = new AutoPoller();
  private long pollInterval = -1; // in ms

  /** API method to start periodical calling of pollData method.
   *  @param interval Polling interval in ms or -1 when periodic pollData will be stoped.
   */
  public void startPolling(long interval)
  { if (interval < 0)
    { stopPolling();
      return;
    }
    // Intervals under one second are raised to 1000 ms; a negative interval stops polling instead.
    if (interval < 1000) // 1s
    { pollInterval = 1000; // 1s
    } else
    { pollInterval = interval;
    }
    autoPoller.shedule(EibTimer.getTimer(), pollInterval);
  }

  /** API method to stop periodical calling of pollData method. */
  public void stopPolling()
  { autoPoller.cancel();
    autoPoller = new AutoPoller();
  }
}

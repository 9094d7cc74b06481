/*
 * Passes any non-null data from its input to its output and, while started, polls the input at a
 * fixed period. onCtrl event 1 creates a PoolTask and schedules it to repeat every deltaTime
 * seconds. Event 2 cancels the task and clears the field, so a later start schedules a fresh one.
 * Both branches synchronize on the device.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

public class Pooler extends AbstractDevice implements CtrlComponent {

  protected static final Logger log = Logger.getLogger(Pooler.class);

  /**
   * Period in seconds. The constructor raises any value at or below 1.0 to 1.0, so 0.2 becomes a
   * 1000 ms timer period.
   */
  private double deltaTime = 5.0;

  private class InConsumer extends ConsumerHelper {
    InConsumer(EibVirtualDevice _vdev) {
      super(_vdev);
    }

    protected void onData(long seq, Object data) {
      if( data != null ) {
        process(data);
      }
    }

    public VarDef getInDef() {
      return VarDef.ANY;
    }
  };


  private InConsumer input = new InConsumer(this);

  private ProducerHelper output = new ProducerHelper(VarDef.ANY, this);

  private class PoolTask extends EibTimerTask {
    public void run() {
      input.pollData();
    }
  }

  private PoolTask poolTask = null;

  /**
   * Constructor.
   * Default delta time is 5 sec
   */
  public Pooler() {
  }

  /**
   * Constructor.
   *
   * @param _deltaTime pool period
   */
  public Pooler(double _deltaTime) {
    deltaTime = _deltaTime;

    if (deltaTime <= 1.0) {
      deltaTime = 1.0;
    }

  }


  public EibVirtualConsumer getInput() {
    return input;
  }

  public EibVirtualProducer getOutput() {
    return output;
  }

  private void process(Object out) {
    output.set(out);
  }


  private class Definitions extends EibVirtualDevice.IODefs {
    Definitions(final EibVirtualDevice _vdevice) {
      super(_vdevice);
      addIODef(new IODef("in", "In", "In", 6,
                         input, null));
      addIODef(new IODef("out", "Out", "Out", 6,
                         null, Pooler.this.output));
       addIODef(new IODef("deltatime", "DeltaTime", "DeltaTime", 1,
                         null, null));
    }
  }

  /**
   * Instance fields initialize in textual order. input and output must stay declared above this
   * line, or Definitions would register null pins.
   */
  private EibVirtualDevice.IODefs defs = new Definitions(this);


  protected EibVirtualDevice.IODefs getDefinitions() {
    return defs;
  }

  public String getDevTypeName() {
    return "Pooler";
  }


  public void onCtrl(int event, Object data) {
    switch (event) {
      case 1: { // запуск
        synchronized (this) {
          if (poolTask == null) {
            poolTask = new PoolTask();
            // The first run also waits one full period; the default 5.0 gives 5000 ms for both the
            // initial delay and the period.
            EibTimer.getTimer().schedule(poolTask, (long) (deltaTime * 1000), (long) (deltaTime * 1000));
          }
        }
        break;
      }

      case 2: { // остановка
        synchronized (this) {
          if (poolTask != null) {
            poolTask.cancel();
            poolTask = null;
          }
        }
        break;
      }
    }
  }

}

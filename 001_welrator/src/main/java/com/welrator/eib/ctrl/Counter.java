/*
 * Keeps a running total that three boolean inputs step up or down by a configurable amount. Every
 * change publishes the new total on one output. The total and the step are variables that are also
 * exposed as parameters. All inputs go through process, which reads and updates the shared total.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public class Counter extends CtrlComponentImpl
{
  protected static final Logger log = Logger.getLogger(Counter.class);

  /**
   * The total starts at 0.0, and each accepted input adds or subtracts step, which defaults to
   * 1.0.
   */
  private VarDouble current = new VarDouble(this, 0.0);
  private VarDouble step = new VarDouble(this, 1.0);


  private ConsumerHelper upDownInput = new ConsumerHelper(this)
  {
    // True adds step and false subtracts it; data that does not convert to a Boolean is ignored.
    // Example: with total 5 and step 2, a false gives 3.
    protected void onData(long hint, Object data)
    { Boolean tmp = NativeTypeConverter.makeBoolean(data);
      if (tmp != null)
      { if (tmp.booleanValue())
        { process(step.getValue());
        } else
        { process(-step.getValue());
        }
      }
    }

    public VarDef getInDef()
    { return VarDef.BOOL;
    }
  };

  private ConsumerHelper upInput = new ConsumerHelper(this)
  {
    // Reacts only to true. False and unconvertible data leave the total unchanged.
    protected void onData(long hint, Object data)
    { Boolean tmp = NativeTypeConverter.makeBoolean(data);
      if (tmp != null)
      { if (tmp.booleanValue())
        { process(step.getValue());
        }
      }
    }

    public VarDef getInDef()
    { return VarDef.BOOL;
    }
  };

  private ConsumerHelper downInput = new ConsumerHelper(this)
  {
    // Mirrors upInput but subtracts step when true arrives.
    protected void onData(long hint, Object data)
    { Boolean tmp = NativeTypeConverter.makeBoolean(data);
      if (tmp != null)
      { if (tmp.booleanValue())
        { process(-step.getValue());
        }
      }
    }

    public VarDef getInDef()
    { return VarDef.BOOL;
    }
  };

  private ProducerHelper output = new ProducerHelper(VarDef.ANY, this);


  public Counter()
  {}

  /**
   * Sets the starting total with hint -1, leaving step at its default.
   */
  public Counter(double _current)
  { this.current.setValue(-1, _current);
  }

  public Counter(double _current, double _step)
  { this.current.setValue(-1, _current);
    this.step.setValue(-1, _step);
  }


  public EibVirtualConsumer getUpDownInput()
  { return upDownInput;
  }

  public EibVirtualConsumer getUpInput()
  { return upInput;
  }

  public EibVirtualConsumer getDownInput()
  { return downInput;
  }

  public EibVirtualProducer getOutput()
  { return output;
  }


  /**
   * Adds the signed step to the stored total, then sends the total's current value. Example: total
   * 3, step -1 gives 2.
   */
  private void process(double _step)
  { this.current.setValue(this.current.getValue() + _step);
    output.set(current.get());
  }


  protected void populateIoDefs(IODefs defs)
  { // Group #1
    IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
    grpReceive.addIODef(def("counter.updownin", 2, upDownInput, null));
    grpReceive.addIODef(def("counter.upin", 2, upInput, null));
    grpReceive.addIODef(def("counter.downin", 2, downInput, null));
    defs.addIOGroup(grpReceive);
    // Group #2
    IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
    grpTransmit.addIODef(def("counter.out", 4, null, output));
    defs.addIOGroup(grpTransmit);
    // Group #3
    IOGroup grpParams = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
    grpParams.addIODef(def("counter.current", 7, current, current));
    grpParams.addIODef(def("counter.step", 1, step, step));
    defs.addIOGroup(grpParams);
  }

  public String getDevTypeName()
  { return str("counter.name");
  }
}

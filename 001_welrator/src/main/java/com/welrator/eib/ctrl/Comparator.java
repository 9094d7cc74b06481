/*
 * Compares the latest numeric value from an input with the latest value from a reference and
 * drives three boolean outputs. Each consumer converts its data to a Number, stores it in a shared
 * field and calls process with the same hint. Data arriving on either side therefore triggers a
 * fresh comparison against the other side's last stored value.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public class Comparator extends CtrlComponentImpl
{
  protected static final Logger log = Logger.getLogger(Comparator.class);

  /**
   * Stays null until data arrives, or when conversion yields null. While either field is null,
   * every output is set to false.
   */
  private Number in = null;
  private Number ref = null;

  protected ConsumerHelper input = new ConsumerHelper(this)
  {
    protected void onData(long hint, Object data)
    { in = NativeTypeConverter.makeNumber(data);
      process(hint);
    }

    public VarDef getInDef()
    { return VarDef.ANY; }
  };

  protected ConsumerHelper reference = new ConsumerHelper(this)
  {
    protected void onData(long hint, Object data)
    { ref = NativeTypeConverter.makeNumber(data);
      process(hint);
    }

    public VarDef getInDef()
    { return VarDef.ANY; }
  };


  protected ProducerHelper greater = new ProducerHelper(VarDef.ANY, this, false);
  protected ProducerHelper equal = new ProducerHelper(VarDef.ANY, this, false);
  protected ProducerHelper less = new ProducerHelper(VarDef.ANY, this, false);


  protected void populateIoDefs(IODefs defs)
  { // Group #1
    IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
    grpReceive.addIODef(def("comp.in", 2, input, null));
    grpReceive.addIODef(def("comp.ref", 2, reference, null));
    defs.addIOGroup(grpReceive);
    // Group #2
    IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
    grpTransmit.addIODef(def("comp.outgt", 4, null, greater));
    grpTransmit.addIODef(def("comp.outeq", 4, null, equal));
    grpTransmit.addIODef(def("comp.outls", 4, null, less));
    defs.addIOGroup(grpTransmit);
  }

  public String getDevTypeName()
  { return str("comp.name"); }

  /**
   * Sets all three outputs on each call, not only the one that changed, and passes the incoming
   * hint through. Example: in 5 and ref 3 are both integral, so they are compared as longs; the
   * result is 1, greater becomes true, and equal and less become false.
   */
  private void process(long hint)
  { if (in == null || ref == null)
    { greater.set(hint, Boolean.FALSE);
      equal.set(hint, Boolean.FALSE);
      less.set(hint, Boolean.FALSE);
      return;
    }
    // "greater" means the input exceeds the reference.
    switch (ComparatorHelper.compare(in, ref))
    {
     case -1: // < : LESS
     { greater.set(hint, Boolean.FALSE);
       equal.set(hint, Boolean.FALSE);
       less.set(hint, Boolean.TRUE);

       break;
     }
     case 0: // == : EQUAL
     { greater.set(hint, Boolean.FALSE);
       equal.set(hint, Boolean.TRUE);
       less.set(hint, Boolean.FALSE);

       break;
     }
     case 1: // > : GREATER
     { greater.set(hint, Boolean.TRUE);
       equal.set(hint, Boolean.FALSE);
       less.set(hint, Boolean.FALSE);

       break;
     }
    }
  }
}

/*
 * Clamps a numeric signal at zero. Input data is converted to a Double, and values that do not
 * convert are dropped. process sends non-negative values unchanged and replaces negative ones with
 * 0.0, so -3.5 goes out as 0.0 and 2.0 as 2.0.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public class Positive extends CtrlComponentImpl {

  protected static final Logger log = Logger.getLogger(Positive.class);

  private ConsumerHelper input = new ConsumerHelper(this) {

    protected void onData( long seq, Object data) {
            Double tmp = NativeTypeConverter.makeDouble( data );
            if( null == tmp ) return;
            process(tmp);
    }

    public VarDef getInDef() {
      return VarDef.FLOAT;
    }
  };

  private ProducerHelper output = new ProducerHelper(VarDef.ANY, this);

  public EibVirtualConsumer getInput() {
    return input;
  }

  public EibVirtualProducer getOutput() {
    return output;
  }

  private void process(Double out) {
    // Zero itself, including -0.0, passes this test and is sent exactly as received.
    if (out.doubleValue() >= 0.0) {
      output.set(out);
    } else {
      output.set( new Double(0.0) );
    }
  }

  protected void populateIoDefs(IODefs defs) {
    IOGroup grp = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
    grp.addIODef(def("pos.in", 18, input, null));
    defs.addIOGroup(grp);

    grp = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
    grp.addIODef(def("pos.out", 4, null, output));
    defs.addIOGroup(grp);

  }


  public String getDevTypeName() {
    return str("pos.name");
  }
}

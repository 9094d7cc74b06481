/*
 * Publishes the magnitude of negative inputs and zero for all other values. The input converts
 * each arriving value to a Double, ignores values that cannot be converted, and passes the rest to
 * process.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

/**
 * Negative of input.
 * Outputs the negated input for negative inputs, otherwise 0.
 */
public class Negative extends CtrlComponentImpl {
    protected static final Logger log = Logger.getLogger(Negative.class);

    private ConsumerHelper input = new ConsumerHelper(this) {
        protected void onData(long hint, Object data) {
            Double tmp = NativeTypeConverter.makeDouble(data);
            if(tmp != null)
                process(tmp);
        }

        // The input declares itself as float, while onData still accepts any object that
        // NativeTypeConverter can turn into a Double.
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
        // For example, -2.5 gives 2.5, while 3.0 and 0.0 both give 0.0. Unlike the other blocks,
        // this one sets the output without a hint.
        if (out < 0)
            output.set(new Double(-out));
        else
            output.set(new Double(0.0));
    }

    protected void populateIoDefs(IODefs defs) {
        IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        //                               name, type   , inhandler, outhandler
        grpReceive.addIODef(def("neg.in", 18, input, null));
        defs.addIOGroup(grpReceive);

        IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("neg.out", 4, null, output));
        defs.addIOGroup(grpTransmit);
    }

    public String getDevTypeName()
    {
        return str("neg.name");
    }
}

/*
 * Base for two-input numeric blocks. Each input stores the arriving value and re-runs process,
 * which calls the subclass calc only once both inputs hold numbers, and publishes the result
 * unless it is NaN. Subclasses supply the resource key prefix for the I/O names and the
 * calculation itself.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

/**
 * Base mathematical operation
 */
public abstract class MathOp extends CtrlComponentImpl {
    protected static final Logger log = Logger.getLogger(MathOp.class);

    protected class Input extends VarDoubleHelper {
        Input(EibVirtualDevice _vdev) {
            // Inputs start as NaN, so nothing is published until each input has received a value.
            super(_vdev, Double.NaN);
        }

        protected void onData(long hint, double data) {
            setValue(hint, data);
            process(hint);
        }
    }

    protected Input in1 = new Input(this);
    protected Input in2 = new Input(this);
    protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);

    protected abstract String getResourceKeyPrefix();

    protected void populateIoDefs(IODefs defs) {
        IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        //                               name    , type       , inhandler, outhandler
        grpReceive.addIODef(def(getResourceKeyPrefix()+".in1", 2, in1, null));
        grpReceive.addIODef(def(getResourceKeyPrefix()+".in2", 2, in2, null));
        defs.addIOGroup(grpReceive);

        IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def(getResourceKeyPrefix()+".out", 4, null, output));
        defs.addIOGroup(grpTransmit);
    }

    public abstract String getDevTypeName();

    protected abstract double calc(double in1, double in2);

    private void process(long hint) {
        // For example, if in1 is 3 and in2 has not arrived, nothing happens. When in2 becomes 4,
        // Multiply publishes 12.0 under the same hint.
        if (Double.isNaN(in1.getValue())) return;
        if (Double.isNaN(in2.getValue())) return;

        double res = calc(in1.getValue(), in2.getValue());
        if (Double.isNaN(res)) return;

        //Copy data to new value
        output.set(hint, new Double(res));
    }
}

/*
 * Inverts a boolean signal. Each value arriving on the input pin is recorded, and its negation
 * goes out on the output pin with the same sequence number, so true is sent as false and false as
 * true. populateIoDefs exposes these two pins, one in a receive group and one in a transmit group.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

public class Not extends CtrlComponentImpl {

   protected static final Logger log = Logger.getLogger(Not.class);
   public Not() {
    }

    protected VarBooleanHelper input = new VarBooleanHelper(this) {
        protected void onData(long seq, boolean data) {
            setValue(seq, data);

            if (data) {
                output.set(seq, Boolean.FALSE);
            } else {
                output.set(seq, Boolean.TRUE);
            }
        }
    };
    protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);

    protected void populateIoDefs(IODefs defs) {
        IOGroup grp = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        grp.addIODef(def("boolop.in", 18, input, null));
        defs.addIOGroup(grp);

        grp = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grp.addIODef(def("boolop.out", 4, null, output));
        defs.addIOGroup(grp);
    }


    public void onInit() {
    }

    public String getDevTypeName() {
        return str("not.name");
    }


}

/*
 * Holds the most recent non-null value received on the data input and sends it out again each time
 * a non-null value arrives on the send input. The two consumers share lastData: the data input
 * only overwrites it and the send input only reads it. So one stored value can be sent any number
 * of times, and nothing is sent before a first value has been received.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

public class Buffer extends CtrlComponentImpl {

    protected static final Logger log = Logger.getLogger(Buffer.class);

    //--------------------------------------------------------------------------
    //  I/O Declarations
    //--------------------------------------------------------------------------
    private ConsumerHelper input = new ConsumerHelper(this) {
        // Null values are ignored, so a null can never erase a value that was stored earlier.
        protected void onData(long hint, Object data) {
            if(data != null)
                lastData = data;
        }

        public VarDef getInDef() {
            return VarDef.ANY;
        }
    };

    private ConsumerHelper enable = new ConsumerHelper(this) {
        // The value on this input only acts as a trigger and is never forwarded; the incoming hint
        // is passed on with the stored value.
        protected void onData(long hint, Object data) {
            if(data != null && lastData != null) {
                output.set(hint, lastData);
            }
        }

        public VarDef getInDef() {
            return VarDef.ANY;
        }
    };

    private ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);

    private Object lastData = null;

    //--------------------------------------------------------------------------
    //  IODef handling
    //--------------------------------------------------------------------------
    protected void populateIoDefs(IODefs defs) {
        IOGroup grpReceive = new IOGroup(
            str("grp.receive.name"), 
            str("grp.receive.desc")
        );
        grpReceive.addIODef(def("buffer.in", 2, input, null));
        grpReceive.addIODef(def("buffer.send", 2, enable, null));
        defs.addIOGroup(grpReceive);

        IOGroup grpTransmit = new IOGroup(
            str("grp.transmit.name"), 
            str("grp.transmit.desc")
        );
        grpTransmit.addIODef(def("buffer.out", 4, null, output));
        defs.addIOGroup(grpTransmit);
    }

    public String getDevTypeName() {
        return str("buffer.name");
    }

}

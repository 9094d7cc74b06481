/*
 * Gate that passes any non-null value from input to output only while enable is true. Every
 * received value is kept in lastData even while the gate is closed, so with sendOnEnable set the
 * most recent one is sent as soon as a true enable arrives. Polling output is forwarded to input
 * only while enabled. The enable state, not the data, is stored on event 2 and restored on event 1
 * according to initMode and init.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

public class Tristate extends CtrlComponentImpl {

    protected static final Logger log = Logger.getLogger(Tristate.class);

    private ConsumerHelper input = new ConsumerHelper(this){
        protected void onData(long hint, Object data) {
            // Null data is dropped before process, so lastData never goes back to null once set.
            if(data != null) {
                process(hint,data);
            }
        }
        public VarDef getInDef() { return VarDef.ANY; }
    };

    private VarBooleanHelper enable = new VarBooleanHelper(this){
        protected void onData(long hint, boolean data) {
            // enable runs before setValue, so the resend does not depend on the stored enable
            // value; a false leaves lastData in place for the next true.
            enable(hint, data);
            setValue(hint,data);
        }
    };

    private ProducerHelper output = new ProducerHelper(VarDef.ANY,this, false){
        public boolean pollData() {
            // While disabled the poll is not forwarded and reports false.
            if(enable.getValue()) {
                return input.pollData();
            }
            return false;
        }
    };

    protected VarBoolean sendOnEnable = new VarBoolean(this,false);

    protected VarInteger initMode = new VarInteger(this, new String[]{ str("initmode.last"), str("initmode.initvalue")});

    protected VarInteger init = new VarInteger(this,new String[]{str("off"), str("on")});

    private Object lastData = null;

    private void process(long hint, Object data) {
        // lastData is updated first and regardless of enable, so a value received while closed is
        // the one resent later.
        lastData = data;
        if(enable.getValue()) {
            output.set(hint,data);
        }
    }

    private void enable(long hint, boolean _enable) {
          // Sends nothing until some input has arrived, and only when sendOnEnable is on.
          if(_enable && lastData != null) {
            if(sendOnEnable.getValue()) {
              output.set(hint,lastData);
            }
          }
    }

    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        grpReceive.addIODef(def("tristate.in", 2, input, null));
        grpReceive.addIODef(def("tristate.en", 2, enable, null));
        defs.addIOGroup(grpReceive);

        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("tristate.out", 4, null, output));
        defs.addIOGroup(grpTransmit);


        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
        grpParams.addIODef(def("tristate.init", 1, init, init));
        grpParams.addIODef(def("initmode", 1, initMode, initMode));
        grpParams.addIODef(def("tristate.sendonen", 1, sendOnEnable, sendOnEnable));
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("tristate.name");
    }

    private static final String KEY_CUR_STATE = "tristate.current.enable";

    /**
     * Restores enable from storage when initMode is 0 and a Boolean is stored; otherwise init
     * index 0 gives false and any other index gives true.
     */
    private void onLoad(PersistentStorage ps) {
        if(initMode.getValue() == 0) {
            Object obj = (Boolean)ps.storageGet(getId(), KEY_CUR_STATE);
            if(obj instanceof Boolean) {
                enable.setValue(((Boolean) obj).booleanValue());
                return;
            }
        }
        enable.setValue(init.getValue()!=0);
    }

    /**
     * Stores the gate state under its own key; errors are logged so the event still reaches
     * super.onCtrl.
     */
    protected void onStore(PersistentStorage ps) {
          try {
            if(enable.getValue()) {
              ps.storageSet(getId(), KEY_CUR_STATE, Boolean.TRUE);
            } else {
              ps.storageSet(getId(), KEY_CUR_STATE, Boolean.FALSE);
            }
          } catch(Exception e) {
            log.error("Unable to STORE to persistent storage: "+e.getMessage(),e);
          }
    }

    /**
     * Event 1 loads and event 2 stores when getProject returns storage; all events then go on to
     * super.onCtrl.
     */
    public void onCtrl(int event, Object data) {
        PersistentStorage ps = null;
        switch(event) {
            case 1:
                ps = getProject();
                if(ps != null) {
                  onLoad(ps);
                }
                break;
            case 2:
                ps = getProject();
                if(ps!=null) {
                  onStore(ps);
                }
                break;
        }
        super.onCtrl(event,data);
    }
}

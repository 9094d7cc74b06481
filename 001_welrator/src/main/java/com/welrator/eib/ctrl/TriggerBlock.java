/*
 * Boolean latch: trigger toggles output, set forces it true, reset forces it false, and input
 * copies every received value straight to output. trigger, set and reset act only on true; a false
 * just records the input. The output state can outlast restarts: event 2 stores it under the
 * component id, and event 1 restores it or applies the init parameter, depending on initMode.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.tp.comp.Logger;

public class TriggerBlock extends CtrlComponentImpl {

    protected static final Logger log = Logger.getLogger(TriggerBlock.class);

    protected VarBooleanHelper trigger = new VarBooleanHelper(this, false){
        protected void onData(long hint, boolean data) {
            setValue(hint,data);
            // Toggles from output's current value, so two true pulses bring it back to where it
            // started.
            if(data) { output.setValue(hint,!output.getValue()); }
        }
    };

    protected VarBooleanHelper set = new VarBooleanHelper(this, false){
        protected void onData(long hint, boolean data) {
            setValue(hint,data);
            if(data) { output.setValue(hint,true); }
        }
    };

    protected VarBooleanHelper reset = new VarBooleanHelper(this, false){
        protected void onData(long hint, boolean data) {
            setValue(hint,data);
            if(data) { output.setValue(hint,false); }
        }
    };

    protected VarBooleanHelper input = new VarBooleanHelper(this, false){
        protected void onData(long hint, boolean data) {
            setValue(hint,data);
            // Unlike the other inputs, a false is passed through as well.
            output.setValue(hint, data);
        }
    };

    protected VarBoolean output = new VarBoolean(this,false);


    /**
     * Index 0 restores the stored state on load; index 1 uses init instead.
     */
    protected VarInteger initMode = new VarInteger(this, new String[]{ str("initmode.last"), str("initmode.initvalue")});

    /**
     * Index 0 (off) loads false; any other index loads true.
     */
    protected VarInteger init = new VarInteger(this,new String[]{str("off"), str("on")});

    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        grpReceive.addIODef(def("trigger.in", 2, input, null));
        grpReceive.addIODef(def("trigger.trig", 2, trigger, null));
        grpReceive.addIODef(def("trigger.set", 2, set, null));
        grpReceive.addIODef(def("trigger.reset", 2, reset, null));
        defs.addIOGroup(grpReceive);

        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("trigger.out", 4, null, output));
        defs.addIOGroup(grpTransmit);


        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
        grpParams.addIODef(def("trigger.init", 1, init, init));
        grpParams.addIODef(def("initmode", 1, initMode, initMode));
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("trigger.name");
    }

    private static final String KEY_CUR_STATE = "trigger.current.state";

    /**
     * Falls back to init when initMode is 1 or when nothing usable is stored; a missing entry is
     * null and fails the instanceof test.
     */
    private void onLoad(PersistentStorage ps) {
        if(initMode.getValue() == 0) {
            Object obj = (Boolean)ps.storageGet(getId(), KEY_CUR_STATE);
            if(obj instanceof Boolean) {
                output.setValue(((Boolean) obj).booleanValue());
                return;
            }
        }
        output.setValue(init.getValue()!=0);
    }

    /**
     * Failures are logged rather than thrown, so the event still reaches super.onCtrl.
     */
    protected void onStore(PersistentStorage ps) {
          try {
            if(output.getValue()) {
              ps.storageSet(getId(), KEY_CUR_STATE, Boolean.TRUE);
            } else {
              ps.storageSet(getId(), KEY_CUR_STATE, Boolean.FALSE);
            }
          } catch(Exception e) {
            log.error("Unable to STORE to persistent storage: "+e.getMessage(),e);
          }
    }

    /**
     * Event 1 loads and event 2 stores, each only when getProject returns storage. Every event,
     * handled or not, is passed on to super.onCtrl afterwards.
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

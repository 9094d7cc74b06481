/*
 * Press/release button that sends configurable values on press and on release, and a fixed TRUE
 * once the button has been held. onPress writes varPress data to both output and outPress and arms
 * a 500 ms timer. onRelease cancels that timer and writes varRelease data to output and
 * outRelease. So output carries both edges, while each of the other three outputs carries a single
 * kind of event. The timer task writes outHold, and onCtrl also cancels the timer for control
 * event 2.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.EibTimer;
import com.welrator.eib.ctrl.EibTimerTask;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButPressRelease;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButPressReleaseImpl extends UIComponentImpl implements ButPressRelease {
    protected final static Logger log = Logger.getLogger(ButPressReleaseImpl.class);
    
    public ButPressReleaseImpl() {
        this(null);
    }
    
    public ButPressReleaseImpl(Properties initProperties) {
        super(initProperties);
    }
    
    // variables
    
    protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);

    protected ProducerHelper outPress = new ProducerHelper(VarDef.ANY, this, false);
    
    protected ProducerHelper outHold = new ProducerHelper(VarDef.ANY, this, false);
    
    protected ProducerHelper outRelease = new ProducerHelper(VarDef.ANY, this, false);
    
    /**
     * Value sent on press, TRUE until it is changed through its parameter definition; varRelease
     * below defaults to FALSE.
     */
    protected VarObject varPress = new VarObject(this, Boolean.TRUE);
    
    protected VarObject varRelease = new VarObject(this, Boolean.FALSE);
    
    // creates variables with its IODefs
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        
        // output
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(
                str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("pressrelease.out", 4, null,
                output));
        grpTransmit.addIODef(def("pressrelease.outpress", 4, null,
                outPress));
        grpTransmit.addIODef(def("pressrelease.outhold", 4, null,
                outHold));
        grpTransmit.addIODef(def("pressrelease.outrelease", 4, null,
                outRelease));
        defs.addIOGroup(grpTransmit);
        
        // params
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(
                str("grp.params.name"), str("grp.params.desc"));
        // Both value parameters use def code 7 and act as both consumer and producer.
        grpParams.addIODef(def("pressrelease.valpress", 7,
                varPress, varPress)); // value pressed
        grpParams.addIODef(def("pressrelease.valrelease", 7,
                varRelease, varRelease)); // value released
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("pressrelease.name");
    }
    
    public String getDevTypeShortName() {
        return str("pressrelease.sname");
    }
    
    // defines component class
    public Class getComponentClass() {
        return ButPressRelease.class;
    }
    
    public void onPress(HndUI handler) {
        output.set(varPress.getData());
        outPress.set(varPress.getData());
        // Cancelling first drops any hold still pending from an earlier press, so the 500 ms delay
        // restarts from this press.
        timerTask.cancel();
        EibTimer.getTimer().schedule(timerTask, 500L);
    }
    
    public void onRelease(HndUI handler) {
        // Cancelled before anything is sent, so a release within 500 ms of the press produces no
        // hold event.
        timerTask.cancel();
        output.set(varRelease.getData());
        outRelease.set(varRelease.getData());
    }
    
    // fires the hold output when the button stays pressed for 500 ms
    protected EibTimerTask timerTask = new EibTimerTask() {
        
        public void run() {
            // Always sends TRUE, whatever varPress and varRelease hold.
            outHold.set(Boolean.TRUE);
        }
    };
    
    public void onCtrl(int event, Object data) {
        // Event 2 stops a pending hold before the base class handles the event.
        if (event == 2) {
            timerTask.cancel();
        }
        super.onCtrl(event, data);
    }
}

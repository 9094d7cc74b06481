/*
 * Button with separate click, hold and release outputs whose sent values are parameters, plus a
 * boolean input that sets the displayed state. input.onData maps true to state 1 and false to 0,
 * then stores the value. onClick writes valueClick to outClick. onHold writes valueHold to outHold
 * and may set state 1. onRelease writes valueRelease to outRelease and may set state 0. onLoad
 * applies the init parameter and, when initMode is 0, restores the last state.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButShortLong;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButShortLongImpl extends UIComponentImpl implements ButShortLong {
    protected final static Logger log = Logger.getLogger(ButShortLongImpl.class);
    
    public ButShortLongImpl() {
        this(null);
    }
    
    public ButShortLongImpl(Properties initProperties) {
        super(initProperties);
    }
    
    // variables
    
    protected VarBooleanHelper input = new VarBooleanHelper(this, false, false) {
        
        // This input overrides no canAttach, unlike the on/off and shutter inputs, so attachment
        // follows the check inherited from VarBooleanHelper. The state is set before setValue
        // stores the data with its hint.
        protected void onData(long hint, boolean data) {
            if (data) {
                ButShortLongImpl.this.setState(1);
            } else {
                ButShortLongImpl.this.setState(0);
            }
            setValue(hint, data);
        }
    };

    /**
     * The three producers accept any definition, so each sends whatever object its matching value
     * parameter holds.
     */
    protected ProducerHelper outClick = new ProducerHelper(VarDef.ANY, this, false);

    protected ProducerHelper outHold = new ProducerHelper(VarDef.ANY, this, false);

    protected ProducerHelper outRelease = new ProducerHelper(VarDef.ANY, this, false);

    protected VarInteger initMode = new VarInteger(this,
            new String[]{str("initmode.last"), str("initmode.initvalue")});
    
    protected VarInteger init = new VarInteger(this,
            new String[]{str("off"), str("on")}, 0);

    /**
     * Defaults are TRUE for click and hold and FALSE for release, so hold and release form an
     * on/off pair unless reconfigured.
     */
    protected VarObject valueClick = new VarObject(this, Boolean.TRUE);

    protected VarObject valueHold = new VarObject(this, Boolean.TRUE);

    protected VarObject valueRelease = new VarObject(this, Boolean.FALSE);

    // creates variables with its IODefs
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        
        // input
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(
                str("grp.receive.name"), str("grp.receive.desc"));
        // The input is registered with def code 18 as consumer only, and the three outputs below
        // use code 4 as producer only.
        grpReceive.addIODef(def("shortlong.in", 18, input, null));
        defs.addIOGroup(grpReceive);
        
        // output
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(
                str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("shortlong.outclick", 4, null,
                outClick));
        grpTransmit.addIODef(def("shortlong.outhold", 4, null,
                outHold));
        grpTransmit.addIODef(def("shortlong.outrelease", 4, null,
                outRelease));
        defs.addIOGroup(grpTransmit);
        
        // params
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(
                str("grp.params.name"), str("grp.params.desc"));
        // init and initMode use def code 1, while the three value parameters use code 7, each with
        // the same variable as consumer and producer.
        grpParams.addIODef(def("shortlong.init", 1, init, init));
        grpParams.addIODef(def("initmode", 1, initMode, initMode));
        grpParams.addIODef(def("shortlong.valclick", 7, valueClick,
                valueClick));
        grpParams.addIODef(def("shortlong.valhold", 7, valueHold,
                valueHold));
        grpParams.addIODef(def("shortlong.valrelease", 7, valueRelease,
                valueRelease));
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("shortlong.name");
    }
    
    public String getDevTypeShortName() {
        return str("shortlong.sname");
    }
    
    // defines component class
    public Class getComponentClass() {
        return ButShortLong.class;
    }
    
    public void onClick(HndUI handler, boolean isAutoUpdate) {
        // A click only sends its value; isAutoUpdate is not consulted, so the state stays as it
        // was.
        outClick.set(valueClick.getData());
    }
    
    public void onHold(HndUI handler, boolean isAutoUpdate) {
        outHold.set(valueHold.getData());
        // With auto update, hold sets state 1 and release below sets state 0, so the state follows
        // hold and release rather than clicks.
        if (isAutoUpdate) {
            setState(handler, 1);
        }
    }
    
    public void onRelease(HndUI handler, boolean isAutoUpdate) {
        outRelease.set(valueRelease.getData());
        if (isAutoUpdate) {
            setState(handler, 0);
        }
    }
    
    public void addHndState(Hnd2State handler) {
        super.addHndState(handler);
    }
    
    protected boolean onChangeState(int oldState, int newState) {
        return super.onChangeState(oldState, newState);
    }
    
    protected void onLoad(PersistentStorage ps) {
        super.onLoad(ps);
        // The init value is applied first. When initMode is 0, loadLastState runs afterwards, and
        // anything it restores replaces the init value.
        setState(init.getValue());
        if (initMode.getValue() == 0) {
            loadLastState(ps);
        }
    }
    
}

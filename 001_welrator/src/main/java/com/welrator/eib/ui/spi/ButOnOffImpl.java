/*
 * Two-state on/off button that mirrors a boolean from the bus into its displayed state and sends
 * user clicks out as a boolean. Incoming data reaches input.onData, which sets state 1 for true
 * and 0 for false and then stores the value. Clicks go through onClickOn and onClickOff, which may
 * set the handler's state and then write output. populateIoDefs exposes one receive definition,
 * one transmit definition and two parameters. onLoad applies the init parameter and then,
 * depending on initMode, restores the last stored state.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarComp;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.VarBoolean;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ui.ButOnOff;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.eibbus.data.EibType;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButOnOffImpl extends UIComponentImpl implements ButOnOff {
    protected final static Logger log = Logger.getLogger(ButOnOffImpl.class);
    
    public ButOnOffImpl() {
        this(null);
    }
    
    public ButOnOffImpl(Properties initProperties) {
        super(initProperties);
    }
    
    // variables
    
    protected VarBooleanHelper input = new VarBooleanHelper(this, false, false) {
        
        // The state is changed first, then the value is stored through setValue with the same
        // hint, so true maps to 1 and false to 0 with no inversion.
        protected void onData(long hint, boolean data) {
            if (data) {
                ButOnOffImpl.this.setState(1);
            } else {
                ButOnOffImpl.this.setState(0);
            }
            setValue(hint, data);
        }
        
        // A producer is judged only by the type code of its output definition: codes 0 and 1 pass
        // outright, code 7 passes only when its EIB type is 511, and every other code is
        // NOT_COMPATIBLE. The checks run in order: a null producer gives NULL, and a missing
        // definition gives NO_VARDEF.
        public VarComp canAttach(EibVirtualProducer producer) {
            if (producer == null) {
                return VarComp.NULL;
            }
            VarDef pvd = producer.getOutDef(); // producer-var-def
            if (pvd == null) {
                return VarComp.NO_VARDEF;
            }
            switch (pvd.getType()) {
                case 0:
                    return VarComp.OK;
                case 1:
                    return VarComp.OK;
                case 7:
                    EibType eibt = pvd.getEibType();
                    // A null EIB type falls to NOT_COMPATIBLE, so the 511 test never dereferences
                    // null.
                    if (eibt != null && eibt.getEibType() == 511) {
                        return VarComp.OK;
                    } else {
                        return VarComp.NOT_COMPATIBLE;
                    }

                default:
                    return VarComp.NOT_COMPATIBLE;
            }
        }
    };
    
    protected VarBoolean output = new VarBoolean(this, false, false) {
        
        // Mirrors the input check but also accepts consumer definition codes 2 and 4, so output
        // can feed more kinds of consumer than input can be fed by.
        public VarComp canAttach(EibVirtualConsumer consumer) {
            if (consumer == null) {
                return VarComp.NULL;
            }
            VarDef cvd = consumer.getInDef(); // consumer-var-def
            if (cvd == null) {
                return VarComp.NO_VARDEF;
            }
            switch (cvd.getType()) {
                case 0:
                case 1:
                case 2:
                case 4:
                    return VarComp.OK;
                case 7:
                    EibType eibt = cvd.getEibType();
                    if (eibt != null && eibt.getEibType() == 511) {
                        return VarComp.OK;
                    } else {
                        return VarComp.NOT_COMPATIBLE;
                    }

                default:
                    return VarComp.NOT_COMPATIBLE;
            }
        }
    };
    
    /**
     * Start-up mode choice; onLoad treats value 0, the first of the two labels, as the mode that
     * calls loadLastState.
     */
    protected VarInteger initMode = new VarInteger(this,
            new String[]{str("initmode.last"), str("initmode.initvalue")});
    
    /**
     * Start-up state labelled off then on, so its values 0 and 1 line up with the state numbers
     * that onData sets.
     */
    protected VarInteger init = new VarInteger(this,
            new String[]{str("off"), str("on")});
    
    /**
     * Populates the input, output and parameter I/O definitions of this device.
     * 
     * @param defs
     */
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        
        // input
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(
                str("grp.receive.name"), str("grp.receive.desc"));
        // The input is registered with def code 18 as consumer only, with a null producer side;
        // the output below uses code 4 as producer only.
        grpReceive.addIODef(def("onoff.in", 18, input, null));
        defs.addIOGroup(grpReceive);
        
        // output
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(
                str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("onoff.out", 4, null, output));
        defs.addIOGroup(grpTransmit);
        
        // params
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(
                str("grp.params.name"), str("grp.params.desc"));
        // Each parameter passes the same variable as both consumer and producer, so it can be read
        // and written through its definition.
        grpParams.addIODef(def("onoff.init", 1, init, init)); // on/off
        grpParams.addIODef(def("initmode", 1, initMode, initMode));
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("onoff.name");
    }
    
    public String getDevTypeShortName() {
        return str("onoff.sname");
    }
    
    // defines component class
    public Class getComponentClass() {
        return ButOnOff.class;
    }
    
    /**
     * With isAutoUpdate the handler's state becomes 1 before the value goes out; without it, this
     * method only writes output and leaves the state unchanged.
     */
    public void onClickOn(HndUI handler, boolean isAutoUpdate) {
        if (isAutoUpdate) {
            setState(handler, 1);
        }
        output.setValue(true);
    }
    
    public void onClickOff(HndUI handler, boolean isAutoUpdate) {
        if (isAutoUpdate) {
            setState(handler, 0);
        }
        output.setValue(false);
    }
    
    public void addHndState(Hnd2State handler) {
        super.addHndState(handler);
    }
    
    protected boolean onChangeState(int oldState, int newState) {
        return super.onChangeState(oldState, newState);
    }
    
    protected void onLoad(PersistentStorage ps) {
        super.onLoad(ps);
        // The init value is applied first. When initMode is 0, loadLastState runs after it, so
        // anything it restores overrides the init value.
        setState(init.getValue());
        if (initMode.getValue() == 0) {
            loadLastState(ps);
        }
    }
    
}

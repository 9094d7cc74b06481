/*
 * Two-state component driven by a boolean input that sends short-press and long-press actions on
 * separate boolean outputs. An invert parameter flips every mapping. input.onData turns incoming
 * true or false into state 1 or 0, or into 0 or 1 when invert is nonzero. onClickOn and onClickOff
 * write outputShort, while onHoldOn and onHoldOff write outputLong; onClickOn, onHoldOn and
 * onHoldOff can also set the handler's state. populateIoDefs exposes one input, two outputs and
 * three parameters. onLoad sets the init state and, when initMode is 0, restores the last state.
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
import com.welrator.eib.ui.ButShatter;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.eibbus.data.EibType;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButShatterImpl extends UIComponentImpl implements ButShatter {
    protected final static Logger log = Logger.getLogger(ButShatterImpl.class);
    
    public ButShatterImpl() {
        this(null);
    }
    
    public ButShatterImpl(Properties initProperties) {
        super(initProperties);
    }
    
    // variables
    
    protected VarBooleanHelper input = new VarBooleanHelper(this, false, false) {
        
        protected void onData(long hint, boolean data) {
            // Example: with invert 1, incoming true gives state 0; with invert 0 it gives state 1.
            // setValue always stores the raw, uninverted data.
            if (invert.getValue() != 0) {
                if (data) {
                    ButShatterImpl.this.setState(0);
                } else {
                    ButShatterImpl.this.setState(1);
                }
            } else {
                if (data) {
                    ButShatterImpl.this.setState(1);
                } else {
                    ButShatterImpl.this.setState(0);
                }
            }
            setValue(hint, data);
        }
        
        // Uses the same rule as the on/off input: codes 0 and 1 are accepted, and code 7 only with
        // EIB type 511. A null producer gives NULL, and a missing definition gives NO_VARDEF.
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

    protected VarBoolean outputShort = new VarBoolean(this, false, false) {
        
        // Accepts consumer definition codes 0, 1, 2 and 4, and code 7 only with a non-null EIB
        // type of 511.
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
    
    protected VarBoolean outputLong = new VarBoolean(this, false, false) {
        
        // Same rule as outputShort, so both outputs can attach to the same kinds of consumer.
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
    
    protected VarInteger initMode = new VarInteger(this,
            new String[]{str("initmode.last"), str("initmode.initvalue")});
    
    /**
     * Start-up state labelled closed then open, defaulting to 0.
     */
    protected VarInteger init = new VarInteger(this,
            new String[]{str("closed"), str("open")}, 0);
    
    /**
     * Any nonzero value inverts both the input-to-state mapping and the values written by the four
     * click and hold handlers; the default 0 means no inversion.
     */
    protected VarInteger invert = new VarInteger(this,
            new String[]{str("shatter.invert.no"), str("shatter.invert.yes")}, 0);
    
    // creates variables with its IODefs
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        
        // input
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(
                str("grp.receive.name"), str("grp.receive.desc"));
        // The input uses def code 18 as consumer only, and both outputs below use code 4 as
        // producer only.
        grpReceive.addIODef(def("shatter.in", 18, input, null));
        defs.addIOGroup(grpReceive);
        
        // output
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(
                str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("shatter.outshort", 4, null,
                outputShort));
        grpTransmit.addIODef(def("shatter.outlong", 4, null,
                outputLong));
        defs.addIOGroup(grpTransmit);
        
        // params
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(
                str("grp.params.name"), str("grp.params.desc"));
        // All three parameters use def code 1, with the same variable on both sides so each is
        // readable and writable.
        grpParams.addIODef(def("shatter.init", 1, init, init));
        grpParams.addIODef(def("initmode", 1, initMode, initMode));
        grpParams.addIODef(def("shatter.invert", 1, invert, invert));
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("shatter.name");
    }
    
    public String getDevTypeShortName() {
        return str("shatter.sname");
    }
    
    // defines component class
    public Class getComponentClass() {
        return ButShatter.class;
    }
    
    public void onClickOn(HndUI handler, boolean isAutoUpdate) {
        // Example: invert 0 sends true and invert 1 sends false. When auto-updated, the state is
        // set to 1 either way, so invert changes only the value that goes out.
        if (invert.getValue() != 0) {
            outputShort.setValue(false);
        } else {
            outputShort.setValue(true);
        }
        if (isAutoUpdate) {
            setState(handler, 1);
        }
    }
    
    public void onHoldOn(HndUI handler, boolean isAutoUpdate) {
        // Same mapping as onClickOn, applied to the long output.
        if (invert.getValue() != 0) {
            outputLong.setValue(false);
        } else {
            outputLong.setValue(true);
        }
        if (isAutoUpdate) {
            setState(handler, 1);
        }
    }
    
    public void onClickOff(HndUI handler, boolean isAutoUpdate) {
        // Sends the opposite of the value onClickOn would send on the short output.
        if (invert.getValue() != 0) {
            outputShort.setValue(true);
        } else {
            outputShort.setValue(false);
        }
    }

    public void onHoldOff(HndUI handler, boolean isAutoUpdate) {
        // Sends the opposite of onHoldOn's value on the long output, then may return the state to
        // 0.
        if (invert.getValue() != 0) {
            outputLong.setValue(true);
        } else {
            outputLong.setValue(false);
        }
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
        // The init value is set first. For initMode 0, loadLastState runs afterwards, so whatever
        // it restores overrides the init value.
        setState(init.getValue());
        if (initMode.getValue() == 0) {
            loadLastState(ps);
        }
    }
    
}

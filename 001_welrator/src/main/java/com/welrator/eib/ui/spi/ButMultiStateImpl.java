/*
 * Drives a button with a configurable number of states, read from the NumStates property with a
 * default and minimum of 3. A received integer 1..N selects the 0-based state data-1. A UI
 * selection sends that state's configured value object through output. populateIoDefs rebuilds the
 * init choices and the per-state value parameters from the current count. Changing numStates
 * resets the definitions and clamps init into range. valStates grows as needed and is never
 * trimmed.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ctrl.VarIntegerHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButMultiState;
import com.welrator.eib.ui.HndState;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;
import java.util.Vector;

public class ButMultiStateImpl extends UIComponentImpl implements ButMultiState {
    protected final static Logger    log       = Logger.getLogger(ButMultiStateImpl.class);


    public ButMultiStateImpl() {
        this(null);
    }

    public ButMultiStateImpl(Properties initProperties) {
        super(initProperties);

        // With no properties, or no NumStates key, the string "3" is used.
        String str = (initProperties != null) ? initProperties.getProperty("NumStates", "3") : "3";
        int n = 3;
        try {
            // An unparseable value such as "abc" is logged and n stays 3.
            n = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            log.error("Invalid NumStates='" + str + "' property! Set to 3!", nfe);
        }
        // Values below 3 are raised: "2" becomes 3.
        if (n < 3) {
            log.error("NumStates=" + n + " is less than 3!!! FixIt!");
            n = 3;
        }

        // Field initializers run right after super returns, so numStates already exists here.
        numStates.setValue(n);
    }

    /**
     * Same order as the other buttons: the init state first, then the persisted state if initMode
     * is 0.
     */
    protected void onLoad(PersistentStorage ps) {
        super.onLoad(ps);
        setState(init.getValue());
        if (initMode.getValue() == 0) loadLastState(ps);
    }

    /**
     * Input values are 1-based. With 3 states, 2 selects state 1, while 0 or 4 are ignored and
     * leave both state and value unchanged.
     */
    protected VarIntegerHelper input = new VarIntegerHelper(this, false) {
        protected void onData(long hint, int data) {
            if (data > 0 && data <= numStates.getValue()) {
                ButMultiStateImpl.this.setState(data - 1);
                setValue(data);
            }
        }
    };
    protected ProducerHelper   output     = new ProducerHelper(VarDef.ANY, this, false);


    /**
     * Counts above 1 are accepted: definitions are rebuilt and init is clamped. For example, init
     * 4 with a new count of 3 becomes 2. Values of 1 or less are ignored.
     */
    protected VarIntegerHelper            numStates      = new VarIntegerHelper(this, 3) {
        protected void onData(long hint, int data) {
            if (data > 1) {
                ButMultiStateImpl.this.resetDefinitions();
                if (init.getValue() >= data) init.setValue(data - 1);
                setValue(hint, data);
            }
        }
    };
    protected VarInteger                  initMode       = new VarInteger(this, new String[] { str("initmode.last"), str("initmode.initvalue") });
    protected VarInteger                  init          = new VarInteger(this, new String[] { str("off"), str("on") });
    /**
     * Entry i holds the value sent for state i.
     */
    protected Vector                      valStates     = new Vector();

    public void onInit(HndUI handler) {
        super.onInit(handler);
    }

    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        if (log.isDebugEnabled()) log.debug("PopulateIODefs( numStates=" + numStates.getValue() + " )");
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        grpReceive.addIODef(def("multistate.in", 18, input, null));
        defs.addIOGroup(grpReceive);
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("multistate.out", 4, null, output));
        defs.addIOGroup(grpTransmit);
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
        grpParams.addIODef(def("multistate.numstates", 41, numStates, numStates));
        // Replaces the off/on labels given at construction with "state 1".."state N".
        String[] initEnum = new String[numStates.getValue()];
        for (int i = 0; i < numStates.getValue(); i++) {
            initEnum[i] = str("state") + " " + (i + 1);
        }
        init.setRange(initEnum);
        grpParams.addIODef(def("multistate.init", 1, init, init));
        grpParams.addIODef(def("initmode", 1, initMode, initMode));
        for (int i = 0; i < numStates.getValue(); i++) {
            // Missing entries default to Integer i+1, so state 0 sends 1. Existing entries keep
            // their configured values, including those for states beyond the current count.
            if (valStates.size() <= i) valStates.add(new VarObject(this, new Integer(i + 1)));
            VarObject valState = (VarObject) valStates.get(i);
            grpParams.addIODef(new EibVirtualDevice.IODef(str("multistate.state.id") + (i + 1), str("multistate.state.name") + " " + (i + 1), str("multistate.state.sname") + (i + 1), str("multistate.state.desc"), 7, valState, valState));
        }
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("multistate.name");
    }

    public String getDevTypeShortName() {
        return str("multistate.sname");
    }

    /**
     * newState is 0-based; out-of-range values do nothing. Otherwise the state is set and that
     * state's configured value is sent.
     */
    public void onSetState(HndUI handler, int newState) {
        if (newState >= 0 && newState < numStates.getValue()) {
            setState(newState);
            output.set(((VarObject) valStates.get(newState)).getData());
        }
    }

    public void addHndState(HndState handler) {
        super.addHndState(handler);
    }

    public Class getComponentClass() {
        return ButMultiState.class;
    };
}

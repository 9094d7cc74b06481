/*
 * Drives a two-state dimmer button from bus values and sends user actions back to the bus. Two
 * inputs feed the displayed state: a boolean on/off receiver and an integer dimmer-value receiver.
 * Both map to state 1 or 0 and then store the received value. Clicks send a boolean through
 * output, while hold and release send relative dimming commands through dimmerOut. When loading,
 * the state starts from the init parameter and is then overridden by the persisted last state if
 * initMode selects that option. populateIoDefs exposes the channels in receive, transmit and
 * parameter groups.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarComp;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBoolean;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ctrl.VarIntegerHelper;
import com.welrator.eib.ui.ButDimmer;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataControlled3Bit;
import com.welrator.eibbus.data.EibType;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButDimmerImpl extends UIComponentImpl implements ButDimmer {
    protected final static Logger log = Logger.getLogger(ButDimmerImpl.class);

    public ButDimmerImpl() {
        this(null);
    }

    public ButDimmerImpl(Properties initProperties) {
        super(initProperties);
    }

    /**
     * The init value is applied before loadLastState so that a restored state can override it.
     * With initMode 1, the init value stays; reversing the two calls would throw away the restored
     * state.
     */
    protected void onLoad(PersistentStorage ps) {
        super.onLoad(ps);
        setState(init.getValue());
        if (initMode.getValue() == 0) loadLastState(ps);
    }

    /**
     * A received true sets state 1 and false sets state 0. setValue(hint, data) then stores the
     * bus value in the helper itself.
     */
    protected VarBooleanHelper input = new VarBooleanHelper(this, false, false) {
        @Override
        protected void onData(long hint, boolean data) {
            if (data) {
                ButDimmerImpl.this.setState(1);
            } else {
                ButDimmerImpl.this.setState(0);
            }
            setValue(hint, data);
        }

        // Accepts producers whose output definition has type 0 or 1, or type 7 only when its EIB
        // type code is 0x1ff. A null producer gives NULL and a producer without a definition gives
        // NO_VARDEF. For example, type 7 with code 0x5ff gives NOT_COMPATIBLE.
        public VarComp canAttach(EibVirtualProducer producer) {
            if (producer == null) return VarComp.NULL;
            VarDef pvd = producer.getOutDef();
            if (pvd == null) return VarComp.NO_VARDEF;
            switch (pvd.getType()) {
            case 0:
                return VarComp.OK;
            case 1:
                return VarComp.OK;
            case 7: {
                EibType eibt = pvd.getEibType();
                // A type-7 definition with no EibType also falls through to NOT_COMPATIBLE.
                if (eibt != null && eibt.getEibType() == 0x1ff) return VarComp.OK;
                else return VarComp.NOT_COMPATIBLE;
            }
            default:
                return VarComp.NOT_COMPATIBLE;
            }
        }
    };

    /**
     * Any nonzero integer counts as on: 40 gives state 1 and 0 gives state 0. The raw integer is
     * kept through setValue.
     */
    protected VarIntegerHelper dimmerIn = new VarIntegerHelper(this, false) {
        @Override
        protected void onData(long hint, int data) {
            if (data != 0) {
                ButDimmerImpl.this.setState(1);
            } else {
                ButDimmerImpl.this.setState(0);
            }
            setValue(hint, data);
        }

        // Accepts output types 0, 2 and 3, or type 7 only with EIB type code 0x5ff, which is a
        // different code from the boolean input's.
        public VarComp canAttach(EibVirtualProducer producer) {
            if (producer == null) return VarComp.NULL;
            VarDef pvd = producer.getOutDef();
            if (pvd == null) return VarComp.NO_VARDEF;
            switch (pvd.getType()) {
            case 0:
                return VarComp.OK;
            case 2:
            case 3:
                return VarComp.OK;
            case 7: {
                EibType eibt = pvd.getEibType();
                if (eibt != null && eibt.getEibType() == 0x5ff) return VarComp.OK;
                else return VarComp.NOT_COMPATIBLE;
            }
            default:
                return VarComp.NOT_COMPATIBLE;
            }
        }
    };

    /**
     * For consumers, types 0, 1, 2 and 4 are accepted, and type 7 only with EIB type code 0x1ff.
     */
    protected VarBoolean output = new VarBoolean(this, false, false) {
        public VarComp canAttach(EibVirtualConsumer consumer) {
            if (consumer == null) return VarComp.NULL;
            VarDef cvd = consumer.getInDef();
            if (cvd == null) return VarComp.NO_VARDEF;
            switch (cvd.getType()) {
            case 0:
            case 1:
            case 2:
            case 4:
                return VarComp.OK;
            case 7: {
                EibType eibt = cvd.getEibType();
                if (eibt != null && eibt.getEibType() == 0x1ff) return VarComp.OK;
                else return VarComp.NOT_COMPATIBLE;
            }
            default:
                return VarComp.NOT_COMPATIBLE;
            }
        }
    };

    /**
     * Unlike output, this producer declares a concrete VarDef(7, 0x3ff, 0x307). Its canAttach
     * accepts consumer types 0, 2 and 4, or type 7 only with code 0x3ff.
     */
    protected ProducerHelper dimmerOut = new ProducerHelper(new VarDef(7, 0x3ff, 0x307), this, false) {
        public VarComp canAttach(EibVirtualConsumer consumer) {
            if (consumer == null) return VarComp.NULL;
            VarDef cvd = consumer.getInDef();
            if (cvd == null) return VarComp.NO_VARDEF;
            switch (cvd.getType()) {
            case 0:
            case 2:
            case 4:
                return VarComp.OK;
            case 7: {
                EibType eibt = cvd.getEibType();
                if (eibt != null && eibt.getEibType() == 0x3ff) return VarComp.OK;
                else return VarComp.NOT_COMPATIBLE;
            }
            default:
                return VarComp.NOT_COMPATIBLE;
            }
        }
    };

    /**
     * Index 0 is the "last" option, which is the value onLoad tests for.
     */
    protected VarInteger initMode = new VarInteger(this, new String[] { str("initmode.last"), str("initmode.initvalue") });
    /**
     * Index 0 is off and 1 is on; onLoad passes the index straight to setState.
     */
    protected VarInteger init = new VarInteger(this, new String[] { str("off"), str("on") });

    /**
     * Each IODef is passed a consumer slot, a producer slot, or both. Receive entries fill only
     * the first, transmit entries only the second, and parameters pass the same variable to both.
     */
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        // define groups
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        grpReceive.addIODef(def("onoff.in", 18, input, null));
        grpReceive.addIODef(def("dimmer.invalue", 18, dimmerIn, null));
        defs.addIOGroup(grpReceive);
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("onoff.out", 4, null, output));
        grpTransmit.addIODef(def("dimmer.outdim", 4, null, dimmerOut));

        defs.addIOGroup(grpTransmit);
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
        grpParams.addIODef(def("onoff.init", 1, init, init));
        grpParams.addIODef(def("initmode", 1, initMode, initMode));
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("dimmer.name");
    }

    public String getDevTypeShortName() {
        return str("dimmer.sname");
    }

    /**
     * When isAutoUpdate is true, the display changes at once; otherwise only the bus value true is
     * sent and the state is left unchanged here.
     */
    public void onClickOn(HndUI handler, boolean isAutoUpdate) {
        if (isAutoUpdate) setState(handler, 1);
        output.setValue(true);

    }

    // relative dimming commands: increase, decrease, stop
    private final static EibData DIM_INC = new EibDataControlled3Bit(0x9);
    private final static EibData DIM_DEC = new EibDataControlled3Bit(0x1);
    private final static EibData DIM_STOP = new EibDataControlled3Bit(0);

    /**
     * Sends the increase command; the matching stop is sent by onReleaseOn.
     */
    public void onHoldOn(HndUI handler, boolean isAutoUpdate) {
        if (isAutoUpdate) setState(handler, 1);
        dimmerOut.set(DIM_INC);
    }

    /**
     * Sends stop only; isAutoUpdate is ignored and the state is not touched.
     */
    public void onReleaseOn(HndUI handler, boolean isAutoUpdate) {
        dimmerOut.set(DIM_STOP);
    }

    public void onClickOff(HndUI handler, boolean isAutoUpdate) {
        if (isAutoUpdate) setState(handler, 0);
        output.setValue(false);
    }

    /**
     * Unlike onHoldOn, this sends the decrease command without changing the state. State 0 comes
     * only from onClickOff or from the inputs.
     */
    public void onHoldOff(HndUI handler, boolean isAutoUpdate) {
        dimmerOut.set(DIM_DEC);
    }

    public void onReleaseOff(HndUI handler, boolean isAutoUpdate) {
        dimmerOut.set(DIM_STOP);
    }

    public void addHndState(Hnd2State handler) {
        super.addHndState(handler);
    }

    protected boolean onChangeState(int oldState, int newState) {
        return super.onChangeState(oldState, newState);
    }

    /**
     * Reports the ButDimmer interface rather than this implementation class.
     */
    public Class getComponentClass() {
        return ButDimmer.class;
    };
}

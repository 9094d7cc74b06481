/*
 * Implements an on/off button whose transmitted values are configurable objects, defaulting to
 * Boolean TRUE and FALSE. Clicking On sends valOn through both output and outOn, and clicking Off
 * sends valOff through output and outOff. output therefore carries both values, while outOn and
 * outOff each carry one. A received boolean sets state 1 or 0. On load, the init parameter and, if
 * initMode is 0, the persisted state decide the starting state.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButOnOffEx;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButOnOffExImpl extends UIComponentImpl implements ButOnOffEx {
    protected final static Logger log = Logger.getLogger(ButOnOffExImpl.class);

    public ButOnOffExImpl() {
        this(null);
    }

    public ButOnOffExImpl(Properties initProperties) {
        super(initProperties);
    }

    /**
     * The init state is set first so that loadLastState can override it when initMode is 0.
     */
    protected void onLoad(PersistentStorage ps) {
        super.onLoad(ps);
        setState(init.getValue());
        if (initMode.getValue() == 0) loadLastState(ps);
    }

    /**
     * true gives state 1 and false gives state 0. The value is then stored with its hint.
     */
    protected VarBooleanHelper input = new VarBooleanHelper(this, false, false) {
        protected void onData(long hint, boolean data) {
            if (data) {
                ButOnOffExImpl.this.setState(1);
            } else {
                ButOnOffExImpl.this.setState(0);
            }
            setValue(hint, data);
        }
    };

    /**
     * All three producers use VarDef.ANY and declare no canAttach of their own here.
     */
    protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);

    protected ProducerHelper    outOn     = new ProducerHelper(VarDef.ANY, this, false);
    protected ProducerHelper    outOff    = new ProducerHelper(VarDef.ANY, this, false);

    protected VarInteger        initMode       = new VarInteger(this, new String[] { str("initmode.last"), str("initmode.initvalue") });
    protected VarInteger        init          = new VarInteger(this, new String[] { str("off"), str("on") });
    /**
     * Exposed as type-7 parameters, so the values actually sent can be configured in place of the
     * Boolean defaults.
     */
    protected VarObject         valOn = new VarObject(this,Boolean.TRUE);
    protected VarObject         valOff = new VarObject(this,Boolean.FALSE);

    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        // define groups
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        grpReceive.addIODef(def("onoffex.in", 18, input, null));
        defs.addIOGroup(grpReceive);
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("onoffex.out", 4, null, output));
        grpTransmit.addIODef(def("onoffex.outon", 4, null, outOn));
        grpTransmit.addIODef(def("onoffex.outoff", 4, null, outOff));

        defs.addIOGroup(grpTransmit);
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
        grpParams.addIODef(def("onoffex.init", 1, init, init));
        grpParams.addIODef(def("initmode", 1, initMode, initMode));
        grpParams.addIODef(def("onoffex.valon", 7, valOn, valOn));
        grpParams.addIODef(def("onoffex.valoff", 7, valOff, valOff));
        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("onoffex.name");
    }

    public String getDevTypeShortName() {
        return str("onoffex.sname");
    }

    /**
     * isAutoUpdate only decides whether the display changes immediately. The value is sent on both
     * output and outOn either way.
     */
    public void onClickOn(HndUI handler, boolean isAutoUpdate) {
        if (isAutoUpdate) setState(handler, 1);
        output.set(valOn.getData());
        outOn.set(valOn.getData());

    }

    /**
     * Mirrors onClickOn: state 0 when isAutoUpdate is true, and valOff sent on output and outOff.
     */
    public void onClickOff(HndUI handler, boolean isAutoUpdate) {
        if (isAutoUpdate) setState(handler, 0);
        output.set(valOff.getData());
        outOff.set(valOff.getData());
    }

    public void addHndState(Hnd2State handler) {
        super.addHndState(handler);
    }

    protected boolean onChangeState(int oldState, int newState) {
        return super.onChangeState(oldState, newState);
    }

    public Class getComponentClass() {
        return ButOnOffEx.class;
    }

;
}

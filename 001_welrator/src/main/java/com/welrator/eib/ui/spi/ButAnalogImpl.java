/*
 * Keeps a numeric value, current, clamped to a range built from two configurable bounds, and moves
 * it by steps, by values set in the UI, or by data arriving on the In consumer. Every change goes
 * through processInput, which clamps, ignores changes of 1e-7 or less, then optionally updates the
 * UI through setAnalog and optionally writes the Out producer. recalcRange orders the bounds into
 * min and max and pulls current back into range; it runs at construction, in onInit and whenever a
 * bound changes. onInit also starts polling of the input at the interval chosen by varPolling.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarDouble;
import com.welrator.eib.ctrl.VarDoubleHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ui.ButAnalog;
import com.welrator.eib.ui.HndAnalog;
import com.welrator.eib.ui.HndUI;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

/**
 * The <code>ButAnalogImpl</code> is analog device with step, range and polling settings.
*/
public class ButAnalogImpl extends UIComponentImpl implements ButAnalog {
    protected static final Logger log = Logger.getLogger(ButAnalogImpl.class);

//  data structures
    protected Input input = new Input(this);
    protected Output output = new Output(this);

    protected VarDouble varInit = new VarDouble(this, 128.0);
    protected VarDouble varStep = new VarDouble(this, 32.0);
    /**
     * Both bounds are VarRange, so setting either one recomputes min and max and re-clamps
     * current; from may be larger than to.
     */
    protected VarRange varFrom = new VarRange(this, 0.0);
    protected VarRange varTo = new VarRange(this, 255.0);

    protected VarInteger varMode = new VarInteger(this, new String[] {"Auto Scale", "Fixed Scale"});     // NON-NLS
    /**
     * Polling choices are indexes 0 to 6 with default 2 (5 sec); onInit maps each index to a
     * period in milliseconds.
     */
    protected VarInteger varPolling = new VarInteger(this, new String[] {"Disabled", "1 sec", "5 sec", "10 sec", "30 sec", "1 min", "5 min"}, 2);      // NON-NLS


//  non-persistent variables
    transient protected double current = 128;
    transient protected double min = 0;
    transient protected double max = 255;

// initializer
    public ButAnalogImpl() {
        this(null);
    }

    public ButAnalogImpl(Properties initProperties) {
        super(initProperties);

        recalcRange(-1);
    }

    /**
     * The hint is passed on to processInput, so a bound change arriving as data carries its hint
     * to Out; local calls pass -1.
     */
    private void recalcRange(long hint) {
        if (varFrom.getValue() < varTo.getValue()) {
            min = varFrom.getValue();
            max = varTo.getValue();
        }
        else {
            max = varFrom.getValue();
            min = varTo.getValue();
        }

//if low or high is out of range then correct
        if (current < min) {
            processInput(hint, min, true, true);
        }
        else if (current > max) {
            processInput(hint, max, true, true);
        }
        else {
            synchronizeUI();
        }
    }

// logic
    private void processInput(long hint, double input, boolean syncWithUI, boolean syncOutput) {
//synchronize with low/high range
        if (input < min) {
            input = min;
        }
        if (input > max) {
            input = max;
        }

//if value is changed
        if (Math.abs(input - current) > 0.0000001) {
//  set value
            current = input;

//  synchronize UI
            if (syncWithUI) {
                setAnalog(current);
            }

//  send to output
            if (syncOutput) {
                // A positive hint from incoming data is forwarded with the value; local calls use
                // -1 and take the plain set.
                if (hint > 0) {
                    output.set(hint, new Double(current));
                }
                else {
                    output.set(new Double(current));
                }
            }
        }
    }

    private void synchronizeUI() {
        setAnalog(current);
    }

// lifecycle methods
    public void onInit(HndUI handler) {
        // Recomputes min, max and current from the from/to settings before super.onInit is called.
        recalcRange(-1);

        super.onInit(handler);

        // Index 0 (Disabled) passes -1, indexes 1 to 6 give 1 s up to 5 min in milliseconds; any
        // other index starts no polling.
        switch (varPolling.getValue()) {
        case 0:         input.startPolling(-1);         break;
        case 1:         input.startPolling(1000);       break;
        case 2:         input.startPolling(5000);       break;
        case 3:         input.startPolling(10000);      break;
        case 4:         input.startPolling(30000);      break;
        case 5:         input.startPolling(60000);      break;
        case 6:         input.startPolling(300000);     break;
        }
    }

// load/save methods
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        defs.addIODef(new EibVirtualDevice.IODef("in", "In", "In", 6, input, null));      // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("out", "Out", "Out", 6, null, output));      // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("initvar", "InitVar", "InitVar", 7, varInit, varInit));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("stepvar", "StepVar", "StepVar", 1, varStep, varStep));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("fromvar", "FromVar", "FromVar", 1, varFrom, varFrom));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("tovar", "ToVar", "ToVar", 1, varTo, varTo));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("scale", "Scale", "Scale", 1, varMode, varMode));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("polling", "Polling", "Polling", 1, varPolling, varPolling));       // NON-NLS
    }

    public String getDevTypeName() {
//TODO NLS
        return "Analog";        // NON-NLS
    }

    public String getDevTypeShortName() {
//TODO NLS
        return "Analog";        // NON-NLS
    }

// event methods
    public void onStepUp(HndUI handler) {
        // The step is added to current and the result clamped, so stepping at a bound leaves
        // current unchanged and sends nothing.
        processInput(-1, current + varStep.getValue(), true, true);
    }

    public void onStepDown(HndUI handler) {
        processInput(-1, current - varStep.getValue(), true, true);
    }

    public void onAnalog(HndUI handler, double value) {
        // The UI already shows the value it reports, so only Out is updated.
        processInput(-1, value, false, true);
    }

// helper methods
    public void addHndAnalog(HndAnalog handler) {
        super.addHndAnalog(handler);
    }

    public Class getComponentClass() {
        return ButAnalog.class;
    }

//helper classes
    protected class Input extends ConsumerHelper {
        Input(EibVirtualDevice _vdev) {
            super(_vdev);
        }

        /**
         * Data that makeDouble cannot turn into a Double is dropped. Accepted data updates the UI
         * but is not written to Out, so incoming values are not echoed.
         */
        protected void onData(long hint, Object data) {
            Double tmp = NativeTypeConverter.makeDouble(data);
            if (tmp != null) {
                ButAnalogImpl.this.processInput(hint, tmp, true, false);
            }
        }

        public VarDef getInDef() {
            return VarDef.FLOAT;
        }
    }

    protected class Output extends ProducerHelper {
        Output(EibVirtualDevice _vdev) {
            super(VarDef.FLOAT, _vdev, 100L);
        }

        /**
         * Polling Out is delegated to the In consumer's pollData, whose result is returned.
         */
        public boolean pollData() {
            return ButAnalogImpl.this.input.pollData();
        }
    }

    protected class VarRange extends VarDoubleHelper {
        VarRange(EibVirtualDevice _vdev, double _init) {
            super(_vdev,_init);
        }

        /**
         * The new bound is stored first so that recalcRange reads it, then the range is recomputed
         * with the incoming hint.
         */
        protected void onData(long hint, double data) {
            super.setValue(hint, data);
            ButAnalogImpl.this.recalcRange(hint);
        }
    }
}

/*
 * Extends the analog device with three extra producers driven by up and down press and release
 * events: up events write a configured value to the shared UpDownOut and to UpOut, down events to
 * UpDownOut and DownOut. The four values are configurable VarObjects, defaulting to TRUE for press
 * and FALSE for release. Each release also calls input.pollData(), the same call the inherited Out
 * producer delegates its polling to.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButAnalogPressRelease;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

/**
 * The <code>ButAnalogPressReleaseImpl</code> is analog device with press/release outputs for up and down.
*/
public class ButAnalogPressReleaseImpl extends ButAnalogImpl implements ButAnalogPressRelease {
    /**
     * Own logger, hiding the inherited static log field of the same name.
     */
    protected static final Logger log = Logger.getLogger(ButAnalogPressReleaseImpl.class);

//  data structures
    protected ProducerHelper upDownOutput = new ProducerHelper(VarDef.ANY, this);
    protected ProducerHelper upOutput = new ProducerHelper(VarDef.ANY, this);
    protected ProducerHelper downOutput = new ProducerHelper(VarDef.ANY, this);

    protected VarObject varUpPress = new VarObject(this, Boolean.TRUE);
    protected VarObject varUpRelease = new VarObject(this, Boolean.FALSE);
    protected VarObject varDownPress = new VarObject(this, Boolean.TRUE);
    protected VarObject varDownRelease = new VarObject(this, Boolean.FALSE);

// initializer
    public ButAnalogPressReleaseImpl() {
        this(null);
    }

    public ButAnalogPressReleaseImpl(Properties initProperties) {
        super(initProperties);
    }

// load/save methods
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        // super.populateIoDefs is not called, so the inherited definitions are listed again here;
        // a change to the base set must be repeated in this method.
        defs.addIODef(new EibVirtualDevice.IODef("in", "In", "In", 6, input, null));      // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("out", "Out", "Out", 6, null, output));      // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("updownout", "UpDownOut", "UpDownOut", 6, null, upDownOutput));      // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("upout", "UpOut", "UpOut", 6, null, upOutput));      // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("downout", "DownOut", "DownOut", 6, null, downOutput));      // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("initvar", "InitVar", "InitVar", 7, varInit, varInit));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("stepvar", "StepVar", "StepVar", 1, varStep, varStep));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("fromvar", "FromVar", "FromVar", 1, varFrom, varFrom));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("tovar", "ToVar", "ToVar", 1, varTo, varTo));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("scale", "Scale", "Scale", 1, varMode, varMode));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("polling", "Polling", "Polling", 1, varPolling, varPolling));       // NON-NLS

        // The press and release values are registered as both consumer and producer, like the
        // other settings.
        defs.addIODef(new EibVirtualDevice.IODef("uppressvar", "UpPressVar", "UpPressVar", 1, varUpPress, varUpPress));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("upreleasevar", "UpReleaseVar", "UpReleaseVar", 1, varUpRelease, varUpRelease));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("downpressvar", "DownPressVar", "DownPressVar", 1, varDownPress, varDownPress));       // NON-NLS
        defs.addIODef(new EibVirtualDevice.IODef("downreleasevar", "DownReleaseVar", "DownReleaseVar", 1, varDownRelease, varDownRelease));       // NON-NLS
    }

    public String getDevTypeName() {
//TODO NLS
        return "AnalogPressRelease";        // NON-NLS
    }

    public String getDevTypeShortName() {
//TODO NLS
        return "AnalogPrsRls";        // NON-NLS
    }

// event methods
    public void onUpPress(HndUI handler) {
        // The same press value goes to the combined output first, then to the direction output.
        upDownOutput.set(varUpPress.getData());
        upOutput.set(varUpPress.getData());
    }

    public void onUpRelease(HndUI handler) {
        upDownOutput.set(varUpRelease.getData());
        upOutput.set(varUpRelease.getData());

        // After the release values are written, the In consumer is polled.
        input.pollData();
    }

    public void onDownPress(HndUI handler) {
        upDownOutput.set(varDownPress.getData());
        downOutput.set(varDownPress.getData());
    }

    public void onDownRelease(HndUI handler) {
        upDownOutput.set(varDownRelease.getData());
        downOutput.set(varDownRelease.getData());

        // Same order as the up release: both outputs get the release value before the input is
        // polled.
        input.pollData();
   }

// helper methods
    public Class getComponentClass() {
        return ButAnalogPressRelease.class;
    }
}

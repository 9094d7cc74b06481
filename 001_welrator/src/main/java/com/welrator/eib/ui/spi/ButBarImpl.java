/*
 * Shows a number from a configurable range as a percentage bar and turns percentages set in the UI
 * back into range values. Incoming data is converted by toPercent for the display and stored on
 * the input variable, while UI changes are clamped to 0..100, converted by fromPercent and written
 * to the output. On load the bar first shows init, then, when initMode is 0, loadLastState is
 * called afterwards so the saved state can replace it.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarDouble;
import com.welrator.eib.ctrl.VarDoubleHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ui.ButBar;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

/**
 * The <code>ButBarImpl</code> is bar device showing a value as percent of its range.
*/
public class ButBarImpl extends UIComponentImpl implements ButBar {
    protected static final Logger log = Logger.getLogger(ButBarImpl.class);

//  data structures
    protected VarDoubleHelper input = new VarDoubleHelper(this, false) {
        // The display gets the percentage before the raw value is stored; the variable keeps the
        // value in range units.
        protected void onData(long hint, double data) {
            ButBarImpl.this.setAnalog(ButBarImpl.this.toPercent(data));
            setValue(hint, data);
        }
    };

    protected ProducerHelper output = new ProducerHelper(VarDef.FLOAT, this, false);

    /**
     * Index 0 restores the last state, index 1 starts from init; onLoad reads this after
     * super.onLoad.
     */
    protected VarInteger initMode = new VarInteger(this, new String[]{
        /* 0 */ str("initmode.last"),                   // NON-NLS
        /* 1 */ str("initmode.initvalue")               // NON-NLS
    });
    protected VarDouble init = new VarDouble(this, 0.0, 100.0, 50.0);

    /**
     * valFrom may exceed valTo; both conversions take the smaller as min and the larger as max.
     */
    protected VarDouble valFrom = new VarDouble(this, 0.0);
    protected VarDouble valTo = new VarDouble(this, 100.0);

// initializer
    public ButBarImpl() {
        this(null);
    }

    public ButBarImpl(Properties initProperties) {
        super(initProperties);
    }

    protected void onLoad(PersistentStorage ps) {
//load data
        super.onLoad(ps);

//init state
        this.setAnalog(toPercent(init.getValue()));

//init state from last, if necessary
        if (initMode.getValue() == 0) {
            loadLastState(ps);
        }
    }

// load/save methods
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
//receive
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));      // NON-NLS
        grpReceive.addIODef(def("bar.input", 18, input, null));      // NON-NLS

        defs.addIOGroup(grpReceive);


//transmit
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));      // NON-NLS
        grpTransmit.addIODef(def("bar.output", 4, null, output));      // NON-NLS

        defs.addIOGroup(grpTransmit);

//params
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));      // NON-NLS
        grpParams.addIODef(def("bar.init", 1, init, init));        // NON-NLS
        grpParams.addIODef(def("initmode", 1, initMode, initMode));      // NON-NLS
        grpParams.addIODef(def("bar.valto", 1, valTo, valTo));       // NON-NLS
        grpParams.addIODef(def("bar.valfrom", 1, valFrom, valFrom));      // NON-NLS

        defs.addIOGroup(grpParams);
    }

    public String getDevTypeName() {
        return str("bar.name");     // NON-NLS
    }

    public String getDevTypeShortName() {
        return str("bar.sname");      // NON-NLS
    }

// event methods
    public void onAnalog(HndUI handler, double value) {
        // Out-of-range values are clamped and the handler is replaced by null for the setAnalog
        // call; in-range values keep the caller's handler.
        if (value < 0) {
            value = 0;
            handler = null;
        }
        else if (value > 100) {
            value = 100;
            handler = null;
        }

        // Output gets the value in range units, e.g. 25 percent with from 20 and to 70 sends 32.5.
        output.set(new Double(fromPercent(value)));
        setAnalog(handler, value);
    }

//helper methods
    private double toPercent(double value) {
        double min = Math.min(valFrom.getValue(), valTo.getValue());
        double max = Math.max(valFrom.getValue(), valTo.getValue());

//synchronize with min/max
        if (value < min) {
            value = min;
        }
        else if (value > max) {
            value = max;
        }

//from real to percents
        double delta = max - min;

        // A range of width 1e-5 or less, such as from equal to to, would divide by almost zero, so
        // the bar is shown at the midpoint.
        if (delta <= 0.00001) {
//when low is equal to high
            return 50.0;
        }

        return ((value - min) / delta) * 100.0;
    }

    /**
     * Inverse of toPercent: clamps to 0..100 then interpolates, e.g. 25 with range 20..70 gives 20
     * + 50 * 0.25 = 32.5; a zero-width range returns min for any percentage.
     */
    private double fromPercent(double perc) {
        double min = Math.min(valFrom.getValue(), valTo.getValue());
        double max = Math.max(valFrom.getValue(), valTo.getValue());

//synchronize with 0-100
        if (perc < 0) {
            perc = 0;
        }
        else if (perc > 100) {
            perc = 100;
        }

//from percents to real
        return min + (max - min) * (perc / 100.0);
    }

    public Class getComponentClass() {
        return ButBar.class;
    }
}

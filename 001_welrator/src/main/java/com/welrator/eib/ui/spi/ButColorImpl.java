/*
 * Holds a color and a separate white level, set from the UI or from incoming data, and mirrors UI
 * changes to outputs. The In consumer takes a whole color, while InR, InG and InB take single
 * channels that processRGBInputs merges with the current color, and InW takes the white level.
 * Changes from the UI are written to the outputs; changes from incoming data only update the
 * device and are not echoed. Each of the five Output producers polls all five inputs when asked to
 * poll.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ui.ButColor;
import com.welrator.eib.ui.HndUI;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

/**
 * The <code>ButColorImpl</code> is color device with RGB and white channels.
 * <p/>
 * Modes:
 * - color is set to last input
 */
public class ButColorImpl extends UIComponentImpl implements ButColor {
    protected static final Logger log = Logger.getLogger(ButColorImpl.class);

//  input
    protected Input in = new Input(this);
    /**
     * Each channel consumer keeps its own pending value, -1 when none is pending.
     */
    protected InRGB inR = new InRGB(this);
    protected InRGB inG = new InRGB(this);
    protected InRGB inB = new InRGB(this);
    protected InW inW = new InW(this);
    //  output
    protected Output out = new Output(this, VarDef.ANY);
    protected Output outR = new Output(this, VarDef.INT);
    protected Output outG = new Output(this, VarDef.INT);
    protected Output outB = new Output(this, VarDef.INT);
    protected Output outW = new Output(this, VarDef.INT);

// initializer
    public ButColorImpl() {
        this(null);
    }

    public ButColorImpl(Properties initProperties) {
        super(initProperties);
    }

// logic
    private void processInput(long hint, Color color, boolean syncOutput) {
        if (color == null) {
            return;
        }
        
        if (!Color.equals(color, getColor())) {
//  set new color
            setColor(color);

//  set to output
            if (syncOutput) {
//  set output
                if (hint > 0) {
                    out.set(hint, color);
                    outR.set(hint, Integer.valueOf(color.getRed()));
                    outG.set(hint, Integer.valueOf(color.getGreen()));
                    outB.set(hint, Integer.valueOf(color.getBlue()));
                }
                else {
                    out.set(color);
                    outR.set(Integer.valueOf(color.getRed()));
                    outG.set(Integer.valueOf(color.getGreen()));
                    outB.set(Integer.valueOf(color.getBlue()));
                }
            }
        }
    }

    /**
     * Builds the new color from pending channel values, taking missing channels from the current
     * color, or 0 when there is none; e.g. current (10, 20, 30) with only InG pending at 200 gives
     * (10, 200, 30).
     */
    private void processRGBInputs(long hint, boolean syncOutput) {
        Color curColor = getColor();

        Color newColor;
        if (curColor != null) {
            newColor = new Color(
                    (inR.value >= 0 ? inR.value : curColor.getRed()),
                    (inG.value >= 0 ? inG.value : curColor.getGreen()),
                    (inB.value >= 0 ? inB.value : curColor.getBlue())
            );
        }
        else {
            newColor = new Color(
                    (inR.value >= 0 ? inR.value : 0),
                    (inG.value >= 0 ? inG.value : 0),
                    (inB.value >= 0 ? inB.value : 0)
            );
        }

        // Pending values are cleared after every merge, so each channel value is used once and
        // later merges take the other channels from the current color.
        inR.value = -1;
        inG.value = -1;
        inB.value = -1;

        processInput(hint, newColor, syncOutput);
    }

    /**
     * Clamps white to 0..255, e.g. 300 becomes 255 and -5 becomes 0, and acts only when the result
     * differs from getWhite.
     */
    private void processWInput(long hint, int white, boolean syncOutput) {
        if (white < 0) {
            white = 0;
        }
        else if (white > 255) {
            white = 255;
        }

        if (getWhite() != white) {
            setWhite(white);

            if (syncOutput) {
                if (hint > 0) {
                    outW.set(hint, Integer.valueOf(white));
                }
                else {
                    outW.set(Integer.valueOf(white));
                }
            }
        }
    }

// load/save methods
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
//receive
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));      // NON-NLS
        grpReceive.addIODef(def("color.in", 18, in, null));      // NON-NLS
        grpReceive.addIODef(def("color.inR", 18, inR, null));      // NON-NLS
        grpReceive.addIODef(def("color.inG", 18, inG, null));      // NON-NLS
        grpReceive.addIODef(def("color.inB", 18, inB, null));      // NON-NLS
        grpReceive.addIODef(def("color.inW", 18, inW, null));      // NON-NLS

        defs.addIOGroup(grpReceive);

//transmit
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));      // NON-NLS
        grpTransmit.addIODef(def("color.out", 4, null, out));      // NON-NLS
        grpTransmit.addIODef(def("color.outR", 4, null, outR));      // NON-NLS
        grpTransmit.addIODef(def("color.outG", 4, null, outG));      // NON-NLS
        grpTransmit.addIODef(def("color.outB", 4, null, outB));      // NON-NLS
        grpTransmit.addIODef(def("color.outW", 4, null, outW));      // NON-NLS

        defs.addIOGroup(grpTransmit);
    }

    public String getDevTypeName() {
        return str("color.name");
    }

    public String getDevTypeShortName() {
        return str("color.sname");
    }

// event methods
    public void onColor(HndUI handler, Color color) throws RemoteException {
        // UI changes are written to the outputs without a hint.
        processInput(-1, color, true);
    }

    public void onWhite(HndUI handler, int white) throws RemoteException {
        processWInput(-1, white, true);
    }

// helper methods
    public Class getComponentClass() {
        return ButColor.class;
    }

//helper classes
    protected class Input extends ConsumerHelper {
        Input(EibVirtualDevice _vdev) {
            super(_vdev);
        }

        /**
         * A Color object is used as is; anything else goes through makeInteger and, if
         * non-negative, Color.fromRgb. Null or negative values are dropped, and accepted data is
         * applied without writing the outputs.
         */
        protected void onData(long hint, Object data) {
            Color col = null;

//  extract color
            if (data instanceof Color) {
                col = (Color) data;
            }
            else {
                Integer tmp = NativeTypeConverter.makeInteger(data);
                if ((tmp != null) && (tmp >= 0)) {
                    col = Color.fromRgb(tmp);
                }
            }

//  process input
            if (col != null) {
                ButColorImpl.this.processInput(hint, col, false);
            }
        }

        public VarDef getInDef() {
            return VarDef.INT;
        }
    }

    protected class InRGB extends ConsumerHelper {
        protected int value = -1;

        InRGB(EibVirtualDevice _vdev) {
            super(_vdev);
        }

        /**
         * The channel value is clamped to 0..255 before being stored as pending, e.g. 300 becomes
         * 255; values makeInteger cannot convert are dropped.
         */
        protected void onData(long hint, Object data) {
            Integer tmp = NativeTypeConverter.makeInteger(data);
            if (tmp != null) {
//synchronize to proper range
                int t = tmp;
                if (t < 0) {
                    t = 0;
                }
                else if (t > 255) {
                    t = 255;
                }

                if (value == t) {
                    return;
                }
                else {
                    value = t;
                }

                // Each channel update triggers a merge right away, with the other channels taken
                // from the current color.
                ButColorImpl.this.processRGBInputs(hint, false);
            }
        }

        public VarDef getInDef() {
            return VarDef.INT;
        }
    }

    protected class InW extends ConsumerHelper {
        InW(EibVirtualDevice _vdev) {
            super(_vdev);
        }

        /**
         * Values makeInteger cannot convert are dropped; processWInput does the clamping and the
         * change check.
         */
        protected void onData(long hint, Object data) {
            Integer tmp = NativeTypeConverter.makeInteger(data);
            if (tmp != null) {
                ButColorImpl.this.processWInput(hint, tmp, false);
            }
        }

        public VarDef getInDef() {
            return VarDef.INT;
        }
    }

    protected class Output extends ProducerHelper {
        Output(EibVirtualDevice _vdev, VarDef _varDef) {
            super(_varDef, _vdev, 100L);
        }

        /**
         * Polls all five inputs without stopping early, so every input is asked even after one
         * returns true; the result is true if any of them returned true.
         */
        public boolean pollData() {
            boolean res = false;

            if (ButColorImpl.this.in.pollData()) {
                res = true;
            }

            if (ButColorImpl.this.inR.pollData()) {
                res = true;
            }

            if (ButColorImpl.this.inG.pollData()) {
                res = true;
            }

            if (ButColorImpl.this.inB.pollData()) {
                res = true;
            }

            if (ButColorImpl.this.inW.pollData()) {
                res = true;
            }

            return res;
        }
    }
}

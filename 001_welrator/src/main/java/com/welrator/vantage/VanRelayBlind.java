/*
 * Connects a relay-driven blind to the variable layer. Six input helpers turn incoming boolean or
 * numeric data into "BLIND <vid> ..." command lines, which they send through the proto returned by
 * vantage.getProto(). Two producer outputs publish the position and an open flag taken from status
 * replies. processStatus parses the third token of a status reply and hands it to onStatus, which
 * stores the number that inStepOpenClose later reads to make its relative move. The helpers are
 * transient: initialize builds them from both constructors and from readResolve, and getIODefs
 * lazily wraps them in eight descriptors.
 */
package com.welrator.vantage;

import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarDoubleHelper;

import java.io.IOException;

/**
 * Vantage Relay Blind Object.
 * 
 */
public class VanRelayBlind extends VanLoadBase {
    // last received status.
    protected transient Number value;

    //-- in
    protected transient VarDoubleHelper inPosition;
    /**
     * The boolean inputs differ in how they treat false: inOpen and inClose send STOP, inOpenClose
     * sends CLOSE, inStop ignores it, and inStepOpenClose steps down.
     */
    protected transient VarBooleanHelper inOpen;
    protected transient VarBooleanHelper inClose;
    protected transient VarBooleanHelper inStop;
    protected transient VarBooleanHelper inOpenClose;
    protected transient VarBooleanHelper inStepOpenClose;

    //-- out
    protected transient ProducerHelper outPosition;
    /**
     * Published as true whenever the last status is above zero.
     */
    protected transient ProducerHelper outIsOpen;

    /**
     * Both constructors call initialize, so a newly built instance never has null helpers.
     */
    public VanRelayBlind() {
        initialize();
    }

    public VanRelayBlind(int vid, int master, String name, int area) {
        super(vid, master, name, area);
        initialize();
    }

    /**
     * Initialize the input and output helpers.
     */
    private void initialize() {
        // Requested positions are clamped to 0..100 before sending, so -5 becomes 0 and 130
        // becomes 100. The line carries the double's text, for example "BLIND 7 POS 100.0".
        inPosition = new VarDoubleHelper(null, 0, 100, false) {
            protected void onData(long hint, double data) {
                VanProto proto = vantage.getProto();
                // When there is no proto or it is disconnected, the request is dropped and nothing
                // is queued for later.
                if (proto != null && proto.isConnected()) {
                    if (data < 0) {
                        data = 0;
                    } else if (data > 100)
                        data = 100;

                    try {
                        proto.send(
                            "BLIND " + VanRelayBlind.this.vid + " POS " + data + "\n",
                            null);
                    } catch (IOException ex) {
                        // Send failures are only printed, and the caller of onData never sees
                        // them.
                        ex.printStackTrace();
                    }
                }
            }
        };
        inOpen = new VarBooleanHelper(null, false) {
            protected void onData(long hint, boolean data) {
                VanProto proto = vantage.getProto();
                if (proto != null && proto.isConnected()) {
                    // True opens the blind, while false stops the motion rather than closing it.
                    if (data) {
                        try {
                            proto.send("BLIND " + VanRelayBlind.this.vid + " OPEN\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            proto.send("BLIND " + VanRelayBlind.this.vid + " STOP\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };
        inClose = new VarBooleanHelper(null, false) {
            protected void onData(long hint, boolean data) {
                VanProto proto = vantage.getProto();
                if (proto != null && proto.isConnected()) {
                    // True closes the blind, while false stops the motion rather than opening it.
                    if (data) {
                        try {
                            proto.send("BLIND " + VanRelayBlind.this.vid + " CLOSE\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            proto.send("BLIND " + VanRelayBlind.this.vid + " STOP\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };
        inStop = new VarBooleanHelper(null, false) {
            protected void onData(long hint, boolean data) {
                VanProto proto = vantage.getProto();
                if (proto != null && proto.isConnected()) {
                    // Only true sends STOP; false is ignored.
                    if (data) {
                        try {
                            proto.send("BLIND " + VanRelayBlind.this.vid + " STOP\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };
        inOpenClose = new VarBooleanHelper(null, false) {
            protected void onData(long hint, boolean data) {
                VanProto proto = vantage.getProto();
                if (proto != null && proto.isConnected()) {
                    // True sends OPEN and false sends CLOSE, so every change of this input moves
                    // the blind one way or the other.
                    if (data) {
                        try {
                            proto.send("BLIND " + VanRelayBlind.this.vid + " OPEN\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            proto.send("BLIND " + VanRelayBlind.this.vid + " CLOSE\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };
        inStepOpenClose = new VarBooleanHelper(null, false) {
            protected void onData(long hint, boolean data) {
                VanProto proto = vantage.getProto();

                // Steps are relative to the last reported status, so nothing is sent until a
                // status has been received.
                if (VanRelayBlind.this.value != null && proto != null && proto.isConnected()) {
                    if (data) {
                        // True steps up by 10: a status of 95 gives 105, which is clamped to 100
                        // and sent as POS 100.0.
                        double newVal = VanRelayBlind.this.value.doubleValue() + 10.0f;
                        if (newVal > 100)
                            newVal = 100;

                        try {
                            proto.send(
                                "BLIND " + VanRelayBlind.this.vid + " POS " + newVal + "\n",
                                null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // False steps down by 10: a status of 4 gives -6, which is clamped to 0.0.
                        double newVal = VanRelayBlind.this.value.doubleValue() - 10.0f;
                        if (newVal < 0.0f)
                            newVal = 0.0f;

                        try {
                            proto.send(
                                "BLIND " + VanRelayBlind.this.vid + " POS " + newVal + "\n",
                                null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };

        outPosition = new ProducerHelper(VarDef_LOAD, null, false);
        outIsOpen = new ProducerHelper(VarDef.BOOL, null, false);
    }

    //========================================================================
    //#implements Serializable
    protected Object readResolve() {
        // The helpers and iodefs are transient, so they are null after deserialization. This call
        // rebuilds the helpers, and getIODefs rebuilds the descriptors on demand because the
        // cached array is null again.
        initialize();
        return this;
    }

    //========================================================================
    //#protected
    /**
     * called when a status value is received.
     * @param value received value.
     */
    protected void onStatus(Number value) {
        VanDef.log.debug("RelayBlind[" + vid + "].onStatus( " + value + " )");

        // The value is stored even when it is null, and a null value disables inStepOpenClose
        // until a later status arrives.
        this.value = value;

        if (value != null) {
            outPosition.set(Double.valueOf(value.doubleValue()));
            // Any positive position counts as open: 0 gives false and 0.5 gives true.
            outIsOpen.set(Boolean.valueOf(value.doubleValue() > 0));
        }
    }

    protected void processStatus(String[] args) {
        try {
            // The position is the third token. A shorter array or non-numeric text throws; the
            // error is printed and the previous status stays in place.
            Number v = Double.valueOf(args[2]);
            onStatus(v);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //========================================================================
    //#public
    public String toString() {
        return "RelayBlind[ vid=" + vid + " name='" + name + "' ]";
    }

    //========================================================================
    //#VanObj
    private transient VanIODef[] iodefs = null;
    /**
     * The array is built once under the object's lock, and the same array is returned afterwards.
     * The six inputs pass their helper as the fifth argument, and the two outputs pass theirs as
     * the sixth.
     */
    public synchronized VanIODef[] getIODefs() {
        if (iodefs == null) {
            // For vid 7 the ids look like "Blind7.set" and "Blind7.isOpen".
            String prefix = "Blind" + vid + ".";
            iodefs = new VanIODef[8];
            iodefs[0] = new VanIODef(prefix + "set", getName() + " Set Pos", prefix + "Set", 2, inPosition, null);
            iodefs[1] = new VanIODef(prefix + "open", getName() + " Open", prefix + "Open", 2, inOpen, null);
            iodefs[2] = new VanIODef(prefix + "close", getName() + " Close", prefix + "Close", 2, inClose, null);
            iodefs[3] = new VanIODef(prefix + "stop", getName() + " Stop", prefix + "Stop", 2, inStop, null);
            iodefs[4] = new VanIODef(prefix + "openClose", getName() + " Open/Close", prefix + "Open/Close", 2, inOpenClose, null);
            iodefs[5] = new VanIODef(prefix + "stepOpenClose", getName() + " Step Open/Close", prefix + "Step Open/Close", 2, inStepOpenClose, null);

            iodefs[6] = new VanIODef(prefix + "status", getName() + " Status Pos", prefix + "Status", 4, null, outPosition);
            iodefs[7] = new VanIODef(prefix + "isOpen", getName() + " Is Open Status", prefix + "IsOpen", 4, null, outIsOpen);
        }

        return iodefs;
    }

    public String getLoadType() {
        return "Relay Blind";
    }

    protected Object clone() {
        // The copy gets fresh helpers from the constructor and carries over the last status. It
        // builds its own iodefs when first asked.
        VanRelayBlind res = new VanRelayBlind(getVid(), getMaster(), getName(), getArea());
        res.value = value;
        return res;
    }
}

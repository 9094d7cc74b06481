/*
 * Exposes a task as four boolean inputs and two outputs. The inputs send "TASK <vid> PRESS",
 * "RELEASE" or "HOLD" lines through the proto returned by vantage.getProto(). The outputs are fed
 * from status replies: one carries the raw status number and the other an on flag. processStatus
 * parses the third token of a reply and passes it to onStatus, while master and category are plain
 * serialized data with accessors. The transient helpers are rebuilt by initialize on construction
 * and in readResolve, and getIODefs builds six descriptors once and caches them.
 */
package com.welrator.vantage;

import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;

import java.io.IOException;

/**
 * Vantage Task Object.
 * Inputs to initiate PRESS, RELEASE, PRESS/RELEASE and HOLD;
 * outputs mirroring the task status and whether it is on.
 */
public class VanTask extends VanObj {
    // vantage system data.
    protected int master = 0;
    /**
     * The category is stored and returned, and it is passed on by clone.
     */
    protected int category = 0;

    // last received status code.
    protected transient Number value;

    //-- in
    protected transient VarBooleanHelper inPress;
    protected transient VarBooleanHelper inRelease;
    protected transient VarBooleanHelper inPressRelease;
    protected transient VarBooleanHelper inHold;

    protected transient ProducerHelper output;
    protected transient ProducerHelper outIsOn;

    public VanTask() {
        initialize();
    }

    public VanTask(int vid, int master, String name, int category) {
        super(vid, name);
        this.master = master;
        this.category = category;
        initialize();
    }

    /**
     * Initialize the input and output helpers.
     */
    private void initialize() {
        // The press, release and hold inputs react only to true; false is ignored.
        inPress = new VarBooleanHelper(null, false) {
            protected void onData(long hint, boolean data) {
                VanProto proto = vantage.getProto();
                // When there is no proto or it is disconnected, the command is dropped and not
                // queued.
                if (proto != null && proto.isConnected()) {
                    if (data) {
                        try {
                            proto.send("TASK " + VanTask.this.vid + " PRESS\n", null);
                        } catch (IOException ex) {
                            // Send failures are printed and swallowed, so the caller of onData
                            // never sees them.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };

        inRelease = new VarBooleanHelper(null, false) {
            protected void onData(long hint, boolean data) {
                VanProto proto = vantage.getProto();
                if (proto != null && proto.isConnected()) {
                    if (data) {
                        try {
                            proto.send("TASK " + VanTask.this.vid + " RELEASE\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };

        // True sends PRESS and false sends RELEASE, so this input follows a button's held state.
        inPressRelease = new VarBooleanHelper(null, false) {
            protected void onData(long hint, boolean data) {
                VanProto proto = vantage.getProto();
                if (proto != null && proto.isConnected()) {
                    if (data) {
                        try {
                            proto.send("TASK " + VanTask.this.vid + " PRESS\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            proto.send("TASK " + VanTask.this.vid + " RELEASE\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };

        inHold = new VarBooleanHelper(null, false) {
            protected void onData(long hint, boolean data) {
                VanProto proto = vantage.getProto();
                if (proto != null && proto.isConnected()) {
                    if (data) {
                        try {
                            proto.send("TASK " + VanTask.this.vid + " HOLD\n", null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };

        // Carries the raw status number as a double, unchanged.
        output = new ProducerHelper(VarDef.FLOAT, null, false);
        outIsOn = new ProducerHelper(VarDef.BOOL, null, false);
    }

    //========================================================================
    //#implements Serializable
    protected Object readResolve() {
        // The helpers are transient and null after deserialization. They are rebuilt here, and the
        // null iodefs cache makes getIODefs rebuild the descriptors on its next call.
        initialize();
        return this;
    }

    //========================================================================
    //#public
    public int getMaster() {
        return master;
    }

    protected void setMaster(int master) {
        this.master = master;
    }

    public int getCategory() {
        return category;
    }

    protected void setCategory(int category) {
        this.category = category;
    }

    //========================================================================
    //#protected
    protected void onStatus(Number value) {
        VanDef.log.debug("Task[" + vid + "].onStatus( " + value + " )");

        // A null status is stored, but both outputs keep their previous values.
        this.value = value;

        if (value != null) {
            output.set(Double.valueOf(value.doubleValue()));
            // Any status above zero counts as on: 0 gives false and 1 gives true.
            outIsOn.set(Boolean.valueOf(value.doubleValue() > 0));
        }
    }

    protected void processStatus(String[] args) {
        try {
            // The status is the third token. A shorter array or non-numeric text throws; the error
            // is printed and the previous value is kept.
            Number v = Double.valueOf(args[2]);
            onStatus(v);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //========================================================================
    //#public
    public String toString() {
        return "Task[ vid=" + vid + " name='" + name + "' ]";
    }

    //========================================================================
    //#VanObj
    protected Object clone() {
        // The copy keeps vid, master, name and category, gets fresh helpers from the constructor,
        // and starts with no status value.
        return new VanTask(getVid(), getMaster(), getName(), getCategory());
    }

    private transient VanIODef[] iodefs = null;

    /**
     * The array is built once under the object's lock and reused afterwards: four inputs with
     * their helper as the fifth argument, and two outputs with theirs as the sixth.
     */
    public synchronized VanIODef[] getIODefs() {
        if (iodefs == null) {
            // For vid 7 the ids look like "Task7.press" and "Task7.isOn".
            String prefix = "Task" + vid + ".";

            iodefs = new VanIODef[6];
            iodefs[0] = new VanIODef(prefix + "press", getName() + " Press", prefix + "Press", 2, inPress, null);
            iodefs[1] = new VanIODef(prefix + "release", getName() + " Release", prefix + "Release", 2, inRelease, null);
            iodefs[2] = new VanIODef(prefix + "pressRelease", getName() + " Press/Release", prefix + "Press/Release", 2, inPressRelease, null);
            iodefs[3] = new VanIODef(prefix + "hold", getName() + " Hold", prefix + "Hold", 2, inHold, null);

            iodefs[4] = new VanIODef(prefix + "status", getName() + " Status", prefix + "Status", 4, null, output);
            iodefs[5] = new VanIODef(prefix + "isOn", getName() + " Is On Status", prefix + "IsOnStatus", 4, null, outIsOn);
        }

        return iodefs;
    }
}

/*
 * Base for integer variables. Constructors build an INT definition, a numeric range or an
 * enumeration definition, and pass an initial Integer. onData turns any incoming value into an
 * Integer, clamps it to the current definition's minimum and maximum, and hands the int to the
 * subclass. setRange swaps the definition at run time, so later clamping uses the new bounds.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public abstract class VarIntegerHelper extends VarHelper {

protected static final Logger log = Logger.getLogger(VarIntegerHelper.class);

public VarIntegerHelper(EibVirtualDevice _vdev) {
    super(VarDef.INT, _vdev, new Integer(0));
}

public VarIntegerHelper(EibVirtualDevice _vdev, boolean dropEqualData) {
    super(VarDef.INT, _vdev, new Integer(0), dropEqualData);
}

public VarIntegerHelper(EibVirtualDevice _vdev, int _value) {
    super(VarDef.INT, _vdev, new Integer(_value));
}

public VarIntegerHelper(EibVirtualDevice _vdev, int _value, boolean dropEqualData) {
    super(VarDef.INT, _vdev, new Integer(_value), dropEqualData);
}

/**
 * Without a given value the variable starts at 0; the initial value is passed to the producer as
 * given and does not go through onData.
 */
public VarIntegerHelper(EibVirtualDevice _vdev, int _min, int _max) {
    super(new VarDef(2, new Integer(_min), new Integer(_max)), _vdev, 
	new Integer(0));
}

public VarIntegerHelper(EibVirtualDevice _vdev, int _min, int _max, boolean dropEqualData) {
    super(new VarDef(2, new Integer(_min), new Integer(_max)), _vdev, 
	new Integer(0), dropEqualData);
}

public VarIntegerHelper(EibVirtualDevice _vdev, int _min, int _max, int _value) {
    super(new VarDef(2, new Integer(_min), new Integer(_max)), _vdev, 
	new Integer(_value));
}

public VarIntegerHelper(EibVirtualDevice _vdev, int _min, int _max, int _value, 
    boolean dropEqualData) 
{
    super(new VarDef(2, new Integer(_min), new Integer(_max)), _vdev, 
	new Integer(_value), dropEqualData);
}

public VarIntegerHelper(EibVirtualDevice _vdev, String[] _enums) {
    super(new VarDef(_enums), _vdev, new Integer(0));
}

public VarIntegerHelper(EibVirtualDevice _vdev, String[] _enums, boolean dropEqualData) {
    super(new VarDef(_enums), _vdev, new Integer(0), dropEqualData);
}

public VarIntegerHelper(EibVirtualDevice _vdev, String[] _enums, int _value) {
    super(new VarDef(_enums), _vdev, new Integer(_value));
}

public VarIntegerHelper(EibVirtualDevice _vdev, String[] _enums, int _value, 
    boolean dropEqualData) 
{
    super(new VarDef(_enums), _vdev, new Integer(_value), dropEqualData);
}

// Converts incoming data to an Integer and clamps it to the declared range.
protected void onData(long hint, Object data) {
    // A null result from the conversion drops the data, and nothing is published.
    Integer i = NativeTypeConverter.makeInteger(data);
    if (i != null) {
	VarDef varDef = super.getOutDef();
	// The minimum is checked first and the maximum only otherwise; with range 0 to 100, 150
	// becomes 100 and -5 becomes 0, and a null bound is not applied.
	if (varDef.getMin() != null && ((Integer)varDef.getMin()).intValue() > i.intValue()) 
	    i = (Integer)varDef.getMin(); else
	if (varDef.getMax() != null && ((Integer)varDef.getMax()).intValue() < i.intValue()) 
	    i = (Integer)varDef.getMax();
	onData(hint, i.intValue());
    }
}

protected abstract void onData(long hint, int data);

/**
 * Expects the stored value to be an Integer, which is what setValue and onData store.
 */
public int getValue() { return ((Integer)get()).intValue(); }
protected void setValue(long hint, int v) { set(hint, new Integer(v)); }
public void setValue(int v) { set(new Integer(v)); }

/**
 * Later inputs are clamped against these bounds, and a null bound leaves that side open.
 */
public void setRange(Integer min, Integer max) {
    setOutDef(new VarDef(2, min, max));
}

public void setRange(String[] _enums) {
    setOutDef(new VarDef(_enums));
}

}

/*
 * Base for double variables: incoming data is converted with NativeTypeConverter.makeDouble,
 * clamped to the bounds of the current output definition, and passed to the subclass's double
 * onData. Constructors without bounds use VarDef.FLOAT, those with bounds build a VarDef carrying
 * them, and the initial value defaults to 0.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public abstract class VarDoubleHelper extends VarHelper {

  protected static final Logger log = Logger.getLogger(VarDoubleHelper.class);

  public VarDoubleHelper(EibVirtualDevice _vdev) {
    super(VarDef.FLOAT,_vdev,new Double(0d));
  }

  public VarDoubleHelper(EibVirtualDevice _vdev, boolean dropEqualData) {
  super(VarDef.FLOAT,_vdev, new Double(0d), dropEqualData);
}

  public VarDoubleHelper(EibVirtualDevice _vdev, double _value) {
    super(VarDef.FLOAT,_vdev, new Double(_value));
  }

  public VarDoubleHelper(EibVirtualDevice _vdev,double _value, boolean dropEqualData) {
    super(VarDef.FLOAT,_vdev,new Double(_value), dropEqualData);
  }

  public VarDoubleHelper(EibVirtualDevice _vdev,double _min,double _max) {
    super(new VarDef(3, new Double(_min),new Double(_max)),_vdev, new Double(0d));
  }

  public VarDoubleHelper(EibVirtualDevice _vdev,double _min,double _max, boolean dropEqualData) {
  super(new VarDef(3, new Double(_min),new Double(_max)),_vdev, new Double(0d), dropEqualData);
  }

  public VarDoubleHelper(EibVirtualDevice _vdev,double _min,double _max, double _value) {
    super(new VarDef(3, new Double(_min),new Double(_max)),_vdev, new Double(_value));
  }

  public VarDoubleHelper(EibVirtualDevice _vdev,double _min,double _max, double _value, boolean dropEqualData) {
    super(new VarDef(3, new Double(_min),new Double(_max)),_vdev, new Double(_value), dropEqualData);
  }

  /**
   * Clamps against getOutDef, so a range set later by setRange applies here too. Bounds must be
   * Double objects, a null bound is skipped, and min is checked first. Example: with range 0.5 ..
   * 604800, an input of 0.1 becomes 0.5 and 1000000 becomes 604800.
   */
  protected void onData(long hint, Object data) {
    Double dbl = NativeTypeConverter.makeDouble(data);
    if( dbl != null) {
      VarDef varDef = super.getOutDef();
      if(varDef.getMin() != null && ((Double)varDef.getMin()).doubleValue() > dbl.doubleValue()) {
        dbl = (Double)varDef.getMin();
      } else if(varDef.getMax() != null && ((Double)varDef.getMax()).doubleValue() < dbl.doubleValue()) {
        dbl = (Double)varDef.getMax();
      }
      onData(hint,dbl.doubleValue());
    }
  }

  protected abstract void onData(long hint, double data);

  public double getValue() { return ((Double)get()).doubleValue(); }
  protected void setValue(long hint, double v) { set(hint,new Double(v)); }
  public void setValue( double v) { set(new Double(v)); }

  /**
   * Replaces the output definition that onData reads its bounds from.
   */
  public void setRange(Double min, Double max) {
    setOutDef(new VarDef (2, min, max));
  }
}

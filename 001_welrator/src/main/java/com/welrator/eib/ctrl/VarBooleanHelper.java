/*
 * Base for boolean variables: generic data is converted with NativeTypeConverter.makeBoolean and
 * handed to the subclass's boolean onData, which decides whether and when to store it through
 * setValue.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public abstract class VarBooleanHelper extends VarHelper {

  protected static final Logger log = Logger.getLogger(VarBooleanHelper.class);

  public VarBooleanHelper(EibVirtualDevice _vdev) {
    super(VarDef.BOOL,_vdev,Boolean.FALSE);
  }

  public VarBooleanHelper(EibVirtualDevice _vdev,boolean _value) {
    super(VarDef.BOOL,_vdev,_value?Boolean.TRUE:Boolean.FALSE);
  }

  public VarBooleanHelper(EibVirtualDevice _vdev,boolean _value, boolean dropEqualData) {
    super(VarDef.BOOL,_vdev,_value?Boolean.TRUE:Boolean.FALSE, dropEqualData);
  }

  /**
   * Data that makeBoolean cannot convert (a null result) is dropped silently.
   */
  protected void onData(long hint, Object data) {
    Boolean bool = NativeTypeConverter.makeBoolean(data);
    if(bool != null) {
      onData(hint,bool.booleanValue());
    }
  }

  protected abstract void onData(long hint, boolean data);

  /**
   * Assumes the stored object is a Boolean, which the constructors and both setValue forms ensure.
   */
  public boolean getValue() { return ((Boolean)get()).booleanValue(); }
  
  protected void setValue(long hint, boolean v) { set(hint,v?Boolean.TRUE : Boolean.FALSE); }
  public void setValue(boolean v) { set(v?Boolean.TRUE : Boolean.FALSE); }
}

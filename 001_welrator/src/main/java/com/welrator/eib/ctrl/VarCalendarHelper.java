/*
 * Base for Calendar variables: incoming data is converted with NativeTypeConverter.makeCalendar
 * and passed to the subclass's Calendar onData, which stores it through setValue.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

import java.util.Calendar;

public abstract class VarCalendarHelper extends VarHelper {

  protected static final Logger log = Logger.getLogger(VarCalendarHelper.class);

  public VarCalendarHelper(VarDef _varDef,EibVirtualDevice _vdev) {
    // Calendar.getInstance gives the current time in the default time zone.
    super(_varDef, _vdev,Calendar.getInstance());
  }

  public VarCalendarHelper(VarDef _varDef,EibVirtualDevice _vdev, Calendar _value) {
    super(_varDef,_vdev,_value);
  }

  /**
   * Unconvertible data (a null result) is ignored.
   */
  protected void onData(long hint, Object data) {
    Calendar cal = NativeTypeConverter.makeCalendar(data);
    if(cal != null) {
      onData(hint,cal);
    }
  }

  protected abstract void onData(long hint, Calendar data);

  public Calendar getValue() { return (Calendar)get(); }
  protected void setValue(long hint, Calendar v) { set(hint,v); }
  public void setValue( Calendar v) { set(v); }

}

/*
 * Calendar variable that stores every converted value unchanged; without an initial value it
 * starts at the time of construction.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;

import java.util.Calendar;

public class VarCalendar extends VarCalendarHelper {

  public VarCalendar(VarDef _varDef, EibVirtualDevice _vdev) {
    super(_varDef, _vdev);
  }

  public VarCalendar(VarDef _varDef, EibVirtualDevice _vdev,Calendar init) {
    super(_varDef, _vdev, init);
  }

  protected void onData(long hint, Calendar data) {
    setValue(hint,data);
  }
}

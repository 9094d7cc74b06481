/*
 * Relays a time value: each Calendar arriving on the "in" connection is shown through the
 * inherited setTime and passed on unchanged to the "out" variable. A time chosen through the UI
 * handler is written to that same output by onTime, without calling setTime.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.VarCalendar;
import com.welrator.eib.ctrl.VarCalendarHelper;
import com.welrator.eib.ui.ButTime;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Calendar;
import java.util.Properties;

public class ButTimeImpl extends UIComponentImpl implements ButTime {

  protected final static Logger log = Logger.getLogger(ButTimeImpl.class);

  /**
   * Receives a time value; each value updates the displayed time and is forwarded unchanged to the
   * output.
   */
  private class Input extends VarCalendarHelper {
    Input(EibVirtualDevice _vdev) {
      super(VarDef.TIME, _vdev);
    }

    protected void onData(long hint, Calendar data) {
      setTime(data);
      // Forwarding comes after setTime, so the displayed time already matches what is sent on, and
      // the incoming hint is passed along as is.
      output.onData(this, hint, data);
    }
  }
  protected Input input = new Input(this);
  protected VarCalendar output = new VarCalendar(VarDef.TIME, this);

  public ButTimeImpl() {
    this(null);
  }
  public ButTimeImpl(Properties initProperties) {
    super(initProperties);
  }

  protected void populateIoDefs(IODefs defs) {
    // Only the input slot of the first definition and the output slot of the second are filled, so
    // "in" can only receive and "out" can only send.
    defs.addIODef(new IODef("in", "In", "In", 6, input, null));
    defs.addIODef(new IODef("out", "Out", "Out", 6, null, output));
  }

  public String getDevTypeName() {
    return "Time";
  }

  public String getDevTypeShortName() {
    return "Time";
  }

  public void onTime(HndUI handler, Calendar value) {
    output.setValue(value);
  }

  public Class getComponentClass() {
    return ButTime.class;
  }

}

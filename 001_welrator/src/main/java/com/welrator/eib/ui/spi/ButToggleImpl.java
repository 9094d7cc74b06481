/*
 * Two-state toggle button whose state index is 0 or 1. A boolean arriving on the receive input
 * sets that state and stores the value. A click sends the configured on or off value to the
 * transmit output, chosen by the current state. On load the state starts from the configured init
 * value and may then be replaced by the last saved state, depending on the init mode.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButToggle;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButToggleImpl extends UIComponentImpl implements ButToggle {

  protected final static Logger log = Logger.getLogger(ButToggleImpl.class);

  /**
   * Maps true to state 1 and false to state 0, then stores the value with its hint; nothing is
   * sent to the output from this path.
   */
  protected VarBooleanHelper input = new VarBooleanHelper(this, false, false) {
    protected void onData(long hint, boolean data) {
      if (data) {
        setState(1);
      } else {
        setState(0);
      }
      setValue(hint, data);
    }
  };
  protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);

  /**
   * Index 0 selects restoring the last state on load and index 1 selects the init value, following
   * the order of the labels.
   */
  protected VarInteger initMode = new VarInteger(this, new String[] { str("initmode.last"), str("initmode.initvalue") });
  protected VarInteger init = new VarInteger(this, new String[] { str("off"), str("on") });
  protected VarObject valOn = new VarObject(this, Boolean.TRUE);
  protected VarObject valOff = new VarObject(this, Boolean.FALSE);

  public ButToggleImpl() {
    this(null);
  }

  public ButToggleImpl(Properties initProperties) {
    super(initProperties);
  }

  protected void onLoad(PersistentStorage ps) {
    super.onLoad(ps);
    // The init value is applied first, so with mode 0 loadLastState may override it, while with
    // mode 1 it is kept.
    setState(init.getValue());
    if (initMode.getValue() == 0) {
      loadLastState(ps);
    }
  }

  public void onInit(HndUI handler) {
    super.onInit(handler);
  }

  protected void populateIoDefs(IODefs defs) {
    IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
    grpReceive.addIODef(def("toggle.in", 0x12, input, null));
    defs.addIOGroup(grpReceive);

    IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
    grpTransmit.addIODef(def("toggle.out", 0x04, null, output));
    defs.addIOGroup(grpTransmit);

    // parameters
    IOGroup grpParams = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
    // Each parameter passes the same variable as both its input and its output slot, so the value
    // can be read and written through one definition.
    grpParams.addIODef(def("toggle.init", 0x01, init, init));
    grpParams.addIODef(def("initmode", 0x01, initMode, initMode));
    grpParams.addIODef(def("toggle.valon", 0x07, valOn, valOn));
    grpParams.addIODef(def("toggle.valoff", 0x07, valOff, valOff));
    defs.addIOGroup(grpParams);
  }

  public String getDevTypeName() {
    return str("toggle.name");
  }

  public String getDevTypeShortName() {
    return str("toggle.sname");
  }

  /**
   * From state 0 a click sends valOn and, when isAutoUpdate is set, moves the handler to state 1;
   * from state 1 it sends valOff and moves back to 0. Without isAutoUpdate the state is not
   * changed here, and any other state index sends nothing.
   */
  public void onClick(HndUI handler, int currentState, boolean isAutoUpdate) {
    switch(currentState) {
      case 0:
        if (isAutoUpdate) {
          setState(handler, 1);
        }
        output.set(valOn.getData());
        break;
      case 1:
        if (isAutoUpdate) {
          setState(handler, 0);
        }
        output.set(valOff.getData());
        break;
    }
  }

  public void onLongClick(HndUI handler, int currentState, boolean isAutoUpdate) {}

  public void onUltraLongClick(HndUI handler, int currentState, boolean isAutoUpdate) {}

  public void addHndState(Hnd2State handler) {
    super.addHndState(handler);
  }

  public Class getComponentClass() {
    return ButToggle.class;
  }
}

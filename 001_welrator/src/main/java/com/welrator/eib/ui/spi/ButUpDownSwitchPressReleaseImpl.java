/*
 * Up/down switch that keeps a two-state latch and also emits momentary press and release signals.
 * A click sets the state (up 1, down 0), sends the matching click value on "Out" and stores the
 * boolean in the State variable. Presses and releases only emit their values on "PushReleaseOut".
 * Data arriving on "In" is compared with the configured click values and, on a match, updates the
 * state without sending anything on "Out".
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ComparatorHelper;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButUpDownSwitchPressRelease;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButUpDownSwitchPressReleaseImpl extends UIComponentImpl implements ButUpDownSwitchPressRelease {

  protected final static Logger log = Logger.getLogger(ButUpDownSwitchPressReleaseImpl.class);

  protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);
  protected ProducerHelper pushReleaseOutput = new ProducerHelper(VarDef.ANY, this);

  protected VarObject varUpClick = new VarObject(this, Boolean.TRUE);
  protected VarObject varDownClick = new VarObject(this, Boolean.FALSE);
  protected VarObject varUpPress = new VarObject(this, Boolean.TRUE);
  protected VarObject varUpRelease = new VarObject(this, Boolean.FALSE);
  protected VarObject varDownPress = new VarObject(this, Boolean.TRUE);
  protected VarObject varDownRelease = new VarObject(this, Boolean.FALSE);

  /**
   * Shared by the State connection and the "In" input: true maps to state index 1 and false to 0,
   * then the boolean is stored with the given hint.
   */
  private class StateVar extends VarBooleanHelper {
    StateVar(EibVirtualDevice _vdev, boolean init) {
      super(_vdev, init);
    }

    protected void onData(long hint, boolean data) {
      if (data) {
        setState(1);
      } else {
        setState(0);
      }
      setValue(hint, data);
    }
  }
  protected StateVar state = new StateVar(this, false);

  private class Input extends ConsumerHelper {
    Input(EibVirtualDevice _vdev) {
      super(_vdev);
    }
    /**
     * Up is checked first, so if both click values are configured equal a match always sets the
     * state to true; data equal to neither is ignored. With the defaults an incoming Boolean.TRUE
     * gives state 1 and Boolean.FALSE gives state 0.
     */
    protected void onData(long hint, Object data) {
      if (ComparatorHelper.equals(data, varUpClick.getData())) {
        state.onData(hint, true);
      } else if (ComparatorHelper.equals(data, varDownClick.getData())) {
        state.onData(hint, false);
      }
    }
    public VarDef getInDef() {
      return VarDef.ANY;
    }
  }
  protected Input input = new Input(this);

  public ButUpDownSwitchPressReleaseImpl() {
    this(null);
  }

  public ButUpDownSwitchPressReleaseImpl(Properties initProperties) {
    super(initProperties);
  }

  protected void populateIoDefs(IODefs defs) {
    defs.addIODef(new IODef("In", "In", "In", 6, input, null));
    defs.addIODef(new IODef("Out", "Out", "Out", 6, null, output));
    defs.addIODef(new IODef("PushReleaseOut", "PushReleaseOut", "PushReleaseOut", 6, null, pushReleaseOutput));
    defs.addIODef(new IODef("State", "State", "State", 7, state, state));
    defs.addIODef(new IODef("UpClickVar", "UpClickVar", "UpClickVar", 1, varUpClick, varUpClick));
    defs.addIODef(new IODef("DownClickVar", "DownClickVar", "DownClickVar", 1, varDownClick, varDownClick));
    defs.addIODef(new IODef("UpPressVar", "UpPressVar", "UpPressVar", 1, varUpPress, varUpPress));
    defs.addIODef(new IODef("UpReleaseVar", "UpReleaseVar", "UpReleaseVar", 1, varUpRelease, varUpRelease));
    defs.addIODef(new IODef("DownPressVar", "DownPressVar", "DownPressVar", 1, varDownPress, varDownPress));
    defs.addIODef(new IODef("DownReleaseVar", "DownReleaseVar", "DownReleaseVar", 1, varDownRelease, varDownRelease));
  }

  public String getDevTypeName() {
    return "UpDownSwitchPressRelease";
  }

  public String getDevTypeShortName() {
    return "UpDnSwPrsRls";
  }

  /**
   * Press and release only send to the push/release output; they leave the state alone.
   */
  public void onUpPress(HndUI handler) {
    pushReleaseOutput.set(varUpPress.getData());
  }

  public void onUpRelease(HndUI handler) {
    pushReleaseOutput.set(varUpRelease.getData());
  }

  public void onDownPress(HndUI handler) {
    pushReleaseOutput.set(varDownPress.getData());
  }

  public void onDownRelease(HndUI handler) {
    pushReleaseOutput.set(varDownRelease.getData());
  }

  /**
   * Sets the display state, sends the up click value, then records true through setValue on the
   * state variable instead of its onData, so the state is not set a second time.
   */
  public void onUpClick(HndUI handler) {
    setState(1);
    output.set(varUpClick.getData());
    state.setValue(true);
  }

  /**
   * Same steps as onUpClick with state 0, the down click value and false.
   */
  public void onDownClick(HndUI handler) {
    setState(0);
    output.set(varDownClick.getData());
    state.setValue(false);
  }

  public void addHndState(Hnd2State handler) {
    super.addHndState(handler);
  }

  public Class getComponentClass() {
    return ButUpDownSwitchPressRelease.class;
  }
}

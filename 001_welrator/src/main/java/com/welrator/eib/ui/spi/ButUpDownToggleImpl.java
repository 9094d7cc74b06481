/*
 * Button pair with four states encoding two independent flags, as the StateVar labels show: bit 0
 * is the up flag and bit 1 the down flag. An up click flips bit 0 and a down click flips bit 1.
 * Each change sets the display state, sends that state's configured value on "Out" and stores the
 * new index. Data on "In" is matched against the four configured values and applied through
 * StateVar, which also sends on "Out".
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ComparatorHelper;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarIntegerHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButUpDownToggle;
import com.welrator.eib.ui.Hnd4State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButUpDownToggleImpl extends UIComponentImpl implements ButUpDownToggle {

  protected final static Logger log = Logger.getLogger(ButUpDownToggleImpl.class);

  protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this);

  /**
   * Configurable output value for each state index; they default to the integers 0 to 3 and also
   * serve as the match values for the "In" input.
   */
  protected VarObject varState0 = new VarObject(this, new Integer(0));
  protected VarObject varState1 = new VarObject(this, new Integer(1));
  protected VarObject varState2 = new VarObject(this, new Integer(2));
  protected VarObject varState3 = new VarObject(this, new Integer(3));

  private class StateVar extends VarIntegerHelper {
    StateVar(EibVirtualDevice _vdev, int init) {
      super(_vdev, new String[] { "Up-OFF Down-OFF", "Up-ON Down-OFF", "Up-OFF Down-ON", "Up-ON Down-ON" }, init);
    }

    /**
     * Only indexes 0 to 3 are accepted; any other value returns before setValue, so the stored
     * state stays unchanged. Unlike the StateVar in the two-state switch, this path both updates
     * the display and sends on Out.
     */
    protected void onData(long hint, int data) {
      switch(data) {
        case 0:
          setState(0);
          output.set(varState0.getData());
          break;
        case 1:
          setState(1);
          output.set(varState1.getData());
          break;
        case 2:
          setState(2);
          output.set(varState2.getData());
          break;
        case 3:
          setState(3);
          output.set(varState3.getData());
          break;
        default:
          return;
      }
      setValue(hint, data);
    }
  }
  protected StateVar state = new StateVar(this, 0);

  private class Input extends ConsumerHelper {
    Input(EibVirtualDevice _vdev) {
      super(_vdev);
    }

    /**
     * Checks run in order 0 to 3 and stop at the first equal value, so duplicate configured values
     * resolve to the lowest index; data matching none of them is ignored.
     */
    protected void onData(long hint, Object data) {
      if (ComparatorHelper.equals(data, varState0.getData())) {
        state.onData(hint, 0);
      } else if (ComparatorHelper.equals(data, varState1.getData())) {
        state.onData(hint, 1);
      } else if (ComparatorHelper.equals(data, varState2.getData())) {
        state.onData(hint, 2);
      } else if (ComparatorHelper.equals(data, varState3.getData())) {
        state.onData(hint, 3);
      }
    }

    public VarDef getInDef() {
      return VarDef.ANY;
    }
  }
  protected Input input = new Input(this);

  public ButUpDownToggleImpl() {
    this(null);
  }

  public ButUpDownToggleImpl(Properties initProperties) {
    super(initProperties);
  }

  /**
   * Brings the handler's display in line with the stored state index once the base initialisation
   * has run.
   */
  public void onInit(HndUI handler) {
    super.onInit(handler);
    setState(state.getValue());
  }

  protected void populateIoDefs(IODefs defs) {
    defs.addIODef(new IODef("In", "In", "In", 6, input, null));
    defs.addIODef(new IODef("Out", "Out", "Out", 6, null, output));
    defs.addIODef(new IODef("State", "State", "State", 7, state, state));
    defs.addIODef(new IODef("UpOFFDownOFFVar", "UpOFFDownOFFVar", "UpOFFDownOFFVar", 1, varState0, varState0));
    defs.addIODef(new IODef("UpONDownOFFVar", "UpONDownOFFVar", "UpONDownOFFVar", 1, varState1, varState1));
    defs.addIODef(new IODef("UpOFFDownONVar", "UpOFFDownONVar", "UpOFFDownONVar", 1, varState2, varState2));
    defs.addIODef(new IODef("UpONDownONVar", "UpONDownONVar", "UpONDownONVar", 1, varState3, varState3));
  }

  public String getDevTypeName() {
    return "UpDownToggle";
  }

  public String getDevTypeShortName() {
    return "UpDnTgl";
  }

  public void onUpClick(HndUI handler) {
    int newState = state.getValue();
    // Keeps bit 1 and inverts bit 0: from 2, (2 & 2) + ((2 & 1) ^ 1) = 2 + 1 = 3, and from 3 it
    // gives 2 + 0 = 2. The result always lies between 0 and 3.
    newState = (newState & 2) + ((newState & 1) ^ 1);
    switch(newState) {
      case 0:
        setState(0);
        output.set(varState0.getData());
        break;
      case 1:
        setState(1);
        output.set(varState1.getData());
        break;
      case 2:
        setState(2);
        output.set(varState2.getData());
        break;
      case 3:
        setState(3);
        output.set(varState3.getData());
        break;
      default:
        return;
    }
    // The new index is stored only after the display state and output have been set.
    state.setValue(newState);
  }
  public void onUpLongClick(HndUI handler) {}
  public void onUpUltraLongClick(HndUI handler) {}
  public void onDownClick(HndUI handler) {
    int newState = state.getValue();
    // Inverts bit 1 and keeps bit 0: from 1, ((1 & 2) ^ 2) + (1 & 1) = 2 + 1 = 3, and from 3 it
    // gives 0 + 1 = 1.
    newState = ((newState & 2) ^ 2) + (newState & 1);
    switch(newState) {
      case 0:
        setState(0);
        output.set(varState0.getData());
        break;
      case 1:
        setState(1);
        output.set(varState1.getData());
        break;
      case 2:
        setState(2);
        output.set(varState2.getData());
        break;
      case 3:
        setState(3);
        output.set(varState3.getData());
        break;
      default:
        return;
    }
    state.setValue(newState);
  }
  public void onDownLongClick(HndUI handler) {}
  public void onDownUltraLongClick(HndUI handler) {}

  /**
   * Accepts a four-state handler, matching the four state indexes used by StateVar and the click
   * handlers.
   */
  public void addHndState(Hnd4State handler) {
    super.addHndState(handler);
  }

  public Class getComponentClass() {
    return ButUpDownToggle.class;
  }

}

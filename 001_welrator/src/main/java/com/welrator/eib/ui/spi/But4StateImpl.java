/*
 * Drives a four-state toggle whose index 0..3 lives in a StateVar. setState shows the index on the
 * UI, and the output sends the object configured in varState0..varState3 for that index. Clicks
 * step the index, direct writes to the state I/O set it, and the input converts an incoming object
 * to an index by comparing it with the four parameter values. All three paths update the display,
 * then send the mapped value, then store the index, so the output carries the new value before the
 * stored index changes.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ComparatorHelper;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarIntegerHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.But4State;
import com.welrator.eib.ui.Hnd4State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class But4StateImpl extends UIComponentImpl implements But4State {
	protected final static Logger log = Logger.getLogger(But4StateImpl.class);

	protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this);
	/**
	 * Per-state output values, also used to recognise input; the defaults 0..3 make the output
	 * carry the index itself, e.g. Integer 3 for state 3.
	 */
	protected VarObject varState0 = new VarObject(this, new Integer(0));
	protected VarObject varState1 = new VarObject(this, new Integer(1));
	protected VarObject varState2 = new VarObject(this, new Integer(2));
	protected VarObject varState3 = new VarObject(this, new Integer(3));

	private class StateVar extends VarIntegerHelper {
		StateVar(EibVirtualDevice _vdev, int init) {
			super(_vdev, new String[] { "State0", "State1", "State2", "State3" }, init);
		}

		protected void onData(long hint, int data) {
			// Only 0..3 are accepted; any other value returns in the default branch before
			// setValue, leaving the index, display and output untouched.
			switch (data) {
			case 0:
				But4StateImpl.this.setState(0);
				output.set(But4StateImpl.this.varState0.getData());
				break;
			case 1:
				But4StateImpl.this.setState(1);
				output.set(But4StateImpl.this.varState1.getData());
				break;
			case 2:
				But4StateImpl.this.setState(2);
				output.set(But4StateImpl.this.varState2.getData());
				break;
			case 3:
				But4StateImpl.this.setState(3);
				output.set(But4StateImpl.this.varState3.getData());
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

		protected void onData(long hint, Object data) {
			// Compared in order 0..3 and stopped at the first match, so duplicate parameter values
			// resolve to the lower state; an object equal to none of them is ignored.
			if (ComparatorHelper.equals(data, But4StateImpl.this.varState0.getData()))
				But4StateImpl.this.state.onData(hint, 0);
			else if (ComparatorHelper.equals(data, But4StateImpl.this.varState1.getData()))
				But4StateImpl.this.state.onData(hint, 1);
			else if (ComparatorHelper.equals(data, But4StateImpl.this.varState2.getData()))
				But4StateImpl.this.state.onData(hint, 2);
			else if (ComparatorHelper.equals(data, But4StateImpl.this.varState3.getData()))
				But4StateImpl.this.state.onData(hint, 3);
		}

		public VarDef getInDef() {
			return VarDef.ANY;
		}
	}

	protected Input input = new Input(this);

	public But4StateImpl() {
		this(null);
	}

	public But4StateImpl(Properties initProperties) {
		super(initProperties);
	}

	public void onInit(HndUI handler) {
		super.onInit(handler);
		// Brings the display in line with the stored index after the base initialisation.
		setState(state.getValue());
	}

	protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
		defs.addIODef(new EibVirtualDevice.IODef("in", "In", "In", 6, input, null));
		defs.addIODef(new EibVirtualDevice.IODef("out", "Out", "Out", 6, null, output));
		// The state and parameter entries pass the same object as consumer and producer; in and
		// out each leave one side null.
		defs.addIODef(new EibVirtualDevice.IODef("state", "State", "State", 7, state, state));
		defs.addIODef(new EibVirtualDevice.IODef("state0var", "State0Var", "State0Var", 1, varState0, varState0));
		defs.addIODef(new EibVirtualDevice.IODef("state1var", "State1Var", "State1Var", 1, varState1, varState1));
		defs.addIODef(new EibVirtualDevice.IODef("state2var", "State2Var", "State2Var", 1, varState2, varState2));
		defs.addIODef(new EibVirtualDevice.IODef("state3var", "State3Var", "State3Var", 1, varState3, varState3));
	}

	public String getDevTypeName() {
		return "Toggle4State";
	}

	public String getDevTypeShortName() {
		return "Toggle4S";
	}

	public void onClick(HndUI handler) {
		// Wraps from 3 back to 0; for index 2 the click shows state 3, sends varState3's value and
		// stores 3.
		switch (state.getValue()) {
		case 0:
			setState(1);
			output.set(varState1.getData());
			state.setValue(1);
			break;
		case 1:
			setState(2);
			output.set(varState2.getData());
			state.setValue(2);
			break;
		case 2:
			setState(3);
			output.set(varState3.getData());
			state.setValue(3);
			break;
		case 3:
			setState(0);
			output.set(varState0.getData());
			state.setValue(0);
			break;
		}
	}

	public void onClickUp(HndUI handler) {
		// Increments up to 3 and stops there: at 3 no case matches.
		switch (state.getValue()) {
		case 0:
			setState(1);
			output.set(varState1.getData());
			state.setValue(1);
			break;
		case 1:
			setState(2);
			output.set(varState2.getData());
			state.setValue(2);
			break;
		case 2:
			setState(3);
			output.set(varState3.getData());
			state.setValue(3);
			break;
		}
	}

	public void onClickDown(HndUI handler) {
		// Decrements down to 0 and stops there: at 0 no case matches.
		switch (state.getValue()) {
		case 1:
			setState(0);
			output.set(varState0.getData());
			state.setValue(0);
			break;
		case 2:
			setState(1);
			output.set(varState1.getData());
			state.setValue(1);
			break;
		case 3:
			setState(2);
			output.set(varState2.getData());
			state.setValue(2);
			break;
		}
	}

	/**
	 * Long and ultra-long clicks have no effect on this toggle.
	 */
	public void onLongClick(HndUI handler) {
	}

	public void onUltraLongClick(HndUI handler) {
	}

	public void addHndState(Hnd4State handler) {
		super.addHndState(handler);
	}

	public Class getComponentClass() {
		return But4State.class;
	}
}

/*
 * Drives a five-state toggle. A StateVar stores the index 0..4, setState shows it on the UI, and
 * the output sends the object configured in the matching varState0..varState4 parameter. Clicks
 * step the index up, down or round a cycle, writes to the state I/O set it directly, and the input
 * translates an incoming object into an index by comparing it with the five parameter values.
 * Every change path first updates the display, then sends the mapped value, then stores the index.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ComparatorHelper;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarIntegerHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.But5State;
import com.welrator.eib.ui.Hnd5State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class But5StateImpl extends UIComponentImpl implements But5State {
	protected final static Logger log = Logger.getLogger(But5StateImpl.class);

	protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this);
	/**
	 * Values sent for states 0..4 and matched on the input; by default each equals its index.
	 */
	protected VarObject varState0 = new VarObject(this, new Integer(0));
	protected VarObject varState1 = new VarObject(this, new Integer(1));
	protected VarObject varState2 = new VarObject(this, new Integer(2));
	protected VarObject varState3 = new VarObject(this, new Integer(3));
	protected VarObject varState4 = new VarObject(this, new Integer(4));

	private class StateVar extends VarIntegerHelper {
		StateVar(EibVirtualDevice _vdev, int init) {
			super(_vdev, new String[] { "State0", "State1", "State2", "State3", "State4" }, init);
		}

		protected void onData(long hint, int data) {
			// Values outside 0..4 return early in the default branch, so setValue is skipped and
			// nothing is shown or sent; for 4 the display shows state 4 and out sends varState4's
			// value.
			switch (data) {
			case 0:
				But5StateImpl.this.setState(0);
				output.set(But5StateImpl.this.varState0.getData());
				break;
			case 1:
				But5StateImpl.this.setState(1);
				output.set(But5StateImpl.this.varState1.getData());
				break;
			case 2:
				But5StateImpl.this.setState(2);
				output.set(But5StateImpl.this.varState2.getData());
				break;
			case 3:
				But5StateImpl.this.setState(3);
				output.set(But5StateImpl.this.varState3.getData());
				break;
			case 4:
				But5StateImpl.this.setState(4);
				output.set(But5StateImpl.this.varState4.getData());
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
			// First match in order 0..4 wins, so if varState2 and varState3 held equal values an
			// input equal to them selects state 2; unmatched input is discarded.
			if (ComparatorHelper.equals(data, But5StateImpl.this.varState0.getData()))
				But5StateImpl.this.state.onData(hint, 0);
			else if (ComparatorHelper.equals(data, But5StateImpl.this.varState1.getData()))
				But5StateImpl.this.state.onData(hint, 1);
			else if (ComparatorHelper.equals(data, But5StateImpl.this.varState2.getData()))
				But5StateImpl.this.state.onData(hint, 2);
			else if (ComparatorHelper.equals(data, But5StateImpl.this.varState3.getData()))
				But5StateImpl.this.state.onData(hint, 3);
			else if (ComparatorHelper.equals(data, But5StateImpl.this.varState4.getData()))
				But5StateImpl.this.state.onData(hint, 4);
		}

		public VarDef getInDef() {
			return VarDef.ANY;
		}
	}

	protected Input input = new Input(this);

	public But5StateImpl() {
		this(null);
	}

	public But5StateImpl(Properties initProperties) {
		super(initProperties);
	}

	public void onInit(HndUI handler) {
		super.onInit(handler);
		// Syncs the UI with the stored index once the base class has initialised.
		setState(state.getValue());
	}

	protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
		defs.addIODef(new EibVirtualDevice.IODef("in", "In", "In", 6, input, null));
		defs.addIODef(new EibVirtualDevice.IODef("out", "Out", "Out", 6, null, output));
		// The state and varStateN entries give one object as both consumer and producer; in and
		// out set only one side.
		defs.addIODef(new EibVirtualDevice.IODef("state", "State", "State", 7, state, state));
		defs.addIODef(new EibVirtualDevice.IODef("state0var", "State0Var", "State0Var", 1,
				varState0, varState0));
		defs.addIODef(new EibVirtualDevice.IODef("state1var", "State1Var", "State1Var", 1,
				varState1, varState1));
		defs.addIODef(new EibVirtualDevice.IODef("state2var", "State2Var", "State2Var", 1,
				varState2, varState2));
		defs.addIODef(new EibVirtualDevice.IODef("state3var", "State3Var", "State3Var", 1,
				varState3, varState3));
		defs.addIODef(new EibVirtualDevice.IODef("state4var", "State4Var", "State4Var", 1,
				varState4, varState4));
	}

	public String getDevTypeName() {
		return "Toggle5State";
	}

	public String getDevTypeShortName() {
		return "Toggle5S";
	}

	public void onClick(HndUI handler) {
		// Cycles through all five states, wrapping from 4 to 0; an index outside 0..4 falls
		// through and nothing happens.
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
			setState(4);
			output.set(varState4.getData());
			state.setValue(4);
			break;
		case 4:
			setState(0);
			output.set(varState0.getData());
			state.setValue(0);
			break;
		}
	}

	public void onClickUp(HndUI handler) {
		// Moves up one state and stops at 4, where no case matches.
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
			setState(4);
			output.set(varState4.getData());
			state.setValue(4);
			break;
		}
	}

	public void onClickDown(HndUI handler) {
		// Moves down one state and stops at 0, where no case matches.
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
		case 4:
			setState(3);
			output.set(varState3.getData());
			state.setValue(3);
			break;
		}
	}

	/**
	 * Long and ultra-long clicks are ignored.
	 */
	public void onLongClick(HndUI handler) {
	}

	public void onUltraLongClick(HndUI handler) {
	}

	/**
	 * Accepts only Hnd5State handlers before passing them to the base registration.
	 */
	public void addHndState(Hnd5State handler) {
		super.addHndState(handler);
	}

	public Class getComponentClass() {
		return But5State.class;
	}
}

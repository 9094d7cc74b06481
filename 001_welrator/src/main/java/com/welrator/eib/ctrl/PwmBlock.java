/*
 * Drives a Boolean output that toggles between true and false while pulsing, with on and off times
 * derived from a period and a duty percentage. A true trigger or control event 1 starts the cycle
 * in onTrigger. Each run of timerTask flips the output and reschedules itself with the delay from
 * getNextFireDelay. Changing interval or width while pulsing reschedules the same task, and event
 * 2 cancels it and ends pulsing. The output helper is built with dropEqualData false, so every
 * flip reaches consumers.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

/*
 * Class: PwmBlock
 * Overview:
 *	Virtual device, generates a PWM on/off output.
 */
public class PwmBlock extends AbstractDevice implements CtrlComponent {
	protected static final Logger log = Logger.getLogger(PwmBlock.class);
	
	/**
	 * Only true starts the cycle; false is stored but does not stop pulsing.
	 */
	protected VarBooleanHelper trigger = new VarBooleanHelper(this, false) {
		protected void onData(long hint, boolean data) {
			setValue(hint, data);
			if(data) {
				PwmBlock.this.onTrigger();
			}
		}
	};
	protected VarDoubleHelper interval = new VarDoubleHelper(this, 0.5, 86400.0, 20.0, true) {
		protected void onData(long hint, double data) {
			setValue(hint, data);
			PwmBlock.this.onInterval(data);
		}
	};
	protected VarDoubleHelper width = new VarDoubleHelper(this, 0.0, 100.0, 50.0, true) {
		protected void onData(long hint, double data) {
			setValue(hint, data);
			PwmBlock.this.onWidth(data);
		}
	};
	protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);
	
	private EibVirtualDevice.IODefs defs = null;
	protected EibVirtualDevice.IODefs getDefinitions() {
		if(defs != null)  return defs;
		
		defs = new EibVirtualDevice.IODefs(this);
		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"),
															   str("grp.receive.desc"));
		grpReceive.addIODef(def("pwm.trig",2,trigger, null));
		defs.addIOGroup(grpReceive);
		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"),
																str("grp.transmit.desc"));
		grpTransmit.addIODef(def("pwm.out",4,null,output));
		defs.addIOGroup(grpTransmit);
		EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"),
															   str("grp.params.desc"));
		// interval and width are passed as both the input and the producer of their entries.
		grpParams.addIODef(def("pwm.interval",7,interval,interval));
		grpParams.addIODef(def("pwm.width",7,width,width));
		defs.addIOGroup(grpParams);
		
		return defs;
	}
	
	public String getDevTypeName() { return str("pwm.name");  }
	
	/********************************* AbstractDevice redefined methods **************************/

	/*
	 * Method : AbstractDevice::onCtrl
	 * Handles some control events
	 */
	protected void onCtrl(int event, Object data) {
		switch(event) {
			case 1:
				onTrigger();
				break;
			case 2:
				// Stops the pending toggle; the output keeps its current value.
				timerTask.cancel();
				pulsing = false;
				break;
			default:
		}
	}

	public boolean onIdle() { return false; }

	
	/******************************** Business logic **************************/
	private long lastFireTime = -1;
	private boolean pulsing = false;
	
	private boolean getOutValue() {
		if(output.getData() != null)
			if(output.getData() instanceof Boolean) {
				if(((Boolean)output.getData()).booleanValue() == true) {
					return true;
				}
			}
		return false;
	}
	private void setOutValue(boolean outvalue) {
		if(outvalue == true) {
			output.set(Boolean.TRUE);
		} else { 
			output.set(Boolean.FALSE);
		}
	}
	/**
	 * Treating interval as seconds and width as percent, seconds × percent × 10 gives
	 * milliseconds. Interval 20 with width 50 gives 10000 ms on and 10000 ms off; width 25 gives
	 * 5000 on and 15000 off. Time already elapsed since lastFireTime is subtracted, and the result
	 * is raised to at least 250 ms.
	 */
	private long getNextFireDelay() {
		long now = System.currentTimeMillis();
		long delta;
		if(getOutValue() == true) {
			delta = (long)((interval.getValue() * width.getValue()) * 10.0);
		} else {
			delta = (long)((interval.getValue() * (100.0 - width.getValue())) * 10.0);
		}
		delta = lastFireTime + delta - now;
		if(delta < 250) delta = 250; 
		return delta;
	}
	
	
	protected EibTimerTask timerTask = new EibTimerTask() {
		public void run() {
			// lastFireTime is stamped before flipping, so the next delay counts from this toggle.
			PwmBlock.this.lastFireTime = System.currentTimeMillis();
			if(PwmBlock.this.getOutValue() == true) {
				PwmBlock.this.setOutValue(false);
			} else {
				PwmBlock.this.setOutValue(true);
			}
			EibTimer.getTimer().schedule(PwmBlock.this.timerTask, PwmBlock.this.getNextFireDelay());
		}
	};
	private void onTrigger() {
		if(!isProjectRunning())  return;
		
		lastFireTime = System.currentTimeMillis();
		pulsing = true;
		// An output already true is left on and first toggles after the on time; otherwise it is
		// switched on first.
		if(getOutValue() == true) {
			EibTimer.getTimer().schedule(timerTask,getNextFireDelay());
		} else {
			setOutValue(true);
			EibTimer.getTimer().schedule(timerTask, getNextFireDelay());
		}
	}
	
	/**
	 * While the cycle runs, a new interval or width reschedules the same task. The remaining time is recomputed from
	 * lastFireTime.
	 */
	private void onInterval(double interval) {
		if(!pulsing) return;
		if(!isProjectRunning()) return;
		//fire delta timer
		EibTimer.getTimer().schedule(timerTask, getNextFireDelay());
	}
	
	private void onWidth(double width) {
		if(!pulsing) return;
		if(!isProjectRunning()) return;					
		//fire delta timer
		EibTimer.getTimer().schedule(timerTask,getNextFireDelay());
	}
}

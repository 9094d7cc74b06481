/*
 * Connects one phone, shared by every Sip instance through a static field guarded by the Sip.class
 * lock, to this device's inputs and outputs. The dial, DTMF and command inputs forward to the
 * phone, and the PhoneListener callbacks publish call state on the producer outputs. Each button
 * callback raises a pulse, which onIdle clears later, and then dials or sends DTMF depending on
 * the phone state. Commands only take effect between sipStart and sipStop; outside that window the
 * phone is null and they are dropped.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.phone.PhoneIface;
import com.welrator.phone.PhoneListener;
import com.welrator.tp.comp.Logger;

public class Sip extends AbstractDevice implements CtrlComponent, PhoneListener {
	
	protected static final Logger log = Logger.getLogger(Sip.class);
	
	/**
	 * One phone for all Sip instances, read and written only under the Sip.class lock; null means
	 * not yet started or already stopped, and then every command below is silently dropped.
	 */
	private static PhoneIface linphone = null;
	
	/**
	 * Surrounding whitespace is trimmed and null or blank strings are ignored, so "  123 " dials
	 * "123" and "   " does nothing.
	 */
	protected VarStringHelper dial = new VarStringHelper(this) {
		@Override
		protected void onData(long hint, String data) {
			if (data != null && !data.trim().isEmpty()) {
				synchronized (Sip.class) {
					if (linphone != null)
						linphone.dial(data.trim());
				}
			}
		}
	};

	/**
	 * The same trim and blank rules as dial apply before the digits are sent.
	 */
	protected VarStringHelper dtmf = new VarStringHelper(this) {
		@Override
		protected void onData(long hint, String data) {
			if (data != null && !data.trim().isEmpty()) {
				synchronized (Sip.class) {
					if (linphone != null)
						linphone.sendDtmf(data.trim());
				}
			}
		}
	};

	/**
	 * Each of these four command inputs acts only on true; a false value does nothing.
	 */
	protected VarBooleanHelper terminate = new VarBooleanHelper(this, false) {
		@Override
		protected void onData(long hint, boolean data) {
			if (data) {
				synchronized (Sip.class) {
					if (linphone != null)
						linphone.terminate();
				}
			}
		}
	};

	protected VarBooleanHelper answer = new VarBooleanHelper(this, false) {
		@Override
		protected void onData(long hint, boolean data) {
			if (data) {
				synchronized (Sip.class) {
					if (linphone != null)
						linphone.answer();
				}
			}
		}
	};

	protected VarBooleanHelper show = new VarBooleanHelper(this, false) {
		@Override
		protected void onData(long hint, boolean data) {
			if (data) {
				synchronized (Sip.class) {
					if (linphone != null)
						linphone.showDialog();
				}
			}
		}
	};

	protected VarBooleanHelper hide = new VarBooleanHelper(this, false) {
		@Override
		protected void onData(long hint, boolean data) {
			if (data) {
				synchronized (Sip.class) {
					if (linphone != null)
						linphone.hideDialog();
				}
			}
		}
	};
	
	/**
	 * dialing, ringing and connected carry the remote party string, or "" when cleared; terminated
	 * carries a Boolean; onDtmf carries the received digits.
	 */
	protected ProducerHelper dialing = new ProducerHelper(VarDef.ANY, this, false);
	protected ProducerHelper ringing = new ProducerHelper(VarDef.ANY, this, false);
	protected ProducerHelper connected = new ProducerHelper(VarDef.ANY, this, false);
	protected ProducerHelper onDtmf = new ProducerHelper(VarDef.ANY, this, false);
	protected ProducerHelper terminated = new ProducerHelper(VarDef.ANY, this, false);

	/**
	 * Button pulses: the matching onButton handler sets one to TRUE on a press, and onIdle sets it
	 * back to FALSE.
	 */
	protected ProducerHelper but1 = new ProducerHelper(VarDef.ANY, this, false);
	protected ProducerHelper but2 = new ProducerHelper(VarDef.ANY, this, false);
	protected ProducerHelper but3 = new ProducerHelper(VarDef.ANY, this, false);
	protected ProducerHelper but4 = new ProducerHelper(VarDef.ANY, this, false);
	protected ProducerHelper but5 = new ProducerHelper(VarDef.ANY, this, false);
	
	/**
	 * Button names become phone button titles only when sipStart creates the phone; the dial and
	 * DTMF strings are read at each press, so changes to them apply without a restart.
	 */
	protected VarString but1Name = new VarString(this, "");
	protected VarString but2Name = new VarString(this, "");
	protected VarString but3Name = new VarString(this, "");
	protected VarString but4Name = new VarString(this, "");
	protected VarString but5Name = new VarString(this, "");

	protected VarString but1Dial = new VarString(this, "");
	protected VarString but2Dial = new VarString(this, "");
	protected VarString but3Dial = new VarString(this, "");
	protected VarString but4Dial = new VarString(this, "");
	protected VarString but5Dial = new VarString(this, "");

	protected VarString but1Dtmf = new VarString(this, "");
	protected VarString but2Dtmf = new VarString(this, "");
	protected VarString but3Dtmf = new VarString(this, "");
	protected VarString but4Dtmf = new VarString(this, "");
	protected VarString but5Dtmf = new VarString(this, "");

	/**
	 * These flags are read only in sipStart when the shared phone is created, and nothing in this
	 * class pushes later changes to a running phone.
	 */
	protected VarBoolean autoAnswer = new VarBoolean(this, false);
	protected VarBoolean showOnDial = new VarBoolean(this, true);
	protected VarBoolean showOnRing = new VarBoolean(this, true);
	protected VarBoolean showOnAnswer = new VarBoolean(this, true);
	protected VarBoolean hideOnTerminate = new VarBoolean(this, false);
	
	
	/**
	 * getDefinitions builds this lazily and returns the same object on every later call.
	 */
	private EibVirtualDevice.IODefs defs = null;
	
	@Override
	protected EibVirtualDevice.IODefs getDefinitions() {
		if (defs != null)
			return defs;
		defs = new EibVirtualDevice.IODefs(this);
		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
		grpReceive.addIODef(def("sip.dial", 2,	dial, null));
		grpReceive.addIODef(def("sip.dtmf", 2,	dtmf, null));
		grpReceive.addIODef(def("sip.terminate", 2, terminate, null));
		grpReceive.addIODef(def("sip.answer", 2, answer, null));
		grpReceive.addIODef(def("sip.show", 2, show, null));
		grpReceive.addIODef(def("sip.hide", 2, hide, null));
		defs.addIOGroup(grpReceive);

		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
		grpTransmit.addIODef(def("sip.dialing", 4, null, dialing));
		grpTransmit.addIODef(def("sip.ringing", 4, null, ringing));
		grpTransmit.addIODef(def("sip.connected", 4, null, connected));
		grpTransmit.addIODef(def("sip.ondtmf", 4, null, onDtmf));
		grpTransmit.addIODef(def("sip.terminated", 4, null, terminated));
		grpTransmit.addIODef(def("sip.but1", 4, null, but1));
		grpTransmit.addIODef(def("sip.but2", 4, null, but2));
		grpTransmit.addIODef(def("sip.but3", 4, null, but3));
		grpTransmit.addIODef(def("sip.but4", 4, null, but4));
		grpTransmit.addIODef(def("sip.but5", 4, null, but5));
		defs.addIOGroup(grpTransmit);

		// Each parameter entry passes the same variable as both its input and its output.
		EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
		grpParams.addIODef(def("sip.but1name", 1, but1Name, but1Name));
		grpParams.addIODef(def("sip.but1dial", 1, but1Dial, but1Dial));
		grpParams.addIODef(def("sip.but1dtmf", 1, but1Dtmf, but1Dtmf));

		grpParams.addIODef(def("sip.but2name", 1, but2Name, but2Name));
		grpParams.addIODef(def("sip.but2dial", 1, but2Dial, but2Dial));
		grpParams.addIODef(def("sip.but2dtmf", 1, but2Dtmf, but2Dtmf));

		grpParams.addIODef(def("sip.but3name", 1, but3Name, but3Name));
		grpParams.addIODef(def("sip.but3dial", 1, but3Dial, but3Dial));
		grpParams.addIODef(def("sip.but3dtmf", 1, but3Dtmf, but3Dtmf));

		grpParams.addIODef(def("sip.but4name", 1, but4Name, but4Name));
		grpParams.addIODef(def("sip.but4dial", 1, but4Dial, but4Dial));
		grpParams.addIODef(def("sip.but4dtmf", 1, but4Dtmf, but4Dtmf));

		grpParams.addIODef(def("sip.but5name", 1, but5Name, but5Name));
		grpParams.addIODef(def("sip.but5dial", 1, but5Dial, but5Dial));
		grpParams.addIODef(def("sip.but5dtmf", 1, but5Dtmf, but5Dtmf));

		grpParams.addIODef(def("sip.autoanswer", 1, autoAnswer, autoAnswer));
		grpParams.addIODef(def("sip.showondial", 1, showOnDial, showOnDial));
		grpParams.addIODef(def("sip.showonring", 1, showOnRing, showOnRing));
		grpParams.addIODef(def("sip.showonanswer", 1, showOnAnswer, showOnAnswer));
		grpParams.addIODef(def("sip.hideonterminate", 1, hideOnTerminate, hideOnTerminate));
		defs.addIOGroup(grpParams);

		return defs;
	}
	
	@Override
	public String getDevTypeName() {
		return str("sip.name");
	}

	/**
	 * Only the caller that finds no phone creates and configures it, calling stop() before
	 * applying the settings. So when several instances start, the first one's flags and button
	 * titles are the ones used. start() and addListener run for every caller, including one that
	 * reuses an existing phone.
	 */
	private void sipStart() {
		synchronized (Sip.class) {
			if (linphone == null) {
				linphone = PhoneIface.Factory.getInstance();
				linphone.stop();
				linphone.setAutoAnswer(autoAnswer.getValue());
				linphone.setShowOnDial(showOnDial.getValue());
				linphone.setShowOnRing(showOnRing.getValue());
				linphone.setShowOnConnect(showOnAnswer.getValue());
				linphone.setHideOnTerminate(hideOnTerminate.getValue());
				linphone.setButton1Title(but1Name.getValue());
				linphone.setButton2Title(but2Name.getValue());
				linphone.setButton3Title(but3Name.getValue());
				linphone.setButton4Title(but4Name.getValue());
				linphone.setButton5Title(but5Name.getValue());
			}
			linphone.start();
			// Under the same lock, so a concurrent stop cannot clear the phone in between.
			linphone.addListener(this);
		}
	}

	/**
	 * Detaches listeners, then stops and clears the shared phone; a repeated call finds null and
	 * does nothing. Because the phone is static, stopping it from one instance stops it for all of
	 * them.
	 */
	private void sipStop() {
		synchronized (Sip.class) {
			if (linphone != null) {
				linphone.removeListeners();
				linphone.stop();
				linphone = null;
			}
		}
	}

	@Override
	protected void onCtrl(int event, Object data) {
		switch (event) {
		case 1:
			sipStart();
			((Project) data).registerIdle(this);
			break;
		case 2:
			new Thread(new Runnable() {
				@Override
				public void run() {
					sipStop();
				}
			}, "Sip-Stopper").start();
			break;
		}
	}
	
	@Override
	public boolean onIdle() {
		if (but1.getData() == Boolean.TRUE)
			but1.set(Boolean.FALSE);
		if (but2.getData() == Boolean.TRUE)
			but2.set(Boolean.FALSE);
		if (but3.getData() == Boolean.TRUE)
			but3.set(Boolean.FALSE);
		if (but4.getData() == Boolean.TRUE)
			but4.set(Boolean.FALSE);
		if (but5.getData() == Boolean.TRUE)
			but5.set(Boolean.FALSE);
		return true;
	}

	@Override
	public void onRing(String remote) {
		ringing.set(remote);
	}

	@Override
	public void onDial(String remote) {
		dialing.set(remote);
	}

	@Override
	public void onConnect(String remote) {
		connected.set(remote);
		ringing.set("");
		dialing.set("");
		terminated.set(Boolean.FALSE);
	}
	
	@Override
	public void onDtmfReceived(String dtmf) {
		onDtmf.set(dtmf);
	}

	@Override
	public void onTerminate() {
		terminated.set(Boolean.TRUE);
		connected.set("");
		ringing.set("");
		dialing.set("");
	}

	@Override
	public void onButton1() {
		but1.set(Boolean.TRUE);
		synchronized (Sip.class) {
			if (linphone == null)
				return;
			switch (linphone.getState()) {
			case PhoneIface.STATE_IDLE:
				String dial = but1Dial.getValue();
				if (dial != null && !dial.trim().isEmpty()) {
					linphone.dial(dial.trim());
				}
				break;
			case PhoneIface.STATE_CONNECTED:
				String dtmf = but1Dtmf.getValue();
				if (dtmf != null && !dtmf.trim().isEmpty()) {
					linphone.sendDtmf(dtmf.trim());
				}
				break;
			}
		}
	}

	@Override
	public void onButton2() {
		but2.set(Boolean.TRUE);
		synchronized (Sip.class) {
			if (linphone == null)
				return;
			switch (linphone.getState()) {
			case PhoneIface.STATE_IDLE:
				String dial = but2Dial.getValue();
				if (dial != null && !dial.trim().isEmpty()) {
					linphone.dial(dial.trim());
				}
				break;
			case PhoneIface.STATE_CONNECTED:
				String dtmf = but2Dtmf.getValue();
				if (dtmf != null && !dtmf.trim().isEmpty()) {
					linphone.sendDtmf(dtmf.trim());
				}
				break;
			}
		}
	}

	@Override
	public void onButton3() {
		but3.set(Boolean.TRUE);
		synchronized (Sip.class) {
			if (linphone == null)
				return;
			switch (linphone.getState()) {
			case PhoneIface.STATE_IDLE:
				String dial = but3Dial.getValue();
				if (dial != null && !dial.trim().isEmpty()) {
					linphone.dial(dial.trim());
				}
				break;
			case PhoneIface.STATE_CONNECTED:
				String dtmf = but3Dtmf.getValue();
				if (dtmf != null && !dtmf.trim().isEmpty()) {
					linphone.sendDtmf(dtmf.trim());
				}
				break;
			}
		}
	}

	@Override
	public void onButton4() {
		but4.set(Boolean.TRUE);
		synchronized (Sip.class) {
			if (linphone == null)
				return;
			switch (linphone.getState()) {
			case PhoneIface.STATE_IDLE:
				String dial = but4Dial.getValue();
				if (dial != null && !dial.trim().isEmpty()) {
					linphone.dial(dial.trim());
				}
				break;
			case PhoneIface.STATE_CONNECTED:
				String dtmf = but4Dtmf.getValue();
				if (dtmf != null && !dtmf.trim().isEmpty()) {
					linphone.sendDtmf(dtmf.trim());
				}
				break;
			}
		}
	}

	@Override
	public void onButton5() {
		but5.set(Boolean.TRUE);
		synchronized (Sip.class) {
			if (linphone == null)
				return;
			switch (linphone.getState()) {
			case PhoneIface.STATE_IDLE:
				String dial = but5Dial.getValue();
				if (dial != null && !dial.trim().isEmpty()) {
					linphone.dial(dial.trim());
				}
				break;
			case PhoneIface.STATE_CONNECTED:
				String dtmf = but5Dtmf.getValue();
				if (dtmf != null && !dtmf.trim().isEmpty()) {
					linphone.sendDtmf(dtmf.trim());
				}
				break;
			}
		}
	}
}

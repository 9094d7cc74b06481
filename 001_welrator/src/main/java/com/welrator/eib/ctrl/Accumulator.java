/*
 * Integrates a numeric input over time. Each sample is clamped to InMin..InMax and scaled to 0..1,
 * and the previous scaled value times the seconds it was held is added to accum. The idle callback
 * turns accum and elapsed runtime into runtime, average and energy outputs at the polling
 * interval. When saving is enabled, accum and work time are persisted hourly and on stop. Event 1
 * resets the counters, restores them from storage and registers for idle calls; event 2 stops
 * polling and saves.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public class Accumulator extends AbstractDevice implements CtrlComponent {
	protected static final Logger log = Logger.getLogger(Accumulator.class);


	private class Input extends ConsumerHelper {
		Input(EibVirtualDevice _vdev) {
			super(_vdev);
		}

		public VarDef getInDef() {
			return VarDef.FLOAT;
		}

		/**
		 * Data that makeDouble cannot turn into a number is ignored. Example with InMin 0 and
		 * InMax 255: 300 clamps to 255 and becomes 1.0, and 51 becomes 0.2.
		 */
		protected void onData(long hint, Object data) {
			Double dblo = NativeTypeConverter.makeDouble(data);
			if (dblo != null) {
				double dbl = dblo.doubleValue();
				if (dbl < varInMin.getValue())
					dbl = varInMin.getValue();
				if (dbl > varInMax.getValue())
					dbl = varInMax.getValue();
				// normalize the clamped input to 0..1
				dbl = (dbl - varInMin.getValue()) / (varInMax.getValue() - varInMin.getValue());
				processInput(hint, dbl);
			}
		}
	}


	private class Reset extends VarBooleanHelper {
		Reset(EibVirtualDevice _vdev) {
			super(_vdev, false);
		}

		/**
		 * Only a true value acts. It zeroes the counters in memory and writes and flushes the
		 * zeroed values to storage, whether or not Save is enabled.
		 */
		protected void onData(long hint, boolean data) {
			if (data) {
				onReset();
				PersistentStorage pst = getProject();
				pst.storageSet(getId(), "accum", new Double(0.0));
				pst.storageSet(getId(), "prevWorkTime", new Long(0L));
				pst.storageFlush(10000L);
			}
		}
	}


	private Input input = new Input(this);
	private Reset reset = new Reset(this);
	private VarInteger runtimeSec = new VarInteger(this);
	private VarString runtimeStr = new VarString(this);
	private VarDouble inAverage = new VarDouble(this, 0.0);
	private VarDouble inEnergy = new VarDouble(this, 0.0);

	/**
	 * Polling choice index, default 2 (10 sec); onStart maps it to both the polling and the stats
	 * interval.
	 */
	private VarInteger varPolling = new VarInteger(
		this,
		new String[] { "Disabled", "5 sec", "10 sec", "30 sec", "1 min", "5 min", "10 min" },
		2);
	private VarDouble varInMin = new VarDouble(this, 0.0);
	private VarDouble varInMax = new VarDouble(this, 255.0);
	private VarDouble varOutMin = new VarDouble(this, 0.0);
	private VarDouble varOutMax = new VarDouble(this, 100.0);
	/**
	 * Energy published is the accumulated input-hours times this value.
	 */
	private VarDouble varLoadKWh = new VarDouble(this, 0.2); // 200 W/h ->
																// 200/1000 KW/h
	private VarBoolean varSave = new VarBoolean(this, true);

	/**
	 * Gates processInput and calcStats, so samples or idle calls outside start/stop change
	 * nothing.
	 */
	private boolean running = false;

	/**
	 * Index 0 ("Disabled") passes -1 to startPolling but still recalculates stats every 10 s. An
	 * out-of-range index keeps a 10 s interval and starts no polling. The counters are reset
	 * first, then replaced by any stored numeric accum and prevWorkTime, so runtime resumes as
	 * stored work time plus time since this start.
	 */
	public void onStart() {
		/*
		 * String[] disabled, "5 sec", "10 sec", "30 sec", "1 min", "5 min", "10
		 * min"
		 */
		switch (varPolling.getValue()) {
		case 0:
			poolingMs = 10000L;
			input.startPolling(-1L);
			break;
		case 1:
			poolingMs = 5000L;
			input.startPolling(5000L);
			break;
		case 2:
			poolingMs = 10000L;
			input.startPolling(10000L);
			break;
		case 3:
			poolingMs = 30000L;
			input.startPolling(30000L);
			break;
		case 4:
			poolingMs = 60000L;
			input.startPolling(60000L);
			break;
		case 5:
			poolingMs = 300000L;
			input.startPolling(300000L);
			break;
		case 6:
			poolingMs = 600000L;
			input.startPolling(600000L);
			break;
		default:
			poolingMs = 10000L;
			break;
		}
		running = true;

		onReset();

		// load stats from storage
		if (varSave.getValue()) {
			Object val;
			PersistentStorage pst = getProject();

			val = pst.storageGet(getId(), "accum");
			if (val instanceof Number)
				accum = ((Number) val).doubleValue();

			val = pst.storageGet(getId(), "prevWorkTime");
			if (val instanceof Number)
				prevWorkTime = ((Number) val).longValue();

			if (log.isDebugEnabled()) {
				log.debug("Start: Load from persistent storage: " + getId()
						+ ".accum=" + accum);
				log.debug("Start: Load from persistent storage: " + getId()
						+ ".prevWorkTime=" + prevWorkTime);
			}
		}
	}

	/**
	 * The saved accum includes the open interval since the last sample without folding it into
	 * accum itself. The saved work time is prevWorkTime plus the time since startTime.
	 */
	public void onStop() {
		running = false;
		input.stopPolling();

		// save stats to storage
		if (varSave.getValue()) {
			long now = System.currentTimeMillis();
			double curAccum = accum;
			if (prevDataTime > 0) {
				double deltaSecs = (now - prevDataTime) / 1000.0;
				curAccum += prevData * deltaSecs;
			}

			if (log.isDebugEnabled()) {
				log.debug("Stop: Save to persistent storage: " + getId()
						+ ".accum=" + curAccum);
				log.debug("Stop: Save to persistent storage: "
						+ getId()
						+ ".prevWorkTime="
						+ String.valueOf(startTime > 0 ? prevWorkTime
								+ (now - startTime) : prevWorkTime));
			}

			PersistentStorage pst = getProject();
			pst.storageSet(getId(), "accum", new Double(curAccum));
			if (startTime > 0)
				pst
						.storageSet(getId(), "prevWorkTime", new Long(prevWorkTime
								+ (now - startTime)));
			else
				pst.storageSet(getId(), "prevWorkTime", new Long(prevWorkTime));
		}
	}

	/**
	 * Runtime counts from this call; prevDataTime -1 marks that no sample has been seen yet.
	 */
	public void onReset() {
		prevWorkTime = 0;
		startTime = System.currentTimeMillis();

		accum = 0.0;
		prevData = 0.0;
		prevDataTime = -1;
	}

	/**
	 * Minimum milliseconds between calcStats runs in onIdle, set by onStart.
	 */
	private long poolingMs = -1;

	private long prevWorkTime = 0;
	private long startTime = -1;

	/**
	 * accum sums scaled value times seconds; prevData and prevDataTime hold the last sample, which
	 * is still being integrated.
	 */
	private double accum = 0.0;
	private double prevData = 0.0;
	private long prevDataTime = -1;

	/**
	 * The first sample only opens the interval. Each later sample adds the previous value over the
	 * elapsed time: 0.5 held for 10 s adds 5.0, then the new value becomes the held one.
	 */
	private void processInput(long hint, double in) {
		if (!running)
			return;

		long now = System.currentTimeMillis();
		if (prevDataTime < 0) {
			prevData = in;
			prevDataTime = now;
			return;
		}

		double deltaSecs = (now - prevDataTime) / 1000.0;
		accum += prevData * deltaSecs;
		prevData = in;
		prevDataTime = now;
	}

	/**
	 * Runtime 3725 s gives "1h 2m 5s". Average is accum over runtime seconds, truncated to three
	 * decimals. Energy is accum in hours times Load, so a full-scale input held for two hours with
	 * Load 0.2 gives 7200 / 3600 * 0.2 = 0.4.
	 */
	private void calcStats() {
		if (!running)
			return;

		long now = System.currentTimeMillis();
		double curAccum = accum;
		if (prevDataTime > 0) {
			double deltaSecs = (now - prevDataTime) / 1000.0;
			curAccum += prevData * deltaSecs;
		}

		double totalSecs = (now - startTime + prevWorkTime) / 1000.0;

		StringBuilder rt = new StringBuilder();
		rt.append(Integer.toString(((int) totalSecs) / 3600));
		rt.append("h ");
		rt.append(Integer.toString(((int) totalSecs % 3600) / 60));
		rt.append("m ");
		rt.append(Integer.toString(((int) totalSecs % 60)));
		rt.append("s");

		runtimeSec.setValue(now, (int) totalSecs);
		runtimeStr.setValue(now, rt.toString());
		inAverage
				.setValue(now, (long) ((curAccum / totalSecs * 1000.0)) / 1000.0);
		inEnergy
				.setValue(now, (long) ((curAccum / 3600.0 * varLoadKWh.getValue() * 1000.0)) / 1000.0);
	}


	/**
	 * Each parameter var is registered as both consumer and producer of its def.
	 */
	private class Definitions extends IODefs {
		Definitions(EibVirtualDevice _vdevice) {
			super(_vdevice);

			// RECEIVE
			IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));

			grpReceive.addIODef(new IODef("in", "Input", "In", 6, input, null));
			grpReceive.addIODef(new IODef("reset", "Reset", "Rst", 6, reset, null));
			addIOGroup(grpReceive);

			// TRANSMIT
			IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));

			grpTransmit.addIODef(new IODef("runtimesec", "RuntimeSec", "RuntimeSec", 6, null, runtimeSec));
			grpTransmit.addIODef(new IODef("runtimestr", "RuntimeStr", "RuntimeStr", 6, null, runtimeStr));
			grpTransmit.addIODef(new IODef("average", "Average%", "Average", 6, null, inAverage));
			grpTransmit.addIODef(new IODef("energy", "Energy(KWh)", "Energy", 6, null, inEnergy));
			addIOGroup(grpTransmit);

			// PARAMS
			IOGroup grpParams = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
			grpParams.addIODef(new IODef("polling", "Polling", "Polling", 1,
					varPolling, varPolling));

			grpParams.addIODef(new IODef("load", "Load(KWh)", "Load", 1, varLoadKWh,
					varLoadKWh));
			grpParams.addIODef(new IODef("inmin", "InMin", "InMin", 1, varInMin,
					varInMin));
			grpParams.addIODef(new IODef("inmax", "InMax", "InMax", 1, varInMax,
					varInMax));
			grpParams.addIODef(new IODef("save", "Save", "Save", 1, varSave,
					varSave));
			addIOGroup(grpParams);
		}
	}

	private Definitions defs = new Definitions(this);

	protected IODefs getDefinitions() {
		return defs;
	}

	public String getDevTypeName() {
		return "Accumulator";
	}

	/**
	 * prevCalcTime -1 makes the first onIdle compute stats at once, and prevSaveTime -1 defers the
	 * first periodic save.
	 */
	long prevCalcTime = -1L;
	long prevSaveTime = -1L;

	/**
	 * The data of event 1 must be the Project to register with; other event codes are ignored.
	 */
	protected void onCtrl(int event, Object data) {
		switch (event) {
		case 1:
			onStart();
			((Project) data).registerIdle(this);
			break;
		case 2:
			onStop();
			break;
		}

	}

	/**
	 * Returns true on every call. The first call with Save enabled only records the time, so the
	 * first periodic save comes more than an hour later. Each save writes accum including the open
	 * interval and the running work time, then flushes.
	 */
	public boolean onIdle() {
		long now = System.currentTimeMillis();
		long delta = now - prevCalcTime;
		if (delta > poolingMs) {
			prevCalcTime = now;
			calcStats();
		}

		// save stats to storage periodically
		if (varSave.getValue()) {
			if (prevSaveTime > 0) {
				delta = now - prevSaveTime;
				if (delta > 60 * 60 * 1000) { // each hour
					double curAccum = accum;
					if (prevDataTime > 0) {
						double deltaSecs = (now - prevDataTime) / 1000.0;
						curAccum += prevData * deltaSecs;
					}

					if (log.isDebugEnabled()) {
						log.debug("Idle: Save to persistent storage: "
								+ getId() + ".accum=" + curAccum);
						log
								.debug("Idle: Save to persistent storage: "
										+ getId()
										+ ".prevWorkTime="
										+ String
												.valueOf(startTime > 0 ? prevWorkTime
														+ (now - startTime)
														: prevWorkTime));
					}

					PersistentStorage pst = getProject();
					pst.storageSet(getId(), "accum", new Double(curAccum));
					if (startTime > 0)
						pst.storageSet(getId(), "prevWorkTime", new Long(prevWorkTime
								+ (now - startTime)));
					else
						pst.storageSet(getId(), "prevWorkTime", new Long(prevWorkTime));

					pst.storageFlush(10000L);

					prevSaveTime = now;
				}
			} else {
				// first save happens an hour from now
				prevSaveTime = now;
			}
		}

		return true;
	}
}

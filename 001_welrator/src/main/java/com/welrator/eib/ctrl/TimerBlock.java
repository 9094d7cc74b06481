/*
 * Delays or repeats a configurable output value on a timer. A true on the trigger input restarts a
 * countdown of interval seconds. When the shared timerTask runs, it sends valOutput on output and,
 * while cyclic and enable are both true, schedules itself again. Disabling keeps the unexpired
 * part of the countdown in remainingMillis so that re-enabling can resume it. lastFireTime anchors
 * the delays computed by getNextFireDelay, and paths that reschedule a possibly pending task
 * cancel it first or check its state.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

public class TimerBlock extends AbstractDevice implements CtrlComponent {

    protected static final Logger log = Logger.getLogger(TimerBlock.class);

    /**
     * A false only records the value; a true restarts the countdown through onTrigger.
     */
    protected VarBooleanHelper trigger = new VarBooleanHelper(this, false){
        protected void onData(long hint, boolean data) {
            setValue(hint,data);
            if(data) {
                onTrigger();
            }
        }
    };

    /**
     * Interval in seconds, with range 0.5 .. 604800 (seven days) and a start value of 20; a new
     * value retimes a pending run in onInterval.
     */
    protected VarDoubleHelper interval = new VarDoubleHelper(this, .5, 60*60*24*7, 20, true){
        protected void onData(long hint, double data) {
            setValue(hint,data);
            onInterval(data);
        }
    };

    protected VarBooleanHelper enable = new VarBooleanHelper(this,true){
        protected void onData(long hint, boolean data) {
            setValue(hint,data);
            onEnable(data);
        }
    };

    protected VarBooleanHelper cyclic = new VarBooleanHelper(this,false){
        protected void onData(long hint, boolean data) {
            setValue(hint, data);
            onCyclic(data);
        }
    };

    protected ProducerHelper output = new ProducerHelper(VarDef.ANY,this, false);

    /**
     * Value sent on output each time the timer fires; Boolean.FALSE until configured.
     */
    protected VarObject valOutput = new VarObject(this,Boolean.FALSE);

    private EibVirtualDevice.IODefs defs = null;
    /**
     * Built once and cached in defs, so later calls return the same object.
     */
    protected EibVirtualDevice.IODefs getDefinitions() {
        if(defs != null) return defs;

        defs = new EibVirtualDevice.IODefs(this);
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        grpReceive.addIODef(def("timer.trig", 2, trigger, null));

        defs.addIOGroup(grpReceive);

        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("timer.out", 4, null, output));
        defs.addIOGroup(grpTransmit);


        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
        grpParams.addIODef(def("timer.interval", 7, interval, interval));
        grpParams.addIODef(def("timer.enable", 7, enable, enable));
        grpParams.addIODef(def("timer.cyclic", 7, cyclic, cyclic));
        grpParams.addIODef(def("timer.valout", 1, valOutput, valOutput));

        defs.addIOGroup(grpParams);

        return defs;
    }

    public String getDevTypeName() {
        return str("timer.name");
    }

    /**
     * Event 2 cancels any pending run and both events clear lastFireTime. On event 1 a cyclic
     * timer starts at once through onTrigger, which still does nothing unless the project is
     * running and enable is true.
     */
    protected void onCtrl(int event, Object data) {
        switch(event) {
            case 2:
                timerTask.cancel();     // just in case the timer task is still running
                lastFireTime = -1L;
                break;
            case 1:
                lastFireTime = -1L;
                if(cyclic.getValue()) { onTrigger(); }
                break;
        }

    }

    public boolean onIdle() {
        return false;
    }

    private long lastFireTime = -1L;
    /**
     * Milliseconds until the next run: lastFireTime plus the interval, minus now, never below 250.
     * Example: interval 20 and a last fire 5000 ms ago give 15000; with lastFireTime still -1 the
     * sum lies far in the past and the result is 250.
     */
    public long getNextFireDelay() {
        long now = System.currentTimeMillis();
        long delta = (long)(interval.getValue() * 1000.0);
        delta = lastFireTime + delta - now;
        if(delta < 250) { delta = 250; }
        return delta;
    }

    private long remainingMillis = -1L;

    /**
     * Stamps the fire time before rescheduling, so the next getNextFireDelay yields about a full
     * interval (interval 20 gives roughly 20000 ms).
     */
    protected EibTimerTask timerTask = new EibTimerTask() {
        public void run() {
            lastFireTime = System.currentTimeMillis();
            remainingMillis = -1L;
            output.set(valOutput.getData());
            if(cyclic.getValue() && enable.getValue()) {
                EibTimer.getTimer().schedule(timerTask, getNextFireDelay());
            }
        }
    };

    /**
     * Retriggering cancels the pending run and restarts the full interval from now, so repeated
     * triggers keep pushing the output back.
     */
    private void onTrigger() {
        if(!isProjectRunning()) return;

        if(enable.getValue()) {
            timerTask.cancel();
            lastFireTime = System.currentTimeMillis();
            EibTimer.getTimer().schedule(timerTask,getNextFireDelay());
        }
    }

    private void onInterval(double interval) {
        // Only a task in state 1 is rescheduled. The new delay still counts from lastFireTime, so
        // a new interval shorter than the time already elapsed fires after 250 ms (last fire 15 s
        // ago, new interval 10 s).
        if(timerTask.state == 1 && isProjectRunning()) {
            timerTask.cancel();
            EibTimer.getTimer().schedule(timerTask,getNextFireDelay());
        }
    }

    private void onEnable(boolean enable) {
        if(!isProjectRunning()) {
          return;
        }
        // Nothing is scheduled when the task is already in state 1. A saved remainder resumes
        // first (at least 250 ms) and is consumed; otherwise only a cyclic timer restarts, timed
        // from lastFireTime.
        if(enable) {
            if(timerTask.state != 1) {
                if(remainingMillis > 0) {
                    EibTimer.getTimer().schedule(timerTask,remainingMillis<250L?250L:remainingMillis);
                    remainingMillis = -1L;
                } else {
                    if(cyclic.getValue()) {
                        EibTimer.getTimer().schedule(timerTask, getNextFireDelay());
                    }
                }
            }
        } else {
            // Read deltaExecutionTime before cancel, so that a later enable can resume from the
            // saved value.
            remainingMillis = timerTask.deltaExecutionTime();
            timerTask.cancel();
        }
    }

    /**
     * Changing cyclic schedules nothing; the flag is read when the task next runs, on event 1 and
     * on re-enable.
     */
    private void onCyclic(boolean cyclic) {
        if(!isProjectRunning()) {
          return;
        }
    }

}

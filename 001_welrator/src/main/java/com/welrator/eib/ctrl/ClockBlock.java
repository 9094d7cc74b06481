/*
 * Publishes the current local time and date, both as combined time and date values and split into
 * integer fields. One timer task runs the first time 10 seconds after onCtrl event 1. At the end
 * of each run it schedules itself again after the interval parameter, given in seconds, and event
 * 2 cancels it. Unlike the other blocks it builds its IODefs itself in getDefinitions and caches
 * them in a field.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.EibDataDate;
import com.welrator.eibbus.data.EibDataTime;
import com.welrator.tp.comp.Logger;

import java.util.Calendar;

public class ClockBlock extends AbstractDevice implements CtrlComponent {

    protected static final Logger log = Logger.getLogger(ClockBlock.class);
	
    //--------------------------------------------------------------------------
    //  outputs
    //--------------------------------------------------------------------------
    protected VarDouble interval = new VarDouble(this, 10, 720, 30, true); // 10 s to 12 min

    protected ProducerHelper	outTime = new ProducerHelper(VarDef.TIME, this, false);
    protected ProducerHelper	outDate = new ProducerHelper(VarDef.DATE, this, false);
    
    protected VarInteger	    outYear = new VarInteger(this, false);
    protected VarInteger	    outMonth = new VarInteger(this, false);
    protected VarInteger	    outDay = new VarInteger(this, false);
    protected VarInteger	    outDayOfWeek = new VarInteger(this, false);

    protected VarInteger	    outHour = new VarInteger(this, false);
    protected VarInteger	    outMinute = new VarInteger(this, false);
    protected VarInteger	    outSecond = new VarInteger(this, false);

    private IODefs defs = null;

    //--------------------------------------------------------------------------
    //  IODef handling
    //--------------------------------------------------------------------------
    protected IODefs getDefinitions() {
        // The definitions are built on the first call only, and later calls return the same
        // object.
        if(defs != null)
            return defs;

        defs = new IODefs(this);

        IOGroup grpTransmit = new IOGroup(
            str("grp.transmit.name"), 
            str("grp.transmit.desc")
        );
        grpTransmit.addIODef(def("clock.time", 4, null, outTime));
        grpTransmit.addIODef(def("clock.date", 4, null, outDate));
        grpTransmit.addIODef(def("clock.year", 4, null, outYear));
        grpTransmit.addIODef(def("clock.month", 4, null, outMonth));
        grpTransmit.addIODef(def("clock.day", 4, null, outDay));
        grpTransmit.addIODef(def("clock.dayOfWeek", 4, null, outDayOfWeek));
        grpTransmit.addIODef(def("clock.hour", 4, null, outHour));
        grpTransmit.addIODef(def("clock.minute", 4, null, outMinute));
        grpTransmit.addIODef(def("clock.second", 4, null, outSecond));
        defs.addIOGroup(grpTransmit);

        IOGroup grpParams = new IOGroup(
            str("grp.params.name"), 
            str("grp.params.desc")
        );
        grpParams.addIODef(def("clock.interval", 1, interval, interval));
        defs.addIOGroup(grpParams);

        return defs;
    }

    public String getDevTypeName() {
        return str("clock.name");
    }

    protected void onCtrl(int event, Object data) {
        switch (event) {
            case 1: {
                // Any pending run is cancelled before the first run is scheduled 10 seconds out.
                timerTask.cancel();
                EibTimer.getTimer().schedule(timerTask, 10000L); // 10 seconds
                break;
            }
            case 2: {
                timerTask.cancel();
                break;
            }
        }
    }

    //--------------------------------------------------------------------------
    //  Clock timer task
    //--------------------------------------------------------------------------
    protected EibTimerTask timerTask = new EibTimerTask() {
        public void run() {
            // One Calendar snapshot feeds every output, so all fields in a run describe the same
            // instant, in the default time zone.
            Calendar now = Calendar.getInstance();
            outTime.set(new EibDataTime(now));
            outDate.set(new EibDataDate(now));
            outYear.set(now.get(Calendar.YEAR));
            // Calendar months start at 0, so January is sent as 1 and December as 12.
            outMonth.set(now.get(Calendar.MONTH) + 1);
            outDay.set(now.get(Calendar.DAY_OF_MONTH));
            int dow = 0;
            // Converts Calendar's numbering, in which Sunday is 1, to Monday = 1 through Sunday =
            // 7; a Sunday is therefore sent as 7.
            switch(now.get(Calendar.DAY_OF_WEEK)) {
    			case Calendar.MONDAY: dow = 1; break;
    			case Calendar.TUESDAY: dow = 2; break;
    			case Calendar.WEDNESDAY: dow = 3; break;
    			case Calendar.THURSDAY: dow = 4; break;
    			case Calendar.FRIDAY: dow = 5; break;
    			case Calendar.SATURDAY: dow = 6; break;
    			case Calendar.SUNDAY: dow = 7; break;
            }
            outDayOfWeek.set(dow);
            // HOUR_OF_DAY gives a 24-hour value from 0 to 23.
            outHour.set(now.get(Calendar.HOUR_OF_DAY));
            outMinute.set(now.get(Calendar.MINUTE));
            outSecond.set(now.get(Calendar.SECOND));
            // Each run schedules the next single run, so the clock keeps going only while runs
            // complete. The value is multiplied before the cast, so 30 becomes 30000 ms and 10.5
            // becomes 10500 ms.
            EibTimer.getTimer().schedule(timerTask, (long)(interval.getValue() * 1000));
        }
    };
}

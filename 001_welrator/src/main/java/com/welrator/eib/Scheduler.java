/*
 * Runs a background daemon thread that fires each load's schedules on the current day, and
 * provides two shell commands that list and edit schedules. start() creates the Worker, which
 * loads every schedule through iface, keeps only the firings that fall on today in a time-ordered
 * set, and sends each due value back through iface. Changes made while it runs arrive through
 * onScheduleMod/onScheduleDel, which queue the schedule under mutex and wake the worker; the
 * worker applies the queues before each firing pass. The worker reloads everything when the
 * location or time zone changes, when the clock jumps, and at midnight. The shell commands use
 * their own static sunrise/sunset cache rather than the worker's fields.
 */
package com.welrator.eib;

import com.welrator.console.Command;
import com.welrator.console.JsonShell;
import com.welrator.console.ParamDef;
import com.welrator.console.Shell;
import com.welrator.tp.comp.Logger;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.TreeSet;

public class Scheduler {
    
    
    protected static final Logger log = Logger.getLogger(Scheduler.class);

    /**
     * Source of load defs, schedules, coordinates and time zone, and the target that receives each
     * fired value through sendScheduledLoad.
     */
    protected SchedulerIface iface;

    public Scheduler( SchedulerIface fxd ) {
        iface = fxd;
    }    
    
    /**
     * Guards worker, modSchedules and delSchedules. It is also the object the worker waits on, so
     * any notifyAll on it ends the worker's sleep early.
     */
    protected final Object mutex = new Object();
    
    /**
     * Non-null from start() until the worker thread itself clears it on exit; stop() only
     * interrupts, so this stays set until the loop has actually ended.
     */
    protected Thread worker = null;
    
    /**
     * Still true for a short time after stop(), until the worker thread reaches its exit block and
     * clears worker.
     */
    public boolean isRunning() {
        boolean res = false;
        synchronized( mutex ) {
            res = worker != null;
        }
        return res;
    }
    
    /**
     * Does nothing while a worker exists, including one that has been told to stop but has not
     * exited yet. The thread is a daemon, so it does not keep the JVM alive on its own.
     */
    public void start() {
        synchronized( mutex ) {
            if( worker != null ) return;
            worker = new Thread( new Worker(), "Schdlr" );
            worker.setDaemon(true);
            worker.start();
        }
    }
    
    /**
     * Interrupts the thread and wakes it from mutex.wait. It returns at once without waiting for
     * the worker to finish.
     */
    public void stop() {
        synchronized( mutex ) {
            if( worker == null ) return;
            worker.interrupt();
            mutex.notifyAll();
        } 
    }
    
    /**
     * The reference is copied under the lock, but join happens outside it. The worker must take
     * mutex in its exit block to clear worker, so joining while holding mutex would block both
     * threads forever.
     */
    public void stopAndWait() throws InterruptedException {
        Thread thread = null;
        synchronized( mutex ) {
            if( worker == null ) return;
            thread = worker;
            thread.interrupt();
            mutex.notifyAll();
        } 
        thread.join();
    }
    
    /**
     * Wakes the worker early, the same way a queued change does.
     */
    private void wakeup() {
        synchronized( mutex ) {
            mutex.notifyAll();
        }
    }
    
    /**
     * mutex.wait releases the lock while waiting, so onScheduleMod/onScheduleDel can take it and
     * notify. An interrupt from stop() ends the wait with InterruptedException.
     */
    private void sleep( long delay ) throws InterruptedException {
        synchronized( mutex ) {
            mutex.wait( delay );
        }
    }
    
    /**
     * Pending changes handed from other threads to the worker, read only under mutex. updateEvents
     * drains both queues on the worker thread.
     */
    private LinkedList<Schedule> modSchedules = new LinkedList<>();
    private LinkedList<Schedule> delSchedules = new LinkedList<>();
    
    /**
     * Ignored when no worker is running, because a starting worker reads every schedule from iface
     * in reloadEvents anyway. A schedule that is already queued is not added twice; the contains
     * check uses Schedule.equals.
     */
    public void onScheduleMod( Schedule s ) {
        synchronized(mutex) {
            if( worker == null )  return;
            if( modSchedules.contains(s) ) {
                return;
            }
            modSchedules.add( s );
            mutex.notifyAll();
        }
    }
    
    /**
     * A pending mod for the same schedule is dropped first. A delete issued after a change
     * therefore cancels that change instead of being followed by a re-add.
     */
    public void onScheduleDel( Schedule s ) {
        synchronized(mutex) {
            if( worker == null )  return;
            modSchedules.remove(s);
            if( delSchedules.contains(s) ) {
                return;
            }
            delSchedules.add( s );
            mutex.notifyAll();
        }
    }
    
    /**
     * Worker-side location state: the time of the last accepted change, the sunrise/sunset
     * calculator built from it, and the time zone used for all of the worker's calendars.
     */
    protected long updateTime = 0;
    protected TimeAbs.CalcSunsetSunrise sssr = null;
    protected TimeZone  tz = null;
    
    /**
     * Returns true only when the calculator was rebuilt, which run() treats as a signal to reload
     * every event. Lookups are throttled to one per 10 s after the last rebuild. updateTime only
     * moves when something changed, so once 10 s have passed every later call queries iface again.
     * The first call always returns true because sssr starts null, and this is what gives tz its
     * first value.
     */
    private boolean updateLocaleParams() {
        long now = System.currentTimeMillis();
        // Uses abs so that a clock set backwards also counts as the interval having elapsed.
        if( Math.abs(now-updateTime) > 10000 ) {
            TimeZone newTz = iface.getControllerCurrentTimeZone();
            Double newLat = iface.getLatitude();
            Double newLon = iface.getLongitude();
            // If either coordinate is missing, both fall back to the fixed pair below, so the
            // calculator always has a position.
            if( newLat == null || newLon == null) {
                newLat = 42.7;//() sofia
                newLon = 23.3;
            }
            boolean update = false;
            if( sssr == null ) {
                update = true;
            } else {
                // Compares the coordinate values, not boxed Double references.
                if( !newLat.equals(sssr.latitude) ) update = true;
                if( !newLon.equals(sssr.longitude) ) update = true;
                if( !newTz.equals(sssr.tz) ) update = true;
            }
            // Nothing differs, so tz, sssr and updateTime stay as they are.
            if( update == false ) return false;
            tz = newTz;
            sssr = new TimeAbs.CalcSunsetSunrise( newLat, newLon, newTz);
            updateTime = now;
            return true;
        }
        return false;
    }

    /**
     * One pending firing for today. It holds a clone of the schedule, its computed fire time, and
     * whether a higher-priority schedule of the same load overrides it.
     */
    private static class Event {
        Schedule schedule;
        TimeAbs fireTime;
        boolean overwrited = false;
    }
    
    /**
     * Orders events by fire time, then load def id, then type, then index. It returns 0 only when
     * all of these are equal, so two schedules firing at the same moment are both kept in the
     * TreeSet.
     */
    private static class EventComparator implements Comparator<Event> {

        @Override
        public int compare( Event o1, Event o2 ) {
            // Identity shortcut. It also lets TreeSet.remove find an event whose fields have not
            // changed since it was inserted.
            if( o1 == o2 ) return 0;
            int res;
            res = o1.fireTime.compareTo(o2.fireTime);
            if(res != 0) return res;
            // Among events at the same instant, this sorts them per load, so a load's firings are
            // sent together in a fixed order.
            res = o1.schedule.getLoadDefId().compareTo(o2.schedule.getLoadDefId());
            if(res != 0 ) return res;
            // Just to keep predictable
            if(  o1.schedule.getType() > o2.schedule.getType() ) {
                return 1;
            } else if(  o1.schedule.getType() < o2.schedule.getType() ) {
                return -1;
            }
            if(  o1.schedule.getIndex() > o2.schedule.getIndex() ) {
                return 1;
            } else if(  o1.schedule.getIndex() < o2.schedule.getIndex() ) {
                return -1;
            }
            return 0;
        }
    }
    
    /**
     * Owns the day's event set and runs the main loop. events and eventsMap are touched only on
     * this thread; updateEvents holds mutex just while it reads the shared queues.
     */
    private class Worker implements Runnable {
        
        /**
         * Sorted by EventComparator, so pollFirst always yields the earliest firing. An event's
         * fireTime must not change while it is in this set, or the set can no longer find it.
         */
        TreeSet<Event> events = new TreeSet<>(new EventComparator());
        /**
         * One Event per schedule key, holding only schedules whose next firing falls on today;
         * addEvent drops the others. This is what fixPriorities looks slots up in.
         */
        HashMap<String, Event> eventsMap = new HashMap<>();
        /**
         * Midnight of the current day in tz. It is the base for getNextFireTime and the cut-off
         * for which events are kept.
         */
        TimeAbs today = null;

        /**
         * Marks the events of one load def that are overwritten by higher priority schedules
         * @param loadDefId 
         */
        private void fixPriorities( ObjId loadDefId ) {
            // Only events already in eventsMap count, that is, schedules firing today. Each type
            // has 16 index slots, matching the 0..15 index range the schedule command accepts.
            Event event = null;
            boolean foundHighPrioEvent = false;
            // Stops at the first enabled DATE event. DATE events are never marked as overridden
            // themselves.
            for( int i=0; i<16; i++) {
                event = eventsMap.get( Schedule.genKey(loadDefId,Schedule.TYPE_DATE,i) );
                if( event == null ) continue;
                if( event.schedule.isEnabled() == false ) continue;
                foundHighPrioEvent = true;
                break;
            }
            // A weekly or daily event is overridden when an enabled DATE event exists. Example: an
            // enabled DATE at slot 3 plus WEEKLY slot 0 and DAILY slot 1 marks both the weekly and
            // the daily event overwrited. If that DATE is disabled, only the daily event is
            // marked, and only because an enabled weekly exists.
            boolean foundMidPrioEvent = foundHighPrioEvent;
            for( int i=0; i<16; i++) {
                event = eventsMap.get( Schedule.genKey(loadDefId,Schedule.TYPE_WEEKLY,i) );
                if( event == null ) continue;
                // Set before the enabled check, so a disabled weekly event also gets its flag
                // refreshed, but it does not suppress the daily ones.
                event.overwrited = foundHighPrioEvent;
                if( event.schedule.isEnabled() == false ) continue;
                foundMidPrioEvent = true;
            }
            // Daily events only ever receive a flag; they never override anything.
            for( int i=0; i<16; i++) {
                event = eventsMap.get( Schedule.genKey(loadDefId,Schedule.TYPE_DAYLY,i) );
                if( event == null ) continue;
                event.overwrited = foundMidPrioEvent;
            }
        }
        
        /**
         * Creates or recomputes the Event for s. checkPriorities is false only during a bulk
         * reload, where fixPriorities runs once per load afterwards instead of once per schedule.
         */
        private void addEvent( Schedule s, boolean checkPriorities ) {
            Event event = eventsMap.get( s.getKey() );
            if( event == null ) {
                event = new Event();
                eventsMap.put( s.getKey(), event );
            } else {
                // An existing event must leave the TreeSet before fireTime is overwritten below;
                // otherwise its position would no longer match its key.
                events.remove( event );
            }
            // Computed from midnight, not from the current time. Firings earlier today are
            // therefore still included here, and fireEvents later skips them as past.
            event.fireTime = s.getNextFireTime( today, sssr );
            // A schedule with no firing today is dropped from the map. Its priorities are still
            // refreshed, because its absence may lift an override on other events of the same
            // load.
            if( event.fireTime == null || today.isSameDay(event.fireTime) == false ) {
                eventsMap.remove( s.getKey() );
                if( checkPriorities ) {
                    fixPriorities( s.getLoadDefId() );
                }
                return;
            }
            // A clone is kept, so later edits to the caller's Schedule object reach the worker
            // only through another onScheduleMod.
            event.schedule = (Schedule)s.clone();
            events.add(event);
            if( checkPriorities ) {
                fixPriorities( s.getLoadDefId() );
            }
        }
        
        /**
         * Does nothing for a schedule that has no event today.
         */
        private void delEvent( Schedule s ) {
            Event event = eventsMap.remove( s.getKey() );
            if( event == null ) return;
            events.remove( event );
            // Removing a daily event cannot change any other event's flag, so the priority pass is
            // skipped for that type only.
            if( s.getType() != Schedule.TYPE_DAYLY ) {
                fixPriorities( s.getLoadDefId() );
            }
        }
        
        /**
         * Rebuilds today's events from iface from scratch, then applies whatever changes are still
         * queued. Any events not yet fired are discarded and recomputed against the current today
         * and sssr.
         */
        private void reloadEvents() {
            long start = System.currentTimeMillis();
            int count = 0;
            events.clear();
            eventsMap.clear();
            LoadDefIface[] lda;
            lda = iface.getLoadDefsArray();
            if( lda != null ) {
                // Walks the arrays from the end. The order does not affect the result, because
                // EventComparator fully orders the set.
                for( int i=lda.length-1; i>=0; i-- ) {
                    Schedule[] sa = iface.getSchedules(lda[i].getId());
                    int addedSchedules = 0; 
                    if( sa != null ) {
                        for( int j=sa.length-1; j>=0; j-- ) {
                            // Attaches the load def to each schedule before its fire time is
                            // computed.
                            sa[j].setLoadDef(lda[i]);
                            addEvent( sa[j], false );
                            count++;
                            addedSchedules++;
                        }
                        // A load with a single schedule has nothing that could override it, and
                        // new events start with overwrited false.
                        if( addedSchedules > 1 ) {
                            fixPriorities( lda[i].getId() );
                        }
                    }
                }
            }
            // Changes queued while iface was being read are applied on top of the freshly loaded
            // state.
            updateEvents();
            if( log.isDebugEnabled() ) {
                long stop = System.currentTimeMillis();
                log.debug( Integer.toString(count)+" Schedule events are reloaded and recalculated in "+(stop-start)+"ms ");
                for( Event e : events ) {
                     if( e.overwrited ) {
                         log.debug( "OVR! " + e.fireTime+" : "+e.schedule );
                     } else {
                         log.debug( "     " + e.fireTime+" : "+e.schedule );
                     }
                }
            }
        }
        
        /**
         * Called from the loop and from reloadEvents, each time before events are fired.
         */
        private void updateEvents() {
            synchronized(mutex) {
                // Runs under the mutex while the queues are drained. onScheduleMod and
                // onScheduleDel also lock the mutex, so they block until this finishes.
                // Deletes are applied before mods. onScheduleDel also drops any pending mod for
                // the same schedule, so the later of a delete and a re-add wins.
                while( delSchedules.isEmpty() == false ) {
                    delEvent( delSchedules.removeFirst() );
                }
                while( modSchedules.isEmpty() == false ) {
                    addEvent( modSchedules.removeFirst(), true );
                }
            }
        }
  
        @Override
        public void run() {
            // The loop ends when stop() interrupts the thread: the interrupt either sets the flag
            // checked below or breaks the wait in sleep.
            log.info("Scheduler i Started!");
            TimeAbs prev = null;
            TimeAbs now = null;
            long sleepTime = 10000;
            
            // The first call always builds sssr and sets tz, so the Calendar below has a zone.
            updateLocaleParams();
            Calendar nowCal =  Calendar.getInstance(tz);
            today = new TimeAbs( nowCal );
            today.setTime(0, 0, 0);
            
            reloadEvents();

            // Thread.interrupted clears the flag when it reads it. An interrupt that arrives
            // during sleep is caught there instead.
            while( isRunning() && !Thread.interrupted() ) {
                
                // After a locale change, the loop continues without sleeping. The next pass finds
                // nothing changed and resumes the normal flow with prev reset.
                if( updateLocaleParams() ) {
                    log.warn("Locale is changed! or Day Light Saving is enabled/disabled! Force Recalculation!");
                    nowCal =  Calendar.getInstance(tz);
                    now = new TimeAbs(nowCal);
                    today = new TimeAbs( now );
                    today.setTime(0, 0, 0);
                    reloadEvents();
                    prev = null;
                    continue;
                }
                
                updateEvents();

                nowCal =  Calendar.getInstance(tz);
                now = new TimeAbs(nowCal);
                // prev null means a fresh baseline: no firing pass is run, so events earlier than
                // this moment are later skipped as past rather than fired.
                if( prev == null ) {
                    prev = now;
                    continue;
                }
                // Gap since the last pass. Example: with the 10 s maximum sleep a normal delta is
                // about 10000 ms. 400000 ms (over 5 min), or any negative value, counts as a clock
                // change.
                long delta = now.getUnixMillis() - prev.getUnixMillis();
                if( delta > 5 * 60 * 1000  ||  delta < 0 ) {
                    log.warn("Clock is changed (>5min)! or Day Light Saving is enabled/disabled! Force Recalculation!");
                    // After a jump, events in the gap are not fired. The reload plus the null prev
                    // make them fall before the next window's start.
                    today = new TimeAbs( now );
                    today.setTime(0, 0, 0);
                    reloadEvents();
                    prev = null;
                    continue;
                }
                
                // Crossing midnight: first fire the old day's leftovers in [prev, new midnight),
                // then reload for the new day and run from midnight to now.
                if( !today.isSameDay(now) ) {
                    // Fire the remaining events of the previous day
                    today = new TimeAbs( now );
                    today.setTime(0, 0, 0);
                    // Uses the old event set, which still holds the previous day's remaining
                    // firings.
                    fireEvents( prev, today, now );
                    log.info("Scheduler are advanced to the next day! Force Recalculation!");
                    today = new TimeAbs( now );
                    today.setTime(0, 0, 0);
                    reloadEvents();
                    nowCal =  Calendar.getInstance(tz);
                    now = new TimeAbs(nowCal);
                    // Starting the window at midnight makes the first pass of the new day also
                    // fire events between midnight and now.
                    prev = today;
                }
                
                // Fires everything in [prev, now) and returns the earliest event still pending
                // today, or null if the day has no more events.
                TimeAbs next = fireEvents( prev, now, now );
                prev = now;
                
                // Sleep until one second after the next event, kept between 2 s and 10 s. Example:
                // next in 3500 ms gives 4500; next in 500 ms gives 1500, raised to 2000; next in
                // 60 s is cut to 10000. If next equals now, the 10000 default stays.
                sleepTime = 10000;
                if( next != null ) {
                    long nowMs = now.getUnixMillis();
                    long nextMs = next.getUnixMillis();
                    if( nextMs > nowMs ) {
                        sleepTime = nextMs - nowMs + 1000;
                    }
                    if( sleepTime > 10000 ) {
                        sleepTime = 10000;
                    } else if( sleepTime < 2000 ) {
                        sleepTime = 2000;
                    }
                }
                // An interrupt here comes from stop()/stopAndWait(). A notify from a queued change
                // just ends the wait early.
                try {
                    sleep( sleepTime );
                } catch (InterruptedException ie) {
                    break;
                }
            }
            // Clearing worker is what makes isRunning false and lets start() create a new thread.
            // The queues are emptied because the next start reloads everything from iface.
            synchronized( mutex ) {
                worker = null;
                modSchedules.clear();
                delSchedules.clear();
            };
            log.info("Scheduler is Stopped!");
        }
        
        /**
         * Pops events in time order and fires each one with from <= fireTime < to. It puts back
         * and returns the first event at or after to. Past, disabled and overridden events are
         * dropped, not put back, so they do not fire later that day unless a reload or a change
         * recreates them.
         */
        private TimeAbs fireEvents( TimeAbs from, TimeAbs to, TimeAbs now ) {
            long fromMs = from.getUnixMillis();
            long toMs = to.getUnixMillis();
            long nowMs = now.getUnixMillis();
            // An inverted window is logged and returns null, leaving the set untouched.
            if( fromMs > toMs ) {
                log.fatal("BUG: fireEvents( from > to )! From="+from.toString()+", to="+to.toString());
                return null;
            }
            while( !events.isEmpty() ) {
                // The event is removed before it is checked, so every case that ends in continue
                // discards it.
                Event cur = events.pollFirst();
                long curMs = cur.fireTime.getUnixMillis();
                // The returned time is what the main loop uses to size its sleep.
                if( curMs >= toMs ) {
                    events.add( cur );
                    return cur.fireTime;
                }
                // Earlier than the window: typical right after a reload or start, when today's
                // earlier firings are still in the set.
                if( curMs < fromMs ) {
                    if( log.isDebugEnabled() ) {
                        log.debug("Skip PAST Event: "+cur.fireTime+" delta="+((nowMs-curMs)/1000)+"s "+ cur.schedule );
                    }
                    continue;
                }
                // The enabled flag is the one in the cloned schedule, as of its last add.
                if( !cur.schedule.isEnabled() ) {
                    if( log.isDebugEnabled() ) {
                        log.debug("Skip DSBL Event: "+cur.fireTime+" delta="+((nowMs-curMs)/1000)+"s "+ cur.schedule );
                    }
                    continue;
                }                
                if( cur.overwrited ) {
                    if( log.isDebugEnabled() ) {
                        log.debug("Skip OWRW Event: "+cur.fireTime+" delta="+((nowMs-curMs)/1000)+"s "+ cur.schedule );
                    }
                    continue;
                }
                if( log.isDebugEnabled() ) {
                    log.debug("FIRE NOW! Event: "+cur.fireTime+" delta="+((nowMs-curMs)/1000)+"s "+ cur.schedule );
                }
                // A string value or a numeric value is sent depending on the schedule. A false
                // return is only logged; the event is not retried.
                try {
                    boolean sended;
                    if( cur.schedule.isValueStr() ) {
                        sended = iface.sendScheduledLoad(cur.schedule.getLoadDefId(), cur.schedule.getValueStr() );
                    } else {
                        sended = iface.sendScheduledLoad(cur.schedule.getLoadDefId(), cur.schedule.getValue() );
                    }
                    if( !sended ) {
                        log.warn("FIRE NOW FAILED: "+cur.fireTime+" delta="+((nowMs-curMs)/1000)+"s "+ cur.schedule );
                    }
                } catch(Throwable th) {
                    log.error("FIRE NOW FAILED: "+cur.fireTime+" delta="+((nowMs-curMs)/1000)+"s "+ cur.schedule, th );
                }
            }
            // End of Schedules for Today.
            return null;
        }
    }
    
    
    /**
     * Shell command that lists one load's schedules. It reads them directly from the current
     * project, not from the worker.
     */
    private static final Command schedsCommand = new SchedsCommand();
    
    private static class SchedsCommand extends Command {

        SchedsCommand() {
            super("schedules", "lssh", "List Schedules for Load in the project.", new ParamDef[]{
                new ParamDef("id", "Print Schedules for Load by Load ID", Integer.class),
                new ParamDef("from", "Print Schedules starting from index 'from'", Integer.class, 0),
                new ParamDef("count", "Print maximum 'count' Schedules starting from index 'from'", Integer.class, -1)
            });
        }
        
        @Override
        public int execute(Shell sh, Object[] params) {
            SchedulerIface si = ProjectShell.currentProject();
            if( si == null ) {
                sh.out().print("Project is not running!"+sh.newl());
                return -1;
            }
            // The project is looked up first, and the command returns -1 when none is running.
            ObjId id = new ObjId((Integer)params[0],true);
            int from = (Integer)params[1];
            // count is decremented per printed schedule and the loop stops at 0. The default of -1
            // never reaches 0, so it means no limit. Example: from=2, count=3 prints indices 2, 3
            // and 4.
            int count = (Integer)params[2];
            
            // getSsSrCalc must run before _tz is read, because it is what sets _tz on the first
            // call.
            TimeAbs.CalcSunsetSunrise sssrCalc = getSsSrCalc(si);
            TimeAbs now = new TimeAbs(new Date(),_tz);
            
            // Both output paths share this array. The Json path tolerates null through its loop
            // guard, while the text path reports it as not defined.
            Schedule[] shd = si.getSchedules( id );
            if(sh instanceof JsonShell) {
                //---- XML/Json
                JsonShell jsh = (JsonShell)sh;
                HashMap res = new HashMap();
                LinkedList<HashMap> schedules = new LinkedList<HashMap>();
                LoadDefIface ld = si.getLoadDef(id);
                for( int i=from; shd!=null && i<shd.length&&count!=0; i++,count-- ) {
                    HashMap ldata = new HashMap();
                    Schedule s;
                    s = shd[i];
                    ldata.put("id", s.getLoadDefId().getValue());
                    ldata.put("type", s.getType());
                    ldata.put("stype", s.getDisplayOccurence());
                    ldata.put("index", s.getIndex());
                    ldata.put("enabled", s.getEnabled());
                    ldata.put("srss", s.getRelatedToSrSs());
                    ldata.put("wd", s.getWeekdays());
                    ldata.put("time", s.getTimeAbs().getTimeAbs());
                    ldata.put("data", s.getValue());
                    ldata.put("dataStr", s.getValueStr());
                    ldata.put("sdate", s.getDisplayDate());
                    ldata.put("stime", s.getDisplayTime());
                    ldata.put("swd", s.getDisplayDays());
                    ldata.put("sdata", s.getDisplayValue());
                    // Next firing counted from the current moment, not from midnight as in the
                    // worker. It can be null when the schedule has no upcoming firing.
                    TimeAbs fire = s.getNextFireTime(now, sssrCalc);
                    if( fire != null ) {
                        ldata.put("firetime", fire.getTimeAbs());
                        ldata.put("sfiretime", fire.toString());
                    } else {
                        ldata.put("firetime", null);
                        ldata.put("sfiretime", null);
                    }
                    schedules.add(ldata);
                }
                if( ld != null ) res.put("name", ld.getName());
                res.put("now", now.getTimeAbs());
                res.put("id", id.getValue());
                res.put("scheds", schedules);
                jsh.setResult(res);
                return 0;
            }
            //---- Text
            if( shd == null || shd.length == 0 ) {
                sh.out().print("Not Defined for this Load!"+sh.newl());
                return 0;
            }
            for( int i=from; i<shd.length&&count!=0; i++,count-- ) {
                Schedule s = shd[i];
                StringBuilder sb;
                sb = new StringBuilder(       "Schedule.id=");
                sb.append(s.getLoadDefId().getValue());
                sb.append(" type=");
                sb.append(s.getType());
                sb.append(" idx=");
                sb.append(s.getIndex());
                sb.append(" wd=");
                sb.append(s.getWeekdays());
                sb.append(" srss=");
                sb.append(s.getRelatedToSrSs());
                sb.append(" time=");
                sb.append(s.getTimeAbs().getTimeAbs());
                sb.append(" enabled=");
                sb.append(s.getEnabled());
                sb.append(" value=");
                sb.append(s.getValue() );
                sb.append(" svalue=");
                sb.append(s.getValueStr() );
                sb.append(sh.newl());
                sh.out().print( sb.toString() );
            }
            
            return 0;
        }
    }

    /**
     * Shell command that inspects, creates, edits and deletes one schedule, addressed by load id,
     * type and index.
     */
    private static final Command schedCommand = new SchedCommand();
    
    private static class SchedCommand extends Command {

        SchedCommand( ) {
            super("schedule", "schd", "Modify Schedules.", new ParamDef[]{
                new ParamDef("subcmd", "Subcommand. Use 'help' for list of subcommands.", String.class, "help"),
                new ParamDef("id", "Manage Schedule for Load by Load ID", Integer.class, Integer.valueOf(0) ),
                new ParamDef("type", "Manage Schedule for Type: 'DATE'=1, 'DAILY'=2, 'WEEKLY'=3", String.class, "" ),
                new ParamDef("index", "Manage Schedule for Index", Integer.class, Integer.valueOf(0) ),
                new ParamDef("value", "On 'value' and 'set' sub-commands, this is a value of load for schedule. Also can be 'inc','dec','min','max'.", String.class, ""),
                new ParamDef("time", "On 'set' sub-command, this is date/time as bug integer in format: YYYYMMDDHHMMSS", Long.class, Long.valueOf(-1)),
                new ParamDef("wd", "On 'set' sub-command this is WeekDays integer bitset. Default is -1=Previous/Disabled", Integer.class, Integer.valueOf(-1)),
                new ParamDef("srss", "On 'set' sub-command this is SunRise-SinSet relative enum. Default is -1=Previous/NotRelated.", Integer.class, Integer.valueOf(-1)),
                new ParamDef("enabled", "On 'set' sub-command, this is integer for enabled=1/disabled=0. Default is enabled!", Integer.class, Integer.valueOf(1))
            });
        }
       
        @Override
        public int execute(Shell sh, Object[] params) {
            SchedulerIface si = ProjectShell.currentProject();
            if( si == null ) {
                sh.out().print("Project is not running!"+sh.newl());
                return -1;
            }
            String subcmd = (String)params[0];
            // help is answered before any location or schedule lookup.
            if( "help".equalsIgnoreCase( subcmd ) ) {
                StringBuilder sb;
                sb = new StringBuilder("Schedule Sub Commands:");
                sb.append(sh.newl());
                sb.append("    help    - Print this help");
                sb.append(sh.newl());
                sb.append("    gps     - Print current time, timezone, GPS coords and Sunrire/Sunset.");
                sb.append(sh.newl());
                sb.append("    get     - Print Schedule Parameters");
                sb.append(sh.newl());
                sb.append("    set/add - Set/Create Schedule");
                sb.append(sh.newl());
                sb.append("    enable  - Enable Schedule");
                sb.append(sh.newl());
                sb.append("    disable - Disable Schedule");
                sb.append(sh.newl());
                sb.append("    delete  - Delete Schedule");
                sb.append(sh.newl());
                sb.append("    value   - Set Value of Schedule");
                sb.append(sh.newl());
                sh.out().print( sb.toString() );
                return 0;
            }
                
            // Computed for every later subcommand; gps, get and set/add use it.
            TimeAbs.CalcSunsetSunrise sssrCalc = getSsSrCalc(si);
            TimeAbs now = new TimeAbs(new Date(),_tz);
            
            if( "gps".equalsIgnoreCase( subcmd ) ) {
                TimeZone tz = _tz;
                // Sunrise or sunset can be null; both output forms report that as null or n/a.
                TimeAbs.SunsetSunrise srss = sssrCalc.calc();
                if(sh instanceof JsonShell) {
                    //---- XML/Json
                    JsonShell jsh = (JsonShell)sh;
                    HashMap res = new HashMap();
                    res.put("lat", sssrCalc.latitude);
                    res.put("lon", sssrCalc.longitude);
                    res.put("curtime", now.getTimeAbs());
                    res.put("tzname", tz.getDisplayName() );
                    // TimeZone offsets are in milliseconds; divided by 1000 they are reported in
                    // seconds, with the current offset including any daylight saving in effect.
                    res.put("tzoffset", tz.getOffset(System.currentTimeMillis())/1000 );
                    res.put("tzrawoffset", tz.getRawOffset()/1000 );
                    res.put("tzisdls", tz.useDaylightTime() );
                    res.put("tzdlsoffset", tz.getDSTSavings()/1000 );
                    if( srss.sunrise != null ) {
                        res.put("sunrise", srss.sunrise.getTimeAbs() );
                    } else {
                        res.put("sunrise", null );                
                    }
                    if( srss.sunset != null ) {
                        res.put("sunset", srss.sunset.getTimeAbs() );
                    } else {
                        res.put("sunset", null );                
                    }
                    jsh.setResult(res);
                    return 0;
                }
                //---- Text
                StringBuilder sb;
                sb = new StringBuilder("Scheduler Time/GPS Parameters:");
                sb.append(sh.newl());
                sb.append("    GPS.lat="); sb.append(sssrCalc.latitude ); sb.append(sh.newl());
                sb.append("    GPS.lon="); sb.append(sssrCalc.longitude); sb.append(sh.newl());
                sb.append("    CurTime="); sb.append(now.getTimeAbs()); sb.append(sh.newl());
                sb.append("    Tz.Name="); sb.append(tz.getDisplayName() ); sb.append(sh.newl());
                sb.append("    Tz.Offs="); sb.append( tz.getOffset(System.currentTimeMillis())/1000 ); sb.append(sh.newl());
                sb.append("    Tz.ROfs="); sb.append( tz.getRawOffset()/1000 ); sb.append(sh.newl());
                sb.append("    Tz.DLSf="); sb.append( tz.useDaylightTime() ); sb.append(sh.newl());
                sb.append("    Tz.DLSs="); sb.append( tz.getDSTSavings()/1000 ); sb.append(sh.newl());
                sb.append("    Sunrise="); 
                    if( srss.sunrise != null ) {
                        sb.append( srss.sunrise.getTimeAbs() );
                    } else {
                        sb.append("n/a");                
                    }
                sb.append(sh.newl());
                sb.append("    Sunset ="); 
                    if( srss.sunset != null ) {
                        sb.append( srss.sunset.getTimeAbs() );
                    } else {
                        sb.append("n/a");                
                    }
                sb.append(sh.newl());
                sh.out().print( sb.toString() );
                return 0;
            }

            // Load ID
            ObjId id = new ObjId((Integer)params[1],true);
            
            // Type
            int type=0;
            String typestr = (String)params[2];
            // Each type accepts a name or a digit: DATE/1, DAILY/DAYLY/2, WEEKLY/WEEK/3. Anything
            // else fails with -1 before a schedule is looked up.
            if( "DATE".equalsIgnoreCase( typestr ) || "1".equalsIgnoreCase( typestr )) {
                type = Schedule.TYPE_DATE;
            } else if( "DAILY".equalsIgnoreCase( typestr ) || "DAYLY".equalsIgnoreCase( typestr ) || "2".equalsIgnoreCase( typestr )) {
                type = Schedule.TYPE_DAYLY;
            } else if( "WEEKLY".equalsIgnoreCase( typestr ) || "WEEK".equalsIgnoreCase( typestr ) || "3".equalsIgnoreCase( typestr )) {
                type = Schedule.TYPE_WEEKLY;
            } else {
                sh.out().print("Unknown Schedule type!"+sh.newl());
                return -1;            
            }
            
            // Index
            int index = (Integer)params[3];
            // Matches the 16 slots per type that fixPriorities scans.
            if( index < 0 || index > 15 ) {
                sh.out().print("Index out of range! Must be less than 16"+sh.newl());
                return -1;
            }
            Schedule s = null;
            // s stays null when no schedule of this type and index exists. Only set/add goes on in
            // that case; the other subcommands answer Not Found.
            Schedule[] ss = si.getSchedules( id );
            for( int i=0; ss!=null&&i<ss.length;i++) {
                if( ss[i].getType() == type && ss[i].getIndex() == index ) {
                    s = ss[i];
                    break;
                }
            }
            if( "get".equalsIgnoreCase( subcmd ) ) {
                if( s == null ) {
                    sh.out().print("Not Found!"+sh.newl());
                    return -1;
                }
                if(sh instanceof JsonShell) {
                    //---- XML/Json
                    JsonShell jsh = (JsonShell)sh;
                    HashMap res = new HashMap();
                    LoadDefIface ld = si.getLoadDef(id);
                    res.put("id", s.getLoadDefId().getValue());
                    res.put("type", s.getType());
                    res.put("stype", s.getDisplayOccurence());
                    res.put("index", s.getIndex());
                    res.put("enabled", s.getEnabled());
                    res.put("srss", s.getRelatedToSrSs());
                    res.put("wd", s.getWeekdays());
                    res.put("time", s.getTimeAbs().getTimeAbs());
                    res.put("data", s.getValue());
                    res.put("dataStr", s.getValueStr());
                    res.put("sdate", s.getDisplayDate());
                    res.put("stime", s.getDisplayTime());
                    res.put("swd", s.getDisplayDays());
                    res.put("sdata", s.getDisplayValue());
                    if( ld != null ) res.put("name", ld.getName());
                    TimeAbs fire = s.getNextFireTime(now, sssrCalc);
                    if( fire != null ) {
                        res.put("firetime", fire.getTimeAbs());
                        res.put("sfiretime", fire.toString());
                    } else {
                        res.put("firetime", null);
                        res.put("sfiretime", null);
                    }
                    res.put("id", id.getValue());
                    res.put("now", now.getTimeAbs());
                    jsh.setResult(res);
                    return 0;
                }
                //---- Text
                StringBuilder sb;
                sb = new StringBuilder(       "Schedule.id=");
                sb.append(s.getLoadDefId().getValue());
                sb.append(" type=");
                sb.append(s.getType());
                sb.append(" idx=");
                sb.append(s.getIndex());
                sb.append(" wd=");
                sb.append(s.getWeekdays());
                sb.append(" srss=");
                sb.append(s.getRelatedToSrSs());
                sb.append(" time=");
                sb.append(s.getTimeAbs().getTimeAbs());
                sb.append(" enabled=");
                sb.append(s.getEnabled());
                sb.append(" value=");
                sb.append(s.getValue() );
                sb.append(" svalue=");
                sb.append(s.getValueStr() );
                sb.append(sh.newl());
                sh.out().print( sb.toString() );
                return 0;
            }
            
            
            // enable, disable and value change the schedule object returned by si and store it
            // back with setSchedule.
            if( "enable".equalsIgnoreCase( subcmd ) ) {
                if( s == null ) {
                    sh.out().print("Not Found!"+sh.newl());
                    return -1;
                }
                s.setEnabled(true);
                si.setSchedule(s);
                sh.out().print( "Enabled!"+sh.newl() );
                return 0;
            } else if( "disable".equalsIgnoreCase( subcmd ) ) {
                if( s == null ) {
                    sh.out().print("Not Found!"+sh.newl());
                    return -1;
                }
                s.setEnabled(false);
                si.setSchedule(s);
                sh.out().print( "Disabled!"+sh.newl() );
                return 0;
            } else if( "delete".equalsIgnoreCase( subcmd ) || "del".equalsIgnoreCase( subcmd )) {
                if( s == null ) {
                    sh.out().print("Not Found!"+sh.newl());
                    return -1;
                }
                // Deletes by id, type and index, after confirming above that the schedule exists.
                si.delSchedule(id,type,index);
                sh.out().print( "Deleted!"+sh.newl() );
                return 0;
            } else if( "value".equalsIgnoreCase( subcmd ) ) {
                if( s == null ) {
                    sh.out().print("Not Found!"+sh.newl());
                    return -1;
                }
                // String and color load types skip the block below, so val stays null and the raw
                // text is stored with setValueStr.
                LoadDefIface ld = si.getLoadDef(id);
                String valStr = ((String)params[4]).trim();
                Number val = null;
                // Load types 102, 103 and 104 take the raw string as the value; every other type
                // gets a parsed number, clamped to its min and max when it has them and the type
                // supports limits (as LoadDef.setSchedule does).
                if( ld.getType()!=LoadDefIface.T_String  && ld.getType() != LoadDefIface.T_ColorRGB &&  ld.getType() != LoadDefIface.T_ColorRGBW  ) {
                    // inc/dec step from the schedule's current value, through LoadDefIface.Helper.
                    if( "+".equals( valStr )||"inc".equalsIgnoreCase(valStr) ) {
                        val = LoadDefIface.Helper.valueUp(s.getValue(), ld);
                    } else if( "-".equals( valStr )||"dec".equalsIgnoreCase(valStr) ) {
                        val = LoadDefIface.Helper.valueDown(s.getValue(), ld);
                    } else if( "min".equalsIgnoreCase(valStr) ) {
                        val = ld.getMin();
                    } else if( "max".equalsIgnoreCase(valStr) ) {
                        val = ld.getMax();
                    } else {
                        try {
                            val = LoadDefIface.Helper.parseValue( valStr, ld);
                        } catch(ParseException pe) {
                            sh.out().print("'Value' parameter cannot be converted! "+pe.getMessage()+sh.newl());
                            return -2;
                        }
                        // Min-Max check
                        if( ld.getMin() != null && ld.getMax() != null && LoadDefIface.Helper.isMinMaxValidForType( ld.getType() ) ) {
                            // Clamps parsed values to the load's range. Example: with min 0 and
                            // max 100, "150" becomes 100 and "-5" becomes 0. Only parsed values
                            // are clamped; inc, dec, min and max pass as they are.
                            if( val.doubleValue() <= ld.getMin().doubleValue() ) {
                                val = ld.getMin();
                            } else if( val.doubleValue() >= ld.getMax().doubleValue() ) {
                                val = ld.getMax();
                            }
                        }
                    }
                } 
                // Numeric loads store val; the other types store the trimmed text.
                if( val != null ) {
                    s.setValue(val);
                } else {
                    s.setValueStr(valStr);
                }
                si.setSchedule(s);
                if(sh instanceof JsonShell) {
                    HashMap res = new HashMap();
                    res.put("id", s.getLoadDefId().getValue());
                    res.put("type", s.getType());
                    res.put("index", s.getIndex());
                    res.put("data", s.getValue());
                    res.put("dataStr", s.getValueStr());
                    res.put("sdata", s.getDisplayValue());
                    ((JsonShell)sh).setResult(res);
                }                
                // The message shows val, which is null for the types that store text.
                sh.out().print( "Value set to "+val+sh.newl() );
                return 0;
            } else if( "set".equalsIgnoreCase( subcmd ) || "add".equalsIgnoreCase( subcmd ) ) {
                // set and add are the same subcommand: it edits the schedule found above, or
                // creates one when none exists.
                LoadDefIface ld = si.getLoadDef(id );
                if( ld == null ) {
                    sh.out().print("Load Def Not Found!"+sh.newl());
                    return -1;
                }
                String valStr = ((String)params[4]).trim();
                Number val = null;
                if( ld.getType()!=LoadDefIface.T_String  && ld.getType() != LoadDefIface.T_ColorRGB &&  ld.getType() != LoadDefIface.T_ColorRGBW  ) {
                    // An empty value keeps the existing schedule's value, or uses the load's
                    // minimum for a new schedule.
                    if( valStr == null || valStr.trim().isEmpty() ) {
                        if( s != null ) {
                            val = s.getValue();
                        } else {
                             val = ld.getMin();
                        }
                    } else if( "min".equalsIgnoreCase(valStr) ) {
                        val = ld.getMin();
                    } else if( "max".equalsIgnoreCase(valStr) ) {
                        val = ld.getMax();
                    } else {
                        try {
                            val = LoadDefIface.Helper.parseValue( valStr, ld);
                        } catch(ParseException pe) {
                            sh.out().print("'Value' parameter cannot be converted! "+pe.getMessage()+sh.newl());
                            return -2;
                        }
                        if( ld.getMin() != null && ld.getMax() != null && LoadDefIface.Helper.isMinMaxValidForType( ld.getType() ) ) {
                            if( val.doubleValue() <= ld.getMin().doubleValue() ) {
                                val = ld.getMin();
                            } else if( val.doubleValue() >= ld.getMax().doubleValue() ) {
                                val = ld.getMax();
                            }
                        }
                    }
                }
                // A negative time (the default -1) keeps the existing schedule's time. For a new
                // schedule it is an error, because there is nothing to copy.
                long timeAbs = ((Number)params[5]).longValue();
                if( timeAbs < 0 ) {
                    if( s != null ) {
                        timeAbs = s.getTimeAbs().getTimeAbs();
                    } else {
                        sh.out().print("'Time' parameter is not valid!"+sh.newl());
                        return -2;
                    }
                }
                // A negative wd keeps the existing bitset, or uses 0 for a new schedule.
                int wd = ((Number)params[6]).intValue();
                if( wd < 0 ) {
                    if( s != null ) {
                        wd = s.getWeekdays();
                    } else {
                        wd = 0;
                    }
                }
                // Only bits inside mask 0xff0 are allowed. Example: 0x110 passes since 0x110 &
                // 0xff0 == 0x110, while 0x111 fails because bit 0 is outside the mask.
                if( (wd & 0xff0) != wd ) {
                    sh.out().print("'Wd' parameter is not valid!"+sh.newl());
                    return -2;
                }
                // Same rule as wd: a negative value keeps the old one or uses 0, and the result
                // may only use bits inside 0xf000.
                int srss = ((Number)params[7]).intValue();
                if( srss < 0 ) {
                    if( s != null ) {
                        srss = s.getRelatedToSrSs();
                    } else {
                        srss = 0;
                    }
                }
                if( (srss & 0xf000) != srss ) {
                    sh.out().print("'SrSs' parameter is not valid!"+sh.newl());
                    return -2;
                }
                // Any positive number enables the schedule; 0 or a negative number disables it.
                boolean enabled = ((Number)params[8]).intValue()>0;
                
                // A new schedule gets its load def attached before its fields are set and it is
                // stored.
                if( s == null ) {
                    s = new Schedule( id, type, index );
                    s.setLoadDef(ld);
                }
                s.setWeekdays(wd);
                s.setRelatedToSrSs(srss);
                s.setTimeAbs(new TimeAbs( timeAbs) );
                if( val != null ) {
                    s.setValue(val);
                } else {
                    s.setValueStr(valStr);
                }
                s.setEnabled(enabled);
                // Stored through si. The worker learns of it only if onScheduleMod is called for
                // it.
                si.setSchedule(s);
                if(sh instanceof JsonShell) {
                    HashMap res = new HashMap();
                    res.put("id", s.getLoadDefId().getValue());
                    res.put("type", s.getType());
                    res.put("stype", s.getDisplayOccurence());
                    res.put("index", s.getIndex());
                    res.put("enabled", s.getEnabled());
                    res.put("srss", s.getRelatedToSrSs());
                    res.put("wd", s.getWeekdays());
                    res.put("time", s.getTimeAbs().getTimeAbs());
                    res.put("data", s.getValue());
                    res.put("dataStr", s.getValueStr());
                    res.put("sdate", s.getDisplayDate());
                    res.put("stime", s.getDisplayTime());
                    res.put("swd", s.getDisplayDays());
                    res.put("sdata", s.getDisplayValue());
                    if( ld != null ) res.put("name", ld.getName());
                    TimeAbs fire = s.getNextFireTime(now, sssrCalc);
                    if( fire != null ) {
                        res.put("firetime", fire.getTimeAbs());
                        res.put("sfiretime", fire.toString());
                    } else {
                        res.put("firetime", null);
                        res.put("sfiretime", null);
                    }
                    res.put("id", id.getValue());
                    res.put("now", now.getTimeAbs());
                    ((JsonShell)sh).setResult(res);
                    return 0;
                } 
                StringBuilder sb;
                sb = new StringBuilder(       "Schedule.id=");
                sb.append(s.getLoadDefId().getValue());
                sb.append(" type=");
                sb.append(s.getType());
                sb.append(" idx=");
                sb.append(s.getIndex());
                sb.append(" wd=");
                sb.append(s.getWeekdays());
                sb.append(" srss=");
                sb.append(s.getRelatedToSrSs());
                sb.append(" time=");
                sb.append(s.getTimeAbs().getTimeAbs());
                sb.append(" enabled=");
                sb.append(s.getEnabled());
                sb.append(" value=");
                sb.append(s.getValue() );
                sb.append(" svalue=");
                sb.append(s.getValueStr() );
                sb.append(sh.newl());
                sh.out().print( sb.toString() );
                return 0;
            } 
                
            // Reached only when subcmd matches none of the subcommands above.
            sh.out().println("Unknown subcommand '"+subcmd+"'!"+sh.newl());
            return -1;
        }
     }
    
    //-----------------------------------------------------------------------------------------------------------    
    
    protected static long _updateTime = 0;
    /**
     * Static location cache for the shell commands, kept apart from the worker's instance fields.
     * _tz is only set when the calculator is rebuilt.
     */
    protected static TimeAbs.CalcSunsetSunrise _sssr = null;
    protected static TimeZone  _tz = null;
    
    /**
     * Returns the shared calculator, rebuilding it when 10 s have passed since the last rebuild
     * and the checks below find a difference. It uses the same default coordinates as the worker
     * when either coordinate is missing.
     */
    private static TimeAbs.CalcSunsetSunrise getSsSrCalc( SchedulerIface si  ) {
        long now = System.currentTimeMillis();
        if( Math.abs(now-_updateTime) > 10000 ) {
            TimeZone newTz = si.getControllerCurrentTimeZone();
            Double newLat = si.getLatitude();
            Double newLon = si.getLongitude();
            if( newLat == null || newLon == null ) {
                newLat = 42.7; //() sofia
                newLon = 23.3;
            }
            boolean update = false;
            if( _sssr == null ) {
                update = true;
            } else {
                if( newLat != _sssr.latitude ) update = true;
                if( newLon != _sssr.longitude ) update = true;
                if( !newTz.equals(_sssr.tz) ) update = true;
            }
            // Nothing differs, so the cached calculator is reused and _updateTime stays as it is.
            // Calls after that keep querying si until a rebuild happens.
            if( update == false ) return _sssr;
            _tz = newTz;
            _sssr = new TimeAbs.CalcSunsetSunrise( newLat, newLon, newTz);
            _updateTime = now;
        }
        return _sssr;
    }
}

package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.Load;
import com.welrator.eib.LoadDef;
import com.welrator.eib.ObjId;
import com.welrator.eib.Project;
import com.welrator.tp.comp.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * This virtual device replays set of commands with specified delays between them.
 */
public class Macro extends AbstractDevice implements MacroCommand, CtrlComponent {

    /**
     * Describes a device that replays the project's enabled loads for this macro, ordered by
     * ascending delay.
     */
    protected static final Logger log = Logger.getLogger(Macro.class);

    /**
     * Start RPC signal handler
     */
    protected class Start extends VarBooleanHelper {
        Start(EibVirtualDevice _vdev) {
            super(_vdev, false);
        }

        /**
         * The value is stored before acting on it. A false Start is treated as a stop request.
         */
        protected void onData(long hint, boolean data) {
            setValue(hint, data);
            startMacro(data);
        }
    }

    /**
     * Start Edit Mode RPC signal handler
     */
    protected class StartEdit extends VarBooleanHelper {
        StartEdit(EibVirtualDevice _vdev) {
            super(_vdev, false);
        }

        protected void onData(long hint, boolean data) {
            // The edit hook fires only on a false-to-true edge seen while not already in edit
            // mode.
            if (data && !editMode)
                onStartEditSignal();
            setValue(hint, data);
        }
    }

    /**
     * Stop RPC signal handler
     */
    protected class Stop extends VarBooleanHelper {
        Stop(EibVirtualDevice _vdev) {
            super(_vdev, false);
        }

        /**
         * A false Stop is ignored by stopMacro(false), but the value is still recorded.
         */
        protected void onData(long hint, boolean data) {
            setValue(hint, data);
            stopMacro(data);
        }
    }

    protected Start start = new Start(this);
    protected StartEdit startEdit = new StartEdit(this);
    protected Stop stop = new Stop(this);

    /**
     * indicates whether macro is running
     */
    protected VarBoolean state = new VarBoolean(this, false);

    // Macro execution parameters
    protected boolean running = false;      // Indicates whether macro is running
    private int runGen = 0;                 // Identifies the current run
    /**
     * Set by startEditMacro and cleared when a macro starts or stops.
     */
    protected boolean editMode = false;     // Indicates whether macro is in edit mode

    /**
     * Prepares list of loads for execution
     */
    private LinkedList prepareCommands() {
        LinkedList commands = new LinkedList();

        Project project = getProject();
        if (project == null)
            return commands;


        // build the list of enabled loads sorted by load delay
        Iterator defsIter = project.getLoadDefs();
        while (defsIter != null && defsIter.hasNext()) {
            LoadDef loadDef = (LoadDef) defsIter.next();

            Load load = getLoad(loadDef.getId());
            if (load != null && load.isEnabled()) {
                ListIterator iter = commands.listIterator();
                while (iter.hasNext()) {
                    Load cur = (Load) iter.next();

                    // After next(), previous() always steps back over cur, so add() places the
                    // load just before cur.
                    if (cur.getDelay() >= load.getDelay()) {
                        // insert before
                        if (iter.hasPrevious())
                            iter.previous();
                        iter.add(load);
                        load = null;
                        break;
                    }
                }
                if (load != null)
                    commands.addLast(load);
            }
        }

        if (log.isDebugEnabled())
            log.debug("Prepared Loads=" + commands.toString());

        return commands;
    }

    /**
     * Each run sends every remaining load that shares the first remaining load's delay. It then
     * reschedules itself for the gap to the next larger delay. For example, delays 1,1,3 send two
     * loads at 1s and the third 2s later.
     */
    private class MacroTask extends EibTimerTask {
        Macro macro;
        LinkedList commands;
        int gen;

        MacroTask(Macro _macro, LinkedList _commands) {
            macro = _macro;
            commands = _commands;
            gen = _macro.runGen;
        }

        public void run() {
            synchronized (macro) {
                // Checked only when a run begins, so a stop cancels the pending step rather than
                // the sends already under way.
                if (!macro.running || macro.runGen != gen)
                    return;     // terminated by another call
            }

            // process the list
            Iterator iter = commands.iterator();
            Load fload = null;
            while (iter.hasNext()) {
                Load cur = (Load) iter.next();

                if (fload == null)
                    fload = cur;    // first one is allways immediate
                else {
                    // Measured against the first item of this run, because that delay has just
                    // elapsed.
                    double deltas = cur.getDelay() - fload.getDelay();  // delta secs from previous item
                    if (deltas > 0) {
                        MacroTask next = new MacroTask(macro, commands);
                        next.gen = gen;
                        EibTimer.getTimer().schedule(next, (long) (deltas * 1000));
                        return;
                    }
                }

                //Translate Load to CTRL Call and send it to Virtual Peer
                cur.send();

                // remove this item from the list
                iter.remove();
            }

            // Reached only when the list is exhausted. This clears running and the state output.
            synchronized (macro) {
                if (macro.runGen != gen)
                    return;
            }
            macro.doneMacro();
        }
    }

    /**
     * @return associated Load belonging to this Macro
     */
    public Load getLoad(ObjId loadDefId) {
        Project prj = super.getProject();
        if (prj == null)
            return null;

        LoadDef ld = prj.getLoadDef(loadDefId);
        if (ld == null)
            return null;

        // get the load associated with this macro under that loadDefId
        return ld.getLoad(getId());
    }

    public Load addLoad(ObjId loadDefId) {
        Project prj = super.getProject();
        if (prj == null)
            return null;

        LoadDef ld = prj.getLoadDef(loadDefId);
        if (ld == null)
            return null;

        // add a load associated with this macro under that loadDefId
        return ld.addLoad(getId());
    }

    public boolean delLoad(ObjId loadDefId) {
        Project prj = super.getProject();
        if (prj == null)
            return false;

        LoadDef ld = prj.getLoadDef(loadDefId);
        if (ld == null)
            return false;

        // delete the load associated with this macro under that loadDefId
        return ld.delLoad(getId());
    }

    /**
     * Returns the stored load after copying the fields in, or null if it is missing or the copy is
     * refused.
     */
    public Load modifyLoad(Load load) {
        Load org = getLoad(load.getLoadDefId());
        if (org != null && org.set(load))
            return org;
        return null;
    }

    protected void onStartEditSignal() {}

    public void startMacro() {
        startMacro(true);
    }

    public void stopMacro() {
        stopMacro(true);
    }

    public synchronized boolean isMacroRunning() {
        return running;
    }

    public void startEditMacro(boolean sendAllLoads) {
        startEditMacro(true, sendAllLoads);
    }

    /**
     * The check-and-set under the lock makes a second start while running a no-op.
     */
    protected void startMacro(boolean start) {
        if (!start) {
            stopMacro(true);
            return;
        }

        synchronized (this) {
            if (running)
                return;
            running = true;
            runGen++;
        }
        editMode = false;

        state.setValue(true);

        LinkedList commands = prepareCommands();

        //Send all load command values with delay <= 0.0
        for (Iterator iter = commands.iterator(); iter.hasNext(); ) {
            Load load = (Load) iter.next();
            if (!(load.getDelay() <= 0))
                break;

            //Translate Load to CTRL Call and send it to Virtual Peer
            load.send();

            // remove this item from the list
            iter.remove();
        }

        // schedule the rest of the list for processing
        if (commands.size() > 0) {
            Load first = (Load) commands.getFirst();

            // The first delay is given in seconds, so 2.5 becomes 2500 ms.
            EibTimer.getTimer().schedule(
                    new MacroTask(this, commands),
                    (long) (first.getDelay() * 1000)           // delay for first item is interpreted in seconds
            );
        } else
            doneMacro();
    }

    protected void startEditMacro(boolean start, boolean sendAllLoads) {
        if (!start) {
            stopMacro(true);
            return;
        }

        // Sends every enabled load regardless of delay, without marking the macro as running.
        if (sendAllLoads) {
            LinkedList commands = prepareCommands();

            //Send all load commands to Virtual Peer
            for (Iterator iter = commands.iterator(); iter.hasNext(); ) {
                Load load = (Load) iter.next();
                load.send();
            }
        }

        editMode = true;
    }

    /**
     * Only a running macro is stopped. Clearing running makes any scheduled task exit on its next
     * run.
     */
    protected void stopMacro(boolean stop) {
        if (!stop)
            return;

        synchronized (this) {
            if (!running)
                return;
            running = false;
        }
        doneMacro();
        editMode = false;
    }

    protected void doneMacro() {
        synchronized (this) {
            running = false;
        }
        state.setValue(false);
    }

    public ObjId getVirtualPeerId() {
        return super.getId();
    }

    public boolean sendTestLoad(ObjId loadDefId, Number value) {
        if (value == null)
            return false;

        Project prj = super.getProject();
        if (prj == null)
            return false;

        LoadDef ld = prj.getLoadDef(loadDefId);
        if (ld == null)
            return false;

        //Sends Load command to Virtual Peer
        return ld.sendTestLoad(value);
    }

    private EibVirtualDevice.IODefs defs = null;

    protected synchronized IODefs getDefinitions() {
        if (defs != null)
            return defs;

        defs = new IODefs(this);
        IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
        //                               name    , type       , inhandler, outhandler
        grpReceive.addIODef(def("macro.start", 2, start, null));
        grpReceive.addIODef(def("macro.stop", 2, stop, null));
        defs.addIOGroup(grpReceive);

        // Transmit
        IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
        grpTransmit.addIODef(def("macro.state", 4, null, state));
        defs.addIOGroup(grpTransmit);
        return defs;
    }

    public String getDevTypeName() {
        return str("macro.name");
    }


    protected void onCtrl(int event, Object data) {
    }

    public boolean onIdle() {
        return false;
    }
}

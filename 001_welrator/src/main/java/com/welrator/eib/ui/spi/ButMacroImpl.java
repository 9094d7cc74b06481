/*
 * Runs a macro from a button by delegating to a private Macro subclass instance. The button's
 * state mirrors whether that macro is running. Project, id, control events and load management
 * calls are forwarded to the wrapper, so both objects share identity and context. The wrapper also
 * supplies the I/O definitions. A click toggles between starting and stopping the macro.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.Load;
import com.welrator.eib.ObjId;
import com.welrator.eib.Project;
import com.welrator.eib.ctrl.Macro;
import com.welrator.eib.ctrl.MacroCommand;
import com.welrator.eib.ui.ButMacro;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButMacroImpl extends UIComponentImpl implements ButMacro, MacroCommand {
    protected final static Logger    log = Logger.getLogger(ButMacroImpl.class);

    public ButMacroImpl() {
        this(null);
    }

    public ButMacroImpl(Properties initProperties) {
        super(initProperties);
    }

    /**
     * Subclassing Macro lets this class call its protected methods and hook state updates into
     * start and done.
     */
    private class MacroWrapper extends Macro {

        protected EibVirtualDevice.IODefs getDefinitions() {
            return super.getDefinitions();
        }

        protected void startMacro(boolean allLoads) {
            super.startMacro(allLoads);
            // Running is checked after the start call, so state 1 is set only if the macro
            // actually began.
            if (super.isMacroRunning()) ButMacroImpl.this.setState(1);
        }

        protected void startEditMacro(boolean done, boolean test) {
            super.startEditMacro(done, test);
        }

        protected void stopMacro(boolean go) {
            super.stopMacro(go);

        }

        protected void doneMacro() {
            super.doneMacro();
            // The state returns to 0 only when the macro reports it is no longer running.
            if (!super.isMacroRunning()) ButMacroImpl.this.setState(0);
        }

        protected void onStartEditSignal() {
            super.onStartEditSignal();
        }
    }

    /**
     * Marked transient, so Java serialization skips it; each button owns exactly one wrapper.
     */
    private transient MacroWrapper macroWrapper = new MacroWrapper();

    /**
     * Syncs a newly attached handler with the wrapper's running flag: 1 if running, otherwise 0.
     */
    public void onInit(HndUI handler) {
        super.onInit(handler);
        if (isMacroRunning()) setState(1);
        else setState(0);
    }

    /**
     * Both objects receive the same project, as setId does for ids.
     */
    public void setProject(Project project) {
        super.setProject(project);
        macroWrapper.setProject(project);
    }

    public boolean isMacroRunning() {
        return macroWrapper.isMacroRunning();
    }

    public Load getLoad(ObjId loadDefId) {
        return macroWrapper.getLoad(loadDefId);
    }

    public Load addLoad(ObjId loadDefId) {
        return macroWrapper.addLoad(loadDefId);
    }

    public boolean delLoad(ObjId loadDefId) {
        return macroWrapper.delLoad(loadDefId);
    }

    public Load modifyLoad(Load load) {
        return macroWrapper.modifyLoad(load);
    }

    public boolean sendTestLoad(ObjId loadDefId, Number data) {
        return macroWrapper.sendTestLoad(loadDefId, data);
    }


    /**
     * Left empty because getDefinitions returns the wrapper's definitions instead.
     */
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {

    }

    protected EibVirtualDevice.IODefs getDefinitions() {
        return macroWrapper.getDefinitions();
    }

    public String getDevTypeName() {
        return "Macro";
    }

    public String getDevTypeShortName() {
        return "Macro";
    }

    public void setId(ObjId newId) {
        super.setId(newId);
        macroWrapper.setId(newId);
    }


    /**
     * The base class handles the control event first, then the wrapper.
     */
    public void onCtrl(long hint, int ctrlNum, Object data) {
        super.onCtrl(hint, ctrlNum, data);
        macroWrapper.onCtrl(hint, ctrlNum, data);
    }

    public void addHndState(Hnd2State handler) {
        super.addHndState(handler);
    }

    /**
     * The handler is ignored and allLoads is always true.
     */
    public void startMacro(HndUI handler) {

        macroWrapper.startMacro(true);

    }

    public void startMacro() {

        startMacro(null);

    }

    public void startEditMacro(HndUI handler, boolean test) {

        // Passes done as true; only the test flag comes from the caller.
        macroWrapper.startEditMacro(true, test);

    }

    public void startEditMacro(boolean test) {

        startEditMacro(null, test);

    }

    public void stopMacro(HndUI handler) {

        macroWrapper.stopMacro(true);

    }

    public void stopMacro() {

        stopMacro(null);
    }

    /**
     * Toggles the macro: stops it if running, otherwise starts it.
     */
    public void onClick(HndUI handler) {
        if (isMacroRunning()) stopMacro(handler);
        else startMacro(handler);
    }

    /**
     * Long and ultra-long clicks have no effect.
     */
    public void onLongClick(HndUI handler) {

    }

    public void onUltraLongClick(HndUI handler) {

    }

    public Class getComponentClass() {
        return ButMacro.class;
    };
}

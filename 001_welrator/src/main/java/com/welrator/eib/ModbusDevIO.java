/*
 * Bridges one ModbusIO of the parent device's definition and one Variable in that device's hidden
 * namespace. Values written to the variable pass through convertData and are sent to the ModbusIO;
 * values the ModbusIO receives reach the variable through onReceived. The variable is found or
 * created on attach, renamed along with this IO, and deleted in onRemove. The drop-equal, log
 * level and formatter settings are mirrored onto it.
 */
package com.welrator.eib;

import com.welrator.calc.SimpleNamespace;
import com.welrator.modbus.def.ModbusIO;
import com.welrator.modbus.def.ModbusIOObserver;

public class ModbusDevIO extends EibObj implements CtrlIface, ModbusIOObserver, EibVirtualConverter, RtLogSrc {

    protected String name;
    protected String descr;
    /**
     * Id of the variable in the parent device's namespace; null until one is created or after it
     * is removed.
     */
    protected ObjId variableId = null;
    protected int rtLogLevel = 0;
    protected String rtLogFormatter = null;
    
    /**
     * Definition IO linked by the parent ModbusDev; most data paths dereference it, so it must be
     * set before use.
     */
    protected transient ModbusIO defIO = null;

    //---------------------------------------------------------
    public ModbusDevIO(int id, String name, String descr) {
        super(new ObjId(id));
        this.name = name;
        this.descr = descr;
        postInit();
    }
    public ModbusDevIO(String name, String descr) {
        super(ObjId.genId());
        this.name = name;
        this.descr = descr;
        postInit();
    }
    public ModbusIO getDefIO() { 
        return defIO; 
    }
    /**
     * Stops observing the old IO. It registers with the new one only when already attached;
     * otherwise attach registers it later.
     */
    protected void setDefIO(ModbusIO defIO) { 
        if (this.defIO != null) this.defIO.unregisterObserver(this);
        this.defIO = defIO;
        if (defIO != null && getParent() != null) defIO.registerObserver(this);
    }
    protected EibContainer[] getContainers() {
        return null;
    }
    /**
     * The variable is ensured before observing starts, so received values have a target.
     */
    protected void attach(EibObj parent) {
        super.attach(parent);
        checkAndCreateVariable();
        if (defIO != null) defIO.registerObserver(this);
    }
    protected void detach() {
        super.detach();
    }
    /**
     * Reuses the stored variable if the namespace still has it, making this IO its data processor
     * again. Otherwise it creates one from the name with underscores for spaces and a numeric
     * suffix on clashes, copying drop-equal from defIO. Example: "Temp 1" with "Temp_1" taken
     * becomes "Temp_11".
     */
    protected void checkAndCreateVariable() {
        Namespace ns = getNamespace();
        if (ns == null) return;
        //check exists
        if (variableId != null) {
            Variable var = ns.getVariable(variableId);
            if (var != null) {
                //check dataprocessor
                var.setDataProcessor(this);
                return ;
            }
            //Variable object exists in ModbusDevIO, but is abcent in Namespace
            log.fatal("BUG! Corrensponding Variable is deleted!!! Try to create new one!");
            variableId = null;
        }
        //create new
        String varName = getName().trim().replace(' ', '_');
        String varFreeName = varName;
        int suffix = 1;
        while (ns.getVariable(varFreeName) != null) 
            varFreeName = varName + Integer.toString(suffix++);
        //
        Variable var = new Variable(varFreeName, "ModbusDevIO-Variable for " + getName());
        var.setDropEqualData(defIO.isDropEqualData());
        var.setRtLogLevel(getRtLogLevel());
        var.setRtLogFormatter(getRtLogFormatter());
        try {
            ns.addVariable(var);
            var.setDataProcessor(this);
        } catch (EibDuplicateNameException ex) {
            log.fatal("Unable to create variable! " + var, ex);
            // On failure variableId stays null, so a later attach tries again.
            return;
        }
        variableId = var.getId();
    }
    /**
     * Deletes the variable only when the namespace and the variable still resolve; the id is
     * cleared in either case.
     */
    protected void onRemove() {
        if (variableId != null) {
            Namespace ns = getNamespace();
            if (ns != null) {
                Variable var = ns.getVariable(variableId);
                if (var != null)
                    ns.removeVariable(var);
            }
            variableId = null;
        }
     
    }

    public String getName() {
        return name;
    }
    /**
     * Mirrors the rename onto the variable. The search stops at a free name or at this IO's own
     * variable, and only a free name is applied.
     */
    public void setName(String name) {
        this.name = name;
        
        Namespace ns = getNamespace();
        Variable var = getVariable();
        if (var != null && ns != null) {
            //check and rename variable
            String varName = name.trim().replace(' ', '_');
            String varFreeName = varName;
            int suffix = 1;
            Variable foundVar = null;
            while ((foundVar = ns.getVariable(varFreeName)) != null) {
                if (foundVar == var) break; //!!!
                varFreeName = varName + Integer.toString(suffix++);
            }
            if (foundVar == null) {
                //rename
                var.setName(varFreeName);
            }
        }

        notify( 0x01 );
    }

    /**
     * A null description is reported as an empty string.
     */
    public String getDescr() {
        if (descr == null) return "";
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
        notify( 0x02 );
    }

    public String getDisplayName() {
        return "IO[ '" + getName() + "' ]";
    }
    public boolean getDropEqualData() {
        return defIO.isDropEqualData();
    }
    /**
     * Writes the setting to defIO, which must be set, and to the variable when one exists.
     */
    public void setDropEqualData(boolean drop) {
        defIO.setDropEqualData(drop);
        Variable var = getVariable();
        if (var != null) var.setDropEqualData(drop);
    }

    public ModbusDev getModbusDev() {
        EibObj p = getParent();
        if (p instanceof ModbusDev) return (ModbusDev) p;
        return null;
    }
    public Namespace getNamespace() {
        ModbusDev md = getModbusDev();
        if (md != null) return md.getNamespace();
        return null;
    }
    public SimpleNamespace getStaticNamespace() {
        ModbusDev md = getModbusDev();
        if (md != null) return md.getStaticNamespace();
        return null;
    }
    public Variable getVariable() {
        if (variableId != null) {
            Namespace ns = getNamespace();
            if (ns != null) {
                return ns.getVariable(variableId);
            }
        }
        return null;
    }
    //--------------------------------------------------------
    public void onCtrl(long hint, int event, Object data) {
    }
    //--------------------------------------------------------
    public boolean onIdle() {
        return false;
    }
    //--------------------------------------------------------
    //
    // DataProcessor interface implementation for Variable
    //
    public String getDisplayString() {
        return getDisplayName();
    }
    public boolean isDataValid(Object data) {
        //TO DO: check incoming data is valid
        return true;
    }
    /**
     * Sends each value written to the variable to the Modbus IO and returns it unchanged, so the
     * variable keeps the same value.
     */
    public Object convertData(Object data) {
        getModbusDev();
        //send new data to modbus IO
        defIO.send(data);
        return data;
    }
    //--------------------------------------------------------
    //
    // ModbusIOObserver interface implementation
    //
    public void onReceived(ModbusIO io, Object oldValue, Object newValue) {
        //receive new data from modbus IO
        Variable var = getVariable();
        if (var != null) 
            var.setDataDirect(newValue);
    }
    public void onSend(ModbusIO io, Object value) {
        //do nothing (modbusIO alredy sending)
    }
    //--------------------------------------------------------
    public String getRtLogSrcName() { return getDisplayName(); }
    public int getRtLogLevel() { return rtLogLevel; }
    public void setRtLogLevel(int level) {
        rtLogLevel = level;
        Variable var = getVariable();
        if (var != null) var.setRtLogLevel(level);
    }
    /**
     * Fixed at 0; the setter below ignores its argument.
     */
    public int getRtLogDetails() { return 0; }
    public void setRtLogDetails(int level) { }
    /**
     * "$" is returned while no formatter has been set.
     */
    public String getRtLogFormatter() { 
        if (rtLogFormatter== null) return "$"; 
        return rtLogFormatter;         
    }
    public void setRtLogFormatter(String formatter) {
        rtLogFormatter = formatter;
        Variable var = getVariable();
        if (var != null) var.setRtLogFormatter(formatter);        
    }

}

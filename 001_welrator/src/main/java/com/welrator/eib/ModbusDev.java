/*
 * Binds a Modbus device definition (ModbusDef) into the project as an object with ModbusDevIO
 * children, a hidden project namespace that holds their variables, and a link to a "MODBUS"
 * ExtService that supplies the channel. The ModbusDef constructor creates one ModbusDevIO per
 * ModbusIO found under Exports nodes and links each pair both ways; postInit repeats that linking
 * by name for devices built without it. Control event 1 starts initialization on a daemon thread:
 * it builds compile and calc environments, evaluates the init expression, opens a channel, runs an
 * optional "init" op and then registers pollers. Event 2 tears the channel down. The initialized
 * and initInProgress flags are shared between that thread and onIdle, which retries initialization
 * until it succeeds.
 */
package com.welrator.eib;

import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.Expr;
import com.welrator.calc.ExprName;
import com.welrator.calc.FunctionFactory;
import com.welrator.calc.NamespaceProvider;
import com.welrator.calc.SimpleNamespace;
import com.welrator.channel.Channel;
import com.welrator.channel.ChannelFactory;
import com.welrator.modbus.ModbusChannel;
import com.welrator.modbus.def.Exports;
import com.welrator.modbus.def.ModbusDef;
import com.welrator.modbus.def.ModbusIO;
import com.welrator.modbus.def.ModbusOp;
import com.welrator.modbus.def.ModbusOpAsyncResult;
import com.welrator.modbus.def.Node;
import com.welrator.modbus.def.Param;
import com.welrator.modbus.def.Reg;
import com.welrator.modbus.def.RegBits;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

public class ModbusDev extends EibObj implements CtrlIface, RtLogSrc {

    protected static final Logger log = Logger.getLogger(ModbusDev.class);

    protected String name;
    protected String descr;
    /**
     * Id of the hidden namespace owned by this device. It stays null until attach creates one, and
     * is reset when onRemove deletes it or attach finds it missing from the project.
     */
    protected ObjId namespaceId = null;
    /**
     * Id of the linked service, resolved through the project on each getService call; setService
     * only stores services whose type is MODBUS.
     */
    protected ObjId serviceId = null;

    /**
     * Unit id pushed into modbusDef by setModbusDef and setUnitId; -1 until set.
     */
    protected int unitId = -1;
    protected ModbusDef modbusDef = null;
    /**
     * Holds the ModbusDevIO children and is the only container this object reports through
     * getContainers.
     */
    protected EibContainer ios = new EibContainer();

    protected int rtLogLevel = 0;
    /**
     * Threshold for runtime log messages: errors are logged when it is 0 or more, progress
     * messages only when it is 3 or more.
     */
    protected int rtLogDetails = 0;
    //---------------------------------------------------------
    public ModbusDev(int id, String name, String descr) {
        super(new ObjId(id));
        this.name = name;
        this.descr = descr;
        postInit();
    }

    public ModbusDev(String name, String descr) {
        super(ObjId.genId());
        this.name = name;
        this.descr = descr;
        postInit();
    }

    /**
     * modbusDef must be non-null because its description is read first. setModbusDef runs before
     * the loop so the unit id is already applied. An IO whose name is already taken is logged and
     * skipped, which leaves its ModbusIO pointing at the skipped ModbusDevIO through user data.
     */
    public ModbusDev(String name, ModbusDef modbusDef) {
        super(ObjId.genId());
        this.name = name;
        this.descr = modbusDef.getDesc();
        this.setModbusDef(modbusDef);
        //connect imported from ModbusDef Inputs
        Node n; Exports exp; ModbusIO defIO;
        for (Iterator<Node> iter = modbusDef.iterator(); iter.hasNext(); ) {
            n = iter.next();
            if ( !(n instanceof Exports) ) continue;
            exp = (Exports) n;
            for (Iterator<Node> iter2 = exp.iterator(); iter2.hasNext(); ) {
                n = iter2.next();
                if ( !(n instanceof ModbusIO) ) continue;
                defIO = (ModbusIO) n;
                //
                ModbusDevIO io = new ModbusDevIO(defIO.getVarName(), defIO.getDesc());
                defIO.setUserData(io);
                io.setDefIO(defIO);
                try {
                    addModbusDevIO(io);
                } catch (EibDuplicateNameException ex) {
                    log.error("Dublicate Modbus Device IO Name! " + ex.getMessage(), ex);
                }
            }//for iterator
        }//for iterator
        // postInit relinks the same pairs by name, so the IOs created above end up linked the same
        // way.
        postInit();
    }

    /**
     * Each constructor calls this. When modbusDef is null (the first two constructors), only the
     * base initialization runs. Otherwise every exported ModbusIO is matched by variable name
     * against the existing children, and matches are linked both ways; unmatched ones stay
     * unlinked.
     */
    protected void postInit() {
        super.postInit();
        //post initializations
        if (modbusDef == null) return ;
        modbusDef.setUserData(this);
        //connect imported from ModbusDef Inputs
        Node n; Exports exp; ModbusIO defIO; ModbusDevIO devIO;
        for (Iterator<Node> iter = modbusDef.iterator(); iter.hasNext(); ) {
            n = iter.next();
            if ( !(n instanceof Exports) ) continue;
            exp = (Exports) n;
            for (Iterator<Node> iter2 = exp.iterator(); iter2.hasNext(); ) {
                n = iter2.next();
                if ( !(n instanceof ModbusIO) ) continue;
                defIO = (ModbusIO) n;
                //
                devIO = getModbusDevIO(defIO.getVarName());
                if (devIO != null) {
                    defIO.setUserData(devIO);
                    devIO.setDefIO(defIO);
                }
            }//for iterator
        }//for iterator
    }

    protected EibContainer[] getContainers() {
        return new EibContainer[]{ios};
    }

    /**
     * Reuses the stored namespace if the project still has it, and then returns without touching
     * the IOs. Otherwise it creates a namespace from the name with spaces replaced by underscores,
     * adding a numeric suffix on clashes. Example: "Boiler 1" becomes "Boiler_1"; if that is taken
     * it tries "Boiler_11", then "Boiler_12".
     */
    protected void attach(EibObj parent) {
        super.attach(parent);
        Project prj = getProject();
        if (prj == null) return;
        //check corresponding Namespace exists
        if (namespaceId != null) {
            //check namespace exists
            if (prj.getNamespace(namespaceId) != null) return;
            //Namespace exists in ModbusDev, but is abcent in Project
            log.fatal("BUG! Corrensponding Namespace is deleted!!! Try to create new one!");
            namespaceId = null;
        }
        //create new namespace
        String nsName = getName().trim().replace(' ', '_');
        String nsFreeName = nsName;
        int suffix = 1;
        while (prj.getNamespace(nsFreeName) != null) 
            nsFreeName = nsName + Integer.toString(suffix++);

        Namespace ns = new Namespace(nsFreeName, "ModbusDev-Namespace for " + getName(), true);
        
        try {
            prj.addNamespace(ns);
        } catch (EibDuplicateNameException ex) {
            // On failure namespaceId stays null, so the IOs are not asked to create variables.
            log.fatal("Unable to create hidden namespace! " + ns, ex);
            return;
        }
        // The id must be stored before the loop below, because each IO finds the namespace through
        // getNamespace.
        namespaceId = ns.getId();

        //check corresponding Variables in namespace
        for (Iterator<ModbusDevIO> iter = ios.iterator(); iter.hasNext(); )
            iter.next().checkAndCreateVariable();
    }
    protected void detach() {
        super.detach();
    }
    /**
     * The IOs delete their variables first, while namespaceId still resolves the namespace; only
     * then is the namespace itself removed.
     */
    protected void onRemove() {
        for (Iterator<ModbusDevIO> iter = ios.iterator(); iter.hasNext(); )
            iter.next().onRemove();

        if (namespaceId != null) {
            Project prj = getProject();
            Namespace ns = getNamespace();
            if (prj != null && ns != null)
                prj.removeNamespace(ns);
            namespaceId = null;
        }
    }

    public String getName() {
        return name;
    }
    /**
     * The hidden namespace is renamed to match. The search stops either at a free name or at this
     * device's own namespace; in the second case the current name already fits and no rename
     * happens. Example: renaming to "Pump A" with "Pump_A" held by another namespace renames this
     * one to "Pump_A1".
     */
    public void setName(String name) {
        this.name = name;

        Project prj = getProject();
        Namespace ns = getNamespace();
        if (ns != null && prj != null) {
            //check and rename namespace
            Namespace foundNs  = null;
            String nsName = name.trim().replace(' ', '_');
            String nsFreeName = nsName;
            int suffix = 1;
            while ((foundNs = prj.getNamespace(nsFreeName)) != null) {
                if (foundNs == ns) break; //!!!
                nsFreeName = nsName + Integer.toString(suffix++);
            }
            if (foundNs == null) {
                //rename
                ns.setName(nsFreeName);
            }
        }

        notify( 0x01 );
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
        notify( 0x02 );
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
        if (modbusDef != null) modbusDef.setUnitId(unitId);
        notify( 0x03 );
    }

    public ModbusDef getModbusDef() {
        return modbusDef;
    }

    /**
     * modbusDef must be non-null. It receives this device as user data and the current unit id.
     */
    public void setModbusDef(ModbusDef modbusDef) {
        this.modbusDef = modbusDef;
        this.modbusDef.setUserData(this);
        this.modbusDef.setUnitId(unitId);
    }

    public String getDisplayName() {
        return "ModbusDev[ '"+ getName() + "' ]";
    }

    /**
     * Looks the namespace up through the project on every call; returns null when detached or when
     * no namespace exists.
     */
    public Namespace getNamespace() {
        Project prj = getProject();
        if (prj == null || namespaceId == null) return null;
        return prj.getNamespace(namespaceId);
    }
    //--------------------------------------------------------
    private transient long prevEventHint = -1;
    public void onCtrl(long hint, int event, Object data) {
        //discard old controll events
        synchronized (this) {
            if (hint <= prevEventHint) return ;
            prevEventHint = hint;
        }
        // Event 1 starts initialization and registers for idle callbacks, so data must be the
        // Project. Event 2 deinitializes. Any other event is ignored.
        switch (event) {
            case 1:
                initialize();
                ((Project)data).registerIdle(this);
                break;
            case 2:
                deinitialize();
                break;
        }
    }
    //--------------------------------------------------------
    //
    // Idle: retry initialization until the device is initialized
    //
    private transient int reinitRetry = 0;
    /**
     * Returns false once initialized and true otherwise. After a failure, the 10th following idle
     * call starts a new attempt, because the counter restarts at 0 both while an attempt is in
     * progress and after each attempt is launched.
     */
    public boolean onIdle() {
        if (initialized) return false;
        //is init inprogress
        if (initInProgress)  { reinitRetry = 0; return true; }
        //re-init delay
        reinitRetry++;
        if (reinitRetry >= 10) {
            reinitRetry = 0;
            //start inilialize;
            initialize();
        }
        return true;
    }
    //--------------------------------------------------------
    public boolean addModbusDevIO(ModbusDevIO obj) throws EibDuplicateNameException {
        if (getModbusDevIO(obj.getName()) != null) 
            throw new EibDuplicateNameException(
                "ModbusDevIO '" + obj.getName() + "' is duplicated in " + getDisplayName() + "!");
        return ios.add(obj);
    }
    public ModbusDevIO getModbusDevIO(String ioName) {
        for (Iterator<ModbusDevIO> iter = ios.iterator(); iter.hasNext(); ) {
            ModbusDevIO io = iter.next();
            if (ioName.equals(io.getName())) return io;
        }
        return null;
    }
    /**
     * Finds the child whose linked definition IO equals modbusIO; returns null if none does.
     */
    public ModbusDevIO getModbusDevIO(ModbusIO modbusIO) {
        for (Iterator<ModbusDevIO> iter = ios.iterator(); iter.hasNext(); ) {
            ModbusDevIO io = iter.next();
            if (modbusIO.equals(io.getDefIO())) return io;
        }
        return null;
    }
    /**
     * Each child deletes its variable before it is taken out of the container through the
     * iterator.
     */
    public void removeAll() {
        for (Iterator<ModbusDevIO> iter = ios.iterator(); iter.hasNext(); ) {
            ModbusDevIO obj = iter.next();
            obj.onRemove();
            iter.remove();
        }
    }
    public Iterator ios() {
        return ios.iterator();
    }
    public Iterator ios(Comparator comp) {
        return ios.iterator(comp);
    }
    public int getIOsCount() {
        return ios.size();
    }
    //--------------------------------------------------------
    public boolean isServiceCompatible(ExtService service) {
        if ( service == null ) return false;
        // The type check ignores case, so "modbus" also qualifies.
        if( !"MODBUS".equalsIgnoreCase( service.getType() ) ) return false;
        return true;
    }
    public ExtService getService() {
        if (serviceId == null) return null;
        Project prj = getProject();
        if (prj != null)
            return (ExtService) prj.get(serviceId);
        return null;
    }
    /**
     * null clears the link. An incompatible service is ignored and the previous link is kept.
     */
    public void setService(ExtService service) {
        if (service == null) {
            serviceId = null;
            return ;
        }
        if( !isServiceCompatible( service ) ) return ;
        serviceId = service.getId();
    }
    //--------------------------------------------------------
    //
    // Initialization
    //
    private transient SimpleNamespace staticNamespace = null;

    protected synchronized SimpleNamespace getStaticNamespace() {
        if (staticNamespace == null) {
            staticNamespace = new SimpleNamespace();
            FunctionFactory.addRuntime(staticNamespace, this);
        }
        return staticNamespace;
    }

    protected transient Channel modbusChannel = null;
    /**
     * volatile because the initializer thread and the async callbacks write these flags while
     * onIdle reads them.
     */
    protected transient volatile boolean initialized = false;
    protected transient volatile boolean initInProgress = false;
    protected transient String initError = null;

    /**
     * Claims initInProgress, or returns if another attempt holds it. The previous channel is then
     * closed and the work moves to a daemon thread. The flag stays set until one of the outcome
     * branches clears it; with an init op, that is one of its async callbacks.
     */
    private synchronized void initialize() {
        synchronized(this) {
            //try start init
            if (initInProgress) return ;
            initInProgress = true;
        }

        deinitialize();
        //------------------------------------------------
        // main init procedure
        //------------------------------------------------
        Runnable r = new Runnable() {
            public void run() {

                //create init expression and environment
                CompEnv compEnv = new CompEnv();
                compEnv.setStaticNamespace(getStaticNamespace());
                modbusDef.setCompEnvFactory( compEnv );
                //
                CalcEnv calcEnv = new CalcEnv();
                calcEnv.setStaticNamespace(getStaticNamespace());
                calcEnv.addNamespace(FunctionFactory.getUtilsNs());
                calcEnv.addNamespace(getProject());
                calcEnv.addNamespace(getLocNamespaceProvider());
                calcEnv.addNamespace(getNamespace());
                modbusDef.setCalcEnvFactory(calcEnv);
                // A failing init expression is only logged; initialization still goes on to the
                // channel step.
                CompiledExpr initExpr = modbusDef.compileInitExpr();
                if (initExpr != null) {
                    try {
                        initExpr.eval(modbusDef.newCalcEnv());
                    } catch (CalcException ex) {
                        log.error("Unable to evaluate ModBus initExpr: " + ex.getMessage(), ex);
                        if (getRtLogDetails() >= 0 && getProject() != null)
                            getProject().rtLog(getRtLogLevel(), this,
                                    "ModBus initExpr eval error: " + ex.getMessage()
                                        +" on line "+ex.getSourceLineStr() );
                    }
                }

                // The linked ExtService serves as the channel factory; without a linked service
                // this is null and the attempt fails.
                ChannelFactory cf = getService();
                if (cf != null) {
                    try {
                        //get channel
                        modbusChannel = cf.getChannel(true);
                        // The channel must be a ModbusChannel, because it is cast here.
                        modbusDef.setModbusChannel( (ModbusChannel) modbusChannel );
                        //check and execute init ModBusOp
                        ModbusOp init = modbusDef.getModbusOpByName("init");
                        // Without an init op, or when its dependencies are not met, the device is
                        // marked initialized at once and its pollers are registered.
                        if ( init != null && init.checkDependencies() ) {
                            if (getRtLogDetails() >= 3 && getProject() != null)
                                getProject().rtLog(getRtLogLevel(), this, "Initializing Modbus Device....");

                            // The op completes asynchronously, so initialized and initInProgress
                            // change only inside these callbacks.
                            init.execute(null, new ModbusOpAsyncResult() {
                                public void onModbusOpDone(Object result) {
                                    //success
                                    initInProgress = false;
                                    initialized=true;
                                    initError = null;
                                    if (getRtLogDetails() >= 3 && getProject() != null)
                                        getProject().rtLog(getRtLogLevel(), ModbusDev.this, "Initialized!");
                                    log.info(getDisplayName() + ": Device is initialized!");
                                    //activate modbus polling
                                    _registerPollers();
                                }
                                // On failure the device stays uninitialized, and onIdle schedules
                                // a later retry.
                                public void onModbusOpError(String error) {
                                    //error
                                    initInProgress = false;
                                    initialized = false;
                                    initError = error;
                                    if (getRtLogDetails() >= 0 && getProject() != null)
                                        getProject().rtLog(getRtLogLevel(), ModbusDev.this,
                                            "Initialization Failed! Device is Disabled! Error: " + error
                                        );
                                    log.info(getDisplayName() +
                                             ": Initialization Failed: " + initError);
                                }
                            });
                        }
                        else {
                            //nothing to init, set Initialized
                            initialized = true;
                            initInProgress = false;
                            log.info(getDisplayName() + ": Device is initialized!");
                            _registerPollers();
                        }

                    } catch (IOException ex) {
                        initialized = false;
                        initInProgress = false;
                        initError = "Cannot get ModBus Channel: " + ex.getMessage();
                        log.info(getDisplayName() + ": " + initError, ex);
                    } catch (InterruptedException ex) {
                        initialized = false;
                        initInProgress = false;
                        initError = "Cannot get ModBus Channel: " + ex.getMessage();
                        log.info(getDisplayName() + ": " + initError, ex);
                    }
                }
                else {
                    initialized = false;
                    initError = "Cannot get ModBus Channel: Channel Factory is null!";
                    initInProgress = false;
                    log.info(getDisplayName() + ": " + initError);
                }
            }
        };
        // A daemon thread, so a hanging initialization does not keep the JVM alive.
        Thread t = new Thread(r, getDisplayName() + "-initializer");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Detaches the channel from the definition first so polling stops, then closes the channel and
     * hands it back to the service. initInProgress is left as it is, so initialize can call this
     * while holding its claim.
     */
    private synchronized void deinitialize() {
        //stop modbus polling
        if (modbusDef != null) modbusDef.setModbusChannel(null);
        if (modbusChannel != null) {
            modbusChannel.close();
            ChannelFactory cf = getService();
            if (cf != null)
                cf.releaseChannel(modbusChannel);
        }
        modbusChannel = null;
        initialized = false;
        initError = null;
    }
    public boolean isInitialized() { return initialized; }
    
    /**
     * Pollers are registered only after a successful initialization.
     */
    private void _registerPollers() {
        modbusDef.registerPollers();
    }
    //--------------------------------------------------------
    //
    // NamespaceProvider implementation for ModbusDev Nodes
    //
    private class LocNamespaceProvider implements NamespaceProvider {
        public NamespaceProvider lookupNs(String name) { return null; }
        public Expr lookup(String name) {
            Node node = modbusDef.getNode(name);
            if (node instanceof Param) {
                return new Expr() {
                    public Object evaluate(CalcEnv env) throws CalcException {
                    return ((Param)node).getValue();
                }};
            }
            else if (node instanceof Reg) {
                return new Expr() {
                    public Object evaluate(CalcEnv env) throws CalcException {
                    return ((Reg)node).getValue();
                }};
            }
            else if (node instanceof RegBits) {
                return new Expr() {
                    public Object evaluate(CalcEnv env) throws CalcException {
                    return ((RegBits)node).getValue();
                }};
            }
            return null;
        }
        public Expr lookup(ExprName exprName) {
            return lookup(exprName.getName());
        }
    }
    private transient NamespaceProvider locNamespaceProvider = null;
    /**
     * Created once and reused by every initialization.
     */
    private synchronized NamespaceProvider getLocNamespaceProvider() {
        if (locNamespaceProvider == null)
            locNamespaceProvider = new LocNamespaceProvider();
        return locNamespaceProvider;
    }
    //--------------------------------------------------------
    public String getRtLogSrcName() { return getDisplayName(); }
    public int getRtLogLevel() { return rtLogLevel; }
    public void setRtLogLevel(int level) { rtLogLevel = level; }
    public int getRtLogDetails() { return rtLogDetails; }
    public void setRtLogDetails(int level) { rtLogDetails = level; }
    /**
     * No formatter is kept; the setter below ignores its argument.
     */
    public String getRtLogFormatter() { return null; }
    public void setRtLogFormatter(String formatter) { }
    //--------------------------------------------------------
}

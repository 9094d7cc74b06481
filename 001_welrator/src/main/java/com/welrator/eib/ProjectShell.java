/*
 * Provides console commands that inspect and drive the current EIB project's sub-groups,
 * variables, virtual devices, UI components, load definitions, macros and registry, plus license,
 * mail and setup helpers. A static list guarded by the class lock holds the running projects, and
 * the last one registered is the current project that commands fetch through currentProject. Each
 * command is a Command subclass held in a static final field, so it is built once when the class
 * initializes. It answers with a result map on a JsonShell and with printed text otherwise. Event
 * subscriptions live in per-shell reporter objects that are stored as shell parameters and
 * released when the shell closes.
 */
package com.welrator.eib;

import com.welrator.console.Command;
import com.welrator.console.JsonShell;
import com.welrator.console.ParamDef;
import com.welrator.console.Shell;
import com.welrator.console.ShellEventHandler;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.MacroCommand;
import com.welrator.eib.ui.ButAnalog;
import com.welrator.eib.ui.ButAnalogAlphanumeric;
import com.welrator.eib.ui.ButBar;
import com.welrator.eib.ui.ButColor;
import com.welrator.eib.ui.ButDate;
import com.welrator.eib.ui.ButDimmer;
import com.welrator.eib.ui.ButDimmerBar;
import com.welrator.eib.ui.ButDimmerBarIncDec;
import com.welrator.eib.ui.ButMacro;
import com.welrator.eib.ui.ButMultiState;
import com.welrator.eib.ui.ButOnOff;
import com.welrator.eib.ui.ButPressRelease;
import com.welrator.eib.ui.ButShatter;
import com.welrator.eib.ui.ButShortLong;
import com.welrator.eib.ui.ButTime;
import com.welrator.eib.ui.ButToggle;
import com.welrator.eib.ui.HndAnalog;
import com.welrator.eib.ui.HndColor;
import com.welrator.eib.ui.HndDate;
import com.welrator.eib.ui.HndState;
import com.welrator.eib.ui.HndText;
import com.welrator.eib.ui.HndTime;
import com.welrator.eib.ui.UIComponent;
import com.welrator.eib.ui.spi.UIComponentHelper;
import com.welrator.eib.ui.spi.UIComponentImpl;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.EibAddrFilter;
import com.welrator.eibbus.EibAddrFilterMask;
import com.welrator.eibbus.data.EibDataRawTyped;
import com.welrator.eibbus.data.EibTypeDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.email.MailService;
import com.welrator.email.SimpleMail;
import com.welrator.embed.gui.Setup;
import com.welrator.embed.gui.SetupIface;
import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Color;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Sub-Shell for managing a current projects.
 */
public class ProjectShell
{
    /**
     * Started projects; the last one is the current project.
     */
    private static LinkedList runningProjects = new LinkedList();
   
    /**
     * Kept private because every field and method here is static; the class only groups the
     * commands and the tracking of running projects.
     */
    private ProjectShell() {
        // do nothing.
    }
    
    /**
     * Called when new project is starting.
     *
     * @param p Project that was started.
     */
    protected static synchronized void registerProject(Project p) {
        // Duplicates are ignored, so a project keeps its original position. After registering A, B
        // and then A again, B is still the current project.
        if (runningProjects.contains(p))
            return;
        runningProjects.addLast(p);
    }
    
    /**
     * Deregister a stopped project.
     *
     * @param p Project that was stopped.
     */
    protected static synchronized void unregisterProject(Project p) {
        // Removing the current project makes the one registered before it current again: with A
        // then B registered, removing B leaves A current. Removing a project that is not in the
        // list changes nothing.
        runningProjects.remove(p);
    }
    
    /**
     * Called when all projects are stopped.
     */
    protected static synchronized void unregisterProjects() {
        // After clearing, currentProject returns null until another project registers.
        runningProjects.clear();
    } 
    
    /**
     * Get interface to current top running project.
     * 
     * @return Current project or null, if no projects are running.
     */
    public static synchronized Project currentProject() {
        // The empty check must come first because LinkedList.getLast throws NoSuchElementException
        // on an empty list.
        if (runningProjects.isEmpty())
            return null;
        return (Project)runningProjects.getLast();
    }
    
    
    private static final Command prjCommand = new ProjectsCommand();
    /**
     * Lists running projects in registration order, so the current project is printed last.
     */
    private static class ProjectsCommand extends Command {
        ProjectsCommand() {
            super("prj-list","prj-ls","List all running EIB Projects.", null);
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            if (sh instanceof JsonShell) {
                JsonShell jsh = (JsonShell)sh;
                HashMap res = new HashMap();
                LinkedList projects = new LinkedList();
                // Locks the class object, the same monitor the static synchronized methods use, so
                // no project can register or unregister while the list is being iterated.
                synchronized(ProjectShell.class) {
                    Iterator iter = runningProjects.iterator();
                    while (iter.hasNext()) {
                        Project p = (Project)iter.next();
                        HashMap pdata = new HashMap();
                        pdata.put("uuid",p.getProjectUUID());
                        // The JSON id is the value from the project id's getValue, while the text
                        // form below appends getId() itself through string concatenation.
                        pdata.put("id",p.getId().getValue());
                        pdata.put("name",p.getName());
                        pdata.put("ver",p.getVersion());
                        // new Date(long) reads the version date as milliseconds since the epoch,
                        // and TimeAbs uses the host's default time zone. date holds getTimeAbs and
                        // sdate holds the toString form of the same instant.
                        TimeAbs t = new TimeAbs(new Date(p.getVersionDate()),TimeZone.getDefault());
                        pdata.put("date",t.getTimeAbs());
                        pdata.put("sdate",t.toString());
                        projects.add(pdata);
                    }
                }
                res.put("projects", projects);
                // setResult hands the map to the JSON shell instead of printing it, and the early
                // return keeps the text path below for other shells only.
                jsh.setResult(res);
                return 0;
            }
            StringBuilder sb = new StringBuilder("Active Eib Projects ("
                            +runningProjects.size()+" items)");
            synchronized (ProjectShell.class) {
                Iterator iter = runningProjects.iterator();
                while (iter.hasNext()) {
                    Project p = (Project)iter.next();
                    sb.append(sh.newl());
                    // Each text row is uuid | id | name, one row per project after the header
                    // line.
                    sb.append(p.getProjectUUID()+" | "+p.getId()+"\t| "+p.getName());
                }
            }
            sh.out().println(sb.toString());
            return 0;
        }
    }
    
    
    private static final Command rtlogCommand = new RtLogCommand();
    /**
     * Sends flush, rotate or clear requests to the current project's runtime log. The action word
     * is matched ignoring case and defaults to flush.
     */
    private static class RtLogCommand extends Command {
    
        RtLogCommand() {
            super("logger","log", 
                "Control runtime project logger.", 
                new ParamDef[] { 
                    new ParamDef("action", "What to do: 'flush', 'rotate', or 'clear'", String.class,"flush")
                });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            Project prj = currentProject();
            if (prj==null) {
                sh.out().print("Error: Current project is not defined!"+sh.newl());
                return -1;
            }
            if (!prj.isRunning()) {
                sh.out().println("Project is not running! Try again later!"+sh.newl());
                return -1;
            }
            String action = (String)params[0];
            if ("flush".equalsIgnoreCase(action)) {
                // Each action word maps to a fixed code for rtLogCtrl: flush 3, clear 4, rotate 5.
                // The second argument is null in all three calls.
                prj.rtLogCtrl(3, null);
            } else if ("rotate".equalsIgnoreCase(action)) {
                prj.rtLogCtrl(5, null);
            } else if ("clear".equalsIgnoreCase(action)) {
                prj.rtLogCtrl(4, null);
            } else {
                // An unknown word returns -2 and leaves the log untouched, distinct from the -1
                // returned for a missing or stopped project.
                sh.out().print("Error: Unknown action!"+sh.newl());
                return -2;
            }
            sh.out().print("Done."+sh.newl());
            return 0;
        }
    }
    
    
    /**
     * Parameter definition whose text is parsed by EibAddr.parseEibAddr. The supertype is given
     * EibAddr.class as the value type, and an optional default address.
     */
    public static class EibAddrParamDef extends ParamDef {
        public EibAddrParamDef(String name, String descr, EibAddr defValue) {
            super(name, descr, EibAddr.class, defValue);
        }
        public EibAddrParamDef(String name, String descr) {
            super(name, descr, EibAddr.class);
        }
        protected Object parseParam(String param) {
            try {
                return EibAddr.parseEibAddr(param);
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException(
                    "Parameter '"+name+"' is not a valid EibAddr (Legal Format: #.#.# or #/# or #/#/#)!");
            }
        }
    }
    
    /**
     * Narrows EibAddrParamDef to group addresses. Parsing happens first in the parent, then any
     * address whose isGroupAddress is false is rejected with this parameter's name in the message.
     */
    public static class EibSubGroupAddrParamDef extends EibAddrParamDef {
        public EibSubGroupAddrParamDef(String name, String descr, EibAddr defValue) {
            super(name, descr, defValue);
        }
        public EibSubGroupAddrParamDef(String name, String descr) {
            super(name, descr);
        }
        protected Object parseParam(String param) {
            EibAddr result = (EibAddr)super.parseParam(param);
            if (!result.isGroupAddress())
                    throw new IllegalArgumentException(
                        "Parameter '"+name+"' is not a valid EIB Sub-Group Addr (Legal Format: #/# or #/#/#)!");
            return result;
        }
    }
    
    /**
     * Parses filter text through EibAddrFilterMask.parseEibAddrFilter. The error text allows a
     * number or * in each address position.
     */
    public static class EibAddrFilterParamDef extends ParamDef {
        public EibAddrFilterParamDef(String name, String descr, EibAddrFilter defValue) {
            super(name, descr, EibAddrFilter.class, defValue);
        }
        public EibAddrFilterParamDef(String name, String descr) {
            super(name, descr, EibAddrFilter.class);
        }
        @Override
        protected Object parseParam(String param) {
            try {
                return (EibAddrFilterMask.parseEibAddrFilter(param));
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException(
                    "Parameter '"+name+"' is not a valid EibAddr Filter (Legal Format: #.#.# or #/# or #/#/#; # is number or * for Any)!");
            }
        }
    } //EibAddrFilterParamDef
    
    /**
     * Accepts only filters for which isGroupAddressFilter is true, so a filter that parses but is
     * not a group filter is still rejected.
     */
    public static class EibSubGroupAddrFilterParamDef extends EibAddrFilterParamDef {
        public EibSubGroupAddrFilterParamDef(String name, String descr, EibAddrFilter defValue) {
            super(name, descr, defValue);
        }
        public EibSubGroupAddrFilterParamDef(String name, String descr) {
            super(name, descr);
        }
        protected Object parseParam(String param) {
            EibAddrFilter result = (EibAddrFilter)super.parseParam(param);
            if (!result.isGroupAddressFilter())
                throw new IllegalArgumentException(
                        "Parameter '"+name+"' is not a valid EIB Sub-Group Filter (Legal Format: #/# or #/#/#; # is number or * for Any)!");
            return result;
        }        
    } // EibSubGroupAddrFilterParamDef;
    
    private static final Command SubGroupsCommand = new SubGroupsCommand();
    private static final Command SubGroupCommand = new SubGroupCommand();
    private static final Command SubGroupEventCommand = new SubGroupEventCommand();
    
    /**
     * Lists the current project's sub-groups whose group address matches the filter. It walks
     * every main group and then its sub-groups in iteration order, and the default filter is
     * EibAddrFilter.ALL_GRP.
     */
    private static class SubGroupsCommand extends Command {
        SubGroupsCommand() {
            super("eib-sub-groups","sub-groups", 
                "List all matching EIB Sub Groups in current running project.", 
                new ParamDef[] { 
                    new EibSubGroupAddrFilterParamDef("filter", 
                        "EIB Sub-Group address filter. Format is #/#/# or #/#/ # is number or * for Any!", 
                        EibAddrFilter.ALL_GRP)
                });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            Project prj = currentProject();
            Iterator iter = null;
            // Without a current running project, iter stays null. Both output paths then run their
            // loops zero times and report an empty list rather than an error.
            if (prj != null && prj.isRunning())
                iter = prj.getGroups();
            if (sh instanceof JsonShell) {
                JsonShell jsh = (JsonShell)sh;
                HashMap res = new HashMap();
                LinkedList subgroups = new LinkedList();
                while (iter!=null && iter.hasNext()) {
                    MainGroup mg = (MainGroup)iter.next();
                    Iterator iter2 = mg.subGroups();
                    // A null iterator from subGroups is treated as a main group with no
                    // sub-groups.
                    while (iter2!=null && iter2.hasNext()) {
                        SubGroup sg = (SubGroup)iter2.next();
                        EibAddr eibAddr = sg.getGroupAddress();
                        // The cast relies on the filter parameter having been parsed into an
                        // EibAddrFilter. Non-matching addresses are skipped before any map is
                        // built.
                        if (!((EibAddrFilter)params[0]).match(eibAddr))
                            continue;
                        Map sgdata = new HashMap();
                        sgdata.put("addr",EibAddr.toShortString(eibAddr,false));
                        EibTypeDef sgtd = sg.getEibTypeDef();
                        if (sgtd != null) {
                            sgdata.put("type",sgtd.getDisplayName());
                            // eibtype is the second-lowest byte of getEibType and eibsubtype is
                            // the lowest byte of getEibSubType. For example, getEibType 0x0501
                            // gives 5, and getEibSubType 0x0203 gives 3.
                            int eibType = (sgtd.getEibType()>>8)&0xFF;
                            int eibSubType = (sgtd.getEibSubType())&0xFF;
                            sgdata.put("eibtype", eibType);
                            sgdata.put("eibsubtype", eibSubType);
                        } else {
                            // Untyped groups still appear, with a placeholder type name and -1 in
                            // both numeric fields. The masked type bytes above lie in 0 to 255, so
                            // they can never produce -1.
                            sgdata.put("type","<undefined>");
                            sgdata.put("eibtype", -1);
                            sgdata.put("eibsubtype", -1);
                        }
                        sgdata.put("rawtype", sg.getRawType());
                        sgdata.put("name",sg.getName());
                        // The list shows the last value, as the single-group info does.
                        sgdata.put("data",sg.getLastData());
                        subgroups.add(sgdata);
                    } 
                }
                res.put("subgroups", subgroups);
                jsh.setResult(res);
                return 0;
            } // JsonShell
            StringBuilder sb = new StringBuilder();
            int count = 0;
            while (iter!=null && iter.hasNext()) {
                MainGroup mg = (MainGroup)iter.next();
                Iterator iter2 = mg.subGroups();
                while (iter2!=null && iter2.hasNext()) {
                    SubGroup sg = (SubGroup)iter2.next();
                    EibAddr eibAddr = sg.getGroupAddress();
                    if (!((EibAddrFilter)params[0]).match(eibAddr))
                        continue;
                    count++;
                    sb.append(sh.newl());
                    sb.append(EibAddr.toShortString(eibAddr, false));
                    sb.append(" | ");
                    EibTypeDef sgtd = sg.getEibTypeDef();
                    if (sgtd!=null)
                        sb.append(sgtd.getDisplayName());
                    else
                        sb.append("<undefined>");
                    sb.append("\t| ");
                    sb.append(sg.getName());
                    // Last data is appended only when getLastData is not null, so such rows have
                    // three columns instead of four.
                    Object data = sg.getLastData();
                    if (data!=null) {
                        sb.append("\t| ");
                        sb.append(data);
                    }
                }
            }
            // The header comes first in the output but is built last, because count is only known
            // once the loop has finished.
            sh.out().print("EIB Sub-Groups in Project ("+count+" items)"
                    +sb.toString()+sh.newl());
            return 0;
        }
    } // SubGroupsCommand
    
    
    /**
     * Acts on one sub-group: info reports it, poll asks for its data, and send writes converted
     * data. The address must be a group address that exists in the current running project.
     */
    private static class SubGroupCommand extends Command {
        SubGroupCommand() {
            super("eib-sub-group","sub-group", 
                "EIB Sub-Group command.", 
                new ParamDef[] { 
                    new EibSubGroupAddrParamDef("addr", "EIB Sub-Group address. Format is #/#/# or #/#"),
                    new ParamDef("action", "What to do: 'info', 'send', or 'poll'", String.class, "info"),
                    new ParamDef("data","Data to be send from 'send' action.",String.class, "")
            });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            Project prj = currentProject();
            if (prj == null || !prj.isRunning()) {
                sh.out().print("Error: No current running EIB project!"+sh.newl());
                return -1;
            }
            EibAddr eibAddr = (EibAddr)params[0];
            // prj.get returns a generic object for the address, which is cast to SubGroup. null
            // means the project has no object at that address.
            SubGroup sg = (SubGroup)prj.get(eibAddr);
            if (sg==null) {
                sh.out().print("Error: Not Found!"+sh.newl());
                return -2;
            }
            // Action words are compared ignoring case. A word matching none of the branches falls
            // through to the final -6 without printing anything.
            if ("info".equalsIgnoreCase((String)params[1])) {
                if (sh instanceof JsonShell) {
                    JsonShell jsh = (JsonShell)sh;
                    HashMap res = new HashMap();
                    res.put("addr",EibAddr.toShortString(eibAddr,false));
                    EibTypeDef sgtd = sg.getEibTypeDef();
                    if (sgtd != null) {
                        res.put("type",sgtd.getDisplayName());
                        int eibType = (sgtd.getEibType()>>8)&0xFF;
                        int eibSubType = (sgtd.getEibSubType())&0xFF;
                        res.put("eibtype", eibType);
                        res.put("eibsubtype", eibSubType);
                    } else {
                        res.put("type","<undefined>");
                        res.put("eibtype", -1);
                        res.put("eibsubtype", -1);
                    }
                    res.put("rawtype", sg.getRawType());
                    res.put("name",sg.getName());
                    res.put("data",sg.getLastData());
                    jsh.setResult(res);
                    return 0;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(EibAddr.toShortString(eibAddr, false));
                sb.append(" | ");
                EibTypeDef sgtd = sg.getEibTypeDef();
                if (sgtd!=null)
                    sb.append(sgtd.getDisplayName());
                else
                    sb.append("<undefined>");
                sb.append("\t| ");
                sb.append(sg.getName());
                Object data = sg.getLastData();
                if (data!=null) {
                    sb.append("\t| ");
                    sb.append(data);
                }
                    
                sh.out().print(sb.toString()+sh.newl());
                return 0;
            }
            if ("poll".equalsIgnoreCase((String)params[1])) {
                // The boolean from pollData decides the result: 0 with Poll OK, or 1 with Poll
                // FAIL. A failed poll therefore gives a positive code, unlike the negative setup
                // errors.
                if (sg.pollData()) {
                    sh.out().print(EibAddr.toShortString(eibAddr, false)+" | Poll OK"+sh.newl());
                    return 0;
                }
                sh.out().print(EibAddr.toShortString(eibAddr, false)+" | Poll FAIL"+sh.newl());
                return 1;
            }
            if ("send".equalsIgnoreCase((String)params[1])) {
                String data = (String)params[2];
                // An empty data string, which is the parameter's default, is refused with -3
                // before any type lookup.
                if (data==null || data.length()==0) {
                    sh.out().println("Error: No Data!");
                    return -3;
                }
                // Conversion needs the group's type definition. makeEibData parses the text for
                // that type and returns null when it cannot, which is mapped to -5.
                EibTypeDef sgtd = sg.getEibTypeDef();
                if (sgtd==null) {
                    sh.out().print("Error: Sub Group has no type!"+sh.newl());
                    return -4;
                }
                EibDataRawTyped typed = sgtd.makeEibData(data);
                if (typed==null) {
                    sh.out().print("Error: Cannot convert data!"+sh.newl());
                    return -5;
                }
                // sg.onWrite is called only after writeGroupData reports success, so the sub-group
                // is told only about data that was written. A failed write returns 1.
                if (prj.writeGroupData(sg, typed)) {
                    sg.onWrite(typed);
                    sh.out().print(EibAddr.toShortString(eibAddr, false)+" | Send "+typed.toString()+sh.newl());
                    return 0;
                }
                sh.out().print(EibAddr.toShortString(eibAddr, false)+" | Send "+typed.toString()+" FAIL"+sh.newl());
                return 1;
            }
            
            return -6;
        }
    } // SubGroupCommand
    
    
    
    /**
     * Per-shell listener that receives data from subscribed sub-groups and forwards it to its
     * shell as an event. subscriptions maps each group address to the context string echoed back
     * with every event from that group.
     */
    private static class SubGroupEventReporter 
                                extends ConsumerHelper 
                                implements ShellEventHandler 
    {
        
        Shell shell;
        /**
         * Keyed by the EibAddr from getGroupAddress. Values are context strings, which are never
         * null because addSubscription replaces null with an empty string.
         */
        HashMap subscriptions = new HashMap();
        
        SubGroupEventReporter(Shell shell) {
            super(null);
            this.shell = shell;
            // Registering with the shell is what makes onShellClose run when the shell closes. The
            // command stores one reporter per shell, so this registration happens once per shell.
            this.shell.registerShellEventHandler(this);
        }
        
        public VarDef getInDef() {
            return VarDef.ANY;
        }
        
        /**
         * Only SubGroup producers are reported. The address lookup also drops data that arrives
         * from a group whose subscription has been removed.
         */
        protected void onDataEx(EibVirtualProducer producer,long hint, Object data) {
            if ( producer instanceof SubGroup ) {
                SubGroup sg = (SubGroup)producer;
                String context = (String)subscriptions.get(sg.getGroupAddress());
                if (context == null)
                    return;
                if (shell instanceof JsonShell) {
                    HashMap res = new HashMap();
                    // The event uses the address's own toShortString(), not the
                    // toShortString(addr, false) form used by the commands.
                    res.put("addr",sg.getGroupAddress().toShortString());
                    EibTypeDef sgtd = sg.getEibTypeDef();
                    if (sgtd!=null) {
                        res.put("type",sgtd.getDisplayName());
                        int eibType = (sgtd.getEibType()>>8)&0xFF;
                        int eibSubType = (sgtd.getEibSubType())&0xFF;
                        res.put("eibtype", eibType);
                        res.put("eibsubtype", eibSubType);
                    } else {
                        res.put("type","<undefined>");
                        res.put("eibtype", -1);
                        res.put("eibsubtype", -1);
                    }
                    res.put("rawtype", sg.getRawType());
                    res.put("name",sg.getName());
                    // data is the value passed with this notification rather than getLastData, so
                    // the event carries the value that triggered it.
                    res.put("data",data);
                    ((JsonShell)shell).sendEvent("EIB-SubGroup", context, res);
                } else {
                    // Text shells get an out-of-band line of the form EVENT[<context>]:
                    // EIB-SubGroup[<address>]=<data>.
                    shell.sendOOB("EVENT["+context+"]: EIB-SubGroup["
                            +sg.getGroupAddress().toShortString()+"]="+data);
                }
            }
        }
        
        /**
         * Left empty because reporting needs the producer to find the subscription, and only
         * onDataEx receives the producer.
         */
        protected void onData(long hint, Object data) {
        }
        
        /**
         * Hooked to shell close through the registration in the constructor. It hands teardown of
         * producer links to the inherited clearProducers and leaves the subscriptions map as it
         * is.
         */
        public void onShellClose(Shell shell) {
            clearProducers();
        }
        
        public HashMap getSubscriptions() {
            return subscriptions;
        }
        /**
         * Returns true only for a new address, which also attaches this reporter as a consumer of
         * the group. For an existing address, only the context is replaced and false is returned,
         * so the reporter is never added twice to one group.
         */
        public synchronized boolean addSubscription(SubGroup sg, String context) {
            if (context==null)
                context="";
            if (subscriptions.containsKey(sg.getGroupAddress())) {
                subscriptions.put(sg.getGroupAddress(), context);
                return false;
            }
            subscriptions.put(sg.getGroupAddress(), context);
            sg.addConsumer(this);
            return true;
        }
        
        /**
         * alreadyRemoved skips the map removal for callers that have already taken the entry out
         * themselves. In either case the reporter is detached from the sub-group.
         */
        public synchronized void delSubscription(SubGroup sg, boolean alreadyRemoved) {
            if (sg==null)
                return;
            if (!alreadyRemoved)
                subscriptions.remove(sg.getGroupAddress());
            sg.removeConsumer(this);
        }
        
    } // SubGroupEventReporter;
    
    
    /**
     * Manages this shell's sub-group event subscriptions with list/listv, add/addq/subscribe and
     * del/delq/unsubscribe. The filter selects addresses, and the context is stored with each
     * added subscription.
     */
    private static class SubGroupEventCommand extends Command {
        SubGroupEventCommand() {
            super("eib-sub-group-events","sub-group-events", 
                "Manage event subscriptions for EIB Sub Groups.", 
                new ParamDef[] { 
                    new ParamDef("action", "What to do: 'list[v]', 'add[q]', 'del[q]' event subscription, 'q' is for 'quiet', listv - verbose list with data", String.class,"list"),
                    new EibSubGroupAddrFilterParamDef("filter", 
                        "EIB Sub-Group address filter. Format is #/#/# or #/#/ # is number or * for Any!", 
                        EibAddrFilter.ALL_GRP),
                    new ParamDef("context","Event context. We will pass this data in the corresponding event notification.", String.class,"")
                });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            SubGroupEventReporter reporter;
            // The shell's monitor makes lookup-or-create atomic, so two commands on one shell
            // cannot each create, register and store a separate reporter.
            synchronized (sh) {
                reporter  = (SubGroupEventReporter) sh.getParameter(
                                                    "eib-sub-group-event-reporter");
                if (reporter == null) {
                    reporter = new SubGroupEventReporter(sh);
                    sh.setParameter("eib-sub-group-event-reporter", reporter);
                }
            }
            StringBuilder sb = new StringBuilder();
            int count = 0;
            Project prj = ProjectShell.currentProject();
            // Uses the non-short-circuit |, so both comparisons are evaluated; because
            // equalsIgnoreCase has no side effects, the result is the same as with ||.
            if ("list".equalsIgnoreCase((String)params[0]) 
                    | "listv".equalsIgnoreCase((String)params[0]))
            {
                boolean verbose = "listv".equalsIgnoreCase((String)params[0]);
                Iterator iter = reporter.getSubscriptions().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    EibAddr addr = (EibAddr)entry.getKey();
                    if (!((EibAddrFilter)params[1]).match(addr)) 
                        continue;
                    String context = (String)entry.getValue();
                    SubGroup sg = null;
                    // With no current project nothing can be resolved. The listing stops at the
                    // first matching entry and reports 0 items.
                    if (prj==null) 
                        break;
                    sg = (SubGroup)prj.get(addr);
                    // Subscriptions whose address no longer resolves in the current project are
                    // skipped here but stay in the map.
                    if (sg==null)
                        continue;
                    count++;
                    sb.append(sh.newl());
                    sb.append(EibAddr.toShortString(addr, false));
                    sb.append(" | ");
                    EibTypeDef sgtd = sg.getEibTypeDef();
                    if (sgtd!=null)
                        sb.append(sgtd.getDisplayName());
                    else
                        sb.append("<undefined>");
                    sb.append("\t| ");
                    sb.append(sg.getName());
                    sb.append("\t| ");
                    sb.append(context);
                    if (verbose) {
                        sb.append("\t| ");
                        Object data = sg.getLastData(); 
                        // listv adds the last known value, shown as <null> when getLastData
                        // returns null.
                        sb.append(data!=null?String.valueOf(data):"<null>");
                    }
                }
                sh.out().println("EIB Sub-Groups Event subscriptions ("+count+" items)"+sb.toString());
                return 0;
            } // "list"|"listv"
            if ("add".equalsIgnoreCase((String)params[0])
                        | "addq".equalsIgnoreCase((String)params[0])
                        | "subscribe".equalsIgnoreCase((String)params[0]))
            {
                // quiet only hides the per-group lines; the header with the count is still
                // printed.
                boolean quiet = "addq".equalsIgnoreCase((String)params[0]);
                Iterator iter = null;
                if (prj==null) {
                    sh.out().print("No Project Selected!"+sh.newl());
                    return -1;
                }
                if (!prj.isRunning()) {
                    sh.out().println("Project is not running! Try again later!"+sh.newl());
                    return -1;
                }
                if (prj != null)
                    iter = prj.getGroups();
                // Walks all groups of the project rather than the existing subscriptions, so one
                // filter can subscribe many groups at once. count counts each matched group,
                // whether it is new or modified.
                while (iter!=null && iter.hasNext()) {
                    MainGroup mg = (MainGroup)iter.next();
                    Iterator iter2 = mg.subGroups();
                    while (iter2!=null && iter2.hasNext()) {
                        SubGroup sg = (SubGroup)iter2.next();
                        EibAddr eibAddr = sg.getGroupAddress();
                        if (!((EibAddrFilter)params[1]).match(eibAddr))
                            continue;
                        count++;
                        sb.append(sh.newl());
                        // The (mod)/(add) label is decided before the call because addSubscription
                        // changes the map. Both branches then call the same method, which only
                        // replaces the context for an address that is already present.
                        if (reporter.getSubscriptions().containsKey(eibAddr)) {
                            sb.append("(mod) ");
                            reporter.addSubscription(sg,(String)params[2]);
                        } else {
                            sb.append("(add) ");
                            reporter.addSubscription(sg,(String)params[2]);
                        }
                        sb.append(EibAddr.toShortString(eibAddr, false));
                        sb.append(" | ");
                        EibTypeDef sgtd = sg.getEibTypeDef();
                        if (sgtd!=null)
                            sb.append(sgtd.getDisplayName());
                        else
                            sb.append("<undefined>");
                        sb.append("\t| ");
                        sb.append(sg.getName());
                        sb.append("\t| ");
                        sb.append(params[2]);
                    } // for each subgroup
                } // for each maingroup
                sh.out().println("EIB Sub-Groups Event added/modified subscriptions ("
                        +count+" items)"+(quiet?"":sb.toString()));
                return 0;
            }
            if ("del".equalsIgnoreCase((String)params[0])
                        | "delq".equalsIgnoreCase((String)params[0])
                        | "unsubscribe".equalsIgnoreCase((String)params[0]))
            {
                boolean quiet = "delq".equalsIgnoreCase((String)params[0]);
                // Iterates the existing subscriptions rather than the project's groups, so only
                // addresses that are already subscribed can be removed.
                Iterator iter = reporter.getSubscriptions().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    EibAddr addr = (EibAddr)entry.getKey();
                    String context = (String)entry.getValue();
                    if (!((EibAddrFilter)params[1]).match(addr)) 
                        continue;
                    // count includes matched entries that are not printed below, including those
                    // left in the map when there is no project.
                    count++;
                    SubGroup sg = null;
                    if (prj!=null) {   
                        sg = (SubGroup)prj.get(addr);
                        // The entry is removed through the iterator because removing it from the
                        // HashMap directly would make the iterator throw
                        // ConcurrentModificationException on its next call. delSubscription is
                        // then told the entry is gone and only detaches the reporter.
                        iter.remove();
                        if (sg!=null)
                            reporter.delSubscription(sg, true);
                    }
                    // sg is null when there is no project or the address is no longer in it; as
                    // in 'list', such a subscription is not shown.
                    if (sg==null)
                        continue;
                    sb.append(sh.newl());
                    sb.append("(del) ");
                    sb.append(EibAddr.toShortString(addr, false));
                    sb.append(" | ");
                    EibTypeDef sgtd = sg.getEibTypeDef();
                    if (sgtd!=null)
                        sb.append(sgtd.getDisplayName());
                    else
                        sb.append("<undefined>");
                    sb.append("\t| ");
                    sb.append(sg.getName());
                    sb.append("\t| ");
                    sb.append(context);
                }
                sh.out().println("EIB Sub-Groups Event removed subscriptions ("+count
                                    +" items)"+(quiet?"":sb.toString()));
                return 0;
            }
            return -1; // unknown action
        }
    } // SubGroupEventCommand
    
    
    
    private static final Command VariablesCommand = new VariablesCommand();
    private static final Command VariableCommand = new VariableCommand();
    private static final Command VariableEventCommand = new VariableEventCommand();
    
    /**
     * Parsed form of namespace.variable text. Both parts are plain strings that VariableCommand
     * uses as lookup keys.
     */
    public static class VarName {
        public String namespace;
        public String variable;
        VarName(String ns, String var) {
            namespace = ns;
            variable = var;
        }
    }
    
    /**
     * Pair of compiled patterns matched with Matcher.matches, so a pattern must cover the entire
     * namespace or variable name, not just part of it.
     */
    public static class VarFilter {
        /**
         * ANY uses .* for both the namespace part and the variable part.
         */
        public static final VarFilter ANY = new VarFilter(
                Pattern.compile(".*"),
                Pattern.compile(".*"));
        
        Pattern namespacePattern;
        Pattern variablePattern;
        
        VarFilter(Pattern nsp, Pattern varp) {
            namespacePattern = nsp;
            variablePattern = varp;
        }
        
        /**
         * A null namespace counts as a match, so a variable without a namespace passes this test
         * and is judged by its name alone.
         */
        public boolean match(Namespace namespace) {
            if (namespace==null)
                return true;
            return namespacePattern.matcher(namespace.getName()).matches();
        }
        /**
         * A variable must pass the namespace pattern through its own namespace first, then its
         * name pattern; a null variable never matches.
         */
        public boolean match(Variable variable) {
            if (variable==null)
                return false;
            if (!match(variable.getNamespace()))
                return false;
            return variablePattern.matcher(variable.getName()).matches();
        }
    }
    
    public static class VarNameParamDef extends ParamDef {
        public VarNameParamDef(String name, String descr, VarName defValue) {
            super(name, descr, VarName.class, defValue);
        }
        public VarNameParamDef(String name, String descr) {
            super(name, descr, VarName.class);
        }
        /**
         * Splits at the first dot and trims both parts. lights.kitchen gives namespace lights and
         * variable kitchen, while kitchen alone gives an empty namespace and variable kitchen.
         * Anything after the first dot, including further dots, belongs to the variable name.
         */
        protected Object parseParam(String param) {
            int pos = param.indexOf('.');
            String nsp= "";
            String varp = "*";
            if (pos<0) {
                varp=param;
            } else {
                nsp=param.substring(0, pos).trim();
                varp=param.substring(pos+1).trim();
            }
            return new VarName(nsp,varp);
        }
    }
    
    public static class VarFilterParamDef extends ParamDef {
        public VarFilterParamDef(String name, String descr, VarFilter defValue) {
            super(name, descr, VarFilter.class, defValue);
        }
        public VarFilterParamDef(String name, String descr) {
            super(name, descr, VarFilter.class);
        }
        /**
         * Splits at the first dot like VarNameParamDef but without trimming, then turns glob marks
         * into regex: * becomes .* and ? becomes a single any character. For hvac.temp* the
         * namespace pattern is hvac and the variable pattern is temp.*. With no dot, the namespace
         * pattern is .*. Other regex syntax passes through unchanged.
         */
        protected Object parseParam(String param) {
            int pos = param.indexOf('.');
            String nsp= "*";
            String varp = "*";
            if (pos<0) {
                varp=param;
            } else {
                nsp=param.substring(0, pos);
                varp=param.substring(pos+1);
            }
            nsp = nsp.replace("*", ".*");
            nsp = nsp.replace("?", ".");
            varp = varp.replace("*", ".*");
            varp = varp.replace("?", ".");
            try {
                return new VarFilter(Pattern.compile(nsp),Pattern.compile(varp));
            } catch (PatternSyntaxException pse) {
                throw new IllegalArgumentException(
                 "Parameter '"+name+"' is not a valid Variable filter (Legal Format: <namespace-name>.<variable-name>, use * for ANY)!");
            }
        }
    }
    
    /**
     * Lists the variables of the current project whose namespace and name match the filter. Unlike
     * several other commands, it only needs a current project, not a running one.
     */
    private static class VariablesCommand extends Command {
        VariablesCommand() {
            super("variables","vars", 
                "List all matching Variables in current running project.", 
                new ParamDef[] { 
                    new VarFilterParamDef("filter",
                     "Variables filter. Format is <namespace-name>.<variable-name>, use * for ANY!", VarFilter.ANY)
                });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            Project prj = currentProject();
            Iterator iter = null;
            if (prj != null)
                iter = prj.getNamespaces();
            StringBuilder sb = new StringBuilder();
            VarFilter filter = (VarFilter)params[0];
            if (sh instanceof JsonShell) {
                JsonShell jsh = (JsonShell)sh;
                HashMap res = new HashMap();
                LinkedList vars = new LinkedList();                
                while (iter!=null && iter.hasNext()) {
                    Namespace ns = (Namespace)iter.next();
                    // The namespace test comes first so that a whole non-matching namespace is
                    // skipped without walking its variables. match(var) repeats the test through
                    // the variable's own namespace.
                    if (!filter.match(ns))
                        continue;
                    Iterator iter2 = ns.variables();
                    while (iter2 != null && iter2.hasNext()) {
                        Variable var = (Variable)iter2.next();
                        if (!filter.match(var))
                            continue;
                        Map vdata = new HashMap();
                        vdata.put("ns",ns.getName());
                        vdata.put("name",var.getName());
                        vdata.put("var", ns.getName()+"."+var.getName());
                        // type is the output definition's display string and rawtype is its
                        // getType value; data is the variable's current value from get.
                        vdata.put("type",var.getOutDef().getDisplayString());
                        vdata.put("rawtype",var.getOutDef().getType());
                        vdata.put("data",var.get());
                        vars.add(vdata);
                    }
                }
                res.put("vars", vars);
                jsh.setResult(res);
                return 0;
            }
            int count = 0;
            while (iter!=null && iter.hasNext()) {
                Namespace ns = (Namespace)iter.next();
                if (!filter.match(ns))
                    continue;
                Iterator iter2 = ns.variables();
                while (iter2!=null && iter2.hasNext()) {
                    Variable var = (Variable)iter2.next();
                    if (!filter.match(var))
                        continue;
                    count++;
                    sb.append(sh.newl());
                    sb.append(ns.getName());
                    sb.append(".");
                    sb.append(var.getName());
                    sb.append("\t| ");
                    sb.append(var.getOutDef().getDisplayString());
                    sb.append("\t| ");
                    Object data = var.get();
                    // Null values print as <null>, so every row keeps the same three columns.
                    if (data != null)
                        sb.append(data.toString());
                    else
                        sb.append("<null>");                    
                }
            }
            sh.out().println("Variables in Project ("
                    +count+" items)"+sb.toString());
            return 0;
        }
    } // VariablesCommand
    
    /**
     * Resolves namespace.variable in the running project and runs info, get or set on it. Failures
     * return -1 for no running project, -2 for an unknown namespace and -3 for an unknown
     * variable.
     */
    private static class VariableCommand extends Command {
        VariableCommand() {
            super("variable","var", 
                "Variable command.", 
                new ParamDef[] { 
                    new VarNameParamDef("name", "Variable name. Format is <namespace-name>.<variable-name>"),
                    new ParamDef("action", "What to do: 'info', 'get', or 'set'", String.class, "info"),
                    new ParamDef("data","Data for the 'set' action.",String.class, "")
            });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            Project prj = currentProject();
            if (prj==null) {
                sh.out().println("Error: No current running EIB project!");
                return -1;
            }
            if (!prj.isRunning()) {
                sh.out().println("Project is not running! Try again later!"+sh.newl());
                return -1;
            }            
            VarName varName = (VarName)params[0];
            // The namespace and variable are looked up by the strings parsed from the parameter.
            // When the input has no dot, the namespace key is the empty string.
            Namespace ns = prj.getNamespace(varName.namespace);
            if (ns==null) {
                sh.out().println("Error: Namespace '"+varName.namespace+"' not found!");
                return -2;
            }
            Variable var = ns.getVariable(varName.variable);
            if (var==null) {
                sh.out().println("Error: Variable '"+varName.variable+"' not found in namespace!");
                return -3;
            }            
            if ("info".equalsIgnoreCase((String)params[1])) {
                if (sh instanceof JsonShell) {
                    Map res = new HashMap();
                    res.put("ns",ns.getName());
                    res.put("name",var.getName());
                    res.put("var", ns.getName()+"."+var.getName());
                    res.put("type",var.getOutDef().getDisplayString());
                    res.put("rawtype",var.getOutDef().getType());
                    res.put("data",var.get());
                    ((JsonShell)sh).setResult(res);
                    return 0;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(ns.getName());
                sb.append(".");
                sb.append(var.getName());
                sb.append("\t| ");
                sb.append(var.getOutDef().getDisplayString());
                sb.append("\t| ");
                Object data = var.get();
                if (data != null)
                    sb.append(data.toString());
                else
                    sb.append("<null>");
                
                sh.out().println(sb.toString());
                return 0;
            }
            // get differs from info only by leaving out the type fields in JSON and by printing a
            // name=value line in text.
            if ("get".equalsIgnoreCase((String)params[1])) {
                if (sh instanceof JsonShell) {
                    Map res = new HashMap();
                    res.put("ns",ns.getName());
                    res.put("name",var.getName());
                    res.put("var", ns.getName()+"."+var.getName());
                    res.put("data",var.get());
                    ((JsonShell)sh).setResult(res);
                    return 0;
                }
                sh.out().println(varName.namespace+"."+varName.variable+"="+var.get());
                return 0;
            }
            if ("set".equalsIgnoreCase((String)params[1])) {
                String data = (String)params[2];
                // An empty value is refused with -4, since the data parameter defaults to the
                // empty string when omitted.
                if (data==null || data.length()==0) {
                    sh.out().println("Error: No Data!");
                    return -4;
                }
                // setData receives the raw text, and the value is then read back with get, so the
                // printed line shows what the variable holds after setData rather than the input
                // text.
                var.setData(data);
                sh.out().println(varName.namespace+"."+varName.variable+"="+var.get());
                return 0;
            }
            // Unknown actions return -5 without any message.
            return -5;
        }
    } // VariableCommand
    
    
    /**
     * Counterpart of SubGroupEventReporter for variables. Subscriptions are keyed by the
     * variable's id, and data from subscribed variables is sent to the shell as Variable events
     * carrying the stored context.
     */
    private static class VariableEventReporter 
                                extends ConsumerHelper 
                                implements ShellEventHandler 
    {
        Shell shell;
        HashMap subscriptions = new HashMap();
        VariableEventReporter(Shell shell) {
            super(null);
            this.shell = shell;
            this.shell.registerShellEventHandler(this);
        }
        public VarDef getInDef() {
            return VarDef.ANY;
        }
        protected void onDataEx(EibVirtualProducer producer,long hint, Object data) {
            if ( producer instanceof Variable ) {
                Variable var = (Variable)producer;
                Namespace ns = var.getNamespace();
                // The id lookup also discards data from variables whose subscription has been
                // removed.
                String context = (String)subscriptions.get(var.getId());
                if (context == null)
                    return;
                if (shell instanceof JsonShell) {
                    Map res = new HashMap();
                    res.put("ns",ns.getName());
                    res.put("name",var.getName());
                    res.put("var", ns.getName()+"."+var.getName());
                    res.put("type",var.getOutDef().getDisplayString());
                    res.put("rawtype",var.getOutDef().getType());
                    res.put("data",data);
                    ((JsonShell)shell).sendEvent("Variable", context, res);
                } else {
                    // Text shells get EVENT[<context>]: Variable[<namespace>.<name>]=<data>, with
                    // <null> in place of a missing namespace.
                    shell.sendOOB("EVENT["+context+"]: Variable["
                        +(ns!=null?ns.getName():"<null>")+"."+var.getName()+"]="+data);
                }
            }
        }
        protected void onData(long hint, Object data) {
        }
        public void onShellClose(Shell shell) {
            clearProducers();
        }
        public HashMap getSubscriptions() {
            return subscriptions;
        }
        /**
         * Same rules as the sub-group version. A known id only has its context replaced and
         * returns false; a new id also attaches this reporter as a consumer and returns true.
         */
        public synchronized boolean addSubscription(Variable var, String context) {
            if (context==null)
                context="";
            if (subscriptions.containsKey(var.getId())) {
                subscriptions.put(var.getId(), context);
                return false;
            }
            subscriptions.put(var.getId(), context);
            var.addConsumer(this);
            return true;
        }
        
        public synchronized void delSubscription(Variable var, boolean alreadyRemoved) {
            if (var==null)
                return;
            if (!alreadyRemoved)
                subscriptions.remove(var.getId());
            var.removeConsumer(this);
        }
    } // VariableEventReporter
    
    /**
     * Manages variable event subscriptions for this shell with list, add/subscribe and
     * del/unsubscribe. The filter is a VarFilter over namespace and variable names.
     */
    private static class VariableEventCommand extends Command {
        VariableEventCommand() {
            super("variable-events","var-events", 
                "Manage event subscriptions for Variables.", 
                new ParamDef[] { 
                    new ParamDef("action", "What to do: 'list', 'add', 'del' event subscription", String.class,"list"),
                    new VarFilterParamDef("filter", 
                        "Variable filter. Format is <namespace-name>.<variable-name>, use * for Any!", VarFilter.ANY),
                    new ParamDef("context","Event context. We will pass this data in the corresponding event notification.", String.class,"")
                });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            VariableEventReporter reporter;
            // Uses its own shell parameter key, so variable subscriptions and sub-group
            // subscriptions on one shell live in separate reporters.
            synchronized (sh) {
                reporter  = (VariableEventReporter) sh.getParameter(
                                                    "variable-event-reporter");
                if (reporter == null) {
                    reporter = new VariableEventReporter(sh);
                    sh.setParameter("variable-event-reporter", reporter);
                }
            }
            StringBuilder sb = new StringBuilder();
            int count = 0;
            Project prj = ProjectShell.currentProject();
            if ("list".equalsIgnoreCase((String)params[0])) {
                Iterator iter = reporter.getSubscriptions().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    ObjId id = (ObjId)entry.getKey();
                    // A variable that can't be resolved gives null and is skipped by
                    // VarFilter.match(null), as in 'del'.
                    Variable var = prj != null ? (Variable)prj.get(id) : null;
                    if (!((VarFilter)params[1]).match(var)) 
                        continue;
                    Namespace ns = var.getNamespace();
                    count++;
                    String context = (String)entry.getValue();
                    sb.append(sh.newl());
                    sb.append(ns.getName());
                    sb.append(".");
                    sb.append(var.getName());
                    sb.append("\t| ");
                    sb.append(var.getOutDef().getDisplayString());
                    sb.append("\t| ");
                    sb.append(context);
                }
                sh.out().println("Variable Event subscriptions ("+count+" items)"+sb.toString());
                return 0;
            }
            if ("add".equalsIgnoreCase((String)params[0])
                        | "subscribe".equalsIgnoreCase((String)params[0]))
            {
                Iterator iter = null;
                if (prj==null) {
                    sh.out().print("No Project Selected!"+sh.newl());
                    return -1;
                }
                if (!prj.isRunning()) {
                    sh.out().println("Project is not running! Try again later!"+sh.newl());
                    return -1;
                }
                if (prj != null)
                    iter = prj.getNamespaces();
                // add walks all namespaces and variables of the running project, so one wildcard
                // filter can subscribe many variables at once. Each one is labelled (add) or (mod)
                // according to whether its id was already subscribed.
                while (iter!=null && iter.hasNext()) {
                    Namespace ns = (Namespace)iter.next();
                    if (!((VarFilter)params[1]).match(ns))
                        continue;
                    Iterator iter2 = ns.variables();
                    while (iter2!=null && iter2.hasNext()) {
                        Variable var = (Variable)iter2.next();
                        if (!((VarFilter)params[1]).match(var))
                            continue;
                        count++;
                        sb.append(sh.newl());
                        if (reporter.getSubscriptions().containsKey(var.getId())) {
                            sb.append("(mod) ");
                            reporter.addSubscription(var,(String)params[2]);
                        } else {
                            sb.append("(add) ");
                            reporter.addSubscription(var,(String)params[2]);
                        }
                        sb.append(ns.getName());
                        sb.append(".");
                        sb.append(var.getName());
                        sb.append("\t| ");
                        sb.append(var.getOutDef().getDisplayString());
                        sb.append("\t| ");
                        sb.append(params[2]);
                    } // for each variable
                } // for each variable namespace
                sh.out().println("Variable Event added/modified subscriptions ("
                        +count+" items)"+sb.toString());
                return 0;
            }
            if ("del".equalsIgnoreCase((String)params[0])
                        | "unsubscribe".equalsIgnoreCase((String)params[0]))
            {
                Iterator iter = reporter.getSubscriptions().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    ObjId id = (ObjId)entry.getKey();
                    Variable var = prj != null ? (Variable)prj.get(id) : null;
                    if (!((VarFilter)params[1]).match(var)) 
                        continue;
                    Namespace ns = var.getNamespace();
                    String context = (String)entry.getValue();
                    count++;
                    // Removed through the iterator so the map iteration can continue. The reporter
                    // is then detached with alreadyRemoved set to true.
                    iter.remove();
                    reporter.delSubscription(var, true);
                    sb.append(sh.newl());
                    sb.append("(del) ");
                    sb.append(ns.getName());
                    sb.append(".");
                    sb.append(var.getName());
                    sb.append("\t| ");
                    sb.append(var.getOutDef().getDisplayString());
                    sb.append("\t| ");
                    sb.append(context);
                }
                sh.out().println("Variable Event removed subscriptions ("+count
                                    +" items)"+sb.toString());
                return 0;
            }
            return -1; // unknown action
        }
    } // VariableEventCommand
    
    
    
    private static final Command VDevCommand = new VDevCommand();
    /**
     * Inspects one virtual device found by its numeric object id. It can list the device's IO
     * definitions, read one that is a producer, or set one that is a variable.
     */
    private static class VDevCommand extends Command {
        VDevCommand() {
            super("vdevice","vdev", 
                "Query VDevice parameters.", 
                new ParamDef[] { 
                    new ParamDef("id","VDevice Object ID to query.",Integer.class),
                    new ParamDef("action", "What to do: list, get, set", String.class,"list"),
                    new ParamDef("var","Device variable name. Required only for get/set actions",String.class,""),
                    new ParamDef("value","Device variable value. Required only for set action",String.class,"")
                });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            Project prj = currentProject();
            if (prj==null) {
                sh.out().print("No Project Selected!"+sh.newl());
                return -1;
            }
            if (!prj.isRunning()) {
                sh.out().println("Project is not running! Try again later!"+sh.newl());
                return -1;
            }
            // The integer parameter becomes an ObjId with true as the second argument, the same
            // construction used for every id parameter in this class.
            ObjId id = new ObjId((Integer)params[0],true);
            VDevice vdev = null;
            vdev = prj.getVDevice(id);
            if (vdev==null) {
                sh.out().print("VDevice not found!"+sh.newl());
                return -2;
            }
            if ("list".equalsIgnoreCase((String)params[1])) {
                if (sh instanceof JsonShell) {
                    JsonShell jsh = (JsonShell)sh;
                    HashMap res = new HashMap();
                    LinkedList iodefs = new LinkedList();
                    Iterator iter = vdev.getIODefsIterator();
                    while (iter.hasNext()) {
                        // Each IODef reports read for producer, write for consumer and variable
                        // for settable entries. The type fields are null when the IODef has no
                        // VarDef.
                        EibVirtualDevice.IODef iodef = (EibVirtualDevice.IODef)iter.next();
                        HashMap iodata = new HashMap();
                        iodata.put("id",iodef.getId());
                        iodata.put("name",iodef.getName());
                        iodata.put("read",iodef.isProducer());
                        iodata.put("write",iodef.isConsumer());
                        iodata.put("variable",iodef.isVariable());
                        VarDef vd = iodef.getVarDef();
                        iodata.put("type", vd!=null?vd.getDisplayString():null);
                        iodata.put("rawtype", vd!=null?vd.getType():null);
                        iodefs.add(iodata);
                    }
                    res.put("iodefs",iodefs);
                    res.put("devid",vdev.getId().getValue());
                    res.put("devname",vdev.getDevName());
                    res.put("devdname",vdev.getDisplayName());
                    res.put("devtype",vdev.getDevTypeName());
                    jsh.setResult(res);
                    return 0;
                }
                Iterator iter = vdev.getIODefsIterator();
                while (iter.hasNext()) {
                    EibVirtualDevice.IODef iodef = (EibVirtualDevice.IODef)iter.next();
                    StringBuilder sb = new StringBuilder();
                    if (iodef.isConsumer()) 
                        sb.append("I");
                    else
                        sb.append("_");
                    if (iodef.isProducer())
                        sb.append("O");
                    else
                        sb.append("_");
                    if (iodef.isVariable())
                        sb.append("V");
                    else
                        sb.append("_");
                    sb.append(" ").append(iodef.getId());
                    sb.append(" - ");
                    sb.append(iodef.getName());
                    sb.append(sh.newl());
                    sh.out().print(sb.toString());
                }
                return 0;
            }
            if ("get".equalsIgnoreCase((String)params[1])) {
                EibVirtualDevice.IODef iodef = vdev.getIODef((String)params[2]);
                if (iodef==null) {
                    sh.out().print("IODef not found!"+sh.newl());
                    return -3;
                }
                if (!iodef.isProducer()) {
                    sh.out().print("IODef not producer (cannot be readed)!"+sh.newl());
                    return -4;
                }
                // Reading goes through the IODef's producer, which is why entries that are not
                // producers are refused first with -4.
                Object value = iodef.getProducer().getData();
                if (sh instanceof JsonShell) {
                    JsonShell jsh = (JsonShell)sh;
                    HashMap res = new HashMap();
                    HashMap iodata = new HashMap();
                    iodata.put("id",iodef.getId());
                    iodata.put("name",iodef.getName());
                    iodata.put("read",iodef.isProducer());
                    iodata.put("write",iodef.isConsumer());
                    iodata.put("variable",iodef.isVariable());
                    VarDef vd = iodef.getVarDef();
                    iodata.put("type", vd!=null?vd.getDisplayString():null);
                    iodata.put("rawtype", vd!=null?vd.getType():null);
                    iodata.put("data", value);
                    res.put("value",iodata);
                    res.put("devid",vdev.getId().getValue());
                    jsh.setResult(res);
                    return 0;
                }
                String valueStr = null;
                // String values are escaped and quoted by stringEscape so that embedded quotes or
                // line breaks stay on one output line. Other values use String.valueOf, which
                // prints null when there is no value.
                if (value instanceof String)
                    valueStr = stringEscape((String)value,true);
                else
                    valueStr = String.valueOf(value);
                sh.out().print("VDEV["+vdev.getId().getValue()+"]."
                                            +iodef.getId()+"="+valueStr+sh.newl());
                return 0;
            }
            if ("set".equalsIgnoreCase((String)params[1])) {
                EibVirtualDevice.IODef iodef = vdev.getIODef((String)params[2]);
                if (iodef==null) {
                    sh.out().print("IODef not found!"+sh.newl());
                    return -3;
                }
                // set accepts only variable IODefs. The raw string from params[3] is handed to
                // setVariable, and nothing is printed on success.
                if (!iodef.isVariable()) {
                    sh.out().print("IODef not variable (cannot be modified)!"+sh.newl());
                    return -4;
                }
                iodef.setVariable(params[3]);
                return 0;
            }
            // Any other action word returns 0 with no output.
            return 0;
        }
    } // VDevCommand
    
    
    private static final Command UiCtrlCommand = new UiCtrlCommand();
    /**
     * Simulates a user action on one UI component. The action name, matched ignoring case, selects
     * a branch, and the branch calls the handler of the first component type in its instanceof
     * chain that matches. Every handler gets null as its first argument. Results are 0 for done,
     * -3 for unsupported, -4 for an unconvertible arg1 and -5 when the handler threw.
     */
    private static class UiCtrlCommand extends Command {
        UiCtrlCommand() {
            super("ui-control","uictrl", 
                "Simulate UI iteraction.", 
                new ParamDef[] { 
                    new ParamDef("id","UI Object ID to control.",Integer.class),
                    new ParamDef("action", "UI Action: {onAnalog,onPress,onRelease,onClick,onLongClick,"
                                                    + "onClickOn,onClickOff,onHoldOn,onHoldOff,"
                                                    + "onReleaseOn,onReleaseOff,onPushInc,onPushDec,"
                                                    + "onReleaseInc,onReleaseDec,onSetState,onColor,onWhite}", 
                                    String.class),
                    new ParamDef("arg1","Action arg1, depends on type of action.",String.class,""),
                    new ParamDef("arg2","Action arg2, depends on type of action.",String.class,""),
                    new ParamDef("arg3","Action arg3, depends on type of action.",String.class,"")                
            });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            Project prj = currentProject();
            if (prj==null) {
                sh.out().print("No Project Selected!"+sh.newl());
                return -1;
            }
            if (!prj.isRunning()) {
                sh.out().println("Project is not running! Try again later!"+sh.newl());
                return -1;
            }
            ObjId id = new ObjId((Integer)params[0],true);
            UIComponent uiObj = null;
            uiObj = prj.getUIComponent(id);
            if (uiObj==null) {
                sh.out().print("UI Object not found!"+sh.newl());
                return -2;
            }
            // arg1 is converted with NativeTypeConverter.makeDouble. The error text describes it
            // as a percent from 0.0 to 100.0, but the converted value is passed on as it is.
            if ("onAnalog".equalsIgnoreCase((String)params[1])) {
                Double v = NativeTypeConverter.makeDouble(params[2]);
                if (v==null) {
                    sh.out().print("Cannot convert Action arg1 to percent [0.0-100.0]!"+sh.newl());
                    return -4;
                }
                try {
                    if (uiObj instanceof ButAnalog)
                        ((ButAnalog)uiObj).onAnalog(null, v);
                    else if (uiObj instanceof ButAnalogAlphanumeric)
                        ((ButAnalogAlphanumeric)uiObj).onAnalog(null, v);
                    else if (uiObj instanceof ButBar)
                        ((ButBar)uiObj).onAnalog(null,v);
                    else if (uiObj instanceof ButDimmerBar)
                        ((ButDimmerBar)uiObj).onAnalog(null,v);
                    else if (uiObj instanceof ButDimmerBarIncDec)
                        ((ButDimmerBarIncDec)uiObj).onAnalog(null,v);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; // not supported
                    }
                } catch ( Throwable th ) {
                    // Throwable catches errors as well as exceptions from the component's handler,
                    // and returns -5 with the message instead of letting them leave execute.
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onPress".equalsIgnoreCase((String)params[1])) {
                try {
                    if (uiObj instanceof ButPressRelease)
                        ((ButPressRelease)uiObj).onPress(null);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; // not supported
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onRelease".equalsIgnoreCase((String)params[1])) {
                try {
                    // ButShortLong is released with false as its second argument; only
                    // ButPressRelease takes the one-argument onRelease.
                    if (uiObj instanceof ButPressRelease)
                        ((ButPressRelease)uiObj).onRelease(null);
                    else if (uiObj instanceof ButShortLong)
                        ((ButShortLong)uiObj).onRelease(null,false);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onClick".equalsIgnoreCase((String)params[1])) {
                // onClick reads its arguments as integers. ButMacro ignores them, ButShortLong
                // uses arg1 > 0 as a flag, and ButToggle needs arg1 and uses arg2 > 0 as a flag.
                // For example, arg1 2 and arg2 0 call onClick(null, 2, false) on a toggle.
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                Integer i2 = NativeTypeConverter.makeInteger(params[3]);
                try {
                    if (uiObj instanceof ButMacro)
                        ((ButMacro)uiObj).onClick(null);
                    else if (uiObj instanceof ButShortLong)
                        ((ButShortLong)uiObj).onClick(null, i1!=null && i1>0);
                    else if (uiObj instanceof ButToggle) {
                        // A toggle without a numeric arg1 is reported as unsupported (-3), not as
                        // a conversion error.
                        if (i1!=null)
                            ((ButToggle)uiObj).onClick(null,i1,i2!=null && i2>0);
                        else {
                            sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                            return -3;   
                        }
                    } else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            // onHold applies only to ButShortLong, with arg1 > 0 as its flag; a missing or
            // non-numeric arg1 gives false.
            if ("onHold".equalsIgnoreCase((String)params[1])) {
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                try {
                    if (uiObj instanceof ButShortLong)
                        ((ButShortLong)uiObj).onHold(null, i1!=null && i1>0);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            // Uses the same argument rules as onClick for ButMacro and ButToggle, but ButShortLong
            // is not handled in this branch.
            if ("onLongClick".equalsIgnoreCase((String)params[1])) {
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                Integer i2 = NativeTypeConverter.makeInteger(params[3]);
                try {
                    if (uiObj instanceof ButMacro)
                        ((ButMacro)uiObj).onLongClick(null);
                    else if (uiObj instanceof ButToggle) {
                        if (i1!=null)
                            ((ButToggle)uiObj).onLongClick(null,i1, i2!=null && i2>0);
                        else {
                            sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                            return -3;   
                        }
                    } else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            // ButOnOff treats a missing arg1 as false, while ButShatter and ButDimmer require
            // arg1; without it they fall through to -3.
            if ("onClickOn".equalsIgnoreCase((String)params[1])) {
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                try {
                    if (uiObj instanceof ButOnOff)
                        ((ButOnOff)uiObj).onClickOn(null, i1!=null && i1>0);
                    else if (uiObj instanceof ButShatter && i1 != null)
                        ((ButShatter)uiObj).onClickOn(null, i1!=null && i1>0);
                    else if (uiObj instanceof ButDimmer && i1 != null)
                        ((ButDimmer)uiObj).onClickOn(null, i1!=null && i1>0);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onClickOff".equalsIgnoreCase((String)params[1])) {
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                try {
                    if (uiObj instanceof ButOnOff)
                        ((ButOnOff)uiObj).onClickOff(null, i1!=null && i1>0);
                    else if (uiObj instanceof ButShatter && i1 != null)
                        ((ButShatter)uiObj).onClickOff(null, i1!=null && i1>0);
                    else if (uiObj instanceof ButDimmer && i1 != null)
                        ((ButDimmer)uiObj).onClickOff(null, i1!=null && i1>0);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }            
            // Hold on and hold off exist only for ButShatter and ButDimmer, and both need arg1; a
            // missing arg1 ends in -3.
            if ("onHoldOn".equalsIgnoreCase((String)params[1])) {
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                try {
                    if (uiObj instanceof ButShatter && i1 != null)
                        ((ButShatter)uiObj).onHoldOn(null, i1!=null && i1>0);
                    else if (uiObj instanceof ButDimmer && i1 != null)
                        ((ButDimmer)uiObj).onHoldOn(null, i1!=null && i1>0);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onHoldOff".equalsIgnoreCase((String)params[1])) {
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                try {
                    if (uiObj instanceof ButShatter && i1 != null)
                        ((ButShatter)uiObj).onHoldOff(null, i1!=null && i1>0);
                    else if (uiObj instanceof ButDimmer && i1 != null)
                        ((ButDimmer)uiObj).onHoldOff(null, i1!=null && i1>0);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            // Release on and release off are handled only by ButDimmer, which again requires arg1.
            if ("onReleaseOn".equalsIgnoreCase((String)params[1])) {
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                try {
                    if (uiObj instanceof ButDimmer && i1 != null)
                        ((ButDimmer)uiObj).onReleaseOn(null, i1!=null && i1>0);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onReleaseOff".equalsIgnoreCase((String)params[1])) {
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                try {
                    if (uiObj instanceof ButDimmer && i1 != null)
                        ((ButDimmer)uiObj).onReleaseOff(null, i1!=null && i1>0);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            // The four inc/dec actions take no arguments and apply only to ButDimmerBarIncDec.
            if ("onPushInc".equalsIgnoreCase((String)params[1])) {
                try {
                    if (uiObj instanceof ButDimmerBarIncDec )
                        ((ButDimmerBarIncDec)uiObj).onPushInc(null);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; // not supported
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onPushDec".equalsIgnoreCase((String)params[1])) {
                try {
                    if (uiObj instanceof ButDimmerBarIncDec )
                        ((ButDimmerBarIncDec)uiObj).onPushDec(null);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; // not supported
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onReleaseInc".equalsIgnoreCase((String)params[1])) {
                try {
                    if (uiObj instanceof ButDimmerBarIncDec )
                        ((ButDimmerBarIncDec)uiObj).onReleaseInc(null);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; // not supported
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onReleaseDec".equalsIgnoreCase((String)params[1])) {
                try {
                    if (uiObj instanceof ButDimmerBarIncDec )
                        ((ButDimmerBarIncDec)uiObj).onReleaseDec(null);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            // The state number is passed on even when arg1 did not convert, so onSetState may
            // receive null.
            if ("onSetState".equalsIgnoreCase((String)params[1])) {
                Integer i1 = NativeTypeConverter.makeInteger(params[2]);
                try {
                    if (uiObj instanceof ButMultiState )
                        ((ButMultiState)uiObj).onSetState(null,i1);
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; // not supported
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            if ("onColor".equalsIgnoreCase((String)params[1])) {
                // arg1 is parsed as a single integer, which the error text describes as 0xrrggbb,
                // and Color.fromRgb builds the color from it.
                Integer rgb = NativeTypeConverter.makeInteger(params[2]);
                if (rgb==null) {
                    sh.out().print("Cannot convert Action arg1 to rgb [0xrrggbb]!"+sh.newl());
                    return -4;
                }
                try {
                    if (uiObj instanceof ButColor )
                        ((ButColor)uiObj).onColor(null, Color.fromRgb(rgb));
                    else {
                        sh.out().print("UI Action is not supported by this UI Object!"+sh.newl());
                        return -3; 
                    }
                } catch ( Throwable th ) {
                    sh.out().print("Error:"+th.getMessage()+sh.newl());
                    return -5;                    
                }
                sh.out().print("Done."+sh.newl());
                return 0;
            }
            // Action names matching none of the branches end here and return 0 without output.
            return 0;
        }
    } // UiCtrlCommand
    
    
    /**
     * One subscription to one UI component. The handler registers itself for text, state and
     * analog updates, and for time, date and color updates when the component type matches, then
     * turns each setter call into a shell event carrying the component id and the subscription's
     * context. The getters read current values through UIComponentHelper for the initial report.
     */
    private static class UIEventHandler 
                                implements HndText, HndState, HndAnalog, 
                                            HndDate, HndTime, HndColor
    {
        protected Shell shell;
        protected UIComponent uic;
        protected String context;
        
        protected UIEventHandler(Shell shell, UIComponent uic, String context) {
            this.shell = shell;
            this.uic = uic;
            // A null context is stored as the empty string, so events always carry a string.
            this.context = (context!=null)?context:"";
        }
        
        /**
         * Returns null when the remote call fails, after printing the stack trace.
         */
        protected ObjId getId() {
            try {
                return uic.getVirtualPeerId();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            return null;
        }
        
        /**
         * addHndText goes through the component interface, but the other registrations cast to
         * UIComponentImpl, so the component must be that implementation or a ClassCastException
         * follows. Time, date and color handlers are added only for ButTime, ButDate and ButColor.
         * report(true) sends the current values immediately.
         */
        protected void attach(boolean report) {
            try {
                uic.addHndText(this);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            ((UIComponentImpl)uic).addHndState(this);
            ((UIComponentImpl)uic).addHndAnalog(this);
            if ( uic instanceof ButTime )
                ((UIComponentImpl)uic).addHndTime(this);
            if ( uic instanceof ButDate )
                ((UIComponentImpl)uic).addHndDate(this);
            if ( uic instanceof ButColor )
                ((UIComponentImpl)uic).addHndColor(this);
            if ( report )
                report();
        }
        
        /**
         * Pushes the current values through the same setters the component calls, so a new
         * subscription, or one given a new context, gets one event per value. The setters drop
         * null text, negative states, NaN or infinite analogs, and null dates, times and colors.
         */
        protected void report() {
            setDynamicText( getDynamicText() );
            setState( getState() );
            setAnalog( getAnalog() );
            if ( uic instanceof ButTime )
                setTime( getTime() );
            if ( uic instanceof ButDate )
                setDate( getDate() );
            if ( uic instanceof ButColor ) {
                setColor( getColor() );                
                setWhite( getWhite() );
            }
        }
        
        /**
         * Remote errors while detaching are only printed, so callers still forget the
         * subscription.
         */
        protected void detach() {
            try {
                uic.delHnd(this);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        
        // HndText
        public void setDynamicText(String text) {
            // Null text is not reported.
            if ( text==null )
                return;
            if (shell instanceof JsonShell) {
                Map res = new HashMap();
                res.put("id", getId().getValue());
                res.put("data",text);
                ((JsonShell)shell).sendEvent("UI-Text", context, res);
            } else {
                // Text shells get the text escaped and quoted, so line breaks inside it do not
                // split the out-of-band line.
                shell.sendOOB("EVENT["+context+"]: UI-Text["+getId().getValue()+"]="
                        +stringEscape(text,true));                
            }
        }
        public String getDynamicText() {
            return UIComponentHelper.getText(uic);
        }
        
        // HndState
        public void setState(int state) {
            // Negative states are skipped. report passes getState's value straight in, so a
            // negative value from the helper produces no event.
            if ( state < 0 )
                return;
            if (shell instanceof JsonShell) {
                Map res = new HashMap();
                res.put("id", getId().getValue());
                res.put("data",state);
                ((JsonShell)shell).sendEvent("UI-State", context, res);
            } else {
                shell.sendOOB("EVENT["+context+"]: UI-State["+getId().getValue()+"]="+state);                
            }
        }
        public int getState() {
            return UIComponentHelper.getState(uic);            
        }
        
        // HndAnalog
        public void setAnalog(double min, double max, double value) {
            // NaN and infinite values are dropped. In this three-argument variant, min and max are
            // included only in the JSON form.
            if ( Double.isNaN(value) || Double.isInfinite(value) )
                return;
            if (shell instanceof JsonShell) {
                Map res = new HashMap();
                res.put("id", getId().getValue());
                res.put("min",min);
                res.put("max",max);
                res.put("data",value);
                ((JsonShell)shell).sendEvent("UI-Analog", context, res);
            } else {
                shell.sendOOB("EVENT["+context+"]: UI-Analog["+getId().getValue()+"]="+value);                
            }
        }
        public void setAnalog(double value) {
            if ( Double.isNaN(value) || Double.isInfinite(value) )
                return;
            if (shell instanceof JsonShell) {
                Map res = new HashMap();
                res.put("id", getId().getValue());
                res.put("data",value);
                ((JsonShell)shell).sendEvent("UI-Analog", context, res);
            } else {
                shell.sendOOB("EVENT["+context+"]: UI-Analog["+getId().getValue()+"]="+value);                
            }
        }
        public double getAnalog() {
            return UIComponentHelper.getAnalog(uic);
        }
        /**
         * Fixed bounds of 0.0 and 100.0, whatever component this handler is attached to.
         */
        public double getAnalogMin() {
            return 0.0;
        }
        public double getAnalogMax() {
            return 100.0;
        }
        
        // HndDate
        public void setDate(Calendar date) {
            if ( date==null )
                return;
            // A TimeAbs built from the Calendar supplies getTimeAbs for both output forms; date
            // and time events use the same representation.
            TimeAbs ta = new TimeAbs(date);
            if (shell instanceof JsonShell) {
                Map res = new HashMap();
                res.put("id", getId().getValue());
                res.put("data",ta.getTimeAbs());
                ((JsonShell)shell).sendEvent("UI-Date", context, res);
            } else {
                shell.sendOOB("EVENT["+context+"]: UI-Date["+getId().getValue()+"]="
                        +ta.getTimeAbs());                
            }
        }
        public Calendar getDate() {
            return UIComponentHelper.getDate(uic);            
        }
        
        // HndTime
        public void setTime(Calendar time) {
            if ( time==null )
                return;
            TimeAbs ta = new TimeAbs(time);
            if (shell instanceof JsonShell) {
                Map res = new HashMap();
                res.put("id", getId().getValue());
                res.put("data",ta.getTimeAbs());
                ((JsonShell)shell).sendEvent("UI-Time", context, res);
            } else {
                shell.sendOOB("EVENT["+context+"]: UI-Time["+getId().getValue()+"]="
                        +ta.getTimeAbs());                
            }
        }
        public Calendar getTime() {
            return UIComponentHelper.getTime(uic);            
        }
        
        // HndColor
        public void setColor(Color color) {
            if ( color==null )
                return;
            if (shell instanceof JsonShell) {
                Map res = new HashMap();
                res.put("id", getId().getValue());
                // Only the low 24 bits of argb are sent, which drops alpha. argb 0xFF336699 yields
                // 0x336699, printed in decimal as 3368601.
                res.put("data",color.argb&0xFFFFFF);
                ((JsonShell)shell).sendEvent("UI-Color", context, res);
            } else {
                shell.sendOOB("EVENT["+context+"]: UI-Color["+getId().getValue()+"]="
                        +((color.argb)&0xFFFFFF));                
            }
        }
        public Color getColor() {
            return UIComponentHelper.getColor(uic);
        }
        public void setWhite(int white) {
            // Negative white levels are skipped. Other values are cut to their low byte, so 300
            // would be sent as 44.
            if ( white < 0 )
                return;
            if (shell instanceof JsonShell) {
                Map res = new HashMap();
                res.put("id", getId().getValue());
                res.put("data",white&0xFF);
                ((JsonShell)shell).sendEvent("UI-White", context, res);
            } else {
                shell.sendOOB("EVENT["+context+"]: UI-White["+getId().getValue()+"]="
                        +(white&0xFF));                
            }            
        }
        public int getWhite() {
            return UIComponentHelper.getWhite(uic);
        }
    } // UIEventHandler
    
    
    /**
     * Per-shell set of UIEventHandler subscriptions keyed by each component's virtual peer id.
     * Unlike the other reporters, it owns one handler object per component and detaches them all
     * when the shell closes.
     */
    private static class UIEventReporter implements ShellEventHandler {
        
        Shell shell;
        HashMap<ObjId,UIEventHandler> subscriptions = new HashMap<ObjId,UIEventHandler>();
        
        UIEventReporter(Shell shell) {
            this.shell = shell;
            this.shell.registerShellEventHandler(this);            
        }
        
        public void onShellClose(Shell shell) {
            delAllSubscriptions();
        }
        
        public synchronized void delAllSubscriptions() {
            Iterator<UIEventHandler> iter = subscriptions.values().iterator();
            while (iter.hasNext()) {
                iter.next().detach();
            }
            subscriptions.clear();            
        }
        
        public HashMap getSubscriptions() {
            return subscriptions;
        }
        /**
         * An existing subscription keeps its handler, takes the new context and re-sends the
         * current values. A new one is stored, then attached with an initial report. Both cases
         * return true; false is returned only when a RemoteException escapes.
         */
        public synchronized boolean addSubscription(UIComponent uic, String context) {
            if (context==null)
                context="";
            try {
                // Keying by virtual peer id means each component has at most one subscription per
                // shell.
                if (subscriptions.containsKey(uic.getVirtualPeerId())) {
                    UIEventHandler sub = subscriptions.get(uic.getVirtualPeerId());
                    sub.context = context;
                    sub.report();
                    return true;
                }
                UIEventHandler sub = new UIEventHandler(shell,uic,context);
                subscriptions.put(uic.getVirtualPeerId(), sub);
                sub.attach(true);
            } catch (RemoteException re) {
                return false;
            }
            return true;
        }
        
        public synchronized UIEventHandler getSubscription(ObjId id) {
            return subscriptions.get(id);                        
        }
        
        /**
         * Removes and detaches the subscription for the id. null means no subscription existed,
         * which the del action reports as not found.
         */
        public synchronized UIEventHandler delSubscription(ObjId id) {
            UIEventHandler sub = subscriptions.remove(id);
            if (sub!=null) {
                sub.detach();
                return sub;
            }
            return null;
        }
        
        /**
         * A null component and a remote error while reading its id both yield null.
         */
        public synchronized UIEventHandler delSubscription(UIComponent uic) {
            if (uic==null)
                return null;
            try {
                return delSubscription(uic.getVirtualPeerId());
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            return null;
        }
        
    } // UIEventReporter;
    
    
    private static final Command UIEventCommand = new UIEventCommand();
    /**
     * Manages UI component subscriptions for this shell with list, add/subscribe, del/unsubscribe
     * and delall. add and del work on one component id at a time.
     */
    private static class UIEventCommand extends Command {
        UIEventCommand() {
            super("ui-events","uievt", 
                "Manage event subscriptions for UI Controls.", 
                new ParamDef[] { 
                    new ParamDef("action", "What to do: 'list', 'add', 'del', 'delall' event subscription", String.class,"list"),
                    new ParamDef("id","UI Object ID to add/del.",Integer.class, Integer.valueOf(0)),
                    new ParamDef("context","Event context. We will pass this data in the corresponding event notification.", String.class,""),
                });
        }
        @Override
        public int execute(Shell sh, Object[] params) {
            UIEventReporter reporter;
            synchronized (sh) {
                reporter  = (UIEventReporter) sh.getParameter(
                                                    "ui-event-reporter");
                if (reporter == null) {
                    reporter = new UIEventReporter(sh);
                    sh.setParameter("ui-event-reporter", reporter);
                }
            }
            StringBuilder sb = new StringBuilder();
            int count = 0;
            Project prj = ProjectShell.currentProject();
            // list prints the reporter's map directly and needs no project. A remote error on the
            // type or name leaves that column empty after printing the stack trace.
            if ("list".equalsIgnoreCase((String)params[0])) {
                Iterator iter = reporter.getSubscriptions().values().iterator();
                while (iter.hasNext()) {
                    UIEventHandler sub = (UIEventHandler)iter.next();
                    count++;
                    String context = sub.context;
                    sb.append(sh.newl());
                    sb.append(sub.getId().getValue());
                    sb.append("\t| ");
                    try {
                        sb.append(sub.uic.getDevTypeShortName());
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                    sb.append("\t| ");
                    try {
                        sb.append(sub.uic.getDevName());
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                    sb.append("\t| ");
                    sb.append(context);
                }
                sh.out().println("UI Event subscriptions ("+count+" items)"+sb.toString());
                return 0;
            }
            if ("add".equalsIgnoreCase((String)params[0])
                        | "subscribe".equalsIgnoreCase((String)params[0]))
            {
                if (prj==null) {
                    sh.out().print("No Project Selected!"+sh.newl());
                    return -1;
                }
                if (!prj.isRunning()) {
                    sh.out().println("Project is not running! Try again later!"+sh.newl());
                    return -1;
                }
                ObjId id = new ObjId((Integer)params[1],true);
                UIComponent uiObj = null;
                uiObj = prj.getUIComponent(id);
                if (uiObj==null) {
                    sh.out().print("UI Object not found!"+sh.newl());
                    return -2;
                }
                // The header reports one item whether this call added a subscription or only
                // updated an existing one's context.
                reporter.addSubscription(uiObj,(String)params[2]);
                sb.append(sh.newl());
                sb.append("(add) ");
                sb.append(id.getValue());
                sb.append("\t| ");
                try {
                    sb.append(uiObj.getDevTypeShortName());
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                sb.append("\t| ");
                try {
                    sb.append(uiObj.getDevName());
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                sb.append("\t| ");
                sb.append((String)params[2]);
                sh.out().println("UI Event added/modified subscriptions (1 items)"+sb.toString());
                return 0;
            }
            if ("del".equalsIgnoreCase((String)params[0])
                        | "unsubscribe".equalsIgnoreCase((String)params[0]))
            {
                // del needs neither a project nor the component, because it works from the stored
                // subscription, which also supplies the context that is printed.
                ObjId id = new ObjId((Integer)params[1],true);
                UIEventHandler sub = reporter.delSubscription(id);
                if (sub==null) {
                    sh.out().print("Subscripton not found!"+sh.newl());
                    return -1;
                }
                sb.append(sh.newl());
                sb.append("(del) ");
                sb.append(id.getValue());
                sb.append("\t| ");
                try {
                    sb.append(sub.uic.getDevTypeShortName());
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                sb.append("\t| ");
                try {
                    sb.append(sub.uic.getDevName());
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                sb.append("\t| ");
                sb.append(sub.context);
                sh.out().println("UI Event removed subscriptions (1 items)"+sb.toString());
                return 0;
            }
            if ("delall".equalsIgnoreCase((String)params[0])) {
                // The size is read before clearing, because delAllSubscriptions empties the map.
                count = reporter.getSubscriptions().size();
                reporter.delAllSubscriptions();
                sh.out().println("UI Event removed subscriptions ("+count
                                    +" items)");
                return 0;
            }   
            return -1;
        }
    } // UIEventCommand
    
    public static String stringEscape(String str, boolean addQuotes) {
        if (str==null)
            return null;
        StringBuilder sb = new StringBuilder();
        if (addQuotes)
            sb.append('"');
        // escape if needed
        for( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            switch ( ch ) {
                case '"':
                    sb.append( "\\\"" );
                    break;
                case '\\':
                    sb.append( "\\\\" );
                    break;
                case '\b':
                    sb.append( "\\b" );
                    break;
                case '\f':
                    sb.append( "\\f" );
                    break;
                case '\n':
                    sb.append( "\\n" );
                    break;
                case '\r':
                    sb.append( "\\r" );
                    break;
                case '\t':
                    sb.append( "\\t" );
                    break;
                default:
                    if (ch > '\u00FF') {
                        sb.append("\\u");
                        int b = (ch>>8)&0xFF;
                        int hi = (b>>4)&0xF;
                        int lo = b&0xF;
                        // Each nibble maps to 0-9 or a-f: a nibble of 12 gives 'a' + 2, which is
                        // 'c'.
                        sb.append((char)((hi<10)?'0'+hi:'a'+hi-10));
                        sb.append((char)((lo<10)?'0'+lo:'a'+lo-10));
                        b = ch&0xFF;
                        hi = (b>>4)&0xF;
                        lo = b&0xF;
                        sb.append((char)((hi<10)?'0'+hi:'a'+hi-10));
                        sb.append((char)((lo<10)?'0'+lo:'a'+lo-10));
                    } else if ( ch >= ' ' && ch <= '~' ) {
                        sb.append( ch );
                    } else {
                        // The remaining characters, controls below space and those from 0x7F to
                        // 0xFF, get \x and two hex digits. U+00E9 becomes \xe9, and U+0001 becomes
                        // \x01.
                        int hi = (ch>>4)&0xF;
                        int lo = ch&0xF;
                        sb.append("\\x");
                        sb.append((char)((hi<10)?'0'+hi:'a'+hi-10));
                        sb.append((char)((lo<10)?'0'+lo:'a'+lo-10));
                    }
                    break;
            }
        }
        if (addQuotes)
            sb.append('"');
        return sb.toString();
    }
    
    private static final Command LicenseCommand = new LicenseCommand();
    
    /**
     * Reads license values from the Setup singleton. A JsonShell always receives every field at
     * once and the token is ignored; a text shell receives only the field the token names.
     */
    private static class LicenseCommand extends Command {
        LicenseCommand() {
            super("license","lic", 
                "Shows current license information for device.", 
                new ParamDef[] { 
                    new ParamDef("token", "What to show: 'ident', 'status', 'exp', 'fuses', 'consumer' or 'serial'", String.class,"status")
                });
        }
        public int execute(Shell sh, Object[] params) {
            SetupIface setup = Setup.getInstance();
            if (setup==null) {
                sh.out().print("System Setup system is not initialized yet!"+sh.newl());
                return -1;
            }
            try {
                if (sh instanceof JsonShell) {
                    JsonShell jsh = (JsonShell)sh;
                    HashMap res = new HashMap();
                    res.put("ident", setup.getString("LICENSE_IDENT"));
                    res.put("status", setup.getString("LICENSE_STATUS"));
                    // The JSON expiry is read as a long timestamp, 0 when unset, and converted in
                    // the default time zone; the text exp branch reads the same key with
                    // getString.
                    TimeAbs ta = new TimeAbs(new Date(setup.getLong("LICENSE_EXP", 0L)),
                                        TimeZone.getDefault());
                    res.put("exp", ta.getTimeAbs());
                    res.put("fuses", setup.getString("LICENSE_FUSES"));
                    res.put("consumer", setup.getString("LICENSE_CONSUMER"));
                    res.put("serial", setup.getString("PRODUCT_SERIAL"));

                    jsh.setResult(res);
                    return 0;
                }
                if ("ident".equalsIgnoreCase((String)params[0])) {
                    sh.out().print("License.Ident="
                            +setup.getString("LICENSE_IDENT")+sh.newl());
                    return 0;
                }
                if ("status".equalsIgnoreCase((String)params[0])) {
                    sh.out().print("License.Status="
                            +setup.getString("LICENSE_STATUS")+sh.newl());
                    return 0;
                }                
                if ("exp".equalsIgnoreCase((String)params[0])) {
                    sh.out().print("License.Exp="
                            +setup.getString("LICENSE_EXP")+sh.newl());
                    return 0;
                }
                if ("fuses".equalsIgnoreCase((String)params[0])) {
                    sh.out().print("License.Fuses="
                            +setup.getString("LICENSE_FUSES")+sh.newl());
                    return 0;
                }
                if ("consumer".equalsIgnoreCase((String)params[0])) {
                    sh.out().print("License.Consumer="
                            +setup.getString("LICENSE_CONSUMER")+sh.newl());
                    return 0;
                }
                if ("serial".equalsIgnoreCase((String)params[0])) {
                    sh.out().print("License.Serial="
                            +setup.getString("PRODUCT_SERIAL")+sh.newl());
                    return 0;
                }
                sh.out().print("Unknown license token '"+String.valueOf(params[0])+"'"+sh.newl());
                return -1;
            } catch (RemoteException re) {
                // A remote failure from Setup prints its message and falls through to the final
                // -1.
                sh.out().print("Internal Error! Exception="+re.getMessage()+sh.newl());
            }
            return -1;
        }
    }
    
    private static final Command storageCommand = new StorageCommand();
    
    /**
     * Reads and flushes the current project's registry. An id of 0 means global values, and any
     * other id must name an existing object. The id is checked before the action, so even flush
     * fails with -2 on an unknown id.
     */
    private static class StorageCommand extends Command {
        StorageCommand() {
            super("registry","reg", 
                "Manage current project registry (R/W project storage).", 
                new ParamDef[] { 
                    new ParamDef("action", "What to do: 'get', 'flush', or 'set'", String.class,"get"),
                    new ParamDef("name","Registry variable name.",String.class,""),
                    new ParamDef("id","Ctrl object ID (use 0 for global registry values).",Integer.class, Integer.valueOf(0))
                });
        }
        public int execute(Shell sh, Object[] params) {
            Project prj = currentProject();
            if (prj==null) {
                sh.out().print("No Project Selected!"+sh.newl());
                return -1;
            }
            // The name is trimmed, so a name made only of spaces counts as empty for get.
            String key = ((String)params[1]).trim();
            ObjId id = new ObjId((Integer)params[2],true);
            if (id.getValue()!=0) {
                EibObj obj = prj.get(id);
                if (obj==null) {
                    sh.out().print("Ctrl Object not found!"+sh.newl());
                    return -2;
                }
            } else {
                id=null;
            }
            if ("get".equalsIgnoreCase((String)params[0])) {
                if (key.isEmpty()) {
                    sh.out().print("Registry variable name is not specified!"+sh.newl());
                    return -3;
                }
                // Object-scoped lookups use storageGet(id, key) and global ones use
                // storageGet(key). A missing value prints as <null> in text and is null in JSON.
                Object value = id!=null? prj.storageGet(id, key):prj.storageGet(key);
                if (sh instanceof JsonShell) {
                    JsonShell jsh = (JsonShell)sh;
                    HashMap res = new HashMap();
                    res.put("name",key);
                    if (id!=null)
                        res.put("id",id.getValue());
                    res.put("data",value);
                    jsh.setResult(res);
                    return 0;
                }
                String strValue = "<null>";
                if (value!=null) {
                    if (value instanceof String)
                        strValue = stringEscape((String)value,true);
                    else 
                        strValue = String.valueOf(value);
                }
                if (id!=null)
                    sh.out().print("Registry."+id+"."+key+"="+strValue+sh.newl());
                else
                    sh.out().print("Registry."+key+"="+strValue+sh.newl());
                return 0;
            }
            if ("flush".equalsIgnoreCase((String)params[0])) {
                try {
                    prj.storageFlush();
                    // Flush returns 0 on success, and -1 with the IOException message on failure.
                    sh.out().println("Registry Flush - Done!"+sh.newl());
                    return 0;
                } catch (IOException ioe) {
                    sh.out().println("Registry Flush - Error:"+ioe.getMessage()+sh.newl());
                    return -1;
                }
            }
            if ("set".equalsIgnoreCase((String)params[0])) {
                // set returns -10 without touching the registry.
                sh.out().println("Registry Set - Not Implemented yet!"+sh.newl());
                return -10;
            }
            sh.out().println("Unknown registry action '"+String.valueOf(params[0])+"'!"+sh.newl());
            return -1;
        }
    }
    
    private static final Command loadsCommand = new LoadsCommand();
    
    /**
     * Lists load definitions. With id 0 it shows every definition in getLoadDefsArray order,
     * otherwise only the one found; either way the result is then windowed by from and count.
     */
    private static class LoadsCommand extends Command {
        LoadsCommand() {
            super("loads","lsld", 
                "List all Load Definitions in the project.", 
                new ParamDef[] { 
                    new ParamDef("id","Print Load Definition by ID. Default - List All.",Integer.class, Integer.valueOf(0)),
                    new ParamDef("from", "Print Load Def starting from index 'from'", Integer.class,Integer.valueOf(0)),
                    new ParamDef("count", "Print maximum 'count' Load Defs starting from index 'from'", Integer.class,Integer.valueOf(-1))
                });
        }
        public int execute(Shell sh, Object[] params) {
            Project prj = currentProject();
            if (prj==null) {
                sh.out().print("Project is not running!"+sh.newl());
                return -1;
            }
            ObjId id = new ObjId((Integer)params[0],true);
            int from = ((Integer)params[1]);
            int count = ((Integer)params[2]);
            LoadDefIface[] lds = null;
            if (id.getValue()==0) {
                lds = prj.getLoadDefsArray();
            } else {
                LoadDefIface ld = prj.getLoadDef(id);
                if (ld==null) {
                    sh.out().print("Not Found!"+sh.newl());
                    return -2;
                }
                lds = new LoadDefIface[]{ld};
            }
            if (sh instanceof JsonShell) {
                JsonShell jsh = (JsonShell)sh;
                HashMap res = new HashMap();
                LinkedList loads = new LinkedList();
                // A count of -1 never reaches 0 by decrementing, so the loop runs to the array
                // end. from 2 and count 3 over ten definitions prints indices 2, 3 and 4. With a
                // single id, from must be 0 for it to show.
                for (int i=from; i<lds.length && count!=0; i++, count--) {
                    HashMap ldata = new HashMap();
                    ldata.put("id", lds[i].getId().getValue());
                    ldata.put("type",lds[i].getType());
                    ldata.put("stype",LoadDefIface.Helper.getTypeName(lds[i]));
                    ldata.put("min",lds[i].getMin());
                    ldata.put("max",lds[i].getMax());
                    ldata.put("step",lds[i].getStep());                   
                    ldata.put("name",lds[i].getName());                   
                    loads.add(ldata);
                }
                res.put("loads", loads);
                jsh.setResult(res);
                return 0;
            }
            for (int i=from; i<lds.length && count!=0; i++, count--) {
                StringBuilder sb = new StringBuilder("LoadDef.id=");
                sb.append(lds[i].getId());
                sb.append(" type=");
                sb.append(lds[i].getType());
                sb.append(" min=");
                sb.append(lds[i].getMin());
                sb.append(" max=");
                sb.append(lds[i].getMax());
                sb.append(" step=");
                sb.append(lds[i].getStep());
                sb.append(" name=");
                // The name is escaped and quoted, while the other fields are appended as they are.
                sb.append(stringEscape(lds[i].getName(),true));
                sb.append(sh.newl());
                sh.out().print(sb.toString());
            }
            return 0;
        }
    }
    
    private static final Command macroCommand = new MacroShellCommand();
    
    /**
     * Manages macros of the current project. help needs no project and list shows every macro.
     * get, set/add, delete, start and stop act on the macro whose id is given. RemoteExceptions in
     * these branches are dropped, and those branches still return 0.
     */
    private static class MacroShellCommand extends Command {
        MacroShellCommand() {
            super("macro","mc", 
                "Manage current project Macros.", 
                new ParamDef[] { 
                    new ParamDef("subcmd", "Subcommand. Use 'help' for list of subcommands.", String.class,"help"),
                    new ParamDef("id","Macro Id.",Integer.class, Integer.valueOf(0)),
                    new ParamDef("loadid","Load Def Id.",Integer.class, Integer.valueOf(0)),
                    new ParamDef("value","On 'set' sub-commands, this is a value of load for macro. Also can be 'min','max','inc','dec'.",String.class, ""),
                    new ParamDef("delay","On 'set' sub commands, this is s delay for load for macro.",Double.class, Double.valueOf(-1))
                });
        }
        public int execute(Shell sh, Object[] params) {
            String subcmd = (String)params[0];
            if ("help".equalsIgnoreCase(subcmd)) {
                StringBuilder sb = new StringBuilder("Macro Sub Commands:");
                    sb.append(sh.newl());
                    sb.append("    help    - Print this help");
                    sb.append(sh.newl());
                    sb.append("    list    - Print all Macro Commands in the project.");
                    sb.append(sh.newl());
                    sb.append("    get     - Print all data for Macro Command with specified id.");
                    sb.append(sh.newl());
                    sb.append("    set/add - Set data for Macro Command with specified id, Load id.");
                    sb.append(sh.newl());
                    sb.append("    start   - Start a Macro Command.");
                    sb.append(sh.newl());
                    sb.append("    stop    - Stop a running Macro Command.");
                    sb.append(sh.newl());
                    sb.append("    delete  - Delete Load with loadid from Macro Command with specified id.");
                    sb.append(sh.newl());
                sh.out().print(sb.toString());
                return 0;
            }
            Project prj = currentProject();
            if (prj==null) {
                sh.out().print("No Project Selected!"+sh.newl());
                return -1;
            }
            if ("list".equalsIgnoreCase(subcmd)) {
                MacroCommand[] cmds = prj.getMacroCommands();
                if (sh instanceof JsonShell) {
                    JsonShell jsh = (JsonShell)sh;
                    HashMap res = new HashMap();
                    LinkedList macros = new LinkedList();
                    // A remote error ends the loop early, but the macros collected so far are
                    // still returned.
                    try {
                        for (int i=0; cmds!=null && i<cmds.length; i++) {
                            MacroCommand mc = cmds[i];
                            // Each macro's name, display name and type come from the virtual
                            // device that has the same id as the macro's virtual peer.
                            VDevice vdev = prj.getVDevice(mc.getVirtualPeerId());
                            HashMap mdata = new HashMap();
                            mdata.put("id", mc.getVirtualPeerId().getValue());
                            mdata.put("name",vdev.getDevName());
                            mdata.put("dname",vdev.getDisplayName());
                            mdata.put("type",vdev.getDevTypeName());
                            mdata.put("running",mc.isMacroRunning());
                            macros.add(mdata);
                        }
                    } catch (RemoteException re) {}
                    res.put("macros", macros);
                    jsh.setResult(res);
                    return 0;
                }
                StringBuilder sb = new StringBuilder("Macro Commands List:");
                sb.append(sh.newl());
                try {
                    for (int i=0; cmds!=null && i<cmds.length; i++) {
                        MacroCommand mc = cmds[i];
                        VDevice vdev = prj.getVDevice(mc.getVirtualPeerId());
                        sb.append("id=");
                        sb.append(mc.getVirtualPeerId().getValue());
                        sb.append(" type=");
                        sb.append(vdev.getDevTypeName());
                        sb.append(" running=");
                        sb.append(mc.isMacroRunning());
                        sb.append(" name=");
                        sb.append(stringEscape(vdev.getDevName(), true));
                        sb.append(sh.newl());                        
                    }
                } catch (RemoteException re) { }
                sh.out().print(sb.toString());
                return 0;                
            }
            ObjId id = new ObjId((Integer)params[1],true);
            ObjId loadid = new ObjId((Integer)params[2],true);
            // The macro is looked up once for all remaining subcommands, and each branch below
            // checks it for null itself.
            MacroCommand m = prj.getMacroCommand(id);
            if ("get".equalsIgnoreCase(subcmd)) {
                if (m==null) {
                    sh.out().print("Not Found!"+sh.newl());
                    return -1;
                }
                try {
                    VDevice vdev = prj.getVDevice(m.getVirtualPeerId());
                    if (sh instanceof JsonShell) {
                        JsonShell jsh = (JsonShell)sh;
                        HashMap res = new HashMap();
                        LinkedList loads = new LinkedList();
                        // Loads are listed in load-definition order. Every definition in the
                        // project is checked, and those the macro has no load for are skipped.
                        LoadDefIface [] lds = prj.getLoadDefsArray();
                        for (int i=0; lds!=null && i<lds.length; i++) {
                            Load load = m.getLoad(lds[i].getId());
                            if (load==null)
                                continue;
                            HashMap ldata = new HashMap();
                            ldata.put("loadid", load.getLoadDefId().getValue());
                            ldata.put("enabled",load.getEnabled());
                            ldata.put("delay", load.getDelay());
                            ldata.put("data",load.getValue());
                            ldata.put("sdata",load.getValueStr());
                            ldata.put("loadname",lds[i].getName());
                            loads.add(ldata);
                        }
                        res.put("id", m.getVirtualPeerId().getValue());
                        res.put("name",vdev.getDevName());
                        res.put("dname",vdev.getDisplayName());
                        res.put("type",vdev.getDevTypeName());
                        res.put("running",m.isMacroRunning());
                        res.put("loads", loads);
                        jsh.setResult(res);
                        return 0;
                    }
                    StringBuilder sb = new StringBuilder("Loads for Macro '");
                    sb.append(vdev.getDevName()).append("' id=");
                    sb.append(m.getVirtualPeerId().getValue()).append(':').append(sh.newl());
                    LoadDefIface [] lds = prj.getLoadDefsArray();
                    for (int i=0; lds!=null && i<lds.length; i++) {
                        Load load = m.getLoad(lds[i].getId());
                        if (load==null)
                            continue;
                        HashMap ldata = new HashMap();
                        sb.append(" Load.id=").append(load.getLoadDefId().getValue());
                        sb.append(" enabled=").append(load.getEnabled());
                        sb.append(" delay=").append(load.getDelay());
                        sb.append(" data=").append(load.getValue());
                        sb.append(" name=").append(stringEscape(lds[i].getName(),true)).append(sh.newl());
                    }
                    sh.out().print(sb.toString());
                } catch (RemoteException re) {                    
                }                
                return 0;
            }
            if ("del".equalsIgnoreCase(subcmd) || "delete".equalsIgnoreCase(subcmd)) {
                if (m==null) {
                    sh.out().print("Macro Not Found!"+sh.newl());
                    return -1;
                }
                try {
                    // The boolean from delLoad separates removing an existing load from a load
                    // that was not part of the macro; both outcomes return 0.
                    if (m.delLoad(loadid))
                        sh.out().print("Deleted!"+sh.newl());
                    else
                        sh.out().print("Not Used in this Macro!"+sh.newl());
                } catch (RemoteException re) {                    
                }
                return 0;                
            }
            if ("start".equalsIgnoreCase(subcmd)) {
                if (m==null) {
                    sh.out().print("Macro Not Found!"+sh.newl());
                    return -1;
                }
                try {
                    m.startMacro();
                    sh.out().print("Started!"+sh.newl());
                } catch (RemoteException re) {                    
                }
                return 0;                 
            }
            if ("stop".equalsIgnoreCase(subcmd)) {
                if (m==null) {
                    sh.out().print("Macro Not Found!"+sh.newl());
                    return -1;
                }
                try {
                    m.stopMacro();
                    sh.out().print("Stopped!"+sh.newl());
                } catch (RemoteException re) {                    
                }
                return 0;
            }
            // set and add behave the same way: the load is created if the macro lacks it, then the
            // value and delay are applied and saved through modifyLoad.
            if ("set".equalsIgnoreCase(subcmd) || "add".equalsIgnoreCase(subcmd)) {
                if (m==null) {
                    sh.out().print("Macro Not Found!"+sh.newl());
                    return -1;
                }
                LoadDefIface ld = prj.getLoadDef(loadid);
                if (ld==null) {
                    sh.out().print("Load Def Not Found!"+sh.newl());
                    return -2;
                }
                Load load=null;
                VDevice vdev = null;
                try {
                    vdev = prj.getVDevice(m.getVirtualPeerId());                
                    load = m.getLoad(loadid);
                } catch (RemoteException re) {                    
                }
                String valStr = ((String)params[3]).trim();
                Number val = null;
                // String and color loads take no numeric value, so val stays null and the raw text
                // is stored later with setValueStr.
                if (ld.getType()==LoadDefIface.T_String 
                        || ld.getType()==LoadDefIface.T_ColorRGB
                        || ld.getType()==LoadDefIface.T_ColorRGBW)
                {
                    // do nothing - no params
                } else if (valStr==null || valStr.trim().isEmpty()) {
                    // An empty value keeps the load's current value, or starts a new load at the
                    // definition's minimum.
                    if (load!=null)
                        val = load.getValue();
                    else
                        val = ld.getMin();
                } else if ("min".equalsIgnoreCase(valStr)) {
                    val = ld.getMin();
                } else if ("max".equalsIgnoreCase(valStr)) {
                    val = ld.getMax();
                } else if ("inc".equalsIgnoreCase(valStr)) {
                    // inc and dec step from the current value through the helper; a new load
                    // starts at the minimum instead.
                    if (load!=null)
                        val = LoadDefIface.Helper.valueUp(load.getValue(), ld);
                    else
                        val = ld.getMin();
                } else if ("dec".equalsIgnoreCase(valStr)) {
                    if (load!=null)
                        val = LoadDefIface.Helper.valueDown(load.getValue(), ld);
                    else
                        val = ld.getMin();
                } else {
                    try {
                        val = LoadDefIface.Helper.parseValue(valStr, ld);
                    } catch (ParseException pe) {
                        sh.out().print("'Value' parameter cannot be converted! "
                                            +pe.getMessage()+sh.newl());
                        return -3;
                    }
                    // Parsed values are clamped to the range of min and max only when the load has
                    // one and its type makes it valid; for example, 150 with max 100 becomes 100.
                    if (ld.getMin() != null && ld.getMax() != null
                            && LoadDefIface.Helper.isMinMaxValidForType(ld.getType())) {
                        if (val.doubleValue()<=ld.getMin().doubleValue())
                            val = ld.getMin();
                        else if (val.doubleValue()>=ld.getMax().doubleValue())
                            val = ld.getMax();
                    }
                }
                // A negative delay, including the default -1, keeps the existing delay, or uses 0
                // for a new load.
                double delay = ((Number)params[4]).doubleValue();
                if (delay < 0) {
                    if (load!=null)
                        delay = load.getDelay();
                    else
                        delay = 0;
                }
                try {
                    // addLoad runs only after all checks, so a value that fails to parse returns
                    // -3 before the macro gains a new load.
                    if (load==null)
                        load = m.addLoad(loadid);
                    if (val!=null)
                        load.setValue(val);
                    else
                        load.setValueStr(valStr);
                    load.setDelay(delay);
                    // The load returned by modifyLoad replaces the local one, so the output shows
                    // what the macro stored.
                    load = m.modifyLoad(load);
                    if (sh instanceof JsonShell) {
                        JsonShell jsh = (JsonShell)sh;
                        HashMap res = new HashMap();
                        res.put("loadid", load.getLoadDefId().getValue());
                        res.put("enabled",load.getEnabled());
                        res.put("delay", load.getDelay());
                        res.put("data",load.getValue());
                        res.put("sdata",load.getValueStr());
                        res.put("loadname",ld.getName());
                        res.put("id", id.getValue());
                        res.put("name",vdev.getDevName());
                        res.put("dname",vdev.getDisplayName());
                        res.put("type",vdev.getDevTypeName());
                        res.put("running",m.isMacroRunning());
                        jsh.setResult(res);
                        return 0;
                    }
                    StringBuilder sb = new StringBuilder("Load for Macro '");
                    sb.append(vdev.getDevName()).append("' id=");
                    sb.append(m.getVirtualPeerId().getValue()).append(':').append(sh.newl());
                    sb.append(" Load.id=").append(load.getLoadDefId().getValue());
                    sb.append(" enabled=").append(load.getEnabled());
                    sb.append(" delay=").append(load.getDelay());
                    sb.append(" data=").append(load.getValue());
                    sb.append(" name=").append(stringEscape(ld.getName(),true)).append(sh.newl());
                    sh.out().print(sb.toString());
                } catch (RemoteException re) {                    
                }                
                return 0;                
            }
            
            sh.out().println("Unknown subcommand '"+subcmd+"'!"+sh.newl());
            return -1;                        
        }
    } // MacroShellCommand
    
    private static final Command mailCommand = new MailCommand();
    
    /**
     * Sends one e-mail through MailService, with the recipient, subject and body taken from the
     * parameters.
     */
    private static class MailCommand extends Command {
        MailCommand() {
            super("sendmail","mail", 
                "Send e-mail from controller.", 
                new ParamDef[] { 
                    new ParamDef("to", "Recipient E-Mail address.", String.class,null),
                    new ParamDef("subject", "Subject of E-Mail.", String.class,"Mail from Maestro Controller."),
                    new ParamDef("message", "E-Mail message body.", String.class,"")
                });
        }
        public int execute(Shell sh, Object[] params) {
            String to = (String)params[0];
            String subject = (String)params[1];
            String message = (String)params[2];
            SimpleMail email = new SimpleMail();
            try {
                email.addTo(to);
                email.setSubject(subject);
                email.setContent(message);
                MailService sender = MailService.Factory.getInstance();
                if (sender==null) {
                    sh.out().print("Cannot Instantiate eMailSenderService!"+sh.newl());
                    return -1;
                }
                // A false result from send is reported as -2. Any Throwable while building or
                // sending the mail returns -3 with its message.
                if (!sender.send(email,null)) {
                    sh.out().print("SMTP eMail Service is disabled or not properly configured!"+sh.newl());
                    return -2;
                }
            }
            catch (Throwable ee) {
                sh.out().print("Cannot send eMail: "+ee.getMessage()+sh.newl());
                return -3;
            }
            sh.out().print("Done!"+sh.newl());
            return 0;
        }
    }
    
    private static final Command setupCommand = new SetupCommand();
    
    /**
     * Offers help and reload, with refresh as an alias; reload calls refreshAllSettings(true) on
     * the Setup singleton.
     */
    private static class SetupCommand extends Command {
        SetupCommand() {
            super("setup",
                "setup", 
                "Manage Maestro-Controller Setup subsystem.", 
                new ParamDef[] { 
                    new ParamDef("subcmd", "Subcommand. Use 'help' for list of subcommands.", String.class,"help")
                });
        }
        public int execute(Shell sh, Object[] params) {
            String subcmd = (String)params[0];
            if ("help".equalsIgnoreCase(subcmd)) {
                StringBuilder sb = new StringBuilder("Setup Sub Commands:");
                    sb.append(sh.newl());
                    sb.append("    help    - Print this help");
                    sb.append(sh.newl());
                    sb.append("    reload  - Reload Current Setup");
                    sb.append(sh.newl());
                sh.out().print(sb.toString());
                return 0;
            }
            if ("reload".equalsIgnoreCase(subcmd) 
                    || "refresh".equalsIgnoreCase(subcmd))
            {
                try {                    
                    // Any exception from the reload, including one from obtaining the instance, is
                    // reported as an error and returns -1.
                    Setup.getInstance().refreshAllSettings(true);
                    sh.out().print("Done!"+sh.newl());
                    return 0;
                }
                catch (Exception e) {
                    sh.out().print("Error! "+e.getMessage()+sh.newl());
                    return -1;
                }
            }
            sh.out().println("Unknown subcommand '"+subcmd+"'!"+sh.newl());
            return -1;
        }
    } // SetupCommand
}

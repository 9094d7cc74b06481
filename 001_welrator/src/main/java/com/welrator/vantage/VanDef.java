/*
 * Keeps a Vantage project's object model (master controllers, areas, loads, categories and tasks)
 * in typed lists and mirrors every entry in a registry keyed by vid, then exposes it as a virtual
 * device. add/remove keep the lists and the registry in step. Removing an area or category
 * re-parents its children. Removing a load or task also deletes the project links and load
 * definitions tied to its IO definitions and drops the cached IODefs, which getIODefs rebuilds on
 * demand. onCtrl starts or stops the VanProto connection; on connect, SyncProcessor asks for the
 * status of each supported load one request at a time, and statuses that arrive are routed by vid.
 */
package com.welrator.vantage;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.TreeMarshallingStrategy;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.welrator.eib.EibContainer;
import com.welrator.eib.EibObj;
import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.LoadDef;
import com.welrator.eib.ObjId;
import com.welrator.eib.VLink;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VanDef extends EibObj implements EibVirtualDevice, VanProto.ProtoListener {
    protected static final Logger log = Logger.getLogger(VanDef.class);

    protected String version;
    protected String name;
    protected String host;
    protected int port = 0;

    /**
     * Created on first use by getProto and transient, so the XStream form holds only host and port
     * and never a live connection.
     */
    protected transient VanProto proto = null;
    /**
     * Maps vid to object for lookups from protocol messages; it is rebuilt rather than stored, and
     * every access synchronizes on the map itself.
     */
    protected transient Map<Integer, VanObj> registry;
    /**
     * These lists are the stored state; parent, area and category links between entries are int
     * vids, with 0 meaning the root level.
     */
    protected final ArrayList<VanMaster> masters = new ArrayList<VanMaster>();
    protected final ArrayList<VanArea> areas = new ArrayList<VanArea>();
    protected final ArrayList<VanLoadBase> loads = new ArrayList<VanLoadBase>();
    protected final ArrayList<VanCat> categories = new ArrayList<VanCat>();
    protected final ArrayList<VanTask> tasks = new ArrayList<VanTask>();

    public VanDef() {
        super(ObjId.genId());
        // Objects that XStream deserializes reach initialize through readResolve instead, which is
        // why initialize must tolerate being called more than once.
        initialize();
    }

    private void initialize() {
        // The early return keeps a registry that is already filled, so postInit runs only when a
        // new registry is created.
        if (registry != null) {
            return;
        }
        registry = new HashMap<Integer, VanObj>();
        postInit();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Stores obj under its vid, replacing whatever was there, and sets obj's back-reference to
     * this project. It returns false only when this same instance was already registered, which
     * lets add(VanLoadBase) and add(VanTask) skip duplicate list entries.
     */
    private boolean register(VanObj obj) {
        synchronized (registry) {
            VanObj prev = registry.put(obj.getVid(), obj);
            obj.vantage = this;
            return prev != obj;
        }
    }

    /**
     * The map entry is removed only when it still points at this very instance, so a different
     * object that was later registered under the same vid stays in place.
     */
    private boolean unregister(VanObj obj) {
        if (obj == null) {
            return false;
        }
        synchronized (registry) {
            if (registry.get(obj.getVid()) == obj) {
                registry.remove(obj.getVid());
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean unregister(int vid) {
        synchronized (registry) {
            return registry.remove(Integer.valueOf(vid)) != null;
        }
    }

    /**
     * Returns null when no object holds the vid; the int is autoboxed for the lookup.
     */
    public VanObj get(int vid) {
        synchronized (registry) {
            return registry.get(vid);
        }
    }

    public void add(VanMaster master) {
        // Unlike loads and tasks, the list append here does not depend on register's result.
        register(master);
        masters.add(master);
    }

    public void remove(VanMaster master) {
        if (masters.contains(master)) {
            masters.remove(master);
            unregister(master);
        }
    }

    public void add(VanArea area) {
        register(area);
        areas.add(area);
    }

    /**
     * Before the area goes, its child areas and its loads move to the removed area's parent, so no
     * entry keeps a vid that no longer resolves. For example, removing area 5 whose parent is 2
     * re-parents 5's children and loads to 2. Only fields change during iteration, not the areas
     * list, so the live iterators stay valid.
     */
    public void remove(VanArea area) {
        if (areas.contains(area)) {
            Iterator<VanArea> childs = getAreas(area);
            while (childs.hasNext()) {
                childs.next().setParent(area.getParent());
            }
            Iterator<VanLoadBase> loadsi = getLoads(area);
            while (loadsi.hasNext()) {
                loadsi.next().setArea(area.getParent());
            }
            areas.remove(area);
            unregister(area);
        }
    }

    public Iterator<VanMaster> getMasters() {
        return masters.iterator();
    }

    /**
     * Filters the live areas list by parent vid as the caller advances; a null parent maps to 0
     * and so yields the root areas.
     */
    public Iterator<VanArea> getAreas(final VanArea parent) {
        final int parentVID = parent != null ? parent.vid : 0;
        return new FilterIterator<VanArea>(areas.iterator()) {
            @Override
            protected boolean filter(VanArea item) {
                return item.parent == parentVID;
            }
        };
    }

    public void add(VanLoadBase load) {
        // Only a newly registered load is appended. If the IODefs cache already exists, its
        // definitions are appended to it as well. If the cache is null, the next getIODefs picks
        // the load up from the list.
        if (register(load)) {
            loads.add(load);
            synchronized(this) {
                if (iodefs != null) {
                    IODef[] defs = load.getIODefs();
                    if (defs != null && defs.length > 0) {
                        for(IODef d : defs) {
                            iodefs.addIODef(d);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each IO definition of the load, gathers links where it is the source and where it is the
     * target, and removes any LoadDef bound to it. The links are collected first and deleted only
     * after the scan, so the project's link iterators are not walked while links are being
     * removed.
     */
    public void remove(VanLoadBase load) {
        if (loads.contains(load)) {
            log.debug("Delete " + load);
            VanIODef[] defs = load.getIODefs();
            if (getProject() != null && defs != null) {
                ArrayList<VLink> forDelete = new ArrayList<VLink>();
                for(int i = 0; i < defs.length; i++) {
                    Iterator<VLink> links = getProject().getVLinks(defs[i], null);
                    while(links.hasNext()) {
                        forDelete.add(links.next());
                    }
                    links = getProject().getVLinks(null, defs[i]);
                    while(links.hasNext()) {
                        forDelete.add(links.next());
                    }
                    LoadDef ld = getProject().getLoadDefByIoDef(defs[i]);
                    if (ld != null) {
                        log.debug("  Delete related LoadDef: " + ld);
                        getProject().removeLoadDef(ld);
                    }
                }
                for(VLink link : forDelete) {
                    log.debug("  Delete related link: " + link);
                    getProject().removeVLink(link);
                }
            }
            synchronized (this) {
                // The cache is discarded rather than edited; getIODefs rebuilds it from whatever
                // is left in loads and tasks.
                iodefs = null;
            }
            loads.remove(load);
            unregister(load);
        }
    }

    public Iterator<VanLoadBase> getLoads() {
        return loads.iterator();
    }

    public Iterator<VanLoadBase> getLoads(final VanArea area) {
        final int areaVID = area != null ? area.vid : 0;
        return new FilterIterator<VanLoadBase>(loads.iterator()) {
            @Override
            protected boolean filter(VanLoadBase item) {
                return item.area == areaVID;
            }
        };
    }

    public void add(VanCat category) {
        register(category);
        categories.add(category);
    }

    /**
     * Works like area removal: sub-categories and tasks move to the removed category's parent
     * before it leaves the list and the registry.
     */
    public void remove(VanCat category) {
        if (categories.contains(category)) {
            Iterator<VanCat> childs = getCategories(category);
            while (childs.hasNext()) {
                childs.next().setParent(category.getParent());
            }
            Iterator<VanTask> tasks = getTasks(category);
            while (tasks.hasNext()) {
                tasks.next().setCategory(category.getParent());
            }
            categories.remove(category);
            unregister(category);
        }
    }

    public Iterator<VanCat> getCategories(final VanCat parent) {
        final int parentVID = parent != null ? parent.vid : 0;
        return new FilterIterator<VanCat>(categories.iterator()) {
            @Override
            protected boolean filter(VanCat item) {
                return item.parent == parentVID;
            }
        };
    }

    public void add(VanTask task) {
        // Mirrors add(VanLoadBase): list entry and cache update happen only on a new registration.
        if (register(task)) {
            tasks.add(task);
            synchronized(this) {
                if (iodefs != null) {
                    IODef[] defs = task.getIODefs();
                    if (defs != null && defs.length > 0) {
                        for(IODef d : defs) {
                            iodefs.addIODef(d);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same cleanup as removing a load. Project links in both directions and LoadDefs for each of
     * the task's IO definitions are deleted, and then the cache is cleared.
     */
    public void remove(VanTask task) {
        if (tasks.contains(task)) {
            log.debug("Delete " + task);
            VanIODef[] defs = task.getIODefs();
            if (getProject() != null && defs != null) {
                ArrayList<VLink> forDelete = new ArrayList<VLink>();
                for(int i = 0; i < defs.length; i++) {
                    Iterator<VLink> links = getProject().getVLinks(defs[i], null);
                    while(links.hasNext()) {
                        forDelete.add(links.next());
                    }
                    links = getProject().getVLinks(null, defs[i]);
                    while(links.hasNext()) {
                        forDelete.add(links.next());
                    }
                    LoadDef ld = getProject().getLoadDefByIoDef(defs[i]);
                    if (ld != null) {
                        log.debug("  Delete related LoadDef: " + ld);
                        getProject().removeLoadDef(ld);
                    }
                }
                for(VLink link : forDelete) {
                    log.debug("  Delete related link: " + link);
                    getProject().removeVLink(link);
                }
            }
            synchronized (this) {
                iodefs = null;
            }
            tasks.remove(task);
            unregister(task);
        }
    }

    public Iterator<VanTask> getTasks(final VanCat category) {
        final int categoryVID = category != null ? category.vid : 0;
        return new FilterIterator<VanTask>(tasks.iterator()) {
            @Override
            protected boolean filter(VanTask item) {
                return item.category == categoryVID;
            }
        };
    }

    /**
     * Dispatches on the runtime type, so a VanKeypad is handled as a VanArea. A null or
     * unsupported object matches no branch and nothing happens.
     */
    public void remove(VanObj obj) {
        if (obj instanceof VanMaster) {
            remove((VanMaster) obj);
        } else if (obj instanceof VanArea) {
            remove((VanArea) obj);
        } else if (obj instanceof VanLoadBase) {
            remove((VanLoadBase) obj);
        } else if (obj instanceof VanCat) {
            remove((VanCat) obj);
        } else if (obj instanceof VanTask) {
            remove((VanTask) obj);
        }
    }

    /**
     * Same dispatch as remove. Null is ignored here, but an unsupported type throws instead of
     * being skipped.
     */
    public void add(VanObj obj) {
        if (obj == null) {
            return;
        }
        if (obj instanceof VanMaster) {
            add((VanMaster) obj);
        } else if (obj instanceof VanArea) {
            add((VanArea) obj);
        } else if (obj instanceof VanLoadBase) {
            add((VanLoadBase) obj);
        } else if (obj instanceof VanCat) {
            add((VanCat) obj);
        } else if (obj instanceof VanTask) {
            add((VanTask) obj);
        } else {
            throw new UnsupportedOperationException("BUG: Unimplemented support for type "+ obj.getClass().getSimpleName());
        }
    }

    /**
     * XStream calls this after reading the object. It creates the transient registry, registers
     * all five lists (which also restores each object's vantage back-reference) and builds the
     * IODefs cache before the object is handed out.
     */
    protected Object readResolve() {
        initialize();
        Iterator i = masters.iterator();
        while(i.hasNext()) {
            VanObj obj = (VanObj) i.next();
            register(obj);
        }
        i = areas.iterator();
        while(i.hasNext()) {
            VanObj obj = (VanObj) i.next();
            register(obj);
        }
        i = loads.iterator();
        while(i.hasNext()) {
            VanObj obj = (VanObj) i.next();
            register(obj);
        }
        i = categories.iterator();
        while(i.hasNext()) {
            VanObj obj = (VanObj) i.next();
            register(obj);
        }
        i = tasks.iterator();
        while(i.hasNext()) {
            VanObj obj = (VanObj) i.next();
            register(obj);
        }
        getIODefs();
        return this;
    }

    protected EibContainer[] getContainers() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return getDevName();
    }

    public String getDevTypeName() {
        return "Vantage Project";
    }

    public String getDevTypeShortName() {
        return "Vantage";
    }

    public String getDevName() {
        // Falls back to a fixed placeholder so callers that display the name always get a string.
        return name != null ? name : "<null>";
    }

    public void setDevName(String newName) {
        name = newName;
    }

    public int getIOGroupsCount() {
        return 0;
    }

    public Iterator getIOGroupsIterator() {
        return Collections.EMPTY_LIST.iterator();
    }

    public IOGroup getIOGroup(int index) {
        return null;
    }

    /**
     * Lazily built index of the IO definitions of every load and task; reads and writes happen
     * under this object's lock.
     */
    private transient IODefs iodefs = null;

    /**
     * Adds load definitions first and task definitions second, each in list order, so index-based
     * lookups such as getIODef(int) follow that order. Null or empty definition arrays are
     * skipped.
     */
    protected synchronized IODefs getIODefs() {
        if (iodefs == null) {
            iodefs = new EibVirtualDevice.IODefs(this);
            for(VanLoadBase obj : loads) {
                IODef[] defs = obj.getIODefs();
                if (defs != null && defs.length > 0) {
                    for(IODef d : defs) {
                        iodefs.addIODef(d);
                    }
                }
            }
            for(VanTask obj : tasks) {
                IODef[] defs = obj.getIODefs();
                if (defs != null && defs.length > 0) {
                    for(IODef d : defs) {
                        iodefs.addIODef(d);
                    }
                }
            }
        }
        return iodefs;
    }

    public Iterator getIODefsIterator() {
        return getIODefs().getIODefsIterator();
    }

    public int getIODefsCount() {
        return getIODefs().getIODefsCount();
    }

    public IODef getIODef(String name) {
        return getIODefs().getIODef(name);
    }

    public IODef getIODef(int index) {
        return getIODefs().getIODef(index);
    }

    public EibVirtualProducer getProducer(String name) {
        return getIODefs().getProducer(name);
    }

    public EibVirtualConsumer getConsumer(String name) {
        return getIODefs().getConsumer(name);
    }

    public EibVirtualProducer getProducer(int index) {
        return getIODefs().getProducer(index);
    }

    public EibVirtualConsumer getConsumer(int index) {
        return getIODefs().getConsumer(index);
    }

    /**
     * Starts at -1 so the first hint of 0 or more is accepted.
     */
    private transient long prevEventHint = -1;

    /**
     * A hint that is not greater than the last accepted one is dropped, so repeated or
     * out-of-order events are ignored. For example, hints 3, 3, 2, 4 act only on 3 and 4. The
     * check and update run under the lock, but start and stop run outside it.
     */
    public void onCtrl(long hint, int event, Object data) {
        synchronized(this){
            if (hint <= prevEventHint) {
                return;
            }
            prevEventHint = hint;
        }
        // 1 starts the protocol, 2 stops it on a separate thread
        switch(event) {
            case 1:
                start();
                break;
            case 2:
                // Running stop on its own thread lets onCtrl return without waiting for it.
                new Thread(new Runnable() {
                    public void run() {
                        stop();
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    public boolean onIdle() {
        return false;
    }

    /**
     * Fetches the next match ahead of time, starting in the constructor, so hasNext only checks
     * for a pending item. Once the items run out, next returns null rather than throwing, and
     * remove is not supported.
     */
    private static abstract class FilterIterator<T extends VanObj> implements Iterator<T> {
        private Iterator<T> iter;
        private T curNext;

        FilterIterator(Iterator<T> iter) {
            this.iter = iter;
            this.curNext = _next();
        }

        public boolean hasNext() {
            return curNext != null;
        }

        public T next() {
            if (curNext != null) {
                T res = curNext;
                curNext = _next();
                return res;
            } else {
                return null;
            }
        }

        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        /**
         * Advances the wrapped iterator until filter accepts an item; returns null when none is
         * left.
         */
        private T _next() {
            while(iter.hasNext()) {
                T item = iter.next();
                if (filter(item)) {
                    return item;
                }
            }
            return null;
        }
        protected abstract boolean filter(T item);
    }

    /**
     * Prints the masters, then the area tree from the root areas, then the category tree. Each
     * nesting level adds two spaces to the indent, which starts at six.
     */
    public void dump(PrintStream out) {
        out.println("Vantage ver="+version);
        out.println("  Master Controllers:");
        for(VanMaster master : masters) {
            out.println("    " + master);
        }
        out.println("  Topology:");
        Iterator<VanArea> rootAreas = getAreas(null);
        while(rootAreas.hasNext()) {
            VanArea area = rootAreas.next();
            out.println("    " + area);
            dump(out, "      ", area);
        }
        out.println("  Logical:");
        Iterator<VanCat> rootCats = getCategories(null);
        while(rootCats.hasNext()) {
            VanCat cat = rootCats.next();
            out.println("    " + cat);
            dump(out, "      ", cat);
        }
    }

    /**
     * Prints an area's loads before its sub-areas and recurses into each sub-area. The parent vids
     * must form a tree, or the recursion does not end.
     */
    private void dump(PrintStream out, String prefix, VanArea area) {
        Iterator<VanLoadBase> loads = getLoads(area);
        while(loads.hasNext()) {
            VanLoadBase load = loads.next();
            out.println(prefix + load);
        }
        Iterator<VanArea> areas = getAreas(area);
        while(areas.hasNext()) {
            VanArea next = areas.next();
            out.println(prefix + next);
            dump(out, prefix + "  ", next);
        }     
    }

    private void dump(PrintStream out, String prefix, VanCat cat) {
        Iterator<VanTask> tasks = getTasks(cat);
        while(tasks.hasNext()) {
            VanTask task = tasks.next();
            out.println(prefix + task);
        }
        Iterator<VanCat> cats = getCategories(cat);
        while(cats.hasNext()) {
            VanCat next = cats.next();
            out.println(prefix + next);
            dump(out, prefix + "  ", next);
        }
    }

    /**
     * With null it builds an XStream using the XPP3 parser, NO_REFERENCES mode and the tree
     * marshalling strategy; a passed-in instance is kept as configured and only gains the aliases
     * below. vid is written as an XML attribute for every VanObj subclass, and deserialization is
     * limited to types whose names match the com.welrator wildcard.
     */
    public static XStream configXStream(XStream xstream) {
        if (xstream == null) {
            xstream = new XStream(new Xpp3Driver());
            // Without references, an object reached twice is written twice and comes back as two
            // separate instances.
            xstream.setMode(XStream.NO_REFERENCES);
            xstream.setMarshallingStrategy(new TreeMarshallingStrategy());
        }
        xstream.alias("Vantage", VanDef.class);
        xstream.alias("VanArea", VanArea.class);
        xstream.alias("VanKeypad", VanKeypad.class);
        xstream.alias("VanLoad", VanLoad.class);
        xstream.alias("VanRelayBlind", VanRelayBlind.class);
        xstream.alias("VanButton", VanButton.class);
        xstream.alias("VanMaster", VanMaster.class);
        xstream.alias("VanCategory", VanCat.class);
        xstream.alias("VanTask", VanTask.class);
        xstream.useAttributeFor(VanObj.class, "vid");
        xstream.allowTypesByWildcard(new String[] { "com.welrator.**" });
        return xstream;
    }

    /**
     * Builds the protocol once and keeps it, so later changes to host or port do not affect an
     * existing instance. A missing or blank host gives null, which makes start and stop return
     * without doing anything. A port of 0 or less uses the one-argument constructor.
     */
    protected synchronized VanProto getProto() {
        if (proto == null) {
            if (host == null || host.trim().isEmpty()) {
                return null;
            }
            if (port > 0) {
                proto = new VanProto(host, port);
            } else {
                proto = new VanProto(host);
            }
            proto.setListener(this);
        }
        return proto;
    }

    public void start() {
        VanProto p = getProto();
        if (p == null) return;
        p.start();
    }

    public void stop(long joinTimeout) throws InterruptedException {
        VanProto p = getProto();
        if (p == null) return;
        p.stop(joinTimeout);
    }

    public void stop() {
        VanProto p = getProto();
        if (p == null) return;
        p.stop();
    }

    public void onStart(VanProto proto) {
    }

    public void onConnect(VanProto proto, String version) {
        // Starts the status chain over the live loads list; SyncProcessor sends later requests
        // from its callbacks.
        SyncProcessor sync = new SyncProcessor(getLoads());
        sync.syncNext();
    }

    /**
     * Routes a status line to the object with that vid; unknown vids and objects that are neither
     * loads nor tasks are ignored.
     */
    public void onReceivedStatus(int vid, String[] args) {
        VanObj obj = get(vid);
        if (obj == null) {
            return;
        }
        if (obj instanceof VanLoadBase) {
            ((VanLoadBase) obj).processStatus(args);
        } else if (obj instanceof VanTask) {
            ((VanTask) obj).processStatus(args);
        }
    }

    public void onDisconnect(VanProto proto) {
    }

    public void onStop(VanProto proto) {
    }



    /**
     * Keeps exactly one request in flight. Each reply or error calls syncNext, which sends the
     * next request, so the loads are queried one after another instead of all at once.
     */
    private class SyncProcessor implements VanProto.AsyncResult {
        Iterator<VanLoadBase> syncVids;
        VanLoadBase curLoad;

        SyncProcessor(Iterator<VanLoadBase> syncVids) {
            this.syncVids = syncVids;
        }

        /**
         * Skips loads that are not VanLoad, VanButton or VanRelayBlind and sends a request for the
         * first one that is. Returns false when the connection is down, when a send throws, or
         * when no loads remain, and the chain stops in each of these cases.
         */
        boolean syncNext() {
            if(!proto.isConnected()) {
                return false;
            }
            while(syncVids.hasNext()) {
                curLoad = syncVids.next();
                if (curLoad instanceof VanLoad) {
                    try {
                        proto.send("GETLOAD " + curLoad.vid + "\n", this);
                        return true;
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                        return false;
                    }
                } else if (curLoad instanceof VanButton) {
                    try {
                        proto.send("GETLED " + curLoad.vid + "\n", this);
                        return true;
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                        return false;
                    }
                } else if (curLoad instanceof VanRelayBlind) {
                    try {
                        proto.send("GETBLIND " + curLoad.vid + "\n", this);
                        return true;
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                        return false;
                    }
                }
            }
            return false;
        }

        public void onResult(String[] args) {
            // curLoad is the load whose request produced this reply, because only one request is
            // outstanding at a time.
            curLoad.processStatus(args);
            syncNext();
        }

        public void onOutput(CharSequence line) {
        }

        public void onError(int code, String error) {
            // Logs the error and moves on, so one failing load does not stop the sync of the rest.
            log.debug("SYNC ERROR: code=" + code +" error="+error);
            syncNext();
        }
    }

}

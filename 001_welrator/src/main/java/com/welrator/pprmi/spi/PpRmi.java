/*
 * Exports local Remote objects and turns incoming object references into local objects or client
 * stubs. Arguments pass through marshal: stubs become their PpRmiInstance, Remote objects are
 * bound through a per-class PpRmiClassServer, and other Serializable values pass unchanged.
 * unmarshal reverses this, creating stubs through per-class PpRmiClassClient entries. Exported
 * servers are indexed by ObjID and by instance under the exportedObjects monitor, and onReceive
 * routes each PpRmiInvoke to the server registered for its target id. A daemon timer periodically
 * gathers stubs whose proxies are no longer valid and sends one clean call per transport.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.MarshalException;
import com.welrator.rmi.NoSuchObjectException;
import com.welrator.rmi.Remote;
import com.welrator.rmi.UnmarshalException;
import com.welrator.rmi.server.ObjID;
import com.welrator.tp.comp.Logger;
import com.welrator.work.Work;
import com.welrator.work.Workers;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PpRmi implements PpRmiReceiver {
    protected final static Logger log = Logger.getLogger(PpRmi.class);
    protected final static boolean DEBUG_IO = false;
    protected final static boolean FAST_VOID_CALLS = true;


    /**
     * Both maps are keyed by the Class object, filled lazily and guarded by their own monitors;
     * the shown code never removes entries from them.
     */
    protected HashMap classClients = new HashMap();
    protected HashMap classServers = new HashMap();

    private int nextId = 1;
    
    private static PpRmiVMID vmid = new PpRmiVMID();
    private static PpRmiVersion version = new PpRmiVersion(vmid, 0, 0);
    
    protected static PpRmiVMID getVMID() {
        return vmid; 
    }
    
    protected static PpRmiVersion getVersion() {
        return version; 
    }
    
    private Workers workers = new Workers(2, 4);

    /** How often the stubs dropped here are cleaned on their exporting side. */
    protected final static long CLEANUP_PERIOD = 5000;
    /**
     * Each PpRmi gets its own timer thread, and it is a daemon, so it does not keep the JVM alive.
     * It first runs doCleanupTask after 5000 ms, then every 5000 ms until shutdown cancels it.
     */
    private Timer cleanupTimer = new Timer("PpRmi.cleanup", true);
    {
        cleanupTimer.schedule(new TimerTask() {
            public void run() {
                doCleanupTask();
            }
        }, CLEANUP_PERIOD, CLEANUP_PERIOD);
    }
    

    /**
     * Values run from 1 to MAX_VALUE - 1. After MAX_VALUE - 1 is returned, nextId equals
     * MAX_VALUE, so the next call resets it and returns 1.
     */
    protected final synchronized int getNextId() {
        if (nextId == Integer.MAX_VALUE) {
            nextId = 1;
        }
        return nextId++;
    }


    protected PpRmi() {
    }
    
    protected void shutdown() {
        if (log.isDebugEnabled())
           log.debug("PpRmi.shutdown(): Stopping all workers.");
        // Cancelling the timer stops further cleanup runs. An interrupt while stopping the workers
        // is ignored, and shutdown still returns.
        cleanupTimer.cancel();
        try {
            workers.stopWorkers();
        } catch (InterruptedException ie) {
            
        }
    }

    protected void addWork(Work w) {
        workers.addWork(w);
    }

    /**
     * Stubs are gathered under the classClients lock, and the clean calls go out after that lock
     * is released, so a slow transport does not hold up newStub. Example: three dead stubs on
     * transport A and one on B give two clean calls, one with three ids and one with one id.
     */
    protected void doCleanupTask() {
        Map garbaged = new HashMap();
        Iterator iter;
        synchronized (classClients) {
            iter = classClients.values().iterator(); 
            while (iter.hasNext()) {
                PpRmiClassClient classClient = (PpRmiClassClient)iter.next();
                classClient.collectGarbagedStubs(garbaged);
            }
        }
        // Clean calls, one per transport
        iter = garbaged.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            PpRmiTransport transport = (PpRmiTransport)entry.getKey();
            Vector ids = (Vector)entry.getValue();
            transport.clean((ObjID[])ids.toArray(new ObjID[ids.size()]));          
        }
    }
    

    /**
     * Lookup, lazy creation of the class client and stub creation all share the classClients lock,
     * so one class never gets two clients.
     */
    public Object newStub(PpRmiInstance remote, PpRmiTransport transport) {
        PpRmiClass clazz = remote.clazz;
        synchronized (classClients) {
            PpRmiClassClient classClient = (PpRmiClassClient)classClients.get(clazz.clazz);
            if (classClient == null) {
                classClient = new PpRmiClassClient(this, clazz);
                classClients.put(clazz.clazz, classClient);
            }
            return classClient.newStub(remote.id, transport);
        }
    }
 
    public PpRmiInstance masterRebindInstance(ObjID id, Class objectClass, Object localObject) {
        // Replaces any server already registered for id, then asks for an instance with a null
        // transport.
        return newObjServer(id, objectClass, (Remote)localObject).getRmiInstance(null);
    }

    /**
     * Get Remote stub for local object supplied
     * @param localObject Object to be exported through PPRMI. Must be instance of Remote
     * @param transport transport, used to export object
     * @return Stub for object in other side of Transport specified;
     */
    public PpRmiInstance bindInstance(Class objectClass, Object localObject, PpRmiTransport transport) {
        // localObject must be Remote, or the cast throws ClassCastException. Binding the same
        // object again with the same class reuses its server and its ObjID.
        return newObjServer(objectClass, (Remote)localObject).getRmiInstance(transport);
    }

    public PpRmiInstance bindInstance(Object localObject, PpRmiTransport transport) {
        return bindInstance(localObject.getClass(), localObject, transport);
    }

    private PpRmiClassServer newClassServer(Class clazz) {
        synchronized (classServers) {
            PpRmiClassServer result = (PpRmiClassServer)classServers.get(clazz);
            if (result == null) {
                result = new PpRmiClassServer(this, PpRmiClass.newInstance(clazz));
                classServers.put(clazz, result);
            }
            return result;
          
        }
    }
    
    private Serializable marshal(Class clazz, Object obj, PpRmiTransport transport) throws MarshalException {
        if (obj == null) {
            return null;
        }
        // Stubs are tested before Remote because a stub may also implement Remote interfaces.
        // Checked in this order, a stub travels as the reference it already wraps instead of being
        // exported again.
        if (obj instanceof PpRmiStub) {
            return ((PpRmiStub)obj).getPpRmiInstance();
        }
        if (obj instanceof Remote) {
            return bindInstance(clazz, obj, transport);
        }
        if (obj instanceof Serializable) {
            return (Serializable)obj;
        }
        throw new NullPointerException("Not Implemented Yet!");
    }

    /**
     * Marshals obj into Serializable (look also for java.rmi.MarshalledObject)
     */
    protected Serializable marshal(Object obj, PpRmiTransport transport) throws MarshalException {
        if (obj == null) {
            return null;
        }
        // The runtime class is used, so Remote arguments are bound by their concrete class.
        return marshal(obj.getClass(), obj, transport);
    }

    protected Serializable[] marshal(Object[] objs, PpRmiTransport transport) throws MarshalException {
        if (objs == null) {
            return null;
        }
        Serializable[] result = new Serializable[objs.length];
        for (int i = 0; i < objs.length; i++) {
            result[i] = marshal(objs[i], transport);
        }
        return result;        
    }

    /**
     * Unmarshal Serializable to java spaced object (look also for java.rmi.MarshalledObject)
     */
    protected Object unmarshal(Serializable s, PpRmiTransport transport) throws UnmarshalException {
        if (s == null) {
            return null;
        }
        // An id exported by this PpRmi resolves to the local object itself. A reference that comes
        // back therefore arrives as the original object rather than as a stub calling over the
        // transport.
        if (s instanceof PpRmiInstance) {
            PpRmiInstance ppRmiInstance = (PpRmiInstance)s;
            PpRmiObjServer objServer = getObjServer(ppRmiInstance.id);
            if (objServer != null) {
                return objServer.instance;
            }
            return newStub((PpRmiInstance)s, transport);
        }
        return s;
    }

    protected Object[] unmarshal(Serializable[] s, PpRmiTransport transport) throws UnmarshalException {
        if (s == null) {
            return s;
        }
        Object[] result = new Object[s.length];
        for (int i = 0; i < s.length; i++) {
            result[i] = unmarshal(s[i], transport);
        }
        return result;        
    }

    /**
     * Both indexes are guarded by the exportedObjects monitor; the instance index relies on the
     * instance's equals and hashCode.
     */
    private HashMap exportedObjects = new HashMap();
    private HashMap exportedObjectsByObj = new HashMap();

    static {
        PpRmiExternalizers.registerExternalizers();
    }
    

    protected PpRmiObjServer getObjServer(ObjID id) {
        synchronized (exportedObjects) {
            return (PpRmiObjServer)exportedObjects.get(id);
        }
    }

    protected PpRmiObjServer getObjServer(Remote obj) {
        synchronized (exportedObjects) {
            return (PpRmiObjServer)exportedObjectsByObj.get(obj);
        }
    }
    
    private PpRmiObjServer newObjServer(ObjID id, Class clazz, Remote obj) {
        // Holds exportedObjects while newClassServer takes classServers, and the class server then
        // takes its own instances lock.
        synchronized (exportedObjects) {
            PpRmiObjServer result = (PpRmiObjServer)exportedObjects.get(id);
            if (result != null) {
                unregisterObjServer(result);
            }
            PpRmiClassServer classServer = newClassServer(clazz);
            result = classServer.masterRebindInstance(id, obj);
            return result;
        }
    }

    private PpRmiObjServer newObjServer(Class clazz, Remote obj) {
        synchronized (exportedObjects) {
            // A known instance keeps its server and ObjID. Otherwise the new server from the class
            // server is returned without being put into either index here.
            PpRmiObjServer result = (PpRmiObjServer)exportedObjectsByObj.get(obj);
            if (result == null) {
                PpRmiClassServer classServer = newClassServer(clazz);
                result = classServer.bindInstance(obj);
                
            }
            return result;
        }
    }
    
    private PpRmiObjServer newObjServer(Remote obj) {
        return newObjServer(obj.getClass(), obj);
    }

    protected void registerObjServer(PpRmiObjServer objServer) {
        if (objServer == null) {
            return;
        }
        synchronized (exportedObjects) {
            // getObjServer re-enters the same monitor. A different server under this id is
            // unregistered first, so neither index keeps a stale entry; registering the same
            // server twice does nothing.
            PpRmiObjServer prevServer = getObjServer(objServer.id);
            if (prevServer != null) {
                if (prevServer == objServer) {
                    return;
                }
                this.unregisterObjServer(prevServer);
            }
            exportedObjects.put(objServer.id, objServer);
            exportedObjectsByObj.put(objServer.instance, objServer);
        }
    }
    
    protected void unregisterObjServer(PpRmiObjServer objServer) {
        if (objServer == null) {
            return;
        }
        synchronized (exportedObjects) {
            exportedObjects.remove(objServer.id);
            // The scan handles a server whose instance no longer finds its entry through equals
            // and hashCode. It removes at most one entry, in time linear in the number of exports.
            if (null == exportedObjectsByObj.remove(objServer.instance)) {
                // not found by its instance, so look it up among the values
                Iterator iter = exportedObjectsByObj.values().iterator();
                while (iter.hasNext()) {
                    PpRmiObjServer cur = (PpRmiObjServer)iter.next();
                    if (cur == objServer) {
                        iter.remove();
                        break;
                    }
                }
            }
        }
    }

    // ------------ PpRmiReceiver impl ------------------------------------------------
    public void onReceive(PpRmiTransport transport, ObjID sender, Object data) {
        if (!(data instanceof PpRmiInvoke)) {
            throw new NullPointerException("BUG! BUG! BUG! This receiver is ONLY for PpRmiInvoke!");
        }
        // The sender id is the target object's ObjID. An unknown id gets a result carrying
        // NoSuchObjectException and the request's hint, and a failed send is only logged.
        PpRmiReceiver receiver = getObjServer(sender);
        if (receiver != null) {
            receiver.onReceive(transport, sender, data);
        } else { 
            try {
                transport.send(sender, 
                        new PpRmiInvokeResult(((PpRmiInvoke)data).hint, null, 
                                new NoSuchObjectException(sender.toString())));
            } catch (IOException ioe) {
                log.error("Unale to send InvokeResult!", ioe);
            }
        }
    }

    public void onDetach(PpRmiTransport transport, ObjID sender) {
        throw new NullPointerException("BUG! BUG! BUG! Imposibble!");
    }

    public void onShutdown(PpRmiTransport transport) {
        if (transport == null) {
            return;
        }
        PpRmiVersion v = transport.getRemoteVersion();
        // Without a remote VMID no export can be matched, so nothing is removed.
        if (v == null || v.getVMID() == null) {
            return;
        }
        PpRmiVMID vmid = v.getVMID();
        LinkedList ll = new LinkedList();
        // Collect under the lock
        synchronized (exportedObjects) {
            Iterator iter = exportedObjects.values().iterator();
            while (iter.hasNext()) {
                PpRmiObjServer obj = (PpRmiObjServer)iter.next();
                if (obj.isExported(vmid)) {
                    ll.add(obj);
                }
            }
        }
        // Remove exports outside the lock
        Iterator iter = ll.iterator();
        while (iter.hasNext()) {
            PpRmiObjServer obj = (PpRmiObjServer)iter.next();
            obj.removeExport(vmid);
        }
    }

    public void clean(ObjID[] objs) {
        throw new NullPointerException("BUG! BUG! BUG! Imposibble!");        
    }

}

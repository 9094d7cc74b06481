/*
 * Serves one local class: it maps ObjIDs to the PpRmiObjServer that wraps each exported instance,
 * and it caches the Method resolved for each PpRmiMethodSig. PpRmi binds objects here either under
 * a caller-chosen id or under a fresh ObjID. Unbinding removes the entry under the instances lock
 * and then calls unbind outside it.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.server.ObjID;
import com.welrator.tp.comp.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class PpRmiClassServer {
    protected final static Logger log = Logger.getLogger(PpRmiClassServer.class);
    protected PpRmi            ppRmi;

    protected PpRmiClass       clazz;

    protected HashMap          methods = new HashMap();
    protected HashMap          instances = new HashMap();

    public PpRmiClassServer(PpRmi ppRmi, PpRmiClass _localClass) {
        this.ppRmi = ppRmi;
        this.clazz = _localClass;
        log.debug("<init>: for class " + clazz);
    }
    
    protected final PpRmi getPpRmi() {
        return ppRmi;
    }

    protected final PpRmiClass getPpRmiClass() {
        return clazz;
    }

    protected final Method findMethod(PpRmiMethodSig methodSig) {
        synchronized (methods) {
            Method result = (Method) methods.get(methodSig);
            // A signature that resolves to null is not cached, so it is looked up again on every
            // call.
            if (result == null) {
                // slow path     
                result = methodSig.getMethod(clazz.clazz);
                if (result != null) {
                    methods.put(methodSig, result);
                }
            }
            return result;
        }
    }

    protected PpRmiObjServer masterRebindInstance(ObjID id, Object localObject) throws ClassCastException {
        if (localObject == null) {
            throw new NullPointerException("localObject is null!");
        }
        // Both bind paths reject null and objects that are not instances of the served class
        // before touching instances.
        if (!clazz.clazz.isInstance(localObject)) {
            throw new ClassCastException("localObject is not instanceof " + clazz.clazz.getName());
        }
        PpRmiObjServer objServer = null;
        synchronized (instances) {
            objServer = (PpRmiObjServer)instances.get(id); 
            // An existing id keeps its PpRmiObjServer and receives localObject through rebind;
            // otherwise a new server is stored under the given id.
            if (objServer != null) {
                objServer.rebind(localObject);
            } else {
                objServer = new PpRmiObjServer(this, id, localObject);
                instances.put(id, objServer);
            }
        }
        return objServer;
    }
    
    /**
     * Binds localObject to clazz &amp; returns PpRmiObjServer
     * which can give us transport-free or transport-bounded PpRmiInstance
     */
    protected PpRmiObjServer bindInstance(Object localObject) throws ClassCastException {
        if (localObject == null) {
            throw new NullPointerException("localObject is null!");
        }
        if (!clazz.clazz.isInstance(localObject)) {
            throw new ClassCastException("localObject is not instanceof " + clazz.clazz.getName());
        }
        PpRmiObjServer objServer = null;
        synchronized (instances) {
            // Matches by identity, not equals, in a linear scan. A match returns the existing
            // server with its ObjID; otherwise the object gets a new ObjID from the no-argument
            // constructor.
            Iterator iter = instances.values().iterator();
            while (iter.hasNext()) {
                objServer = (PpRmiObjServer)iter.next();
                if (objServer.instance == localObject) {
                    return objServer;
                }
            }
            objServer = new PpRmiObjServer(this, new ObjID(), localObject);
            instances.put(objServer.id, objServer);
            return objServer;
        }
    }
    
    /**
     * Unbinds the instance registered under objId &amp; returns it (or null)
     */
    protected Object unbindInstance(ObjID objId) {
        PpRmiObjServer objServer = null;
        synchronized (instances) {
            objServer = (PpRmiObjServer)instances.remove(objId);
        }
        // unbind runs after the lock is released, and an unknown id returns null.
        if (objServer != null) {
            Object instance = objServer.instance;
            objServer.unbind();
            return instance;
        }
        return null;
    }

    protected ObjID unbindInstance(Object localObject) {
        PpRmiObjServer objServer = null;
        synchronized (instances) {
            Iterator iter = instances.values().iterator(); 
            while (iter.hasNext()) {
                objServer = (PpRmiObjServer)iter.next();
                if (objServer.instance == localObject) {
                    iter.remove();
                    break;
                }
                // Reset on each miss, so after the loop objServer is non-null only when an
                // identity match was found and removed.
                objServer = null;
            }
        }
        if (objServer != null) {
            ObjID id = objServer.id;
            objServer.unbind();
            return id;
        }
        return null;
    }
    
    /* End of instances' API */

}

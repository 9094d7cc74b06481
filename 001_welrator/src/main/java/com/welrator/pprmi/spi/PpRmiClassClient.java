/*
 * Keeps one PpRmiObjClient per remote ObjID for a single remote class and hands out proxies from
 * them. The proxies implement the class's Remote interfaces plus PpRmiStub. PpRmi.doCleanupTask
 * calls collectGarbagedStubs to drop clients whose proxy is no longer valid and to group their ids
 * by transport.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.server.ObjID;
import com.welrator.tp.comp.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PpRmiClassClient {
    protected final static Logger    log            = Logger
                                                            .getLogger(PpRmiClassClient.class);
    protected PpRmi                  ppRmi;
    protected PpRmiClass             remoteClass;
    protected HashMap                stubs          = new HashMap();
    protected Class[]                proxyIfaces;
    protected HashMap                methodsCache   = new HashMap();

    public PpRmiClassClient(PpRmi _ppRmi, PpRmiClass _remoteClass) {
        this.ppRmi = _ppRmi;
        this.remoteClass = _remoteClass;
        // PpRmiStub takes the last slot, and remoteClass.ifaces must be non-null. If loading by
        // name fails, the class literal is used, so the slot is always filled.
        proxyIfaces = new Class[remoteClass.ifaces.length + 1];
        System.arraycopy(remoteClass.ifaces, 0, proxyIfaces, 0,
                remoteClass.ifaces.length);
        try {
            proxyIfaces[proxyIfaces.length - 1] = Class
                    .forName("com.welrator.pprmi.spi.PpRmiStub");
        } catch (ClassNotFoundException ex) {
            log.error("Unable to found PpRmiStub class! " + ex.getMessage(), ex);
            proxyIfaces[proxyIfaces.length - 1] = PpRmiStub.class;

        }

        log.debug("<init>: for class " + remoteClass);
    }

    protected final PpRmi getPpRmi() {
        return ppRmi;
    }

    private final static ObjID RegistryID = new ObjID(0);
    private final static ObjID DGCID = new ObjID(2);

    public Object newStub(ObjID remoteObjID, PpRmiTransport transport) {
        synchronized (stubs) {
            // Registry and DGC stubs are never reused
            if (!RegistryID.equals(remoteObjID)
                    && !DGCID.equals(remoteObjID)) {
                PpRmiObjClient stub = (PpRmiObjClient) stubs.get(remoteObjID);
                if (stub != null) {
                    // A reused client is switched to the latest transport before a new proxy is
                    // made from it.
                    stub.transport = transport;
                    return stub.newProxy();
                }
            }
            // For the registry and DGC ids, a new client always replaces the previous map entry.
            PpRmiObjClient stub = new PpRmiObjClient(this, remoteObjID,
                    transport);
            stubs.put(remoteObjID, stub);
            return stub.newProxy();
        }
    }

    public boolean delStub(ObjID remoteObjID) {
        synchronized (stubs) {
            PpRmiObjClient obj = (PpRmiObjClient) stubs.remove(remoteObjID);
            if (obj != null) {
                // The receiver is detached on the transport the client last used; the result tells
                // whether a client existed.
                obj.transport.detachReceiver(obj.remoteId);
                return true;
            } else {
                return false;
            }
        }
    }

    protected void collectGarbagedStubs(Map garbaged) {
        synchronized (stubs) {
            Iterator iter = stubs.values().iterator();
            while (iter.hasNext()) {
                PpRmiObjClient obj = (PpRmiObjClient) iter.next();
                // Each dead client is removed and its receiver detached here. Only the ids go into
                // garbaged, and the clean calls to the exporting side are left to the caller.
                if (!obj.isProxyValid()) {
                    Vector v = (Vector)garbaged.get(obj.transport);
                    if (v == null) {
                        v = new Vector();
                        garbaged.put(obj.transport, v);
                    }
                    v.add(obj.remoteId);
                    iter.remove();
                    obj.transport.detachReceiver(obj.remoteId);
                }
            }
        }
    }

    protected PpRmiMethodSig getMethodSig(Method method) {
        synchronized (methodsCache) {
            // Builds one PpRmiMethodSig per Method on first use and returns the same one
            // afterwards.
            PpRmiMethodSig result = (PpRmiMethodSig) methodsCache.get(method);
            if (result != null) {
                return result;
            }
            result = new PpRmiMethodSig(method);
            methodsCache.put(method, result);
            return result;
        }
    }
}

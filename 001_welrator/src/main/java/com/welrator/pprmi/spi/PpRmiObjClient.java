/*
 * Each call puts a Call under its hint in the calls map before sending, then waits on that map's
 * monitor. onReceive stores a result in the matching Call. fail stores a RemoteException in every
 * open Call of the given transport. Both use notifyAll, so each waiter wakes and rechecks its own
 * Call. The proxy is held weakly, so this handler does not keep it alive: newProxy builds a new
 * one once the last is collected, and isProxyValid reports whether one is still reachable.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.RemoteException;
import com.welrator.rmi.server.ObjID;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The client side of one remote object: the handler of its dynamic proxy over the remote
 * interfaces. Object's and PpRmiStub's methods are answered here; any other call is sent as a
 * PpRmiInvoke with a fresh hint, and the caller waits for the PpRmiInvokeResult with that hint.
 * Calls still waiting when the transport detaches it or shuts down fail with a RemoteException.
 */
public class PpRmiObjClient implements InvocationHandler, PpRmiReceiver {
    protected final static Logger log = Logger.getLogger(PpRmiObjClient.class);

    protected PpRmiClassClient classClient;
    protected ObjID remoteId;
    protected PpRmiTransport transport;
    private WeakReference proxy = null;
    /**
     * Maps an Integer hint to its Call; the map's monitor guards it and is also the lock for wait
     * and notifyAll.
     */
    private HashMap calls = new HashMap();

    /** A call waiting for its result. */
    private static class Call {
        PpRmiTransport transport;
        PpRmiInvokeResult result;
        /**
         * A waiter stops when either field is set; fail sets failure only while result is still
         * null.
         */
        RemoteException failure;

        Call(PpRmiTransport transport) {
            this.transport = transport;
        }
    }

    public PpRmiObjClient(PpRmiClassClient classClient, ObjID remoteId, PpRmiTransport transport) {
        this.classClient = classClient;
        this.remoteId = remoteId;
        this.transport = transport;
    }

    /**
     * Returns the proxy of this remote object, a new one if the last was collected.
     */
    public synchronized Object newProxy() {
        Object result = proxy == null ? null : proxy.get();
        if (result == null) {
            result = Proxy.newProxyInstance(PpRmiObjClient.class.getClassLoader(), classClient.proxyIfaces, this);
            proxy = new WeakReference(result);
        }
        return result;
    }

    public synchronized boolean isProxyValid() {
        return proxy != null && proxy.get() != null;
    }

    public String toString() {
        return "PpRmiStub[ " + remoteId + " " + classClient.remoteClass + " ]";
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class declaring = method.getDeclaringClass();
        if (declaring == Object.class) {
            if (method.getName().equals("equals")) {
                // Two proxies are equal when both handlers are PpRmiObjClient with equal remoteId,
                // whatever their transports; null or a non-proxy argument gives false.
                return Boolean.valueOf(args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof PpRmiObjClient
                        && remoteId.equals(((PpRmiObjClient) Proxy.getInvocationHandler(args[0])).remoteId));
            }
            if (method.getName().equals("hashCode")) {
                return Integer.valueOf(remoteId.hashCode());
            }
            // Proxy forwards only equals, hashCode and toString from Object, so only toString
            // reaches this line.
            return toString();
        }
        if (declaring == PpRmiStub.class) {
            if (method.getName().equals("getPpRmiObjClient")) {
                return this;
            }
            // Any PpRmiStub method except getPpRmiObjClient gets a new PpRmiInstance of this
            // remote id and class.
            return new PpRmiInstance(remoteId, classClient.remoteClass);
        }
        return call(method, args);
    }

    private Object call(Method method, Object[] args) throws Throwable {
        PpRmi ppRmi = classClient.getPpRmi();
        // The field is read once, so marshalling, the Call, sending and unmarshalling all use the
        // same transport even if the field is replaced meanwhile.
        PpRmiTransport t = transport;
        int hint = ppRmi.getNextId();
        PpRmiInvoke invoke = new PpRmiInvoke(hint, classClient.getMethodSig(method), ppRmi.marshal(args, t));
        Call call = new Call(t);
        // Registered before send, so a result that arrives at once still finds its Call.
        synchronized (calls) {
            calls.put(Integer.valueOf(hint), call);
        }
        try {
            t.attachReceiver(remoteId, this);
            if (PpRmi.DEBUG_IO)
                log.debug("call(): " + remoteId + " " + invoke);
            t.send(remoteId, invoke);
            synchronized (calls) {
                // The loop covers wake-ups meant for other hints, since notifyAll wakes every
                // waiter on the map.
                while (call.result == null && call.failure == null) {
                    calls.wait();
                }
            }
        } catch (IOException ioe) {
            // An IOException that already is a RemoteException passes through unchanged; any other
            // is wrapped with the method's name.
            throw ioe instanceof RemoteException ? ioe : new RemoteException("Unable to call " + method.getName(), ioe);
        } finally {
            synchronized (calls) {
                // Removed on every exit, failures included, so a result that arrives later is
                // logged as having no waiting call.
                calls.remove(Integer.valueOf(hint));
            }
        }
        // A transport failure wins. Otherwise the remote method's exception is rethrown to the
        // caller as its own, and only a normal answer is unmarshalled.
        if (call.failure != null) {
            throw call.failure;
        }
        if (call.result.exception != null) {
            throw call.result.exception;
        }
        return ppRmi.unmarshal(call.result.result, t);
    }

    // ------------ PpRmiReceiver impl ------------------------------------------------
    public void onReceive(PpRmiTransport conn, ObjID id, Object data) {
        if (!(data instanceof PpRmiInvokeResult)) {
            log.error("BUG! Not a PpRmiInvokeResult for " + id + ": " + data);
            return;
        }
        PpRmiInvokeResult result = (PpRmiInvokeResult) data;
        synchronized (calls) {
            Call call = (Call) calls.get(Integer.valueOf(result.hint));
            // A hint with no Call, such as one whose caller already returned, is logged and
            // dropped.
            if (call == null) {
                log.error("No call waits for " + result);
                return;
            }
            call.result = result;
            calls.notifyAll();
        }
    }

    public void onDetach(PpRmiTransport conn, ObjID id) {
        fail(conn, "Detached from " + id);
    }

    public void onShutdown(PpRmiTransport conn) {
        fail(conn, "Connection shut down");
    }

    private void fail(PpRmiTransport conn, String reason) {
        synchronized (calls) {
            Iterator iter = calls.values().iterator();
            while (iter.hasNext()) {
                Call call = (Call) iter.next();
                // Only open calls made over the failing transport are failed; a Call that already
                // has a result keeps it, and calls on other transports keep waiting.
                if (call.transport == conn && call.failure == null && call.result == null) {
                    call.failure = new RemoteException(reason);
                }
            }
            calls.notifyAll();
        }
    }
}

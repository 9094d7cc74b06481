/*
 * Each PpRmiInvoke arriving in onReceive is queued as a Work on PpRmi. The Work resolves the
 * method, unmarshals the arguments, invokes the method on instance and sends a PpRmiInvokeResult
 * back to the sender. Errors are not thrown: a missing method, an Error, or an unmarshalling or
 * marshalling failure becomes the exception carried in the result. getRmiInstance adds the remote
 * VM to exports; removeExport takes one out and unbinds through classServer once the set is empty.
 * The constructor registers the object with PpRmi; unbind unregisters it, and rebind unregisters
 * it and registers it again around the instance swap.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.MarshalException;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.ServerError;
import com.welrator.rmi.UnmarshalException;
import com.welrator.rmi.server.ObjID;
import com.welrator.tp.comp.Logger;
import com.welrator.work.Work;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * The server side of one exported object: runs the PpRmiInvoke-s sent to its id on PpRmi's
 * workers and answers each with a PpRmiInvokeResult. It keeps the remote VMs it was exported to
 * and drops itself once none is left, except the well-known registry (0) and DGC (2).
 */
public class PpRmiObjServer implements PpRmiReceiver {
    protected final static Logger log = Logger.getLogger(PpRmiObjServer.class);
    private final static ObjID RegistryID = new ObjID(0);
    private final static ObjID DGCID = new ObjID(2);

    protected PpRmiClassServer classServer;
    protected ObjID id;
    protected Object instance;
    /**
     * Holds PpRmiVMID values, with null for a transport that has no remote version; the set's own
     * monitor guards it.
     */
    private HashSet exports = new HashSet();

    public PpRmiObjServer(PpRmiClassServer classServer, ObjID id, Object instance) {
        this.classServer = classServer;
        this.id = id;
        this.instance = instance;
        classServer.getPpRmi().registerObjServer(this);
    }

    /**
     * Returns the instance to send; a transport marks the object exported to its remote VM.
     */
    public PpRmiInstance getRmiInstance(PpRmiTransport transport) {
        if (transport != null) {
            PpRmiVersion v = transport.getRemoteVersion();
            synchronized (exports) {
                // Without a remote version null is added, so isExported(null) then returns true
                // and removeExport(null) takes it out again.
                exports.add(v == null ? null : v.getVMID());
            }
        }
        return new PpRmiInstance(id, classServer.getPpRmiClass());
    }

    public boolean isExported(PpRmiVMID vmid) {
        synchronized (exports) {
            return exports.contains(vmid);
        }
    }

    public void removeExport(PpRmiVMID vmid) {
        synchronized (exports) {
            // Keeps the object when the VM was not in the set, when other VMs remain, or when the
            // id is the registry or DGC. With exports {A, B}, removeExport(A) keeps it and a later
            // removeExport(B) unbinds it.
            if (!exports.remove(vmid) || !exports.isEmpty() || RegistryID.equals(id) || DGCID.equals(id)) {
                return;
            }
        }
        if (log.isDebugEnabled())
            log.debug("removeExport(): " + id + " has no export left, dropped.");
        // unbindInstance runs after the exports lock is released.
        classServer.unbindInstance(id);
    }

    protected void rebind(Object localObject) {
        PpRmi ppRmi = classServer.getPpRmi();
        ppRmi.unregisterObjServer(this);
        instance = localObject;
        ppRmi.registerObjServer(this);
    }

    protected void unbind() {
        classServer.getPpRmi().unregisterObjServer(this);
        synchronized (exports) {
            exports.clear();
        }
    }

    // ------------ PpRmiReceiver impl ------------------------------------------------
    public void onReceive(final PpRmiTransport transport, final ObjID sender, Object data) {
        // The cast expects every message for this id to be a PpRmiInvoke; any other type throws
        // ClassCastException on the calling thread.
        final PpRmiInvoke invoke = (PpRmiInvoke) data;
        if (PpRmi.DEBUG_IO)
            log.debug("onReceive(): " + id + " " + invoke);
        classServer.getPpRmi().addWork(new Work() {
            public Object execute() {
                PpRmiInvokeResult result = call(invoke, transport);
                try {
                    transport.send(sender, result);
                } catch (IOException ioe) {
                    log.error("Unable to send " + result + ": " + ioe.getMessage(), ioe);
                    try {
                        // If sending the result fails, a second result with the same hint carrying
                        // a MarshalException is sent, so the client's waiting Call can still end;
                        // if that send fails too, it is only logged.
                        transport.send(sender, new PpRmiInvokeResult(invoke.hint, null,
                                new MarshalException("Unable to send the result of " + invoke.method, ioe)));
                    } catch (IOException ex) {
                        log.error("Unable to send InvokeResult!", ex);
                    }
                }
                return result;
            }
        });
    }

    private PpRmiInvokeResult call(PpRmiInvoke invoke, PpRmiTransport transport) {
        PpRmi ppRmi = classServer.getPpRmi();
        Method method = classServer.findMethod(invoke.method);
        // A signature that cannot be resolved is answered with an UnmarshalException and nothing
        // is invoked.
        if (method == null) {
            return new PpRmiInvokeResult(invoke.hint, null,
                    new UnmarshalException("Method not found: " + invoke.method));
        }
        try {
            Object res = method.invoke(instance, ppRmi.unmarshal(invoke.args, transport));
            return new PpRmiInvokeResult(invoke.hint, ppRmi.marshal(res, transport), null);
        } catch (InvocationTargetException ite) {
            // The method's own exception goes back unchanged, except that an Error is wrapped in
            // ServerError.
            Throwable ex = ite.getCause();
            if (ex instanceof Error) {
                ex = new ServerError("Error occurred in server thread", (Error) ex);
            }
            return new PpRmiInvokeResult(invoke.hint, null, ex);
        } catch (Exception ex) {
            // This catches failures from unmarshalling, reflection and marshalling the return
            // value alike. A RemoteException is kept as is; anything else becomes an
            // UnmarshalException naming the method, even when marshalling the result is what
            // failed.
            return new PpRmiInvokeResult(invoke.hint, null,
                    ex instanceof RemoteException ? ex : new UnmarshalException(invoke.method.toString(), ex));
        }
    }

    /**
     * Nothing is cleaned up on detach or shutdown; exports change only through removeExport and
     * unbind.
     */
    public void onDetach(PpRmiTransport transport, ObjID sender) {
    }

    public void onShutdown(PpRmiTransport transport) {
    }
}

/*
 * Base for drivers that run a discovery loop on a background thread and keep the hosts they find
 * in a map keyed by id. start launches a daemon thread that sends DRIVER_START, calls the
 * subclass's run, and sends DRIVER_STOP when run returns or throws; stop interrupts that thread
 * and waits for it. Hosts added through addHost get this driver as a handler, so their events come
 * back through onDiscoveryEvent and go out through the driver's own dispatcher. The hosts map is
 * guarded by its own lock, and the worker field by the object's lock.
 */
package com.welrator.discovery.spi;

import com.welrator.discovery.DiscoveryEvent;
import com.welrator.discovery.DiscoveryEventHandler;
import com.welrator.discovery.DiscoveryManager;
import com.welrator.discovery.Driver;
import com.welrator.discovery.Host;

import java.util.HashMap;
import java.util.Map;

//////////////////////////////////////////////////////////////////////////
// DriverHelper
//////////////////////////////////////////////////////////////////////////

/**
 * The <code>DriverHelper</code> class is a abstract class for implement
 * a discovery driver.
 */

public abstract class DriverHelper implements Driver, DiscoveryEventHandler, Runnable
{
    //////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////
    protected
    DriverHelper(boolean register, String type)
    {
        this.type = type;

        // This runs inside the constructor, after this class's field initializers but before any
        // subclass constructor body, so DRIVER_ADD is sent while the subclass is still being
        // built.
        if (register) register();
    }

    /////////////////////////////////////////////////////////////////////////
    // Registration
    //////////////////////////////////////////////////////////////////////////
    
    protected void
    register()
    {
    com.welrator.discovery.DiscoveryManager.Factory.getInstance().register(this);
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Driver Impl
    //////////////////////////////////////////////////////////////////////////
    public String getType()
    {
        return type;
    }

    public Host getHost(String id)
    {
        if (id==null) return null;

        synchronized(hosts)
        {
            return hosts.get(id);
        }
    }

    public Host[] getHosts()
    {
        synchronized(hosts)
        {
            return hosts.values().toArray(new Host[hosts.size()]);
        }
    }

    protected void addHost(Host h)
    {
        if (h==null) return;

        synchronized(hosts)
        {
            // A host with the same id is replaced. Adding the same object again does nothing; a
            // different object first causes HOST_DEL for the old one, sent while the hosts lock is
            // still held, and then HOST_ADD for the new one.
            Host old = hosts.get(h.getId());
            if (old!=null)
            {
            if (old==h) return;
            delHost(old);
            }
            hosts.put(h.getId(), h);
        }

        // From here on, the host's events reach onDiscoveryEvent and are forwarded with this
        // driver set as their source.
        h.attachEventHandler(this);

        dispatcher.sendEvent(new DiscoveryEvent(DiscoveryEvent.HOST_ADD, this, h));
    }

    protected void delHost(Host h)
    {
        if (h==null) return;

        synchronized(hosts)
        {
            Host old = hosts.get(h.getId());
            if (old==null) return;
            // Only the exact instance stored under that id can be removed; a different object with
            // the same id causes an exception instead.
            if (old != h) throw new NullPointerException( "BUG! BUG! BUG! Check This code!" );

            hosts.remove(h.getId());
        }

        dispatcher.sendEvent(new DiscoveryEvent(DiscoveryEvent.HOST_DEL, this, h));
        {
        // Clearing the host's handlers, this driver among them, stops the host from forwarding
        // events after its HOST_DEL.
        h.detachAllEventHandlers();
        }
    }

    private Thread worker = null;
    public synchronized boolean isRunning()
    {
        return worker!=null;
    }

    public synchronized boolean start()
    {
        // Calling start on a running driver returns true without creating a second thread.
        if (worker!=null) return true;

        worker = new Thread(new Runnable()
        {
            public void run()
            {
                {
                  dispatcher.sendEvent(new DiscoveryEvent(DiscoveryEvent.DRIVER_START, DriverHelper.this));
                }
                try
                {
                    DriverHelper.this.run();
                }
                catch(Throwable th)
                {
                System.err.println("Exception in Driver.run()! Message:" + th.getMessage());
                th.printStackTrace(System.err);
                }
                {
                dispatcher.sendEvent(new DiscoveryEvent(DiscoveryEvent.DRIVER_STOP, DriverHelper.this));
                }
                // Clears the field under the driver lock, but only while it still holds this
                // thread. If stop() has already cleared it or a new worker was started, it is left alone.
                synchronized(DriverHelper.this)
                {
                    if (worker == Thread.currentThread()) worker = null;
                }
            }
        });
        // As a daemon, the worker does not keep the JVM running on its own.
        worker.setDaemon(true);
        worker.start();

        return true;
    }

    public boolean stop()
    {
        Thread curWorker;
        synchronized(this)
        {
            if (worker==null) return true;
            curWorker = worker;
            // The field is cleared under the lock, but the interrupt and join happen outside it:
            // the worker takes this same lock in its last step and would block forever if stop
            // still held it.
            worker = null;
        }
        curWorker.interrupt();
        try
        {
            // Returns once run has ended and DRIVER_STOP has been sent.
            curWorker.join();
        }
        catch(InterruptedException ie) {}

        return true;
    }

    public void attachEventHandler(DiscoveryEventHandler h)
    {
        dispatcher.attachEventHandler(h);
    }

    public void detachEventHandler(DiscoveryEventHandler h)
    {
        dispatcher.detachEventHandler(h);
    }

    public void detachAllEventHandlers()
    {
        dispatcher.detachAllEventHandlers();
    }

    //////////////////////////////////////////////////////////////////////////
    // DiscoveryEventHandler (Hosts events)
    //////////////////////////////////////////////////////////////////////////
    public void onDiscoveryEvent(DiscoveryEvent ev)
    {
        // Hosts send their events with no driver set, so this fills in the driver before passing
        // the same object on.
        ev.setDriver(this);

        dispatcher.sendEvent(ev);
    }

    //////////////////////////////////////////////////////////////////////////
    //DiscoveryManager event
    //////////////////////////////////////////////////////////////////////////
    public void onRegister(DiscoveryManager m)
    {
        dispatcher.sendEvent(new DiscoveryEvent(DiscoveryEvent.DRIVER_ADD, this));
    }

    public void onUnregister(DiscoveryManager m)
    {
        // Stops the worker first so that its DRIVER_STOP goes out before DRIVER_DEL; handlers are
        // cleared only after both events are sent.
        stop();
        dispatcher.sendEvent(new DiscoveryEvent(DiscoveryEvent.DRIVER_DEL, this));
        detachAllEventHandlers();
    }

    //////////////////////////////////////////////////////////////////////////
    // Object impl
    //////////////////////////////////////////////////////////////////////////
    public String toString()
    {
       StringBuilder sb = new StringBuilder("Driver[ ");
       sb.append("type=").append(getType());
       sb.append(" ]");
       return sb.toString();
    }

    //////////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////////

    /** Driver type */
    protected String type;

    /** Event dispatcher */
    protected EventDispatcher dispatcher = new EventDispatcher();


    /** Host list */
    protected Map<String, Host> hosts = new HashMap<String, Host>();

}

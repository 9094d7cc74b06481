/*
 * Process-wide registry of drivers that relays every event a registered driver emits to the
 * manager's own handlers. Registering attaches the manager to the driver as a handler, so driver,
 * host and service events reach applications through one dispatcher. Unregistering stops the
 * driver and cuts that link. The driver list is guarded by its own lock, and calls into drivers
 * are made only after that lock is released.
 */
package com.welrator.discovery.spi;

import com.welrator.discovery.DiscoveryEvent;
import com.welrator.discovery.DiscoveryEventHandler;
import com.welrator.discovery.DiscoveryManager;
import com.welrator.discovery.Driver;

//////////////////////////////////////////////////////////////////////////
// DiscoveryManagerImpl
//////////////////////////////////////////////////////////////////////////

/**
 * The <code>DiscoveryManagerImpl</code> class is a driver manager.
 */

public class DiscoveryManagerImpl implements DiscoveryManager, DiscoveryEventHandler
{
    //////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////
    /**
     * Constructor.
     */
    private DiscoveryManagerImpl()
    {
    }

    //////////////////////////////////////////////////////////////////////////
    // DiscoveryManager Impl
    //////////////////////////////////////////////////////////////////////////
    public void register(Driver driver)
    {
        if (driver==null) return;

        synchronized(drivers)
        {
            // A driver already in the list is neither added again nor re-attached, so it never
            // gets a second DRIVER_ADD from this path.
            if (drivers.contains(driver)) return;

            drivers.add(driver);
        }

        // The manager is attached before onRegister, so the DRIVER_ADD event that a DriverHelper
        // sends from onRegister already reaches this manager's handlers.
        driver.attachEventHandler(this);
        driver.onRegister(this);
    }

    public void unregister(Driver driver)
    {
        if (driver==null) return;

        synchronized(drivers)
        {
            // An unknown driver returns here, and none of the calls below are made for it.
            if (!drivers.remove(driver)) return;
        }

        // Stopping first lets the worker's DRIVER_STOP, and then DRIVER_DEL, still reach this
        // manager before every handler is detached from the driver.
        driver.stop();
        driver.onUnregister(this);
        driver.detachAllEventHandlers();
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
    // DiscoveryEventHandler (Driver events)
    //////////////////////////////////////////////////////////////////////////
    public void onDiscoveryEvent(DiscoveryEvent ev)
    {
        dispatcher.sendEvent(ev);
    }

    //////////////////////////////////////////////////////////////////////////
    // Static Methods
    //////////////////////////////////////////////////////////////////////////

    /** The Manager instance */
    private static DiscoveryManagerImpl instance = null;

    /**
     * Returns the Manager instance
     */
    public static final synchronized DiscoveryManager getInstance()
    {
        // Created lazily on the first call; because the method is synchronized, concurrent first
        // calls share one instance.
        if (instance==null) instance = new DiscoveryManagerImpl();

        return instance;
    }

    //////////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////////

    /** Driver list */
    private java.util.LinkedList<Driver> drivers = new java.util.LinkedList<Driver>();

    /** Event dispatcher */
    private EventDispatcher dispatcher = new EventDispatcher();   

}

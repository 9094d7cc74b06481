package com.welrator.discovery;

//////////////////////////////////////////////////////////////////////////
// DiscoveryManager
//////////////////////////////////////////////////////////////////////////
/**
 * The <code>DiscoveryManager</code> class is a discovery driver manager.
 */

public interface DiscoveryManager
{
    /**
     * Register a new Driver
     * @param driver Driver
     */
    void register(Driver driver);

    /**
     * Unregister a Driver
     * @param driver Driver
     */
    void unregister(Driver driver);

    /**
     * Attach a event handler
     * @param h Event handler
     */
    void attachEventHandler(DiscoveryEventHandler h);

    /**
     * Detaches a event handler
     * @param h Event handler
     */
    void detachEventHandler(DiscoveryEventHandler h);

    /**
     * Remove all event handlers attached
     */
    void detachAllEventHandlers();

    //////////////////////////////////////////////////////////////////////////
    // Static Methods
    //////////////////////////////////////////////////////////////////////////
    /**
     * <code>Factory</code> Manager Factory
     */
    public static class Factory
    {
        /**
         * Returns the Manager instance
         */
        public static DiscoveryManager getInstance()
        {
        // Every call hands back the same shared manager, so drivers and listeners that are
        // registered in one place can be seen from anywhere.
        return com.welrator.discovery.spi.DiscoveryManagerImpl.getInstance();
        }
    }

}

/*
 * Contract for a discovery source: it is started and stopped, keeps its hosts by id, passes events
 * to attached handlers, and is told by the manager when it is registered or unregistered.
 */
package com.welrator.discovery;

//////////////////////////////////////////////////////////////////////////
// Driver
//////////////////////////////////////////////////////////////////////////

/**
 * The <code>Driver</code> class specifies the discovery driver.
 */

public interface Driver
{
    String getType();

    boolean isRunning();

    boolean start();

    boolean stop();

    Host getHost(String id);

    Host[] getHosts();

    void attachEventHandler(DiscoveryEventHandler h);

    void detachEventHandler(DiscoveryEventHandler h);

    void detachAllEventHandlers();

    void onRegister(DiscoveryManager m);

    void onUnregister(DiscoveryManager m);

}

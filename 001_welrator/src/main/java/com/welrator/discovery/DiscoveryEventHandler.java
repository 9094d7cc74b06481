package com.welrator.discovery;

//////////////////////////////////////////////////////////////////////////
// DiscoveryEventHandler
//////////////////////////////////////////////////////////////////////////

/**
 * The <code>DiscoveryEventHandler</code> interface defines a interface
 * for discovery event.
 */

public interface DiscoveryEventHandler
{

    /**
     * <code>onDiscoveryEvent(DiscoveryEvent e)</code> is called
     * whenever a discovery event occurs
     * 
     * @param e Event
     */
    void onDiscoveryEvent(DiscoveryEvent e);
}

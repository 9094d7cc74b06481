/*
 * Relay port service; refresh reads the state as a Boolean and describes it as ON, OFF, or Unknown
 * when no state comes back. If the query is interrupted the description is left as it was.
 */
package com.welrator.globalcache;

import com.welrator.discovery.Host;

public class GCServiceRELAY extends GCService {

    public GCServiceRELAY(Host host, int module, String address) {
        super(host, module, address, "RELAY", "RELAY on " + address);
    }

    @Override
    protected void refresh(GC100Cmd connection) {
        try {
            Boolean res = connection.getState(address);
            if (res != null) {
                if (res.booleanValue()) {
                    setDescription("ON");
                } else {
                    setDescription("OFF");
                }
            } else {
                setDescription("Unknown");
            }
        } catch (InterruptedException e) {
        }
    }
}

/*
 * RS232 port service; refresh reads the port's SerialParams and uses their text as the
 * description, leaving the description unchanged when none are returned or the query is
 * interrupted.
 */
package com.welrator.globalcache;

import com.welrator.discovery.Host;
import com.welrator.serial.SerialParams;

public class GCServiceSERIAL extends GCService {

    public GCServiceSERIAL(Host host, int module, String address) {
        super(host, module, address, "SERIAL", "RS232 on " + address);
    }

    @Override
    protected void refresh(GC100Cmd connection) {
        try {
            SerialParams params = connection.getSerial(address);
            if (params != null) {
                setDescription(params.toString());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

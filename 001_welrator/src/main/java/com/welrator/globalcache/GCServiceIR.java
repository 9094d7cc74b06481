/*
 * IR port service; refresh asks the device for the port's mode with getIr and turns the reply into
 * a Mode:... description, using Mode:Unknown when there is no reply or no known prefix.
 */
package com.welrator.globalcache;

import com.welrator.discovery.Host;

public class GCServiceIR extends GCService {

    public GCServiceIR(Host host, int module, String address) {
        super(host, module, address, "IR", "IR on " + address);
    }

    @Override
    protected void refresh(GC100Cmd connection) {
        try {
            String status = connection.getIr(address);
            if (status != null) {
                // The longer prefixes are tested first because startsWith("IR") also matches
                // IR_NOCARRIER and startsWith("SENSOR") also matches SENSOR_NOTIFY.
                if (status.startsWith("IR_NOCARRIER")) {
                    setDescription("Mode:IR_NOCARIER");
                } else if (status.startsWith("SENSOR_NOTIFY")) {
                    setDescription("Mode:SENSOR_NOTIFY");
                } else if (status.startsWith("IR")) {
                    setDescription("Mode:IR");
                } else if (status.startsWith("SENSOR")) {
                    setDescription("Mode:SENSOR");
                } else {
                    setDescription("Mode:Unknown");
                }
            } else {
                setDescription("Mode:Unknown");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

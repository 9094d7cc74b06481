/*
 * Represents a remote IP host with a single editable address property, starting at a fixed
 * placeholder. The factory always builds a device, but only the TCP client model string also adds
 * a default TCP client service; any other model string gives a device with no services.
 */
package com.welrator.eib;

import java.net.InetAddress;

/**
 *  IP Socket relative devices
 */
public class ExtDeviceIPSocket extends ExtDevice {

    protected InetAddress address = null;

    public ExtDeviceIPSocket(String name) {
        super(name, "");
        try {
            address = InetAddress.getByAddress(new byte[]{0x00, 0x00, 0x00, 0x00});
        } catch (java.net.UnknownHostException ex) {
            ex.printStackTrace();
        }
        // postInit runs a second time here, after the address is set; the base constructor already
        // ran it once.
        postInit();
    }

    public ExtDeviceIPSocket(String name, String descr) {
        super(name, descr);
        try {
            address = InetAddress.getByAddress(new byte[]{0x00, 0x00, 0x00, 0x00});
        } catch (java.net.UnknownHostException ex) {
            ex.printStackTrace();
        }
        postInit();
    }

    @Override
    public String getDeviceType() {
        return "IPSocket";
    }

    @Override
    public String getDeviceModel() {
        // The reported model is always "IP", which is not one of the strings in getDeviceModels,
        // whichever model built the device.
        return "IP";
    }

    /*
     *  ---
     *  IP Socket service
     */
    private transient PropertyIface[] properties = null;

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public String getAddressAsText() {
        if (address == null) {
            return "0.0.0.0";
        }
        return address.getHostAddress();
    }

    public void setAddressAsText(String addr) {
        try {
            // An unresolvable name leaves the address unchanged, because the exception is
            // swallowed.
            address = InetAddress.getByName(addr);
        } catch (java.net.UnknownHostException ex) {
        }
    }

    @Override
    public synchronized PropertyIface[] getProperties() {
        if (properties == null) {
            properties = new PropertyIface[]{
                new PropertyHelper(this,
                        "Address",
                        "IP Address",
                        "IP Address of remote host",
                        "IP Address of remote host")
            };
        }
        return properties;
    }

    @Override
    public void onCtrl(long hint, int event, Object data) {
        super.onCtrl(hint, event, data);
    }

    /*
     *  ---
     *  Statics
     */
    public static String[] getDeviceModels() {
        return new String[]{"TCP Client", "UDP Client"};
    }

    public static ExtDevice newInstance(String model, String name, String descr) {
        // An unknown model is not rejected. The service description includes the device name; for
        // example, "Gate" gives "TCP Client to Gate".
        ExtDevice result = new ExtDeviceIPSocket(name, descr);
        if ("TCP Client".equalsIgnoreCase(model)) {
            try {
                // default TCP client 
                result.addService(new ExtServiceTCPClient("TCP Client", "TCP Client to " + name));
            } catch (EibDuplicateNameException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}

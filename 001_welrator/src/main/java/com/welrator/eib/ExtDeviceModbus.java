/*
 * Represents a device that exposes ModBus ports as services, built either from a discovered host
 * or, for either model string, with four fixed port services. The local model starts with a
 * different fixed address from the remote one. After that, the address alone decides which model
 * the device reports and whether it offers an address property: a loopback address reads as local
 * and offers no property. The address can be replaced either as an object or as text.
 */
package com.welrator.eib;

import com.welrator.modbus.MBHost;
import com.welrator.ser2net.S2NServiceSERIAL;

import java.net.InetAddress;

/**
 *  ModBus device
 */
public class ExtDeviceModbus extends ExtDevice {
    
    protected InetAddress address = null;    
    
    public ExtDeviceModbus(String name, String descr, String model) {
        super(name, descr);
        try {
            // The model is compared ignoring case; any string other than the local one gets the
            // second address.
            if ("Local ModBus Ports".equalsIgnoreCase(model)){
                address = InetAddress.getByAddress(new byte[] { 0x7F, 0x00, 0x00, 0x01 });
            }else{
                address = InetAddress.getByAddress(new byte[] { 0x00, 0x00, 0x00, 0x00 });
            }
        } catch (java.net.UnknownHostException ex) {
            ex.printStackTrace();
        }
        populateServices(model);
        // postInit runs again after the address and services are set, following the call in the
        // base constructor.
        postInit(); 
    }  
    
    public ExtDeviceModbus(String name, String model) {
        this(name, "", model);
    } 
    
    public ExtDeviceModbus(MBHost mbHost) {
        super(mbHost.getName(), mbHost.getDescription());        
        // The address is taken from the host, and services are converted one by one from the
        // host's list instead of the fixed set.
        address = mbHost.getInetAddress();
        populateServices(mbHost);
        postInit();        
    }
    
    private boolean populateServices(MBHost mbHost) {
        // A null or empty service array returns false and adds nothing; a duplicate name is
        // printed and only that service is skipped.
        S2NServiceSERIAL[] services = (S2NServiceSERIAL[]) mbHost.getServices();
        if(services == null || services.length <= 0){
            return false;
        }
        for(int i=0; i<services.length; i++){
            ExtServiceModbus news = new ExtServiceModbus(services[i]);
            if(news != null){
                try {
                    addService(news);
                }catch(EibDuplicateNameException ex){
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }
    
    
    /**
     * The model is ignored, so every device not built from a host gets the same four services, MB1
     * to MB4, with first arguments 1502 to 1505. A duplicate name silently stops the remaining
     * adds.
     */
    private boolean populateServices(String model) {
        try {
            ExtServiceModbus service = new ExtServiceModbus(1502, "MB1", "First ModBus port");
            addService(service);
            service = new ExtServiceModbus(1503, "MB2", "Second ModBus port");
            addService(service);
            service = new ExtServiceModbus(1504, "MB3", "Third ModBus port");
            addService(service);
            service = new ExtServiceModbus(1505, "MB4", "Forth ModBus port");
            addService(service);            
        }catch(EibDuplicateNameException dummy){}
        return true;
    }      
    
    
    @Override
    public String getDeviceType() {
        return "ModBus";
    }
    
    @Override
    public String getDeviceModel() {
        // The model is derived from the current address, not from the string given at
        // construction, so setting a loopback address makes a remote device report itself as
        // local.
        if(address.isLoopbackAddress()){
            return "Local ModBus Ports";
        }else{
            return "Remote ModBus Ports";
        }
    }    
    
    /*
     *  ---
     *  ModBus device
     */
    
    private transient PropertyIface[] properties = null;        
    
    public InetAddress getAddress() {
        return address;
    }
    
    public void setAddress(InetAddress address) {
        this.address = address;
    }
    
    public String getAddressAsText() {
        if(address == null){
            return "0.0.0.0";
        }
        return address.getHostAddress();
    }
    
    public void setAddressAsText(String addr) {
        try {
            address = InetAddress.getByName(addr);
        }catch (java.net.UnknownHostException ex){
        }
    }       
    
    @Override
    public synchronized PropertyIface[] getProperties() {
        if (properties == null) {
            // For a loopback address the cache stays null, so this check runs again on every call.
            // Once a non-loopback address builds the array, it stays cached even if the address
            // later becomes loopback.
            if(address.isLoopbackAddress()){
                properties = null;
            }else{
                properties = new PropertyIface[] {
                            new PropertyHelper(this,
                                               "Address",
                                               "IP Address",
                                               "IP Address of ModBus Device",
                                               "IP Address of ModBus Divice")                                             
                        };
            }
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
        return new String[]{ "Local ModBus Ports", "Remote ModBus Ports" };
    }
    
    public static ExtDevice newInstance(String model, String name, String descr) {
        // Both strings build the same class; the model is passed on only so that the constructor
        // can pick the starting address.
        if ("Local ModBus Ports".equalsIgnoreCase(model)){
            return new ExtDeviceModbus(name, descr, model);
        } else if ("Remote ModBus Ports".equalsIgnoreCase(model)){
            return new ExtDeviceModbus(name, descr, model);
        }
        return null;
    }
}

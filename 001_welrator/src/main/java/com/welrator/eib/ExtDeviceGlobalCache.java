/*
 * Builds a device whose services come either from a discovered host object or from a fixed table
 * chosen by a model number. That number drives both the default service list and the model label,
 * and the static factory maps the three model strings to those numbers. The address starts at a
 * fixed placeholder unless a host supplies it, and is exposed as an editable text property.
 * Control events first reach the services through the base class; then event 0x02 closes the
 * connection to this device's address.
 */
package com.welrator.eib;

import com.welrator.globalcache.GC100Cmd;
import com.welrator.globalcache.GCHost;
import com.welrator.globalcache.GCService;

import java.net.InetAddress;

/**
 *  GlobalCache device
 */
public class ExtDeviceGlobalCache extends ExtDevice {
    
    protected InetAddress address = null;    
    protected int model = GCHost.MODEL_GC100;
    
    public ExtDeviceGlobalCache(String name, int model) {
        super(name, "");
        try {
            // getByAddress does not resolve names and throws only for an illegal array length, so
            // this four-byte array never reaches the catch.
            address = InetAddress.getByAddress(new byte[] { 0x00, 0x00, 0x00, 0x00 });
        } catch (java.net.UnknownHostException ex) {
            ex.printStackTrace();
        }
        this.model = model;
        populateServices(model);
        // postInit is called again here, after the model, address and services are set; the base
        // constructor already called it once, before any of them existed.
        postInit();        
    }        
    
    public ExtDeviceGlobalCache(String name, String descr, int model) {
        super(name, descr);
        try {
            address = InetAddress.getByAddress(new byte[] { 0x00, 0x00, 0x00, 0x00 });
        } catch (java.net.UnknownHostException ex) {
            ex.printStackTrace();
        }
        this.model = model;
        populateServices(model);
        postInit();        
    }  
    
    public ExtDeviceGlobalCache(GCHost gcHost) {
        // Address and model come from the host, and services are copied from the host's list
        // rather than from the model table.
        super(gcHost.getName(), gcHost.getDescription());        
        address = gcHost.getInetAddress();
        model = gcHost.getModel();
        populateServices(gcHost);
        postInit();        
    }
    
    /**
     * Returns false and adds nothing when the host has no services. Each host service is
     * converted, null conversions are skipped, and a duplicate name is printed so that only that
     * one service is left out.
     */
    private boolean populateServices(GCHost gcHost) {
        GCService[] services = (GCService[]) gcHost.getServices();
        if(services == null || services.length <= 0){
            return false;
        }
        for(int i=0; i<services.length; i++){
            ExtServiceGlobalCache news = ExtServiceGlobalCache.newInstance(services[i]);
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
     * Fixed tables. Model 06 yields four services: three IR with second argument 2 and one SERIAL
     * with 1. Models 12 and 18 build the same eleven: six IR with 5 and 4, three RELAY with 3, and
     * SERIAL with 2 and 1. Any other number adds nothing and returns false.
     */
    private boolean populateServices(int model) {
        switch(model){
            case GCHost.MODEL_GC100_06:
                try {
                    ExtServiceGlobalCache ir3 = ExtServiceGlobalCache.newInstance("IR", 2, "2:3");
                    addService(ir3);
                    addService(ExtServiceGlobalCache.newInstance("IR", 2, "2:2"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 2, "2:1"));
                    addService(ExtServiceGlobalCache.newInstance("SERIAL", 1, "1:1"));
                }catch(EibDuplicateNameException dne){
                    dne.printStackTrace();
                }
                break;
            case GCHost.MODEL_GC100_12:
                try {
                    addService(ExtServiceGlobalCache.newInstance("IR", 5, "5:3"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 5, "5:2"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 5, "5:1"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 4, "4:3"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 4, "4:2"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 4, "4:1"));
                    addService(ExtServiceGlobalCache.newInstance("RELAY", 3, "3:3"));
                    addService(ExtServiceGlobalCache.newInstance("RELAY", 3, "3:2"));
                    addService(ExtServiceGlobalCache.newInstance("RELAY", 3, "3:1"));
                    addService(ExtServiceGlobalCache.newInstance("SERIAL", 2, "2:1"));
                    addService(ExtServiceGlobalCache.newInstance("SERIAL", 1, "1:1"));
                }catch(EibDuplicateNameException dne){
                    dne.printStackTrace();
                }
                break;
            case GCHost.MODEL_GC100_18:
                try {
                    addService(ExtServiceGlobalCache.newInstance("IR", 5, "5:3"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 5, "5:2"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 5, "5:1"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 4, "4:3"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 4, "4:2"));
                    addService(ExtServiceGlobalCache.newInstance("IR", 4, "4:1"));
                    addService(ExtServiceGlobalCache.newInstance("RELAY", 3, "3:3"));
                    addService(ExtServiceGlobalCache.newInstance("RELAY", 3, "3:2"));
                    addService(ExtServiceGlobalCache.newInstance("RELAY", 3, "3:1"));
                    addService(ExtServiceGlobalCache.newInstance("SERIAL", 2, "2:1"));
                    addService(ExtServiceGlobalCache.newInstance("SERIAL", 1, "1:1"));
                }catch(EibDuplicateNameException dne){
                    dne.printStackTrace();
                }
                break;          
            default:
                return false;
        }
        return true;
    }   
    
    
    @Override
    public String getDeviceType() {
        return "GlobalCache";
    }
    
    @Override
    public String getDeviceModel() {
        // The three known numbers map to the same strings that getDeviceModels lists. Any other
        // number, including the field's initial value, falls through to the generic label, which
        // the factory does not accept.
        switch(model) {
            case GCHost.MODEL_GC100_06:
                return "GC-100-06";
            case GCHost.MODEL_GC100_12:
                return "GC-100-12";
            case GCHost.MODEL_GC100_18:
                return "GC-100-18";
        }
        return "GC-100";
    }    
    
    /*
     *  ---
     *  GlobalCache device
     */
    
    private transient PropertyIface[] properties = null;        
    
    public InetAddress getAddress() {
        return address;
    }
    
    public void setAddress(InetAddress address) {
        this.address = address;
    }
    
    public String getAddressAsText() {
        // A null address is shown as the placeholder text instead of throwing.
        if(address == null){
            return "0.0.0.0";
        }
        return address.getHostAddress();
    }
    
    public void setAddressAsText(String addr) {
        try {
            // getByName accepts a literal address or a host name, which it resolves; on failure
            // the exception is swallowed and the previous address stays.
            address = InetAddress.getByName(addr);
        }catch (java.net.UnknownHostException ex){
        }
    }       
    
    @Override
    public synchronized PropertyIface[] getProperties() {
        if (properties == null) {                        
            properties = new PropertyIface[] {
                        new PropertyHelper(this,
                                           "Address",
                                           "IP Address",
                                           "IP Address of GC Device",
                                           "IP Address of GlobalCache GC-100 Divice")                                             
                    };
        }                
        return properties;
    }       
    
    @Override
    public void onCtrl(long hint, int event, Object data) {
        // The base class applies its hint filter only to forwarding, and its early return does not
        // stop this switch, so event 0x02 closes the connection even for a repeated hint.
        super.onCtrl(hint, event, data);
        switch(event){
            case 0x02:
                GC100Cmd.closeConnection(getAddress());
                break;
        }
    }    
    
    /*
     *  ---
     *  Statics
     */
     
    public static String[] getDeviceModels() {
        return new String[]{ "GC-100-06", "GC-100-12", "GC-100-18" };
    }
    
    public static ExtDevice newInstance(String model, String name, String descr) {
        // Model matching ignores case, and an unknown model returns null; unlike the two-argument
        // constructor, the description is kept.
        if ("GC-100-06".equalsIgnoreCase(model)){
            return new ExtDeviceGlobalCache(name, descr, GCHost.MODEL_GC100_06);
        } else if ("GC-100-12".equalsIgnoreCase(model)){
            return new ExtDeviceGlobalCache(name, descr, GCHost.MODEL_GC100_12);
        } else if ("GC-100-18".equalsIgnoreCase(model)){
            return new ExtDeviceGlobalCache(name, descr, GCHost.MODEL_GC100_18);
        }
        return null;
    }
}

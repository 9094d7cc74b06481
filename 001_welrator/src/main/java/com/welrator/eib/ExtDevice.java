/*
 * Models an external device as a named object that owns a container of uniquely named services and
 * passes control events on to them. The static dispatchers map a device-type string to a subclass
 * factory, which builds the device together with its default services. Control events enter
 * through onCtrl. It drops any event whose hint is not above the last accepted one, then hands the
 * event to each service in container order. Removing the device removes every service, calling
 * each one's onRemove first. Log level and detail values are kept here for the logging interface;
 * a formatter is never stored.
 */
package com.welrator.eib;

import java.util.Comparator;
import java.util.Iterator;

/**
 *  Base external device implementation class
 */
public class ExtDevice extends EibObj implements CtrlIface, RtLogSrc {    
    
    protected String name;
    protected String descr;
    /**
     * The only container that getContainers reports; every entry is cast to ExtService when read
     * back.
     */
    protected EibContainer     services = new EibContainer();
    protected int rtLogLevel = 0;
    protected int rtLogDetails = 0;    
     
    public ExtDevice(int id, String name, String descr) {
        super(new ObjId(id));
        this.name = name;
        this.descr = descr;
        postInit();        
    }
    
    public ExtDevice(String name, String descr) {
        super(ObjId.genId());
        this.name = name;
        this.descr = descr;
        postInit();
    }
    
    @Override
    protected EibContainer[] getContainers(){
        return new EibContainer[] { services };
    } 
    
    public String getName(){
        return name;
    }
    
    public void setName(String name){
        this.name = name;
        notify(1);
    }    
    
    public String getDescr(){
        return descr;
    }
    
    public void setDescr(String descr){
        this.descr = descr;
        notify(2);
    }
    
    public String getDeviceType() {
        return "Unknown";
    }
    
    public String getDeviceModel() {
        return "";
    }
    
    @Override /* EibObj */
    public String getDisplayName(){
        String model = getDeviceModel();
        if(model != null && model.length() > 0){
            return model + "[ '" + getName() + "' ]";
        }
        return getDeviceType()+"[ '"+getName()+"' ]";
    }     
    
    /**
     * Uniqueness is checked by name ignoring case, so adding "ir" when "IR" exists throws and
     * leaves the container unchanged.
     */
    public boolean addService(ExtService service) throws EibDuplicateNameException {
        if(getServiceByName(service.getName()) != null){
            throw new EibDuplicateNameException("ExtService '" + service.getName() + "' is duplicated!");
        }
        return services.add(service);
    }
    
    public ExtService getService(ObjId key) {
        return (ExtService) services.get(key);
    }
    
    /**
     * Linear scan that returns the first service, in iteration order, whose name matches ignoring
     * case, or null if none does.
     */
    public ExtService getServiceByName(String name){
        Iterator iter = services.iterator();
        while(iter.hasNext()){
            ExtService service = (ExtService) iter.next();
            if(name.equalsIgnoreCase(service.getName())){
                return service;
            }
        }    
        return null;
    }
    
    public ExtService removeService(ExtService service) {
        // Re-fetches the stored entry through services.get with the argument; if nothing is found,
        // null is returned and no onRemove runs.
        service = (ExtService) services.get(service);
        if(service != null){
            service.onRemove();
            return (ExtService) services.remove(service);
        }
        return null;
    }    
    
    public void removeAllServices() {
        Iterator iter = services.iterator();
        getProject();
        while(iter.hasNext()){
            ExtService service = (ExtService) iter.next();
            // Each service gets onRemove before it leaves the container, and removal goes through
            // the iterator rather than through services.remove while the loop is still walking it.
            service.onRemove();
            iter.remove();
        }
    }
    
    public Iterator getServices() {
        return services.iterator();
    }
    
    public Iterator getServices(Comparator comp) {
        return services.iterator(comp);
    }
    
    /* ExtDevice specific properties */
    public PropertyIface[] getProperties() {
        return null;
    }   
    
    protected void onRemove(){
        removeAllServices();
    }

    /**
     * Highest hint accepted so far. It starts at -1, so a first hint of 0 or more passes; it is
     * transient, so it is not serialized.
     */
    private transient long prevEventHint = -1;

    @Override
    public void onCtrl(long hint, int event, Object data) {
        // Only the check-and-update is locked, so two threads cannot both accept the same hint;
        // forwarding runs outside the lock. Example: hints 5, 5, 3, 7 arriving in that order
        // forward only 5 and 7.
        synchronized(this){
            if (hint <= prevEventHint) {
                return;
            }
            prevEventHint = hint;
        }
        Iterator iter = getServices();
        while (iter != null && iter.hasNext()) {
            ExtService service = (ExtService) iter.next();
            service.onCtrl(hint, event, data);
        }
    }

    @Override
    public boolean onIdle() {
        return false;
    }

    /*
     *  ---
     *  Statics
     */
     
    public static String[] getDevices() {
        // These strings are the keys that both dispatchers below match, so all three lists must be
        // changed together.
        return new String[]{"Global-Cache", "IP Socket", "RS232 Port", "ModBus", "MQTT" };
    }
    
    public static String[] getDeviceModels(String device) {
        // Matching ignores case; an unknown or null device string returns null.
        if ("Global-Cache".equalsIgnoreCase(device)){
            return ExtDeviceGlobalCache.getDeviceModels();
        } else if ("IP Socket".equalsIgnoreCase(device)){
            return ExtDeviceIPSocket.getDeviceModels();
        } else if ("RS232 Port".equalsIgnoreCase(device)){
            return ExtDeviceSer2Net.getDeviceModels();
        } else if ("ModBus".equalsIgnoreCase(device)){
            return ExtDeviceModbus.getDeviceModels();
        } else if ("MQTT".equalsIgnoreCase(device)){
            return ExtDeviceMqtt.getDeviceModels();
        }
        return null;
    }
    
    public static ExtDevice newInstance(String device, String model, String name, String descr) {
        // The same dispatch as above, with the model handed to the subclass factory, which can
        // itself return null for a model it does not know.
        if ("Global-Cache".equalsIgnoreCase(device)){
            return ExtDeviceGlobalCache.newInstance(model, name, descr);
        } else if ("IP Socket".equalsIgnoreCase(device)) {
            return ExtDeviceIPSocket.newInstance(model, name, descr);
        } else if ("RS232 Port".equalsIgnoreCase(device)) {
            return ExtDeviceSer2Net.newInstance(model, name, descr);
        } else if ("ModBus".equalsIgnoreCase(device)) {
            return ExtDeviceModbus.newInstance(model, name, descr);
        } else if ("MQTT".equalsIgnoreCase(device)) {
            return ExtDeviceMqtt.newInstance(model, name, descr);
        }
        return null;
    } 

    @Override
    public String getRtLogSrcName() {
        // The log source name is the display name, so it changes whenever the name or the model
        // changes.
        return getDisplayName();
    }

    @Override
    public int getRtLogLevel() {
        return rtLogLevel;
    }

    @Override
    public void setRtLogLevel(int level) {
        rtLogLevel = level;
    }

    @Override
    public int getRtLogDetails() {
        return rtLogDetails;
    }

    @Override
    public void setRtLogDetails(int level) {
        rtLogDetails = level;
    }

    @Override
    public String getRtLogFormatter() {
        // No formatter is kept; the setter below discards its argument.
        return null;
    }

    @Override
    public void setRtLogFormatter(String formatter) {
    }
}

/*
 * Represents an MQTT broker connection as a socket address plus login, password, client id, topic
 * prefix and an SSL flag, with one broker service added at construction. The model string chooses
 * embedded or external only through the starting address; afterwards, both getDeviceModel and
 * isEmbeddedBroker read that choice back from whether the address is loopback. The address and
 * port setters build a new InetSocketAddress each time, keeping the half they do not change.
 */
package com.welrator.eib;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ExtDeviceMqtt extends ExtDevice {
    
    /**
     * Host and port held together. The port is 1883 when the address is set by the constructor or
     * by setAddress while it is still null.
     */
    protected InetSocketAddress address = null;
    protected String login = null;
    protected String password = null;
    protected String clientId = null;
    protected String prefix = null;
    protected boolean useSsl = false;
    
    public ExtDeviceMqtt(String name, String descr, String model) {
        super(name, descr);
        try {
            if ("Embedded MQTT Broker".equalsIgnoreCase(model)){
                address = new InetSocketAddress(InetAddress.getByAddress(new byte[] { 0x7F, 0x00, 0x00, 0x01 }), 1883);
            }else{
                address = new InetSocketAddress(InetAddress.getByAddress(new byte[] { 0x00, 0x00, 0x00, 0x00 }), 1883);
            }
        } catch (java.net.UnknownHostException ex) {
            ex.printStackTrace();
        }
        populateServices(model);
        // postInit runs again after the address and the service exist, following the call in the
        // base constructor.
        postInit(); 
    }  
    
    public ExtDeviceMqtt(String name, String model) {
        this(name, "", model);
    } 
    
    private boolean populateServices(String model) {
        try {
            // The model is ignored. The description uses the name already set by the base
            // constructor; for example, "Home" gives "MQTT Broker on Home".
            ExtServiceMqtt service = new ExtServiceMqtt("MQTT", "MQTT Broker on "  + this.name);
            addService(service);
        }catch(EibDuplicateNameException dummy){}
        return true;
    }      
    
    
    @Override
    public String getDeviceType() {
        return "MQTT";
    }
    
    @Override
    public String getDeviceModel() {
        if(address.getAddress().isLoopbackAddress()){
            return "Embedded MQTT Broker";
        }else{
            return "External MQTT Broker";
        }
    }    
    
    /*
     *  ---
     *  MQTT device
     */
    
    public boolean isEmbeddedBroker(){
        // A null address counts as external here instead of throwing.
        return (address != null) ? address.getAddress().isLoopbackAddress() : false;
    }
    
    public InetAddress getAddress() {
        return address != null ? address.getAddress() : null;
    }
    
    public void setAddress(InetAddress address) {
        // InetSocketAddress cannot be changed in place, so a new one is built, keeping the
        // existing port or using 1883 when there is none.
        if(this.address == null){
            this.address = new InetSocketAddress(address, 1883);
        }else{
            this.address = new InetSocketAddress(address, this.address.getPort());
        }        
    }
    
    public String getAddressAsText() {
        if(address == null){
            return "0.0.0.0";
        }
        return address.getAddress().getHostAddress();
    }
    
    public void setAddressAsText(String addr) {
        try {
            InetAddress a = InetAddress.getByName(addr);
            setAddress(a);
        }catch (java.net.UnknownHostException ex){
        }
    } 
    
    public int getPort() {
        // A null address reports 1883, the same port the other setters fall back to.
        return address != null ? address.getPort() : 1883;
    }
    
    public void setPort(int p) {
        // With no address the port is not stored anywhere, so getPort keeps returning 1883 until
        // an address is set.
        if(address != null){
            address = new InetSocketAddress(address.getAddress(), p);
        }
    }
    
    public boolean getUseSsl() {
        return this.useSsl;
    }
    
    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }
    
    public InetSocketAddress getSocketAddress() {
        return address;
    }
    
    public void setSocketAddress(InetSocketAddress address) {
        this.address = address;
    } 
    
    public String getLogin() {
        return login;
    }
    
    public void setLogin(String login){
        this.login = login;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password){
        this.password = password;
    }
    
    public String getClientId() {
        return clientId;
    }
    
    public void setClientId(String clientId){
        this.clientId = clientId;
    }      
    
    public String getPrefix() {
        return prefix;
    }
    
    public void setPrefix(String prefix){
        // Surrounding whitespace is trimmed, so an all-space prefix becomes empty, while null
        // stays null.
        if(prefix != null){
            prefix = prefix.trim();
        }
        this.prefix = prefix;
    }        
    
    /*
     *  ---
     *  Statics
     */
     
    public static String[] getDeviceModels() {
        return new String[]{ "Embedded MQTT Broker", "External MQTT Broker" };
    }
    
    public static ExtDevice newInstance(String model, String name, String descr) {
        // Both strings build the same class and differ only in the starting address; an unknown
        // model returns null.
        if ("Embedded MQTT Broker".equalsIgnoreCase(model)){
            return new ExtDeviceMqtt(name, descr, model);
        } else if ("External MQTT Broker".equalsIgnoreCase(model)){
            return new ExtDeviceMqtt(name, descr, model);
        }
        return null;
    }
}

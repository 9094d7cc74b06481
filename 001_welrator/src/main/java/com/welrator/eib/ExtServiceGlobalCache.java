/*
 * Base for services on a GlobalCache device, storing the module number and connector address
 * string that subclasses use to reach the hardware. Two factories map either a discovered
 * GCService or a type name to the SERIAL, RELAY or IR subclass. When nothing matches, they return
 * null.
 */
package com.welrator.eib;

import com.welrator.globalcache.GCService;
import com.welrator.globalcache.GCServiceIR;
import com.welrator.globalcache.GCServiceRELAY;
import com.welrator.globalcache.GCServiceSERIAL;

public class ExtServiceGlobalCache extends ExtService 
{
    protected int module;
    protected String address;
    
    public ExtServiceGlobalCache( String type, String name, String descr, int module, String address )
    {
        super( type, name, descr );
        this.module = module; 
        this.address = address;
        postInit();
    }
    
    public String getAddress() { return address; }
    public int getModule() { return module; }

    /**
     * Dispatch is by runtime class, checked in the order SERIAL, RELAY, IR. Any other GCService
     * subtype, or null, yields null.
     */
    public static ExtServiceGlobalCache newInstance( GCService gcService )
    {
        if ( gcService instanceof GCServiceSERIAL )
            return new ExtServiceGlobalCacheSERIAL( (GCServiceSERIAL)gcService );
        if ( gcService instanceof GCServiceRELAY )
            return new ExtServiceGlobalCacheRELAY( (GCServiceRELAY)gcService );
        if ( gcService instanceof GCServiceIR )
            return new ExtServiceGlobalCacheIR( (GCServiceIR)gcService );
        return null;
    }

    /**
     * The type is matched case-insensitively, so "serial" and "Serial" both produce a SERIAL
     * service.
     */
    public static ExtServiceGlobalCache newInstance( String type, int module, String address )
    {
        if ( "SERIAL".equalsIgnoreCase( type ) )
            return new ExtServiceGlobalCacheSERIAL( module, address );
        if ( "RELAY".equalsIgnoreCase( type ) )
            return new ExtServiceGlobalCacheRELAY( module, address );
        if ( "IR".equalsIgnoreCase( type ) )
            return new ExtServiceGlobalCacheIR( module, address );
        return null;
    }
}

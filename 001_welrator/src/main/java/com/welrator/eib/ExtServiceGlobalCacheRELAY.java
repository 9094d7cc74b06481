/*
 * Relay service on a GlobalCache module. It only sets the type "RELAY" and a default name of
 * "RELAY on " plus the address, so getChannel keeps the base behaviour and throws.
 */
package com.welrator.eib;

import com.welrator.globalcache.GCServiceRELAY;

public class ExtServiceGlobalCacheRELAY extends ExtServiceGlobalCache
{
    public ExtServiceGlobalCacheRELAY( int module, String address )
    {
        super( "RELAY", "RELAY on "+address, "", module, address );
        postInit();
    }

    public ExtServiceGlobalCacheRELAY( GCServiceRELAY gcService )
    {
        super( "RELAY", gcService.getName(), gcService.getDescription(), gcService.getModule(), gcService.getAddress() );
        postInit();
    }
}

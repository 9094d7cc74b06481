package com.welrator.fontconfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A simple HTTP-based loader.
 * 
 * The configuration string is used as a base URL to load 
 * the pata from.
 */
public class FcHttpLoader
    implements FcLoader
{
    private String baseUrl;

    /**
     * A null or blank base URL makes open() treat each name as a complete URL.
     */
    public FcHttpLoader( String baseUrl )
    {
        this.baseUrl = baseUrl;
    }

    public InputStream open( String name )
        throws IOException
    {
        String fname = name;
        if( baseUrl != null && baseUrl.trim().length() != 0 ) {
            // relative file names start with '.\' or './'
            if( name.startsWith("./") || name.startsWith(".\\") )
                name = name.substring(2);
            fname = baseUrl+"/"+name;
        }
        URL url;
        url = new URL(fname);
        return url.openStream();
    }
}

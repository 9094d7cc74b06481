package com.welrator.fontconfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A simply file-based loader.
 * 
 * The configuration string is used as a pathname to load 
 * the pata from.
 */
public class FcLocalLoader 
    implements FcLoader
{
    private String baseDir;

    /**
     * A null or blank base directory makes open() use each name as the path as given.
     */
    public FcLocalLoader( String baseDir )
    {
        this.baseDir = baseDir;
    }

    public InputStream open( String name )
        throws IOException
    {
        String fname = name;
        if( baseDir != null && baseDir.trim().length() != 0 ) {
            // relative file names start with '.\' or './'
            if( name.startsWith("./") || name.startsWith(".\\") )
                name = name.substring(2);
            // Example: base "C:\Temp" and "./fonts/x" give "C:\Temp/fonts/x"; other names,
            // absolute ones included, are appended as they are.
            fname = baseDir+"/"+name;
        }
        try {
            return new FileInputStream(fname);
        } catch( IOException ioe ) {
            // The path is logged before rethrowing so the caller still sees the failure and the
            // tried path is visible.
            System.err.println("FcLocalLoader.open( '"+fname+"' ): "+ioe.getMessage());
            throw ioe;
        }
    }
    
}

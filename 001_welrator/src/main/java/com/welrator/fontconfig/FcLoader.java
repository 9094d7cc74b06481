package com.welrator.fontconfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allows FcManager to open files.
 * 
 * To load cache files from elsewhere, you can write
 * an own loader and pass it to FcManager.load().
 * 
 * Remember: If you run inside an applet, you're not
 * allowed to load files from the local disk.
 */
public interface FcLoader
{
    /**
     * Open an input stream for the given filename.
     * 
     * Note that fname argument always contains a path
     * relative to your default font path. I.e. if you
     * have the line 
     *    <dir prefix="xml">fonts</dir>
     * in your font.conf, then the bitmap directory, where the
     * fonts.cache-1 files are located in, is "fonts". All 
     * queried filenames for relative filenames will start with 
     * "fonts/". Absolute filenames are passed as-is.
     * 
     * @param name filename
     * @return An InputStream object with the data from the file.
     * Caller is responsible for calling close() on the stream.
     */
    public InputStream open( String name )
        throws IOException;
}

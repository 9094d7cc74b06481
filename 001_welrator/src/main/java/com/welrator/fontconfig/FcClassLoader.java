/*
 * Resolves font file names against an optional base path and opens them as resources through the
 * given class loader.
 */
package com.welrator.fontconfig;

import java.io.IOException;
import java.io.InputStream;

public class FcClassLoader implements FcLoader {

    private ClassLoader classLoader;
    private String basePath;


    public FcClassLoader(ClassLoader classLoader, String basePath) {
        this.classLoader = classLoader;
        this.basePath = basePath;
    }


    public InputStream open(String name) throws IOException {
        String fname;

        if (basePath == null || basePath.trim().length() == 0) {
            fname = name;
        } else {
            // A leading "./" or ".\" is dropped, so "./a.ttf" under base "fonts" becomes
            // "fonts/a.ttf"; the class loader returns null when no resource matches.
            if (name.startsWith("./") || name.startsWith(".\\")) {
                name = name.substring(2);
            }
            fname = basePath + "/" + name;
        }

        return classLoader.getResourceAsStream(fname);
    }
}

/*
 * Normalizes a directory path and builds file and subdirectory paths under it, always joining with
 * "/". A null path marks the base with no prefix, so file names pass through only trimmed, while a
 * null or blank argument to the path constructor becomes ".".
 */
package com.welrator.fontconfig;

/**
 * Base-Class representing a directory relative to a baseDir!
 */
public class FcDir {

    protected String path;


    protected FcDir(String path) {
        // test for root-directory.
        if (path == null) {
            this.path = ".";
        } else {
            path = path.trim();

            if (path.length() == 0) {
                this.path = ".";
            } else {
                // is root directory?
                if (!path.equals("/") && !path.equals("\\")) {
                    // remove trailing seperators.
                    while (path.endsWith("\\") || path.endsWith("/")) {
                        // Trailing separators are stripped so later joins never double them, e.g.
                        // "fonts//" becomes "fonts"; a lone "/" or "\" is kept as it is.
                        path = path.substring(0, path.length() - 1);
                    }

                    this.path = path;
                } else {
                    this.path = path;
                }
            }
        }
    }


    /**
     * Leaves path null, the marker that getPath and getSubDir check to skip the prefix.
     */
    protected FcDir() {
        this.path = null;
    }

    //-----------------------------------------------------------------------


    public String getPath() {
        return path;
    }


    public String getPath(String file) {
        if (path == null) {
            return file.trim();
        } else {
            return path + "/" + file.trim();
        }
    }

    //-----------------------------------------------------------------------

    public FcDir getSubDir(String subdir) {
        if (path == null) {
            return new FcDir(subdir);
        } else {
            // Only the subdirectory name is trimmed here; the constructor then trims the joined
            // path and strips its trailing separators.
            return new FcDir(path + "/" + subdir.trim());
        }
    }

}

// Stand-in for the IDE host's org.openide API (FileObject): a file of the local disk, only the members the parts call.
package org.openide.filesystems;

import java.io.File;

public class FileObject {

    final File file;

    FileObject(File file) {
        this.file = file;
    }

    /** The extension after the last dot of the name, or "" when there is none. */
    public String getExt() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}

// Stand-in for the IDE host's org.openide API (DataObject): only the members the parts call.
package org.openide.loaders;

import org.openide.filesystems.FileObject;

public class DataObject {

    private final FileObject primaryFile;

    public DataObject(FileObject primaryFile) {
        this.primaryFile = primaryFile;
    }

    public FileObject getPrimaryFile() {
        return primaryFile;
    }
}

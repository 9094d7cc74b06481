// Stand-in for the IDE host's org.openide API (DataFolder): only the members the parts call.
package org.openide.loaders;

import org.openide.filesystems.FileObject;

public class DataFolder extends DataObject {

    public DataFolder(FileObject folder) {
        super(folder);
    }
}

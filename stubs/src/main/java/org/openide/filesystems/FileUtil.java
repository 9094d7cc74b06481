// Stand-in for the IDE host's org.openide API (FileUtil): only the members the parts call.
package org.openide.filesystems;

import java.io.File;

public class FileUtil {

    public static FileObject toFileObject(File file) {
        // Gives an object even for a missing file; NetBeans gives null.
        return new FileObject(file.getAbsoluteFile());
    }

    public static File toFile(FileObject fo) {
        return fo.file;
    }
}

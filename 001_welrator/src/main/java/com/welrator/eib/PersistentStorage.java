/*
 * Declares storage of serializable objects under file names, either globally or scoped to an
 * object id. It also covers a modified flag, immediate or delayed flushing, resolving a file name
 * and importing from a source file.
 */
package com.welrator.eib;

import java.io.IOException;
import java.io.Serializable;

public interface PersistentStorage {

       Object storageGet(String fileName);
       Object storageSet(String fileName, Serializable obj);
       Object storageRemove(String fileName);

       Object  storageGet(ObjId id, String fileName);
       Object  storageSet(ObjId id, String fileName, Serializable obj);
       Object  storageRemove(ObjId id, String fileName);
       boolean storageIsModified();
       void    storageFlush() throws IOException;
       void    storageFlush(long delayMS);
       String  storageGetFileName(String fileName);
       boolean storageImport(String srcFile) throws IOException;
}

package com.welrator.pprmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/* Interface for ordinary externalizers
 * All transient class fields must be after all stored fields
 * in direct order in all transient and stored objects.
 * getShortSerialVersionUID() value must be in [0..32767] range.
 *
 * !IMPORTANT! Both network sides MUST use exactly same values
 * for shortSerialVersionUID and must implement the same externalization
 * logic of class fields.
 *
 * PpRmiExternalizer-s MUST read class fields in the same order as
 * it is declared in the class.
 */
public interface PpRmiExternalizer
{
  // Must be in [0..32767] range
  public int getShortSerialVersionUID(); 
  // Writes only storable class fields
  public void writeExternal(ObjectOutput out, Serializable obj) throws IOException; 
  // Read only storable class fields and return properly initialised new object of proper type
  public Serializable readExternal(ObjectInput in) throws IOException, ClassNotFoundException;
}

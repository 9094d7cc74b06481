/*
 * Virtual device with setters for id and project, plus load, save and init hooks that take HashMap
 * data.
 */
package com.welrator.eib;

import java.util.HashMap;

public interface EibVirtualDeviceEx extends EibVirtualDevice
{
  void setId( ObjId id );
  void setProject( Project prj );
  void onLoad( HashMap data );
  void onSave( HashMap data );
  void onInit();
}

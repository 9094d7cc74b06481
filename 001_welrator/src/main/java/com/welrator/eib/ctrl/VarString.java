/*
 * Provides a concrete string variable that publishes each value already converted by the inherited
 * onData; it starts as an empty string unless an initial value is given.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

public class VarString extends VarStringHelper {

public VarString(EibVirtualDevice _vdev) { super(_vdev, ""); }
public VarString(EibVirtualDevice _vdev, String init) { super(_vdev, init); }
public VarString(EibVirtualDevice _vdev, String init, boolean dropEqualData) { 
    super(_vdev, init, dropEqualData); 
}
public VarString(EibVirtualDevice _vdev, String init, boolean dropEqualData, long sendDelay) { 
    super(_vdev, init, dropEqualData, sendDelay); 
}

protected void onData(long hint, String data) { setValue(hint, data); }

}

/*
 * Provides a concrete integer variable that stores accepted values unchanged: the inherited onData
 * converts and clamps incoming data, and the int overload here publishes the result. Constructors
 * without an initial value start at 0, and the range and enumeration forms pass their bounds or
 * names up.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

public class VarInteger extends VarIntegerHelper {

public VarInteger(EibVirtualDevice _vdev) { super(_vdev, 0); }
public VarInteger(EibVirtualDevice _vdev, boolean dropEqualData) { 
    super(_vdev, 0, dropEqualData); 
}
public VarInteger(EibVirtualDevice _vdev, int init) { super(_vdev, init); }
public VarInteger(EibVirtualDevice _vdev, int init, boolean dropEqualData) { 
    super(_vdev, init, dropEqualData); 
}
public VarInteger(EibVirtualDevice _vdev, int min, int max, int init) {
    super(_vdev, min, max, init);
}
public VarInteger(EibVirtualDevice _vdev, int min, int max, int init, boolean dropEqualData) {
    super(_vdev, min, max, init, dropEqualData);
}
public VarInteger(EibVirtualDevice _vdev, String[] _enums) { super(_vdev, _enums); }
public VarInteger(EibVirtualDevice _vdev, String[] _enums, boolean dropEqualData) { 
    super(_vdev, _enums, dropEqualData);
}
public VarInteger(EibVirtualDevice _vdev, String[] _enums, int init) {
    super(_vdev, _enums, init);
}
public VarInteger(EibVirtualDevice _vdev, String[] _enums, int init, boolean dropEqualData) {
    super(_vdev, _enums, init, dropEqualData);
}

/**
 * Called after conversion and clamping; publishes the int with the same hint it arrived with.
 */
protected void onData(long hint, int data) { setValue(hint, data); }

}

/*
 * Provides a variable of any type (VarDef.ANY) that publishes every incoming value unchanged with
 * its hint, with an optional initial value and drop-equal flag.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;

public class VarObject extends VarHelper {

public VarObject(EibVirtualDevice _vdev, Object _value) { super(VarDef.ANY, _vdev, _value); }
public VarObject(EibVirtualDevice _vdev, Object _value, boolean dropEqualData) { 
    super(VarDef.ANY, _vdev, _value, dropEqualData); 
}
public VarObject(EibVirtualDevice _vdev, boolean dropEqualData) { 
    super(VarDef.ANY, _vdev, dropEqualData); 
}

protected void onData(long hint, Object data) { set(hint, data); }

}

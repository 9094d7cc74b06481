/*
 * Boolean variable with no added behaviour: each converted value is stored as is. Without an
 * initial value it starts false.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

public class VarBoolean extends VarBooleanHelper {

  public VarBoolean(EibVirtualDevice _vdev) {
    super(_vdev, false);
  }
  
  public VarBoolean(EibVirtualDevice _vdev, boolean init) {
    super(_vdev, init);
  }
  
  public VarBoolean(EibVirtualDevice _vdev, boolean init, boolean dropEqualData) {
    super(_vdev, init, dropEqualData);
  }

  protected void onData(long hint, boolean data) {
    setValue(hint,data);
  }
  
}

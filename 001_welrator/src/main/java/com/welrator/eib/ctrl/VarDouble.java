/*
 * Double variable that stores every value it receives after VarDoubleHelper has converted and
 * clamped it. Constructors default the initial value to 0; the min/max forms also set the range
 * used for clamping.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

public class VarDouble extends VarDoubleHelper {

  public VarDouble(EibVirtualDevice _vdev) {
    super(_vdev,0);
  }

  public VarDouble(EibVirtualDevice _vdev, boolean dropEqualData) {
    super(_vdev,0,dropEqualData);
  }

  public VarDouble(EibVirtualDevice _vdev,double init) {
    super(_vdev,init);
  }

  public VarDouble(EibVirtualDevice _vdev,double init, boolean dropEqualData) {
    super(_vdev,init,dropEqualData);
  }

  public VarDouble(EibVirtualDevice _vdev,double min, double max, double init) {
    super(_vdev,min,max,init);
  }

  public VarDouble(EibVirtualDevice _vdev,double min, double max, double init, boolean dropEqualData) {
    super(_vdev,min,max,init, dropEqualData);
  }

  protected void onData(long hint, double data) {
    setValue(hint,data);
  }
}

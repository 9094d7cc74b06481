/*
 * Sends configured values for press and release on an up and a down control. Each of the four
 * events writes its value both to the shared "out" output and to that direction's own output. As a
 * result "out" carries both directions while "upout" and "downout" carry one each. No state is
 * kept between events.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButUpDownPressRelease;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButUpDownPressReleaseImpl extends UIComponentImpl implements ButUpDownPressRelease {

  protected final static Logger log = Logger.getLogger(ButUpDownPressReleaseImpl.class);

  protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this);
  protected ProducerHelper upOutput = new ProducerHelper(VarDef.ANY, this);
  protected ProducerHelper downOutput = new ProducerHelper(VarDef.ANY, this);

  /**
   * Both presses default to TRUE and both releases to FALSE, so on "out" alone up and down events
   * look the same unless these values are reconfigured.
   */
  protected VarObject varUpPress = new VarObject(this, Boolean.TRUE);
  protected VarObject varUpRelease = new VarObject(this, Boolean.FALSE);
  protected VarObject varDownPress = new VarObject(this, Boolean.TRUE);
  protected VarObject varDownRelease = new VarObject(this, Boolean.FALSE);

  public ButUpDownPressReleaseImpl() {
    this(null);
  }

  public ButUpDownPressReleaseImpl(Properties initProperties) {
    super(initProperties);
  }

  protected void populateIoDefs(IODefs defs) {
    // The output definitions fill only the producer slot, while the variable definitions below
    // pass one object for both slots so each value can be read and set.
    defs.addIODef(new IODef("out", "Out", "Out", 6, null, output));
    defs.addIODef(new IODef("upout", "UpOut", "UpOut", 6, null, upOutput));
    defs.addIODef(new IODef("downout", "DownOut", "DownOut", 6, null, downOutput));
    defs.addIODef(new IODef("UpPressVar", "UpPressVar", "UpPressVar", 1, varUpPress, varUpPress));
    defs.addIODef(new IODef("UpReleaseVar", "UpReleaseVar", "UpReleaseVar", 1, varUpRelease, varUpRelease));
    defs.addIODef(new IODef("DownPressVar", "DownPressVar", "DownPressVar", 1, varDownPress, varDownPress));
    defs.addIODef(new IODef("DownReleaseVar", "DownReleaseVar", "DownReleaseVar", 1, varDownRelease, varDownRelease));
  }

  public String getDevTypeName() {
    return "UpDownPressRelease";
  }

  public String getDevTypeShortName() {
    return "UpDwnPrsRls";
  }

  /**
   * The shared output is written before the up output; both get the same configured value read
   * from varUpPress.
   */
  public void onUpPress(HndUI handler) {
    output.set(varUpPress.getData());
    upOutput.set(varUpPress.getData());
  }

  public void onUpRelease(HndUI handler) {
    output.set(varUpRelease.getData());
    upOutput.set(varUpRelease.getData());
  }

  public void onDownPress(HndUI handler) {
    output.set(varDownPress.getData());
    downOutput.set(varDownPress.getData());
  }

  /**
   * Mirrors onDownPress with the release value, so a full down press and release sends TRUE then
   * FALSE with the default values.
   */
  public void onDownRelease(HndUI handler) {
    output.set(varDownRelease.getData());
    downOutput.set(varDownRelease.getData());
  }

  public Class getComponentClass() {
    return ButUpDownPressRelease.class;
  }
}

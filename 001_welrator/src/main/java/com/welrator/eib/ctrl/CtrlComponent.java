package com.welrator.eib.ctrl;

/** Marks all control components in controller package. */
public interface CtrlComponent
{
  // NOP - This is the marker
}

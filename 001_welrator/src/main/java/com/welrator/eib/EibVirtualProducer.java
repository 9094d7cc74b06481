/*
 * Output side of a link between virtual devices. It accepts consumers, each with an optional
 * converter. It supplies data on request through getData and pollData.
 */
package com.welrator.eib;

public interface EibVirtualProducer extends CtrlIface
{
  EibVirtualDevice getVirtualDevice();
  VarDef getOutDef();
  VarComp canAttach( EibVirtualConsumer cons );
  boolean pollData();
  Object getData();
  void addConsumer( EibVirtualConsumer cons );
  void addConsumer( EibVirtualConsumer cons, EibVirtualConverter converter );
  void removeConsumer( EibVirtualConsumer cons );
  boolean isConsumer( EibVirtualConsumer cons );
  void clearConsumers();
}

/*
 * Consumer used by IODef: setVariable calls setData, and poll calls pollData.
 */
package com.welrator.eib;

public interface EibVirtualConsumerEx extends EibVirtualConsumer
{
  void setData( Object data );
  boolean pollData();
}

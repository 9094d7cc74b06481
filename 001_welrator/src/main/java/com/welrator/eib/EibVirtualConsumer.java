/*
 * Input side of a link between virtual devices. canAttach reports compatibility with a producer.
 * The onAttach overloads take an optional converter and polling flag. onChange and onData carry
 * updates from a producer. The converter and polling setting for each producer can be read and
 * changed after attachment.
 */
package com.welrator.eib;

import java.util.Iterator;

public interface EibVirtualConsumer extends CtrlIface
{
  EibVirtualDevice getVirtualDevice();
  VarDef getInDef();
  VarComp canAttach( EibVirtualProducer prod );
  void onAttach( EibVirtualProducer prod );
  void onAttach( EibVirtualProducer prod, EibVirtualConverter converter );
  void onAttach( EibVirtualProducer prod, EibVirtualConverter converter, boolean polling );
  void onDetach( EibVirtualProducer prod );
  void onChange( EibVirtualProducer prod, long changeTimeInMillis );
  void onData( EibVirtualProducer prod, long changeTimeInMillis, Object data );
  boolean isProducer( EibVirtualProducer prod );
  boolean setConverter( EibVirtualProducer prod, EibVirtualConverter converter );
  EibVirtualConverter getConverter( EibVirtualProducer prod );
  boolean getPolling( EibVirtualProducer prod );
  boolean setPolling( EibVirtualProducer prod, boolean enabled );
  void clearProducers();
  Iterator getAttachedProducersIterator();
}

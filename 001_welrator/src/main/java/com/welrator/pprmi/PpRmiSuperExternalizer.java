package com.welrator.pprmi;

/* Interface for externalizers for whole class hierarchies
 */
public interface PpRmiSuperExternalizer extends PpRmiExternalizer
{
  /**
   * Decides whether this externalizer handles obj when no exact-class externalizer is registered.
   */
  public boolean canExternalize(Object obj); 
}

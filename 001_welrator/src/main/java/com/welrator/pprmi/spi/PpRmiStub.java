package com.welrator.pprmi.spi;

/**
 * This is the base interface for all Remote Stubs.
 * It gives access to the internal object's data.
 */
public interface PpRmiStub
{
	public PpRmiInstance getPpRmiInstance();

	public PpRmiObjClient getPpRmiObjClient();

}

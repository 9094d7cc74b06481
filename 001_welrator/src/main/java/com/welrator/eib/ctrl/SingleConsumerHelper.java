/*
 * Restricts a consumer to one producer at a time. canAttach answers BUSY for any other producer
 * while one is attached, and onAttach replaces the current producer with the new one.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualConverter;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.VarComp;
import com.welrator.tp.comp.Logger;

public
abstract class SingleConsumerHelper extends ConsumerHelper
{
	protected static final Logger log = Logger.getLogger(SingleConsumerHelper.class);

	public SingleConsumerHelper(EibVirtualDevice _vdev)
	{
		super(_vdev);
	}
	
	public SingleConsumerHelper(EibVirtualConsumer _thiz, EibVirtualDevice _vdev)
	{
		super(_thiz, _vdev);
	}
	
	//--- overrides of canAttach()

	public VarComp canAttach(EibVirtualProducer producer)
	{
		if( producer == null ) return VarComp.NULL;
		// The producer that is already attached is still reported OK.
		if( (super.getAttachedProducersCount() > 0) &&
			! super.isProducer(producer) )
			return VarComp.BUSY;
		return VarComp.OK;
	}

	//--- overrides of onAttach()
	
	public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter)
	{
		// Reattaching the producer that is already attached skips clearing the list.
		if( super.isProducer(producer) )
		{
			super.onAttach(producer, converter);
			return;
		}
		//clear existing
		super.clearProducers();
		//now attach
		super.onAttach(producer, converter);
	}
}

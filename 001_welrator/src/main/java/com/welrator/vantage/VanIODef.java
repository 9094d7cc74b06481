/*
 * A Vantage-specific IO definition type: a thin subclass of EibVirtualDevice.IODef whose two
 * constructors pass every argument unchanged to the matching superclass constructor, with or
 * without a description.
 */
package com.welrator.vantage;

import com.welrator.eib.EibVirtualConsumerEx;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;

public class VanIODef extends EibVirtualDevice.IODef {

    public VanIODef(String _id, String _name, String _shortName, int _flags, EibVirtualConsumerEx _consumer, EibVirtualProducer _producer) {
        super(_id, _name, _shortName, _flags, _consumer, _producer);
    }

    public VanIODef(String _id, String _name, String _shortName, String _descr, int _flags, EibVirtualConsumerEx _consumer, EibVirtualProducer _producer) {
        super(_id, _name, _shortName, _descr, _flags, _consumer, _producer);
    }

}

/*
 * Clamps each numeric value arriving on the input into the range between from and to, then sends
 * the result on the output. Values that cannot be made into a Double are dropped. With the default
 * bounds of plus and minus Double.MAX_VALUE, every finite value passes unchanged.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public class Range extends CtrlComponentImpl
{
	protected static final Logger log = Logger.getLogger(Range.class);

	public Range()
	{}
	
	public Range(double _from, double _to)
	{
		// The bounds are stored in ascending order, so Range(100, 0) keeps from 0 and to 100.
		if( _from < _to )
		{
			from.setValue(-1, _from);
			to.setValue(-1, _to);
		}
		else
		{
			from.setValue(-1, _to);
			to.setValue(-1, _from);
		}
	}
	
	private VarDouble from = new VarDouble(this, -Double.MAX_VALUE);
	private VarDouble to = new VarDouble(this, Double.MAX_VALUE);
	
	private ConsumerHelper input = new ConsumerHelper(this)
	{
		protected void onData(long hint, Object data)
		{
			Double tmp = NativeTypeConverter.makeDouble(data);
			if( tmp == null ) return;
			process(tmp);
		}
		public VarDef getInDef()
		{
			return VarDef.FLOAT;
		}
	};
	public EibVirtualConsumer getInput()
	{
		return input;
	}
	
	private ProducerHelper output = new ProducerHelper(VarDef.ANY, this);
	public EibVirtualProducer getOutput()
	{
		return output;
	}
	
	private void process(double in)
	{
		// The bounds can also be set separately as parameters, so from may exceed to; then their
		// roles swap. Example: from 0, to 100 maps 150 to 100 and -5 to 0, and from 100, to 0
		// gives the same results.
		if( from.getValue() <= to.getValue() )
		{
			if( in < from.getValue() ) in = from.getValue();
			else if( in > to.getValue() ) in = to.getValue();
		}
		else
		{
			if( in < to.getValue() ) in = to.getValue();
			else if( in > from.getValue() ) in = from.getValue();
		}
		output.set(new Double(in));
	}
	
	protected void populateIoDefs(IODefs defs)
	{
		IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
		grpReceive.addIODef(def("range.in", 2, input, null));
		defs.addIOGroup(grpReceive);
		
		IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
		grpTransmit.addIODef(def("range.out", 4, null, output));
		defs.addIOGroup(grpTransmit);
		
		IOGroup grpParams = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
		grpParams.addIODef(def("range.from", 1, from, from));
		grpParams.addIODef(def("range.to", 1, to, to));
		defs.addIOGroup(grpParams);
	}
	
	public String getDevTypeName()
	{
		return str("range.name");
	}
}

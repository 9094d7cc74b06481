package com.welrator.eib;

import com.welrator.calc.CalcEnv;
import com.welrator.calc.Expr;
import com.welrator.calc.LValue;
import com.welrator.calc.LValueArray;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.tp.comp.Logger;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

/**
 * A Variable in the figure is one of the simplest devices.
 * It is a value container that may be connected with other devices
 * as a storage of this value.
 * A Variable is mainly a producer of its value (however value is being
 * changed, the Variable pushes it to all the attached consumers).
 * A Variable may also work as a consumer: the consumed value is
 * converted to the Variable's type and becomes its new value.
 * There are several possible ways to change value of a Variable
 * (set it). The value may be received from: another Variable
 * (or other producer),
 * by using a control interface,
 * by using a Calc,
 * by calling directly from the Java.
 * The calculation interface is implemented with a
 * VarExpr class.
 */

public class Variable
	extends EibObj
	implements EibVirtualProducer, EibVirtualConsumerEx, EibVirtualDevice, RtLogSrc
{
	/**
	 * The logger is shared by all instances.
	 */
	protected static final Logger log = Logger.getLogger(Variable.class);

	// the name of the Variable
	protected String name;

	// the description text
	protected String descr;

	// the type of the Variable
	protected VarDef varDef = VarDef.ANY;

	// the value that is set during the startup
	protected Serializable initValue = null;

	// indicates that the initial value must be set during the startup
	protected boolean sendOnStartup = false;

	/**
	 * Passed to the producer peer when it is created. setDropEqualData forwards later changes to a
	 * peer that already exists.
	 */
	protected boolean dropEqualData = false;

	/**
	 * Returned by getRtLogLevel. It is zero unless setRtLogLevel is called.
	 */
	protected int rtLogLevel = 0;

	/**
	 * Null means no formatter is set, and getRtLogFormatter then returns "$".
	 */
	protected String rtLogFormatter = null;

	// creation with user-friendly basic unique id
	public Variable(int id, String name, String descr) {
		super(new ObjId(id));
		this.name = name;
		this.descr = descr;
		postInit();
	}

	// creation with GUID
	public Variable(String name, String descr) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		postInit();
	}

	// creation with user-friendly basic unique id
	public Variable(int id, String name, String descr, VarDef varDef) {
		super(new ObjId(id));
		this.name = name;
		this.descr = descr;
		// A null varDef leaves the default ANY, so varDef is never null after construction.
		if (varDef != null) this.varDef = varDef;
		postInit();
	}

	// creation with GUID
	public Variable(String name, String descr, VarDef varDef) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		if (varDef != null) this.varDef = varDef;
		postInit();
	}

	// EibObj interface
	@Override
	protected EibContainer[] getContainers() {
		return null;
	}

	// EibObj interface
	@Override
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("Variable[ name='");
		sb.append(name);
		sb.append("' descr='");
		sb.append(descr);
		sb.append("' id=");
		sb.append(getId());
		sb.append(" type=");
		sb.append(varDef.getDisplayString());
		sb.append("]");
		return sb.toString();
	}

	public String getName() { return name; }

	public String getDescr() { return descr; }

	/**
	 * The type is always the producer's output definition, which is the varDef field.
	 */
	public VarDef getType() { return getOutDef(); }

	public boolean getSendOnStartup() { return sendOnStartup; }

	public boolean getDropEqualData() { return dropEqualData; }

	public Serializable getInitValue() { return initValue; }

	public void setName(String name) {
		this.name = name;
		notify(1);
	}

	public void setDescr(String descr) {
		this.descr = descr;
		notify(2);
	}

	public void setType(VarDef type) {
		// A null type is replaced by ANY so varDef never becomes null.
		if (type == null) type = VarDef.ANY;
		setOutDef(type);
		notify(4);
	}

	public void setSendOnStartup(boolean sendOnStartup) {
		this.sendOnStartup = sendOnStartup;
		notify(0);
	}

	public void setInitValue(Serializable initValue) {
		this.initValue = initValue;
		notify(0);
	}

	public void setDropEqualData(boolean drop) {
		// Only an actual change is forwarded. The field is assigned first, so if getProducerHelper
		// creates the peer here, the peer is built with the new flag.
		if(dropEqualData != drop) {
			dropEqualData = drop;
			getProducerHelper().setDropEqualData(drop);
		}
	}

	public Namespace getNamespace() {
		EibObj obj = getParent();
		// A parent that is not a Namespace yields null, and getDisplayName then uses the bare
		// name.
		return (obj instanceof Namespace) ? (Namespace)obj : null;
	}

	// --- producer and consumer peers ---
	protected transient ProducerPeer producer = null;
	/**
	 * Both peers are transient and are null after deserialization. The synchronized getters below
	 * recreate them on first use.
	 */
	protected transient ConsumerPeer consumer = null;

	// peer initialization
	private final synchronized ProducerPeer getProducerHelper() {
		// Synchronized so that concurrent first calls share a single peer instead of each creating
		// one.
		if (producer == null)
			producer = new ProducerPeer(dropEqualData);
		return producer;
	}

	// peer initialization
	private final synchronized ConsumerHelper getConsumerHelper() {
		if (consumer == null)
			consumer = new ConsumerPeer();
		return consumer;
	}

	// producer peer
	private class ProducerPeer extends ProducerHelper {
		ProducerPeer(boolean dropEqualData) {
			// The peer takes the varDef current at creation. Later type changes reach it through
			// setOutDef.
			super(Variable.this, Variable.this.varDef, Variable.this, dropEqualData, ProducerHelper.POLLING_NEXTIDLE);
		}
		public VarComp canAttach(EibVirtualConsumer consumer) {
			return Variable.this.canAttach(consumer);
		}
		public void setDropEqualData(boolean drop) {
			dropEqualData = drop;
		}
	}

	// consumer peer
	private class ConsumerPeer extends ConsumerHelper {
		ConsumerPeer() { super(Variable.this, Variable.this); }
		protected void onData(long hint, Object data) { Variable.this.onData(hint, data); }
		public VarDef getInDef() { return Variable.this.getInDef(); }
		public VarComp canAttach(EibVirtualProducer producer) { return Variable.this.canAttach(producer); }
	}

	// --- producer interface ---

	public EibVirtualDevice getVirtualDevice() {
		return this;
	}

	public VarDef getOutDef() {
		return varDef;
	}

	public VarComp canAttach(EibVirtualConsumer consumer) {
		if (consumer == null) return VarComp.NULL;
		// Attaching this Variable's own consumer side would feed its output back into its input.
		// Note that this check may create the consumer peer as a side effect.
		if (consumer == this || consumer == getConsumerHelper()) return VarComp.LOOPBACK_DETECTED;
		return VarComp.OK;
	}

	public boolean pollData() { return getProducerHelper().pollData(); }

	public Object getData() { return getProducerHelper().getData(); }

	public void addConsumer(EibVirtualConsumer consumer) {
		getProducerHelper().addConsumer(consumer);
	}

	public void addConsumer(EibVirtualConsumer consumer, EibVirtualConverter converter) {
		getProducerHelper().addConsumer(consumer, converter);
	}

	public void removeConsumer(EibVirtualConsumer consumer) {
		getProducerHelper().removeConsumer(consumer);
	}

	public boolean isConsumer(EibVirtualConsumer consumer) {
		return getProducerHelper().isConsumer(consumer);
	}

	public void clearConsumers() {
		getProducerHelper().clearConsumers();
	}

	protected boolean set(long hint, Object data) {
		// Runtime logging happens only when the helper reports the value as set. A false result is
		// neither logged nor propagated here.
		if(getProducerHelper().set(hint, data)) {
			RtLogSrc.Util.log(getProject(), this, data);
			return true;
		}
		return false;
	}

	protected boolean set(Object data) {
		if(getProducerHelper().set(data)) {
			RtLogSrc.Util.log(getProject(), this, data);
			return true;
		}
		return false;
	}

	protected Object get() {
		return getProducerHelper().getData();
	}

	protected VarDef setOutDef(VarDef newOutDef) {
		// varDef is assigned before the peer is touched, so a peer created by this call is already
		// built with the new type.
		varDef = newOutDef;
		return getProducerHelper().setOutDef(newOutDef);
	}

	// --- end of producer interface ---

	// --- consumer interface ---

	public VarComp canAttach(EibVirtualProducer producer) {
		if (producer == null) return VarComp.NULL;
		if (producer == this || producer == getProducerHelper()) return VarComp.LOOPBACK_DETECTED;
		return VarComp.OK;
	}

	public VarDef getInDef() {
		// Any input is accepted at attach time. Conversion to the Variable's type happens later in
		// onData.
		return VarDef.ANY;
	}

	
	public void setData(Object data) {
		// Direct Java calls use hint -1 and go through the same conversion as values from
		// producers.
		onData(-1, data);
	}

	public void onAttach(EibVirtualProducer producer) {
		getConsumerHelper().onAttach(producer);
	}

	public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter) {
		getConsumerHelper().onAttach(producer, converter);
	}

	public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter, boolean enablePolling) {
		getConsumerHelper().onAttach(producer, converter, enablePolling);
	}

	public void onDetach(EibVirtualProducer producer) {
		getConsumerHelper().onDetach(producer);
	}

	public void onChange(EibVirtualProducer producer, long hint) {
		getConsumerHelper().onChange(producer, hint);
	}

	public void onData(EibVirtualProducer producer, long hint, Object data) {
		getConsumerHelper().onData(producer, hint, data);
	}

	public boolean isProducer(EibVirtualProducer producer) {
		return getConsumerHelper().isProducer(producer);
	}

	public boolean setConverter(EibVirtualProducer producer, EibVirtualConverter converter) {
		return getConsumerHelper().setConverter(producer, converter);
	}

	public boolean getPolling(EibVirtualProducer producer) {
		return getConsumerHelper().getPolling(producer);
	}

	public boolean setPolling(EibVirtualProducer producer, boolean enablePolling) {
		return getConsumerHelper().setPolling(producer, enablePolling);
	}

	public EibVirtualConverter getConverter(EibVirtualProducer producer) {
		return getConsumerHelper().getConverter(producer);
	}

	public void clearProducers() {
		getConsumerHelper().clearProducers();
	}

	public Iterator getAttachedProducersIterator() {
		return getConsumerHelper().getAttachedProducersIterator();
	}

	// --- end of consumer interface ---

	/**
	 * Sets the data directly, without type conversion.
	 * @param data
	 */
	public void setDataDirect(Object data) {
		set(data);
	}

	/**
	 * This callback is called by the upper peers explicitly to set the data.
	 * The data is converted to the Variable's type and, if a data processor
	 * is set, passed through it; the result is sent to its consumers.
	 * @param data
	 */
	protected void onData(long hint, Object data) {
		// A null conversion result discards the input and leaves the current value unchanged. A
		// null from the data processor does the same.
		Object o = varDef.convert(data);
		if (o == null)
			return;
		if(dataProcessor != null) {
			o = dataProcessor.convertData(o);
			if(o == null)
				return;
		}
		set(hint, o);
	}

	/**
	 * This callback is called to signal a control event to the device.
	 * The event is passed to both peers; on startup the initial value
	 * is sent if requested.
	 * @param hint
	 * @param event
	 * @param data
	 */
	public void onCtrl(long hint, int event, Object data) {
		// first, let the peers handle it
		getConsumerHelper().onCtrl(hint, event, data);
		// The consumer peer handles the event before the producer peer, and the initial value is
		// queued only after both have seen it.
		getProducerHelper().onCtrl(hint, event, data);
		// then check for the special case
		if (event == 1 && sendOnStartup) {
			// With sendOnStartup set but no initValue, nothing is sent.
			if (initValue != null) {
				// The value is queued for the next idle cycle instead of being set immediately.
				getProducerHelper().sendOnNextIdle(initValue);
			}
		}
	}

	/**
	 * Nothing is done on idle.
	 */
	public boolean onIdle() { return false; }
	
	/**
	 * Transient, so a processor is lost on serialization and must be set again.
	 */
	private transient EibVirtualConverter dataProcessor = null;
	
	public void setDataProcessor(EibVirtualConverter processor) {
		dataProcessor = processor;
	}

	// EibVirtualDevice interface
	public String getDevTypeName() { return "Variable"; }

	// EibVirtualDevice interface
	public String getDevTypeShortName() { return "Var"; }

	// EibVirtualDevice interface
	public String getDevName() { return getName(); }

	// EibVirtualDevice interface
	public void setDevName(String newName) { setName(newName); }

	private transient IODefs defs = null;

	private final synchronized IODefs getIODefs() {
		if (defs == null) {
			// Built once on first use. getDescr() is read at that moment.
			defs = new IODefs(this);
			// IO definitions
			IOGroup grp = new IOGroup("Transmit/Receive", "Transmit/Receive");
			// A single In/Out definition, with this object acting as both the producer and the
			// consumer.
			grp.addIODef(new IODef("", "In/Out", "In/Out", getDescr(), 38, this, this));
			defs.addIOGroup(grp);
		}
		return defs;
	}

	// EibVirtualDevice interface
	public int getIOGroupsCount() {
		return getIODefs().getIOGroupsCount();
	}

	// EibVirtualDevice interface
	public Iterator getIOGroupsIterator() {
		return getIODefs().getIOGroupsIterator();
	}

	// EibVirtualDevice interface
	public IOGroup getIOGroup(int index) {
		return getIODefs().getIOGroup(index);
	}

	// EibVirtualDevice interface
	public Iterator getIODefsIterator() {
		return getIODefs().getIODefsIterator();
	}

	// EibVirtualDevice interface
	public int getIODefsCount() {
		return getIODefs().getIODefsCount();
	}

	// EibVirtualDevice interface
	public IODef getIODef(String name) {
		return getIODefs().getIODef(name);
	}

	// EibVirtualDevice interface
	public IODef getIODef(int index) {
		return getIODefs().getIODef(index);
	}

	// EibVirtualDevice interface
	public EibVirtualProducer getProducer(String name) {
		return getIODefs().getProducer(name);
	}

	// EibVirtualDevice interface
	public EibVirtualConsumer getConsumer(String name) {
		return getIODefs().getConsumer(name);
	}

	// EibVirtualDevice interface
	public EibVirtualProducer getProducer(int index) {
		return getIODefs().getProducer(index);
	}

	// EibVirtualDevice interface
	public EibVirtualConsumer getConsumer(int index) {
		return getIODefs().getConsumer(index);
	}

	@Override
	public String getDisplayName() {
		Namespace ns = getNamespace();
		// For example, namespace "hall" and name "lamp" give "hall.lamp".
		return (ns != null) ? ns.getName() + "." + getName() : getName();
	}

	// RtLogSrc interface
	public String getRtLogSrcName() { return getDisplayName(); }

	// RtLogSrc interface
	public int getRtLogLevel() { return rtLogLevel; }

	// RtLogSrc interface
	public void setRtLogLevel(int level) { rtLogLevel = level; }

	// RtLogSrc interface
	public int getRtLogDetails() { return 0; }

	// RtLogSrc interface
	public void setRtLogDetails(int level) { /* do nothing, no details available */ }

	// RtLogSrc interface
	public String getRtLogFormatter() {
		if(rtLogFormatter == null) {
			return "$";
		} else {
			return rtLogFormatter;
		}
	}

	// RtLogSrc interface
	public void setRtLogFormatter(String formatter) { rtLogFormatter = formatter; }

	// --- evaluable expression and lvalue reference for calculation pipeline ---
	private transient Expr expr = null;
	/**
	 * One VarExpr per Variable, created lazily and reused.
	 */
	public synchronized Expr getAsExpr() {
		if(expr == null)
			expr = new VarExpr();
		return expr;
	}
	// LValue reference
	private class VarExpr extends Expr implements LValue {
		public LValue evaluateLValue(CalcEnv env) {
			return this;
		}
		public Object evaluate(CalcEnv env) {
			// Returns the stored value as is, without conversion.
			return getProducerHelper().getData();
		}
		public void set(CalcEnv env, Object value) {
			// Assignments from a calculation use the same type conversion and data processor as
			// onData, then set the value without a hint.
			Object o = varDef.convert(value);
			// A value that fails conversion is dropped as in onData; an assigned null still goes
			// to the data processor (a retained MQTT publisher sends it).
			if(o == null && value != null)
				return;
			if(dataProcessor != null) {
				o = dataProcessor.convertData(o);
				if(o == null)
					return;
			}
			Variable.this.set(o);
		}
		public Class getValueClass() {
			return getType().getNativeJavaType();
		}
		
		// array access to extend possibilities of assignments
		public Object get(CalcEnv env) {
			return getProducerHelper().getData();
		}
		public boolean isArray(CalcEnv env) {
			// Strings and Lists are treated as arrays too. A null value is not an array.
			Object o = get(env);
			if(o == null)
				return false;
			if(o.getClass().isArray())
				return true;
			if(o instanceof List)
				return true;
			if(o instanceof String)
				return true;
			return false;
		}
		public int getArraySize(CalcEnv env) {
			Object o = get(env);
			if(o == null)
				return 0;
			// Size is the element count for arrays and Lists and the character count for Strings.
			// It is 0 for null and other types.
			if(o.getClass().isArray())
				return Array.getLength(o);
			if(o instanceof List)
				return ((List)o).size();
			if(o instanceof String)
				return ((String)o).length();
			return 0;
		}
		public LValue getArrayLValue(CalcEnv env, int index) {
			if(index < 0 || index > getArraySize(env))
				throw new IndexOutOfBoundsException("index=" + index);
			return new LValueArray(this, index);
		}
	}

	// --- the utility checker for variable name correctness ---
	public static boolean isNameValid(String name) {
		// Accepts identifier-like ASCII names: a letter or underscore first, then letters, digits
		// or underscores. For example, "_a1" passes, while "1a" and "" fail.
		if(name == null || name.length() == 0)
			return false;
		char ch = name.charAt(0);
		if(ch != '_' && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z'))
			return false;
		for(int i=1; i<name.length(); i++) {
			ch = name.charAt(i);
			if(ch != '_' && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9'))
				return false;
		}
		return true;
	}
	
}

/*
 * Implements a variable that is both a producer and a consumer of values on a virtual device. It
 * does this by handing each interface method to one of two private peers built in every
 * constructor: a ProducerPeer for the outgoing side and a ConsumerPeer for the attached producers.
 * The peers keep a back-reference and call back into the owner for attach checks, the input
 * definition and incoming data. Data from a producer or from setData therefore reaches the
 * abstract onData, where a subclass converts it and publishes it with set. A nested expression
 * class lets calc expressions read and write the variable.
 */
package com.welrator.eib.ctrl;

import com.welrator.calc.CalcEnv;
import com.welrator.calc.Expr;
import com.welrator.calc.LValue;
import com.welrator.calc.LValueArray;
import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualConsumerEx;
import com.welrator.eib.EibVirtualConverter;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.Project;
import com.welrator.eib.VarComp;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

public abstract class VarHelper implements EibVirtualProducer, EibVirtualConsumerEx {

protected static final Logger log = Logger.getLogger(VarHelper.class);

/**
 * Both are created in every constructor; getData, the consumer list and the output definition go
 * through the producer peer, while attached producers, converters and polling go through the
 * consumer peer.
 */
protected ProducerPeer producer = null;
protected ConsumerPeer consumer = null;

// Producer side; attach checks are delegated back to the owning VarHelper.
private static class ProducerPeer extends ProducerHelper {
    /**
     * Owner to which attach checks are forwarded; it is assigned after the superclass constructor
     * returns.
     */
    VarHelper thiz;

    /**
     * The overloads pass the owner through as the helper's first argument and mirror
     * ProducerHelper's combinations of initial value, drop-equal flag, send delay and poll method.
     */
    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev) {
	super(_thiz, _varDef, _vdev); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, OnPollMethod _method) {
	super(_thiz, _varDef, _vdev, _method); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, long _sendDelay) {
	super(_thiz, _varDef, _vdev, _sendDelay); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, long _sendDelay, 
	OnPollMethod _method) 
    {
	super(_thiz, _varDef, _vdev, _sendDelay, _method); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData) {
	super(_thiz, _varDef, _vdev, _dropEqualData); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, 
	OnPollMethod _method) 
    {
	super(_thiz, _varDef, _vdev, _dropEqualData, _method); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, 
	long _sendDelay) 
    {
	super(_thiz, _varDef, _vdev, _dropEqualData, _sendDelay); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, 
	long _sendDelay, OnPollMethod _method) 
    {
	super(_thiz, _varDef, _vdev, _dropEqualData, _sendDelay, _method); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue) {
	super(_thiz, _varDef, _vdev, _initValue); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, 
	OnPollMethod _method) 
    {
	super(_thiz, _varDef, _vdev, _initValue, _method); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, 
	long _sendDelay) 
    {
	super(_thiz, _varDef, _vdev, _initValue, _sendDelay); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, 
	long _sendDelay, OnPollMethod _method) 
    {
	super(_thiz, _varDef, _vdev, _initValue, _sendDelay, _method); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, 
	boolean _dropEqualData) 
    {
	super(_thiz, _varDef, _vdev, _initValue, _dropEqualData); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, 
	boolean _dropEqualData, OnPollMethod _method) 
    {
	super(_thiz, _varDef, _vdev, _initValue, _dropEqualData, _method); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, 
	boolean _dropEqualData, long _sendDelay) 
    {
	super(_thiz, _varDef, _vdev, _initValue, _dropEqualData, _sendDelay); thiz = _thiz;
    }

    ProducerPeer(VarHelper _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, 
	boolean _dropEqualData, long _sendDelay, OnPollMethod _method) 
    {
	super(_thiz, _varDef, _vdev, _initValue, _dropEqualData, _sendDelay, _method); 
	thiz = _thiz;
    }

    /**
     * Forwarding here makes the owner's loopback rule apply when a consumer attaches to the peer
     * rather than to the owner.
     */
    public VarComp canAttach(EibVirtualConsumer consumer) { return thiz.canAttach(consumer); }
}

// Consumer side; incoming data and attach checks are delegated back to the owning VarHelper.
private static class ConsumerPeer extends ConsumerHelper {
    VarHelper thiz;

    ConsumerPeer(VarHelper _thiz, EibVirtualDevice _vdev) {
	super(_thiz, _vdev); thiz = _thiz;
    }

    /**
     * Data delivered by the consumer helper goes to the owner's abstract onData with its hint, so
     * subclasses see it.
     */
    protected void onData(long hint, Object data) { thiz.onData(hint, data); }
    /**
     * Forwarded so that a subclass overriding getInDef also changes what the consumer peer
     * reports.
     */
    public VarDef getInDef() { return thiz.getInDef(); }
    public VarComp canAttach(EibVirtualProducer producer) { return thiz.canAttach(producer); }
}

/**
 * Each constructor builds the producer peer from the definition and optional settings, then the
 * consumer peer, which needs only the device.
 */
public VarHelper(VarDef _varDef, EibVirtualDevice _vdev) {
    producer = new ProducerPeer(this, _varDef, _vdev);
    consumer = new ConsumerPeer(this, _vdev);
}

public VarHelper(VarDef _varDef, EibVirtualDevice _vdev, ProducerHelper.OnPollMethod _method) {
    producer = new ProducerPeer(this, _varDef, _vdev, _method);
    consumer = new ConsumerPeer(this, _vdev);
}

public VarHelper(VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData) {
    producer = new ProducerPeer(this, _varDef, _vdev, _dropEqualData);
    consumer = new ConsumerPeer(this, _vdev);
}

public VarHelper(VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, 
	ProducerHelper.OnPollMethod _method)
{
    producer = new ProducerPeer(this, _varDef, _vdev, _dropEqualData, _method);
    consumer = new ConsumerPeer(this, _vdev);
}

public VarHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue) {
    producer = new ProducerPeer(this, _varDef, _vdev, _initValue);
    consumer = new ConsumerPeer(this, _vdev);
}

public VarHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, 
    ProducerHelper.OnPollMethod _method)
{
    producer = new ProducerPeer(this, _varDef, _vdev, _initValue, _method);
    consumer = new ConsumerPeer(this, _vdev);
}

public VarHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData)
{
    producer = new ProducerPeer(this, _varDef, _vdev, _initValue, _dropEqualData);
    consumer = new ConsumerPeer(this, _vdev);
}

public VarHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData, 
    long _sendDelay)
{
    producer = new ProducerPeer(this, _varDef, _vdev, _initValue, _dropEqualData, _sendDelay);
    consumer = new ConsumerPeer(this, _vdev);
}

public VarHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData, 
    ProducerHelper.OnPollMethod _method)
{
    producer = new ProducerPeer(this, _varDef, _vdev, _initValue, _dropEqualData, _method);
    consumer = new ConsumerPeer(this, _vdev);
}

public EibVirtualDevice getVirtualDevice() { return producer.getVirtualDevice(); }
public VarDef getOutDef() { return producer.getOutDef(); }

/**
 * Refuses only itself: a null consumer gives NULL, the owner or its own consumer peer gives
 * LOOPBACK_DETECTED, and any other consumer gives OK, so a VarHelper cannot feed its own input.
 */
public VarComp canAttach(EibVirtualConsumer consumer) {
    if (consumer == null) return VarComp.NULL;
    if (consumer != this && consumer != this.consumer) return VarComp.OK;
    return VarComp.LOOPBACK_DETECTED;
}

/**
 * Polling is a consumer operation, so it goes to the consumer peer, while the current value comes
 * from the producer peer.
 */
public boolean pollData() { return consumer.pollData(); }
public Object getData() { return producer.getData(); }

/**
 * Consumer registration and removal live entirely in the producer peer.
 */
public void addConsumer(EibVirtualConsumer consumer) { producer.addConsumer(consumer); }
public void addConsumer(EibVirtualConsumer consumer, EibVirtualConverter converter) { 
    producer.addConsumer(consumer, converter); 
}
public void removeConsumer(EibVirtualConsumer consumer) { producer.removeConsumer(consumer); }
public boolean isConsumer(EibVirtualConsumer consumer) { 
    return producer.isConsumer(consumer);
}
public void clearConsumers() { producer.clearConsumers(); }

/**
 * Subclasses publish accepted values through these; they write to the producer peer directly and
 * skip onData, so no conversion or clamping is applied.
 */
protected void set(long hint, Object data) { producer.set(hint, data); }
protected void set(Object data) { producer.set(data); }
protected Object get() { return producer.getData(); }

/**
 * Replaces the definition seen by getOutDef and by the expression's value class, returning the
 * producer peer's result.
 */
protected VarDef setOutDef(VarDef newOutDef) { return producer.setOutDef(newOutDef); }

/**
 * Accepts any type by default; subclasses convert in onData instead.
 */
public VarDef getInDef() { return VarDef.ANY; }

/**
 * Same rule as for consumers: only null, the owner or its own producer peer is refused.
 */
public VarComp canAttach(EibVirtualProducer producer) {
    if (producer == null) return VarComp.NULL;
    if (producer != this && producer != this.producer) return VarComp.OK;
    return VarComp.LOOPBACK_DETECTED;
}

/**
 * External writes use hint -1 and take the same path as bus data, so a subclass's conversion and
 * range checks apply to them too.
 */
public void setData(Object data) { onData(-1, data); }

/**
 * Attachment, polling and converter settings for each producer are all held by the consumer peer.
 */
public void onAttach(EibVirtualProducer producer) { 
    consumer.onAttach(producer);
}
public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter) 
{
    consumer.onAttach(producer, converter);
}

public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter, 
    boolean enablePolling)
{
    consumer.onAttach(producer, converter, enablePolling);
}

public void onDetach(EibVirtualProducer producer) { 
    consumer.onDetach(producer); 
}

public void onChange(EibVirtualProducer producer, long hint) { 
    consumer.onChange(producer, hint); 
}

public void onData(EibVirtualProducer producer, long hint, Object data) { 
    consumer.onData(producer, hint, data); 
}

public boolean isProducer(EibVirtualProducer producer) { 
    return consumer.isProducer(producer);
}

public boolean setConverter(EibVirtualProducer producer, EibVirtualConverter converter) {
    return consumer.setConverter(producer, converter);
}

public boolean getPolling(EibVirtualProducer producer) {
    return consumer.getPolling(producer);
}

public boolean setPolling(EibVirtualProducer producer, boolean enablePolling) {
    return consumer.setPolling(producer, enablePolling);
}

public EibVirtualConverter getConverter(EibVirtualProducer producer) {
    return consumer.getConverter(producer);
}

public void clearProducers() { consumer.clearProducers(); }

public Iterator getAttachedProducersIterator() { 
    return consumer.getAttachedProducersIterator(); 
}

/**
 * Receives every incoming value, whether from an attached producer or from setData;
 * implementations decide whether and what to publish with set.
 */
protected abstract void onData(long hint, Object data);

/**
 * Control events reach the consumer peer first and then the producer peer.
 */
public void onCtrl(long hint, int event, Object data) { 
    consumer.onCtrl(hint, event, data);
    producer.onCtrl(hint, event, data);
}

public boolean onIdle() { 
    return false; 
}

/**
 * Null when the producer peer has no virtual device.
 */
public Project getProject() {
    EibVirtualDevice vdev = getVirtualDevice();
    return vdev != null ? vdev.getProject() : null;
}

/**
 * Built on first use by getAsExpr and left out of serialisation.
 */
private transient Expr expr = null;

/**
 * Synchronized so that concurrent first calls still share one instance.
 */
public synchronized Expr getAsExpr() {
    if (expr == null) expr = new VarExpr(); 
    return expr;
}

/**
 * The producer peer's own expression, separate from the VarExpr returned by getAsExpr.
 */
public Expr getProducerAsExpr() {
    return producer.getAsExpr();
}

/**
 * Exposes the variable to calc expressions as an assignable value: reads return getData and writes
 * go through setData.
 */
private class VarExpr extends Expr implements LValue {

public LValue evaluateLValue(CalcEnv env) {
    return this;
}

public Object evaluate(CalcEnv env) {
    return getData();
}

/**
 * Writing through setData rather than set means assignments pass through the subclass's onData;
 * for example, assigning 250 to an integer variable ranged 0 to 100 stores 100.
 */
public void set(CalcEnv env, Object value) {
    setData(value);
}

/**
 * Follows the current output definition, so it changes after setOutDef.
 */
public Class getValueClass() {
    return getOutDef().getNativeJavaType();
}

public Object get(CalcEnv env) {
    return getData();
}

/**
 * Arrays, Lists and Strings count as indexable; for example, the String abc has size 3, while null
 * and any other type are not arrays.
 */
public boolean isArray(CalcEnv env) {
    Object o = get(env);
    if (o == null) return false;
    if (o.getClass().isArray()) return true;
    if (o instanceof List) return true;
    if (o instanceof String) return true;
    return false;
}

public int getArraySize(CalcEnv env) {
    Object o = get(env);
    if (o == null) return 0;
    if (o.getClass().isArray()) return Array.getLength(o);
    if (o instanceof List) return ((List)o).size();
    if (o instanceof String) return ((String)o).length();
    return 0;
}

/**
 * Wraps this expression and the index in an LValueArray for element access; a negative index
 * throws IndexOutOfBoundsException.
 */
public LValue getArrayLValue(CalcEnv env, int index) {
    if (index >= 0 && index <= getArraySize(env)) return new LValueArray(this, index);
    throw new IndexOutOfBoundsException("index="+index);
}

}

}

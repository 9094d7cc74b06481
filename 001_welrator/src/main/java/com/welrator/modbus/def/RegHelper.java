/*
 * Supplies the state shared by all registers: address, size, access mode, the last received value
 * and a list of observers. Subclasses decode reads and call callOnReceived, and call callOnSend
 * after a confirmed write. Polling, and lookups of the block type, write style and device
 * definition, all go through the parent Regs block or the tree root.
 */
package com.welrator.modbus.def;

import java.util.LinkedList;

public abstract class RegHelper extends Nodes implements Reg {

    /**
     * Address and size stay -1 until set; Regs.link skips registers with a negative address or a
     * non-positive size when it computes the block span.
     */
    protected int addr = -1;
    protected int size = -1;

    /**
     * The default is ReadOnly, so the subclasses' sendValue rejects writes until the mode is
     * changed.
     */
    protected Mode mode = Mode.ReadOnly;

    protected transient Object value = null;
    transient private LinkedList<RegObserver> observers = new LinkedList<>();

    public RegHelper() {
        super();
    }

    public RegHelper(String id) {
        super(id);
    }

    @Override
    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    @Override
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public void pool(ModbusOpAsyncResult async) {
        // The parent block reads as a whole, so a poll here refreshes every sibling register too.
        // Regs.poll throws, rather than calling async, when the block has no valid span.
        if ( mode == Mode.WriteOnly  ) {
            if ( async != null ) {
                async.onModbusOpError("Regs are Write-Only! Cannot be Readed!");
            }
            return;
        }
        if ( parent instanceof Regs ) {
            ((Regs)parent).poll(async);
        } else {
            if ( async != null ) {
                async.onModbusOpError("Parent Of Register is not Registers! Cannot Pool!");
            }
        }
    }

    @Override
    public Object getValue() {
        if ( mode == Mode.WriteOnly ) return null;
        return value;
    }

    protected Object readResolve() {
        // observers is transient, so it may be null after deserialization
        if ( observers == null ) {
            observers = new LinkedList<>();
        }
        return this;
    }

    @Override
    public void registerObserver(RegObserver observer) {
        // The list itself is the lock, and duplicates are ignored so each observer is notified
        // once per event.
        synchronized (observers) {
            if ( observers.contains(observer) ) return; // >>>
            observers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(RegObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    protected void callOnReceived(Object oldValue, Object newValue) {
        final RegObserver[] temp;
        // A snapshot is taken under the lock, so observers run without holding it and may register
        // or unregister during the callback.
        synchronized (observers) {
            if ( observers.isEmpty() ) return; // >>>
            temp = observers.toArray(new RegObserver[observers.size()]);
        }
        for(int i=0; i<temp.length; i++) {
            temp[i].onReceived(this, oldValue, newValue);
        }
    }

    protected void callOnSend(Object value) {
        final RegObserver[] temp;
        synchronized (observers) {
            if ( observers.isEmpty() ) return; // >>>
            temp = observers.toArray(new RegObserver[observers.size()]);
        }
        for(int i=0; i<temp.length; i++) {
            temp[i].onSend(this, value);
        }
    }

    /**
     * Returns null when the parent is not a Regs block, which makes the type checks in sendValue
     * fail.
     */
    protected Regs.Type getRegsType() {
        if ( parent instanceof Regs ) {
            return ((Regs)parent).type;
        }
        return null;
    }

    protected ModbusDef getModbusDev() {
        Node root = getRoot();
        if ( root instanceof ModbusDef ) {
            return (ModbusDef) root;
        }
        return null;
    }

    protected boolean getForceMultiWrite() {
        if ( parent instanceof Regs ) {
            return ((Regs)parent).forceMultiWrite;
        }
        return false;
    }

    @Override
    public String toString() {
        return "RegHelper{" +
                "id=" + id +
                ", addr=" + addr +
                ", size=" + size +
                ", mode=" + mode +
                ", value=" + value +
                '}';
    }
}

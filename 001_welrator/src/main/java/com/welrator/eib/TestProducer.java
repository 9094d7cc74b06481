/*
 * Minimal test producer that also serves as its own virtual device. It gives VarDef.ANY to
 * ProducerHelper and answers every device query with zero, null or a fixed name.
 */
package com.welrator.eib;

import com.welrator.eib.ctrl.ProducerHelper;

import java.util.Iterator;

public class TestProducer extends ProducerHelper implements EibVirtualDevice {

    public TestProducer() {
        super(VarDef.ANY, null);
        // Pointing vdev at this object makes the producer its own device, so no separate
        // EibVirtualDevice has to be built.
        vdev = this;
    }

    public int getIOGroupsCount() {
        return 0;
    }

    public Iterator getIOGroupsIterator() {
        return null;
    }

    public IOGroup getIOGroup(int index) {
        return null;
    }

    public String getDevTypeName() {
        return "TestProducer";
    }

    public String getDevTypeShortName() {
        return "TstProd";
    }

    public String getDevName() {
        return "TestProducer";
    }

    /**
     * Renaming is ignored, and getDevName keeps returning the fixed name.
     */
    public void setDevName(String newName) {
    }

    public Iterator getIODefsIterator() {
        return null;
    }

    public int getIODefsCount() {
        return 0;
    }

    public IODef getIODef(String name) {
        return null;
    }

    public IODef getIODef(int index) {
        return null;
    }

    public EibVirtualProducer getProducer(String name) {
        return null;
    }

    public EibVirtualConsumer getConsumer(String name) {
        return null;
    }

    public EibVirtualProducer getProducer(int index) {
        return null;
    }

    public EibVirtualConsumer getConsumer(int index) {
        return null;
    }

    /**
     * Returns no id, so any caller asking for this device's id gets null.
     */
    public ObjId getId() {
        return null;
    }
}

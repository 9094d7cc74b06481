/*
 * Test consumer that logs its callbacks: each one prints the consumer's name and the call, then
 * passes on to ConsumerHelper, so the helper's behaviour can be followed on the console.
 */
package com.welrator.eib;

import com.welrator.eib.ctrl.ConsumerHelper;

public class TestConsumer extends ConsumerHelper {
    private String name = "TestConsumer";

    public TestConsumer() {
        super(null);
    }

    /**
     * The name only serves as the prefix of the log lines.
     */
    public TestConsumer(String _name) {
        super(null);
        name = _name;
    }

    public VarDef getInDef() {
        return VarDef.ANY;
    }

    public void onAttach(EibVirtualProducer producer) {
        System.out.println(name+".onAttach()");
        super.onAttach(producer);
    }

    public void onDetach(EibVirtualProducer producer) {
        System.out.println(name+".onDetach()");
        super.onDetach(producer);
    }

    public void onChange(EibVirtualProducer producer, long hint) {
        System.out.println(name+".onChange()");
        super.onChange(producer, hint);
    }

    public void onData(EibVirtualProducer producer, long hint, Object data) {
        System.out.println(name+".onData( producer, "+data+" )");
        super.onData(producer, hint, data);
    }

    /**
     * Unlike the other overrides, this one only prints and does not call the superclass.
     */
    protected void onData(long hint, Object data) {
        System.out.println(name+".onData( "+data+" )");
    }

    /**
     * Polls through the helper first and returns its result unchanged; the print only reports it.
     */
    public boolean pollData() {
        boolean result = super.pollData();
        System.out.println(name+".pollData()="+result);
        return result;
    }

}

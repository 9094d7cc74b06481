/*
 * Runs its child operations one after another, starting each only after the previous one reports
 * done through its callback. A per-call Executor tracks the current child, and on each completion
 * it picks the next child that is a ModbusOp with open dependencies, skipping all others. The
 * first error stops the run and is passed to the caller. After the last child, the caller gets
 * that child's result.
 */
package com.welrator.modbus.def;

import java.util.Iterator;

public class ModbusOpSequence extends Nodes implements ModbusOp {

    protected String dependsOn = null;

    public ModbusOpSequence() {
    }

    public ModbusOpSequence(String id) {
        super(id);
    }

    public String getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(String id) {
        this.dependsOn = id;
    }

    @Override
    public boolean checkDependencies() {
        if (dependsOn == null) return true;
        RootNode root = getRoot();
        if (root != null) {
            Node n = root.getNode(dependsOn);
            if (n instanceof Param) {
                Boolean b = ((Param) n).getAsBoolean();
                if (b != null && b) {
                    return ((Param) n).checkDependencies();
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Holds one run's position, so separate runs of the same sequence do not share state, and
     * serves as the callback given to every child.
     */
    private static class Executor implements ModbusOpAsyncResult {
        Object arg;
        Nodes ops;
        Node cur;
        ModbusOpAsyncResult async;

        Executor(Object arg, Nodes ops, ModbusOpAsyncResult async) {
            this.arg = arg;
            this.ops = ops;
            this.cur = null;
            this.async = async;
        }

        /**
         * Starts the first eligible child; with none, the run completes at once with null.
         */
        public void start() {
            ModbusOp beg = null;
            Iterator<Node> iter = ops.iterator();
            while (iter.hasNext()) {
                Node n = iter.next();
                if (n instanceof ModbusOp) {
                    if (((ModbusOp) n).checkDependencies()) {
                        beg = (ModbusOp) n;
                        break;
                    }
                }
            }
            if (beg == null) {
                if (this.async != null) this.async.onModbusOpDone(null);
                return;
            }
            this.cur = beg;
            beg.execute(this.arg, this);
        }

        @Override
        public void onModbusOpDone(Object result) {
            Iterator<Node> iter = ops.iterator();
            while (iter.hasNext()) {
                Node n = iter.next();
                if (n == this.cur) {
                    break;
                }
            }
            ModbusOp next = null;
            while (iter.hasNext()) {
                Node n = iter.next();
                if (n instanceof ModbusOp) {
                    if (((ModbusOp) n).checkDependencies()) {
                        next = (ModbusOp) n;
                        break;
                    }
                }
            }
            if (next == null) {
                if (this.async != null) this.async.onModbusOpDone(result);
                return;
            }
            this.cur = next;
            next.execute(this.arg, this);
        }

        @Override
        public void onModbusOpError(String error) {
            if (this.async != null) this.async.onModbusOpError(error);
        }
    }

    @Override
    public void execute(Object arg, ModbusOpAsyncResult async) {
        if (!checkDependencies()) {
            if (async != null) async.onModbusOpDone(null);
            return;
        }
        Executor executor = new Executor(arg, this, async);
        executor.start();
    }
}

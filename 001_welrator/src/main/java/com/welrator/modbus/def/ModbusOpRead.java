/*
 * Polls the register or register group named by registers, handing the caller's callback to the
 * poll so that the poll reports the outcome.
 */
package com.welrator.modbus.def;

/**
 * Операция опроса регистра или группы регистров.
 */
public class ModbusOpRead extends ModbusOpHelper {

    protected String registers = null;

    public ModbusOpRead() {
    }

    public ModbusOpRead(String id) {
        super(id);
    }

    public String getRegisters() {
        return registers;
    }

    public void setRegisters(String registers) {
        this.registers = registers;
    }

    /**
     * Set by link(); a Regs group is polled with poll and a single Reg with pool.
     */
    protected transient Node nodeRegisters = null;

    @Override
    public void link() {
        this.nodeRegisters = null;
        super.link();
        RootNode root = getRoot();
        if (root != null) {
            this.nodeRegisters = root.getNode(this.registers);
        }
    }

    @Override
    public void execute(Object arg, ModbusOpAsyncResult async) {
        if (!checkDependencies()) {
            if (async != null) async.onModbusOpDone(null);
            return;
        }
        if (this.nodeRegisters instanceof Regs) {
            ((Regs) this.nodeRegisters).poll(async);
            return;
        }
        if (this.nodeRegisters instanceof Reg) {
            ((Reg) this.nodeRegisters).pool(async);
            return;
        }
        if (async != null) async.onModbusOpError(this.error);
    }
}

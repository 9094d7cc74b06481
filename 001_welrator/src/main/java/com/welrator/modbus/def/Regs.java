/*
 * Groups the registers of one Modbus table into a block that is read with a single request. link
 * computes the smallest address span covering all child registers. poll then reads that span
 * through the root device definition and hands the response to every child register, which
 * extracts its own part. The block type selects the read function and tells the children whether
 * they may be written.
 */
package com.welrator.modbus.def;

import com.welrator.modbus.TransactionComplete;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;

public class Regs extends Nodes {

    public enum Type {
        Undefined, Discretes, Coils, Inputs, Holdings
    }

    /**
     * getReadRequest rejects Undefined, so a block must be given a concrete type before polling.
     */
    protected Type type = Type.Undefined;

    /**
     * These are valid only after link; -1 and 0 mean there is no usable span, and poll and
     * getReadRequest throw in that state.
     */
    protected int addrStart = -1;
    protected int addrSize = 0;

    protected long pollInterval = 0;
    protected String pollIntervalId = null;

    /**
     * Child registers read this flag to send even one coil or register with the multiple-write
     * request.
     */
    protected boolean forceMultiWrite = false;

    public Regs() {
        super();
    }

    public Regs(String id, Type type) {
        super(id);
        this.type = type;
    }

    public Type getType() {
        return type != null ? type : Type.Undefined;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(long millis) {
        this.pollInterval = millis;
    }

    public String getPollIntervalId() {
        return pollIntervalId;
    }

    public void setPollIntervalId(String pollIntervalId) {
        this.pollIntervalId = pollIntervalId;
    }

    public boolean getForceMultiWrite() {
        return forceMultiWrite;
    }

    public void setForceMultiWrite(boolean forceMultiWrite) {
        this.forceMultiWrite = forceMultiWrite;
    }

    @Override
    public void link() {
        // The children are linked first, then the span is recomputed from scratch, so relinking
        // after edits never keeps an old start.
        super.link();
        this.addrStart = -1;
        int addrEnd = -1; // +1 of real end address!
        for(Node n : nodes) {
            if ( !(n instanceof Reg) ) continue;
            Reg r = (Reg)n;
            // Children with a negative address or a non-positive size do not count. Registers at
            // 10 with size 2 and at 15 with size 1 give start 10, end 16 and size 6, which
            // includes the unused addresses 12 to 14.
            if ( r.getAddr() >= 0 && r.getSize() > 0 ) {
                if ( addrStart < 0 ) {
                    addrStart = r.getAddr();
                } else if ( addrStart > r.getAddr() ) {
                    addrStart = r.getAddr();
                }
                if ( addrEnd < (r.getAddr() + r.getSize()) ) {
                    addrEnd = r.getAddr() + r.getSize();
                }
            }
        }
        // With no countable child the span is cleared and a link error is recorded on the root
        // instead of throwing.
        if ( addrStart >= 0 && addrEnd > 0 ) {
            this.addrSize = addrEnd - addrStart;
        } else {
            addrStart = -1;
            addrSize = 0;
            RootNode root = getRoot();
            if ( root != null ) {
                root.addLinkError("Invalid Registers Definition in Modbus XML Description file: "+this.toString());
            }
        }
    }

    protected ModbusDef getModbusDef() {
        Node root = getRoot();
        if ( root instanceof ModbusDef ) {
            return (ModbusDef) root;
        }
        return null;
    }

    protected ModbusRequest getReadRequest() {
        if ( addrStart < 0 || addrSize <= 0 ) {
            throw new RuntimeException("BUG! Regs are not properly initialized!");
        }
        // Each type maps to the matching Modbus read: discrete inputs, coils, input registers or
        // holding registers.
        switch (type) {
            case Discretes: return new ReadInputDiscretesRequest(addrStart, addrSize);
            case Coils: return new ReadCoilsRequest(addrStart, addrSize);
            case Inputs: return new ReadInputRegistersRequest(addrStart, addrSize);
            case Holdings: return new ReadMultipleRegistersRequest(addrStart, addrSize);

            default:
                throw new RuntimeException("BUG! Type is not set!");
        }
    }

    protected void processReadResponse(ModbusRequest req, ModbusResponse resp) {
        // Every child Reg receives the whole response; children that are not registers are
        // skipped.
        for(Node n : nodes) {
            if ( !(n instanceof Reg) ) continue;
            Reg r = (Reg)n;
            r.processReadResponse(req, resp);
        }
    }

    public void poll(final ModbusOpAsyncResult async) {
        // These checks throw straight to the caller rather than reaching async.
        if ( addrStart < 0 || addrSize <= 0 || type == null ) {
            throw new RuntimeException("BUG! Regs are not properly initialized!");
        }

        ModbusDef md = getModbusDef();
        if ( md == null ) throw new IllegalStateException("ModbusDef is null!");

        md.send(getReadRequest(), new TransactionComplete() {
            @Override
            public void onTransactionDone(ModbusRequest req, ModbusResponse resp) {
                processReadResponse(req, resp);

                // Passes this Regs, not the anonymous callback.
                if ( async != null ) async.onModbusOpDone(Regs.this);
            }

            @Override
            public void onTransactionError(ModbusRequest req, ExceptionResponse resp) {
                if ( async != null ) {
                    async.onModbusOpError(ModbusDef.toString((ModbusMessage) resp) + " for " + ModbusDef.toString(req));
                }
            }

            @Override
            public void onTransactionException(ModbusRequest req, Exception e) {
                // Both error paths pass a text message; the exception path uses only the
                // exception's toString.
                if ( async != null ) async.onModbusOpError(e.toString());
            }
        });
    }
}

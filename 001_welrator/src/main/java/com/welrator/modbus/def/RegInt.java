/*
 * Maps one or more 16-bit registers to a typed value whose encoding is named by the type string,
 * uint16 by default. Read responses for the parent block are decoded at this register's offset and
 * published to observers. A write is encoded to registers and sent as a single-register or
 * multiple-register request through the root device definition. Observers then get the value
 * decoded back from what was sent.
 */
package com.welrator.modbus.def;

import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.modbus.TransactionComplete;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;

public class RegInt extends RegHelper {

    /**
     * Passed unchanged to ModbusUtils for both decoding and encoding, so reads and writes use the
     * same layout.
     */
    protected String type = "uint16";

    public RegInt() {
        super();
        setSize(1);
    }

    public RegInt(String id) {
        super(id);
        setSize(1);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Goes through getValue, so a write-only register is converted from null rather than from its
     * cached value.
     */
    public Integer getIntValue() {
        return NativeTypeConverter.makeInteger(getValue());
    }

    @Override
    public void processReadResponse(ModbusRequest req, ModbusResponse resp) {

        Object newValue = null;

        // Only input and holding read responses are decoded; any other response type leaves
        // newValue null and changes nothing.
        if ( resp instanceof ReadInputRegistersResponse ) {

            int addrStart = ((ReadInputRegistersRequest)req).getReference();
            ReadInputRegistersResponse r = (ReadInputRegistersResponse) resp;

            try {
                // The offset is this register's address minus the request's start address: for
                // addr 105 in a block read from 100, decoding starts at register 5.
                newValue = ModbusUtils.toValue(
                        type,
                        r.getRegisters(),
                        (addr - addrStart)
                        );

            } catch (Throwable t) {
                // A decoding failure is only printed; newValue stays null and the cached value is
                // kept.
                t.printStackTrace();
            }

        } else if ( resp instanceof ReadMultipleRegistersResponse ) {

            int addrStart = ((ReadMultipleRegistersRequest)req).getReference();
            ReadMultipleRegistersResponse r = (ReadMultipleRegistersResponse) resp;

            // The holding response's registers are cast to InputRegister[] so that both branches
            // can share one decode call.
            try {
                newValue = ModbusUtils.toValue(
                        type,
                        (InputRegister[]) r.getRegisters(),
                        (addr - addrStart)
                        );

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // nothing decoded for this register
        if ( newValue == null ) return;

        // Observers are notified on every decoded read, even when the new value equals the old
        // one.
        Object oldValue = value;
        value = newValue;
        callOnReceived(oldValue, newValue);
    }

    @Override
    public void sendValue(final Object val, final SendResult async) {
        try {
            if ( val == null ) throw new IllegalArgumentException("value is null");
            if ( mode == Mode.ReadOnly ) throw new IllegalAccessException("register is read-only");
            // Only holding registers accept writes; input registers and a parent that is not a
            // Regs block are rejected through async.
            if ( getRegsType() != Regs.Type.Holdings ) throw new IllegalAccessException("register is not 'holding' register!");

            final Object sval;
            // If encoding throws, the failure reaches async before any request is built or sent.
            final Register[] regs = ModbusUtils.toRegisters(val, type);
            sval = ModbusUtils.toValue(type, (InputRegister[]) regs, 0); // get remapped value to signal change ...
            Object o;

            // A one-register encoding uses the single-register write unless the parent block
            // forces multi-register writes; wider types use the multiple form.
            if ( regs.length == 1 && ! getForceMultiWrite() ) {
                o = new WriteSingleRegisterRequest(addr, regs[0]);
            } else {
                o = new WriteMultipleRegistersRequest(addr, regs);
            }

            ModbusDef md = getModbusDev();
            if ( md == null ) throw new IllegalStateException("ModbusDev is null!");

            // A write leaves the cached value unchanged until the next read updates it, while
            // observers get sval once the device confirms.
            md.send((ModbusRequest)o, new TransactionComplete() {
                @Override
                public void onTransactionDone(ModbusRequest req, ModbusResponse resp) {
                    if ( async != null ) {
                        async.onSendSuccess();
                    }
                    callOnSend(sval);
                }
                @Override
                public void onTransactionError(ModbusRequest req, ExceptionResponse resp) {
                    if ( async != null ) {
                        async.onSendFailure(new Exception(ModbusDef.toString((ModbusMessage) resp) + " for " + ModbusDef.toString(req)));
                    }
                }

                @Override
                public void onTransactionException(ModbusRequest req, Exception e) {
                    if ( async != null ) {
                        async.onSendFailure(e);
                    }
                }
            });

        } catch ( Throwable t ) {
            if ( async != null ) async.onSendFailure(t);
        }
    }

    @Override
    public String toString() {
        return "RegInt{" +
                "id=" + id +
                ", addr=" + addr +
                ", size=" + size +
                ", mode=" + mode +
                ", name=" + name +
                ", desc=" + desc +
                ", type=" + type +
                ", value=" + value +
                '}';
    }
}

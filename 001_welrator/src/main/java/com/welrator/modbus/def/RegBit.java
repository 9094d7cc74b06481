/*
 * Maps one or more consecutive coils or discrete inputs to a value: a Boolean when the size is
 * one, otherwise an int packed from the bits. A read arrives as a response covering the whole
 * parent block, and each register picks out its own bits and notifies observers. A write builds a
 * single-coil or multiple-coil request, sends it through the root device definition and reports
 * back through the SendResult callback. Both directions put the lowest address in the highest bit.
 */
package com.welrator.modbus.def;

import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.modbus.TransactionComplete;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.WriteCoilRequest;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;

public class RegBit extends RegHelper {

    public RegBit() {
        super();
        setSize(1);
    }

    public RegBit(String id) {
        super(id);
        setSize(1);
    }

    @Override
    public void processReadResponse(ModbusRequest req, ModbusResponse resp) {
        int val = 0;
        boolean valid = false;

        if ( resp instanceof ReadInputDiscretesResponse ) {

            int addrStart = ((ReadInputDiscretesRequest)req).getReference();
            ReadInputDiscretesResponse r = (ReadInputDiscretesResponse) resp;

            // Each bit's offset is this register's address minus the request's start address. For
            // addr 10, start 8, size 3 and coils 10=1, 11=0, 12=1, val becomes binary 101, that is
            // 5.
            for (int i = 0; i < size; i++) {
                val <<= 1; // shift
                // Bits past the returned count still shift val and leave a zero there; valid turns
                // true as soon as any bit falls inside the response.
                if ( (addr - addrStart + i) < r.getBitCount() ){ 
                    if ( r.getDiscreteStatus(addr - addrStart + i) ) {
                        val |= 1;
                    }
                    valid = true;
                }
            }

        } else if ( resp instanceof ReadCoilsResponse ) {

            int addrStart = ((ReadCoilsRequest)req).getReference();
            ReadCoilsResponse r = (ReadCoilsResponse) resp;

            for (int i = 0; i < size; i++) {
                val <<= 1; // shift
                if ( (addr - addrStart + i) < r.getBitCount() ) {
                    if ( r.getCoilStatus(addr - addrStart + i) ) {
                        val |= 1;
                    }
                    valid = true;
                }
            }
        }

        // nothing of this register was in the response
        if ( !valid ) return;

        // A single coil yields a Boolean and a wider register an Integer; observers get the
        // previous value, which is null before the first read.
        Object newValue = (size == 1) ? (val != 0 ? Boolean.TRUE : Boolean.FALSE) : val;

        Object oldValue = value;
        value = newValue;
        callOnReceived(oldValue, newValue);
    }

    @Override
    public void sendValue(final Object val, final SendResult async) {
        try {
            // Each precondition failure is thrown and caught below, so it reaches the caller only
            // through async and is dropped when async is null.
            if ( val == null ) throw new IllegalArgumentException("value is null");
            if ( mode == Mode.ReadOnly ) throw new IllegalAccessException("register is read-only");
            // Only coils can be written; a parent that is not a Regs block gives a null type and
            // also fails here.
            if ( getRegsType() != Regs.Type.Coils ) throw new IllegalAccessException("register is not coil");

            Object o;
            final Object sval;

            if ( size == 1 ) { // SINGLE COIL

                Boolean b = NativeTypeConverter.makeBoolean(val);
                if ( b == null ) throw new ClassCastException("unable to convert "+val+" to boolean!");

                sval = b; // b is boolean

                // When the parent block sets forceMultiWrite, even a single coil is sent as a
                // multiple-coils request of length one.
                if ( getForceMultiWrite() ) {
                    o = new WriteMultipleCoilsRequest(addr, 1);
                    ((WriteMultipleCoilsRequest)o).setCoilStatus(0, b);
                } else {
                    o = new WriteCoilRequest(addr, b);
                }

            } else { // MULTIPLE COILS

                Integer i = NativeTypeConverter.makeInteger(val);
                if ( i == null ) throw new ClassCastException("unable to convert "+val+" to integer!");

                o = new WriteMultipleCoilsRequest(addr, size);

                // The lowest bit of the integer goes to the highest coil address, the order used
                // when reading.
                int mask = 1;
                // For value 5 and size 3: mask 1 sets index 2 true, mask 2 sets index 1 false, and
                // mask 4 sets index 0 true.
                for(int b=0; b<size; b++) {
                    if ( (i & mask) > 0 ) {
                        ((WriteMultipleCoilsRequest)o).setCoilStatus(size - 1 - b, true);
                    } else {
                        ((WriteMultipleCoilsRequest)o).setCoilStatus(size - 1 - b, false);
                    }
                    mask <<= 1;
                }

                // Bits above size are dropped from the value reported to observers: 13 with size 3
                // is reported as 5.
                sval = i & (mask - 1);
            }

            ModbusDef md = getModbusDev();
            if ( md == null ) throw new IllegalStateException("ModbusDev is null!");

            // Observers hear of the sent value only after the device confirms it. Errors reach
            // async alone, and the cached value is left as the last read set it.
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
        return "RegBit{" +
                "id=" + id +
                ", addr=" + addr +
                ", size=" + size +
                ", mode=" + mode +
                ", name=" + name +
                ", desc=" + desc +
                ", value=" + value +
                '}';
    }
}

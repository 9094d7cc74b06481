/*
 * Root of a Modbus device definition tree: it holds a unit id and child nodes and sends requests
 * through the channel set on it. registerPollers turns each child Regs that has a usable interval
 * into a poller, and successful responses go back to that Regs. The channel and the compile and
 * calculation environments are transient and must be set from outside, both after construction and
 * after deserialization. The static toString renders any request or response as one line of text
 * for logs. The init expression is compiled on first use and cached, and a failure is remembered
 * so compilation is not retried.
 */
package com.welrator.modbus.def;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.modbus.ModbusChannel;
import com.welrator.modbus.TransactionComplete;
import com.welrator.tp.comp.Logger;

import java.io.IOException;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteCoilRequest;
import net.wimpi.modbus.msg.WriteCoilResponse;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;
import net.wimpi.modbus.msg.WriteMultipleCoilsResponse;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterResponse;

public class ModbusDef extends RootNode {
    private static final Logger log = Logger.getLogger(ModbusDef.class);

    /**
     * Unit id written onto each request by send and registerPollers; it stays -1 until setUnitId
     * is called and is sent unchanged.
     */
    protected int unitId = -1;
    protected String initExpr = null;

    /**
     * Volatile so that send and registerPollers, which copy it into a local first, see the latest
     * channel; transient, so it is null after deserialization until set again.
     */
    protected transient volatile ModbusChannel channel = null;
    protected transient CompEnv compEnv = null;
    protected transient CalcEnv calcEnv = null;

    /**
     * When the channel is replaced by a different one, or by null, unregisterPollers is first
     * called on the old one; passing the same channel again leaves its pollers in place.
     */
    public void setModbusChannel(ModbusChannel channel) {
        if ((this.channel != null) && (this.channel != channel)) {
            this.channel.unregisterPollers();
        }
        this.channel = channel;
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    /**
     * Each call returns a new CompEnv built from the one given to setCompEnvFactory, which is null
     * until that setter runs.
     */
    public CompEnv newCompEnv() {
        return new CompEnv(compEnv);
    }

    public void setCompEnvFactory(CompEnv compEnv) {
        this.compEnv = compEnv;
    }

    /**
     * Each call returns a new CalcEnv built from the factory env, which is null until
     * setCalcEnvFactory runs.
     */
    public CalcEnv newCalcEnv() {
        return new CalcEnv(calcEnv);
    }

    public void setCalcEnvFactory(CalcEnv calcEnv) {
        this.calcEnv = calcEnv;
    }

    /**
     * Stamps the unit id on the request and hands it to the channel. Failures, including a missing
     * channel, go to onTransactionException instead of being thrown; with a null callback, a
     * missing channel is silently ignored and other failures are only printed.
     */
    protected void send(ModbusRequest req, TransactionComplete async) {
        req.setUnitID(unitId);
        // The volatile field is read once, so the null check and the send use the same channel
        // even if setModbusChannel runs at the same time.
        ModbusChannel c = channel;
        if (c == null) {
            if (async != null)
                async.onTransactionException(req, new IOException("BUG: ModbusDef.send(...) channel not set!"));
            return;
        }
        try {
            // A disconnected channel is connected on demand before each send, and a failed connect
            // is reported the same way as a failed send.
            if (!c.isConnected())
                c.connect();

            c.send(req, async);
        } catch (Exception e) {
            if (async != null)
                async.onTransactionException(req, e);

            e.printStackTrace();
        }
    }

    /**
     * Returns the first ConfigParams child in node order, or null when there is none.
     */
    public ConfigParams getConfigParams() {
        for (Node n : nodes)
            if (n instanceof ConfigParams)
                return (ConfigParams)n;
        return null;
    }

    /**
     * Names match case-insensitively and the first ModbusOp wins, so "readtemp" finds a node named
     * "ReadTemp". name must be non-null whenever a ModbusOp child exists, because equalsIgnoreCase
     * is called on it.
     */
    public ModbusOp getModbusOpByName(String name) {
        for (Node n : nodes)
            if (n instanceof ModbusOp)
                if (name.equalsIgnoreCase(n.getName()))
                    return (ModbusOp)n;

        return null;
    }

    /**
     * Deserialization hook: after the parent's resolution, link() runs on the restored tree. The
     * transient channel and environments stay null until the caller sets them again.
     */
    @Override
    protected Object readResolve() {
        super.readResolve();
        link();
        return this;
    }

    /**
     * Builds a multi-line text of this definition followed by each child's own dump indented two
     * more spaces; a null prefix counts as empty.
     */
    @Override
    public String dump(String prefix) {
        if (prefix == null)
            prefix = "";
        StringBuilder sb = new StringBuilder(prefix);
        sb.append("ModbusDef{ unitId=").append(unitId);
        sb.append(", name=").append(name).append(", desc=").append(desc);
        // The init expression is printed on its own lines and then followed by the prefix, so the
        // next field lines up with the indentation.
        if ((initExpr != null) && (!initExpr.isEmpty())) {
            sb.append(", initExpr=\n");
            sb.append(initExpr).append("\n").append(prefix);
        }
        sb.append(", nodes=[");

        // With no nodes the text ends as "nodes=[]}" on the same line; otherwise each child gets
        // its own line and the closing bracket is indented by the prefix.
        boolean first = true;

        for (Node n : nodes) {
            if (first) {
                sb.append("\n"); // avoid for empty node list
                first = false;
            }
            sb.append(n.dump(prefix + "  "));
            sb.append("\n");
        }
        if (!first)
            sb.append(prefix);
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Indexed directly by function code from 0x00 to 0x18; a null entry marks a code with no name
     * here, which getModbusFunctionCodeName turns into a generic label.
     */
    private final static String[] ModbusFunctionCodeNames = {
            null, // 0x0
            "ReadCoils", // 0x1
            "ReadDiscreteInputs", // 0x2
            "ReadHoldingRegisters", // 0x3
            "ReadInputRegister", // 0x4
            "WriteSingleCoil", // 0x5,
            "WriteSingleRegister", // 0x6,
            "ReadExceptionStatus", // 0x7,
            "Diagnostic", // 0x8
            null, // 0x9
            null, // 0xa
            "GetComEventCounter", // 0xb,
            "GetComEventLog", // 0xc
            null, // 0xd,
            null, // 0xe,
            "WriteMultipleCoils", // 0xf
            "WriteMultipleRegisters", // 0x10,
            "ReportServerID", // 0x11,
            null, // 0x12,
            null, // 0x13,
            "ReadFileRecord", // 0x14,
            "WriteFileRecord", // 0x15,
            "MaskWriteRegister", // 0x16,
            "ReadWriteMultipleRegisters", // 0x17
            "ReadFiFoQueue"}; // 0x18

    // Code should be 1 to 0x7f, or 0x81 to 0xff
    private static String getModbusFunctionCodeName(int code) {
        String res = null; // unknown function code
        // Codes 0 to 0x18 index the table directly. Exception codes, which add 0x80, are mapped
        // back, so 0x83 gives index 3, "ReadHoldingRegisters". A code of exactly 0x80 falls into
        // neither range.
        if ((code >= 0) && (code < ModbusFunctionCodeNames.length))
            res = ModbusFunctionCodeNames[code];
        else if ((code > 0x80) && (code < 0x80 + ModbusFunctionCodeNames.length))
            res = ModbusFunctionCodeNames[code - 0x80];

        // A code with no name gets a label: zero or a negative code gives "Invalid_n" plus its
        // magnitude (-2 gives "Invalid_n2"), and any other code gives "Command_" plus the decimal
        // code (9 gives "Command_9", 0x80 gives "Command_128").
        if (res == null) {
            if (code <= 0)
                res = "Invalid_n" + (-code);
            else
                res = "Command_" + code;
        }
        return res;
    }

    /**
     * Renders a message as its name, a Req or Resp suffix, the common header fields, and then in
     * brackets the fields of its concrete jamod type; an unlisted type gets only the header. A
     * null message gives the text "null".
     */
    public static String toString(ModbusMessage msg) {
        if (msg == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        String name = getModbusFunctionCodeName(msg.getFunctionCode());

        sb.append(name); // Use function code name if available.
        // ExceptionResponse is a ModbusResponse in jamod, so it also gets the Resp suffix.
        if (msg instanceof ModbusRequest)
            sb.append("Req");
        else if (msg instanceof ModbusResponse)
            sb.append("Resp");

        sb.append("[ cmd=").append(msg.getFunctionCode()).append(' ');
        sb.append("unitId=").append(msg.getUnitID()).append(' ');
        sb.append("transId=").append(msg.getTransactionID()).append(' ');

        if (msg instanceof ReadCoilsRequest) { // 0x1
            ReadCoilsRequest m = (ReadCoilsRequest)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("bitCount=").append(m.getBitCount()).append(' ');
        } else if (msg instanceof ReadInputDiscretesRequest) { // 0x2
            ReadInputDiscretesRequest m = (ReadInputDiscretesRequest)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("bitCount=").append(m.getBitCount()).append(' ');
        } else if (msg instanceof ReadInputRegistersRequest) { // 0x4
            ReadInputRegistersRequest m = (ReadInputRegistersRequest)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("regCount=").append(m.getWordCount()).append(' ');
        } else if (msg instanceof ReadMultipleRegistersRequest) { // 0x3
            ReadMultipleRegistersRequest m = (ReadMultipleRegistersRequest)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("regCount=").append(m.getWordCount()).append(' ');
        } else if (msg instanceof WriteCoilRequest) { // 0x5
            WriteCoilRequest m = (WriteCoilRequest)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("coil=").append(m.getCoil()).append(' ');
        } else if (msg instanceof WriteMultipleCoilsRequest) { // 0xf
            WriteMultipleCoilsRequest m = (WriteMultipleCoilsRequest)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("bitCount=").append(m.getBitCount()).append(' ');
            // Bit labels add the start address, so a write of 3 coils at reference 10 prints
            // b[10], b[11] and b[12].
            for (int i = 0; i < m.getBitCount(); ++i)
                sb.append("b[").append(i + m.getReference()).append("]=").append(m.getCoilStatus(i) ? '1' : '0').append(' ');
        } else if (msg instanceof WriteMultipleRegistersRequest) { // 0x10
            WriteMultipleRegistersRequest m = (WriteMultipleRegistersRequest)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("regCount=").append(m.getWordCount()).append(' ');
            for (int i = 0; i < m.getWordCount(); ++i)
                sb.append("r[").append(i + m.getReference()).append("]=").append(m.getRegisterValue(i)).append(' ');
        } else if (msg instanceof WriteSingleRegisterRequest) { // 0x6
            WriteSingleRegisterRequest m = (WriteSingleRegisterRequest)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            // A write request without a register prints reg=0 instead of failing.
            sb.append("reg=").append(m.getRegister() != null ? m.getRegister().getValue() : 0).append(' ');
        } else if (msg instanceof ReadCoilsResponse) { // 0x1
            // Read responses carry no start address, so their bits and registers are numbered from
            // 0 within the response.
            ReadCoilsResponse m = (ReadCoilsResponse)msg;
            sb.append("bitCount=").append(m.getBitCount()).append(' ');
            for (int i = 0; i < m.getBitCount(); ++i)
                sb.append("b[").append(i).append("]=").append(m.getCoilStatus(i) ? '1' : '0').append(' ');
        } else if (msg instanceof ReadInputDiscretesResponse) { // 0x2
            ReadInputDiscretesResponse m = (ReadInputDiscretesResponse)msg;
            sb.append("bitCount=").append(m.getBitCount()).append(' ');
            for (int i = 0; i < m.getBitCount(); ++i)
                sb.append("b[").append(i).append("]=").append(m.getDiscreteStatus(i) ? '1' : '0').append(' ');
        } else if (msg instanceof ReadInputRegistersResponse) { // 0x4
            ReadInputRegistersResponse m = (ReadInputRegistersResponse)msg;
            sb.append("regCount=").append(m.getWordCount()).append(' ');
            for (int i = 0; i < m.getWordCount(); ++i)
                sb.append("r[").append(i).append("]=").append(m.getRegister(i) != null ? m.getRegister(i).getValue() : 0).append(' ');
        } else if (msg instanceof ReadMultipleRegistersResponse) { // 0x3
            ReadMultipleRegistersResponse m = (ReadMultipleRegistersResponse)msg;
            sb.append("regCount=").append(m.getWordCount()).append(' ');
            for (int i = 0; i < m.getWordCount(); ++i)
                sb.append("r[").append(i).append("]=").append(m.getRegister(i) != null ? m.getRegister(i).getValue() : 0).append(' ');
        } else if (msg instanceof WriteCoilResponse) { // 0x5
            WriteCoilResponse m = (WriteCoilResponse)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("coil=").append(m.getCoil()).append(' ');
        } else if (msg instanceof WriteMultipleCoilsResponse) { // 0xf
            WriteMultipleCoilsResponse m = (WriteMultipleCoilsResponse)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("bitCount=").append(m.getBitCount()).append(' ');
        } else if (msg instanceof WriteMultipleRegistersResponse) { // 0x10
            WriteMultipleRegistersResponse m = (WriteMultipleRegistersResponse)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("regCount=").append(m.getWordCount()).append(' ');
        } else if (msg instanceof WriteSingleRegisterResponse) { // 0x6
            WriteSingleRegisterResponse m = (WriteSingleRegisterResponse)msg;
            sb.append("addr=").append(m.getReference()).append(' ');
            sb.append("reg=").append(m.getRegisterValue()).append(' ');
        } else if (msg instanceof ExceptionResponse) {
            ExceptionResponse m = (ExceptionResponse)msg;
            sb.append("exception=").append(m.getExceptionCode()).append(' ');
        }
        sb.append(']');

        return sb.toString();
    }

    // *****************************************************************************
    // * Modbus
    // *****************************************************************************

    // Collect all Regs and register pollers at a channel
    public void registerPollers() {
        // Local copy of the volatile channel; without a channel nothing is registered.
        ModbusChannel c = channel;
        if (c == null)
            return;

        // Earlier pollers are cleared first, so a repeated call replaces the set instead of adding
        // a second poller for each Regs.
        c.unregisterPollers();

        for (Node n : nodes) {
            if (!(n instanceof Regs))
                continue;

            final Regs regs = (Regs)n;

            // A positive fixed interval wins. Otherwise the interval comes from the node that
            // getNode returns for the Regs' interval id. That node is used only if it is a Param
            // whose dependencies hold and whose value is a Number, truncated to long (2.9 becomes
            // 2). Every other case leaves -1.
            long pollInterval = -1;
            if (regs.getPollInterval() > 0)
                pollInterval = regs.getPollInterval();
            else if (regs.getPollIntervalId() != null) {
                // Reassigning n does not disturb the loop, because the for-each keeps its own
                // iterator.
                n = getNode(regs.getPollIntervalId());
                if ((n instanceof Param) && ((Param)n).checkDependencies()) { // get PollInterval from ModbusDef
                    final Object val = ((Param)n).getValue();
                    if (val instanceof Number)
                        pollInterval = ((Number)val).longValue();
                }
            }

            // An interval of zero, a negative interval or an unresolved interval means this Regs
            // is not polled.
            if (pollInterval > 0) {

                // This one request object is handed to registerPoller, so its unit id is set here
                // instead of by send.
                final ModbusRequest req = regs.getReadRequest();
                req.setUnitID(getUnitId());

                // Only successful responses reach the Regs; exception responses and thrown
                // failures end in empty handlers.
                c.registerPoller(req, new TransactionComplete() {
                    @Override
                    public void onTransactionDone(ModbusRequest req, ModbusResponse resp) {
                        regs.processReadResponse(req, resp);
                    }

                    @Override
                    public void onTransactionError(ModbusRequest req, ExceptionResponse resp) {
                    }

                    @Override
                    public void onTransactionException(ModbusRequest req, Exception ex) {
                    }
                }, pollInterval);
            }
        }
    }

    // *****************************************************************************
    // * Init Expression
    // *****************************************************************************

    void setInitExpr(String initExpr) {
        this.initExpr = initExpr;
    }

    public String getInitExpr() {
        return initExpr;
    }

    private transient CompiledExpr compInitExpression = null;
    private transient boolean compInitExpressionError = false;

    /**
     * Compiles initExpr on the first call and returns the cached result after that. A null
     * expression or a compile error sets the error flag, and from then on every call returns null
     * without compiling. The cache and the flag are transient, so both start empty again after
     * deserialization.
     */
    public CompiledExpr compileInitExpr() {
        if (compInitExpression == null) {
            if (compInitExpressionError)
                return null; // already tried to compile, but caught errors

            if (initExpr == null) {
                compInitExpressionError = true;
                return null; // compilation not useful
            }

            // Each compile gets its own environment from newCompEnv, built from the factory env.
            CompEnv env = newCompEnv();
            try {
                compInitExpression = Calc.compile(env, initExpr);
            } catch (CompileException ce) {
                log.error(getName() + ".initExpr: " + ce.describeError(), ce);

                // The cache is cleared and the flag set, so callers get null now and on every
                // later call.
                compInitExpression = null;
                compInitExpressionError = true; // don't compile again
                return null;
            }
            if (log.isDebugEnabled())
                log.debug("Compiled Send Expr=" + compInitExpression);
        }
        return compInitExpression;
    }
}

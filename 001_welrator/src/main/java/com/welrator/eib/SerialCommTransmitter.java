/*
 * Turns an outgoing value into a serial packet. The value is bound as "arg" to a user-written
 * expression, the expression is evaluated, the result is converted to bytes, and the bytes go to
 * getSerialComm().sendDelayed with optional pauses before and after sending. The compiled
 * expression is cached per instance and dropped whenever the expression text changes. The static
 * convertToBytes turns booleans, numbers, chars, strings, arrays and lists into a byte array in a
 * chosen byte order and char mode, calling itself for floats, char arrays and list elements.
 */
package com.welrator.eib;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.FunctionFactory;
import com.welrator.calc.StackFrame;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * convertData is the working path: it compiles or reuses the expression, evaluates it with the
 * incoming data, converts the result and sends it. It returns the original data object only if
 * sendDelayed reports success, and null in every other case.
 */
public class SerialCommTransmitter extends SerialCommIO
{

    /**
     * Expression text evaluated for each outgoing value; while it is null, compileExpr and
     * isDataValid always fail.
     */
    protected String packetExpression = null;
    /**
     * A null value is replaced lazily by VarDef.ANY in getType, so callers never receive null from
     * it.
     */
    protected VarDef varType = null;
    /**
     * Both delays are passed unchanged to sendDelayed; the setters clamp negative values to 0, so
     * neither delay is ever negative.
     */
    protected int timeoutBeforeSend = 0;
    protected int timeoutAfterSend = 0;

    public SerialCommTransmitter(String id, String dscr)
    {
        super(id,dscr);
        postInit();
    }

    /**
     * Copies settings through the setters rather than assigning fields directly, so delays are
     * clamped, the expression cache is reset and a null type becomes ANY. postInit runs last,
     * after every field is set.
     */
    public SerialCommTransmitter(SerialCommExpTransmitter t)
    {
        super(t.name,t.descr);
        setRtLogLevel(t.rtLogLevel);
        setRtLogFormatter(t.rtLogFormatter);
        setPacketExpression(t.packetExpression);
        setType(t.varType);
        setTimeoutBeforeSend(t.timeoutBeforeSend);
        setTimeoutAfterSend(t.timeoutAfterSend);
        postInit();
    }

    public String getDisplayName() { return "Out[ '"+getName()+"' ]"; }

    protected SerialCommExpTransmitter getExpTransmitter()
    {
        return new SerialCommExpTransmitter(this);
    }

    public String getPacketExpression() { return packetExpression; }
    /**
     * Clearing both cache fields makes the next compileExpr call compile the new text, even if the
     * previous text had failed.
     */
    public void setPacketExpression(String v) { packetExpression = v; expression = null; expressionError = false; }
    public VarDef getType()
    {
        // The lazy default is set under the same lock that setType uses, so a concurrent setType
        // cannot be overwritten by ANY.
        synchronized(this)
        {
            if (this.varType == null)
                this.varType = VarDef.ANY;
        }
        return varType;
    }
    public void setType(VarDef type)
    {
        // A null type is stored as ANY, so a later getType never has to substitute it.
        if (type == null)
            type = VarDef.ANY;
        synchronized(this)
        {
            // An unchanged type returns early, so the variable is not touched again. The variable
            // update below runs outside the lock.
            if (type.equals(varType))
                return;
            this.varType = type;
        }
        Variable var = getVariable();
        if (var != null)
            var.setType(type);
    }

    protected void checkAndCreateVariable()
    {
        // After the superclass makes the variable available, its type is brought in line with this
        // transmitter's type. setType is called only when the two differ.
        super.checkAndCreateVariable();
        Variable var = getVariable();
        if (var != null)
        {
            if (getType().equals(var.getType()))
                return;
            var.setType(getType());
        }
    }

    public int getTimeoutBeforeSend() { return timeoutBeforeSend; }
    public void setTimeoutBeforeSend(int v)
    {
        // Negative delays become 0; for example, -5 is stored as 0.
        if (v<0) v=0;
        timeoutBeforeSend = v;
    }

    public int getTimeoutAfterSend() { return timeoutAfterSend; }
    public void setTimeoutAfterSend(int v)
    {
        if (v<0) v=0;
        timeoutAfterSend = v;
    }

    /**
     * Only checks that data is non-null and that the expression compiles; the expression is not
     * evaluated here, so convertData can still fail for data this accepts.
     */
    public boolean isDataValid(Object data)
    {
        if (data == null)
            return false;
        CompiledExpr e = compileExpr();
        if (e == null) return false;
        return true;
    }
    public Object convertData(Object data)
    {
        CompiledExpr e = compileExpr();
        if (e == null || data == null)
            return null;

        // The evaluation environment exposes the static namespace, the utility functions, the
        // project and this object's namespace. Compilation sees only the static namespace.
        CalcEnv env = new CalcEnv();
        env.setStaticNamespace(getStaticNamespace());
        env.addNamespace(FunctionFactory.getUtilsNs());
        env.addNamespace(getProject());
        env.addNamespace(getNamespace());
        StackFrame f = env.pushFrame();
        // The input is visible to the expression as "arg", declared with the runtime class of the
        // value.
        f.declareVar("arg", data.getClass(), data);
        
        Object res = null;
        try {
            res = e.eval(env);
        } catch (CalcException ce) {
            // An evaluation error is always logged. It also goes to the project's runtime log when
            // a project exists and the link's runtime log level is non-zero. Nothing is sent
            // afterwards.
            log.error(getDisplayName()+".sendExpr: "+ce.describeError(), ce);
            if (getProject() != null && getSerialComm().getRtLogLevel() != 0)
                getProject().rtLog(getSerialComm().getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName()+".sendExpr"), null, ce.describeError());
            return null;
        }
        if (res == null)
            return null;

        // Results are always encoded big-endian, with chars and strings in 8-bit mode. For
        // example, an Integer 258 becomes {0x00,0x00,0x01,0x02}, and "Hi" becomes {0x48,0x69}.
        byte[] packet = convertToBytes(res, true, CHAR_8BIT_ASCII);
        if (packet == null)
            return null;
        // An empty packet is skipped only when both delays are 0. With a non-zero delay, the empty
        // packet is still handed to sendDelayed.
        if (packet.length == 0 && timeoutBeforeSend == 0 && timeoutAfterSend == 0)
            return null;
        // On success the caller gets its own input back, not the packet bytes.
        if (getSerialComm().sendDelayed(timeoutBeforeSend, packet, 0, packet.length, timeoutAfterSend))
            return data;
        return null;
    }

    /**
     * Transient, so the cache is not serialized; a deserialized instance starts with no compiled
     * expression and no error flag, and compiles on first use.
     */
    private transient CompiledExpr expression = null;
    private transient boolean expressionError = false;
    /**
     * Compiles packetExpression once and caches it. After a failure or a null expression,
     * expressionError stays set and later calls return null without trying again, until a new
     * packetExpression clears this cache.
     */
    protected CompiledExpr compileExpr()
    {
        if (expression == null)
        {
            if (expressionError)
                return null;
            if (packetExpression == null)
            {
                expressionError = true;
                return null;
            }
            // Compilation resolves names only against the static namespace; the other namespaces
            // are added at evaluation time in convertData.
            CompEnv env = new CompEnv();
            env.setStaticNamespace(getStaticNamespace());
            try
            {
                expression = Calc.compile(env, packetExpression);
            }
            catch (CompileException ce)
            {
                log.error(getDisplayName()+".sendExpr: "+ce.describeError(), ce);
                expression = null;
                expressionError = true;
                // Compile errors are reported in the same way as evaluation errors, using the same
                // ".sendExpr" source name.
                if (getProject() != null && getSerialComm().getRtLogLevel() != 0)
                    getProject().rtLog(getSerialComm().getRtLogLevel(), new RtLogSrcHelper(getRtLogSrcName()+".sendExpr"), null, ce.describeError());
                return null;
            }
            if (log.isDebugEnabled()) log.debug("Compiled Expr="+expression);
        }
        return expression;
    }

    // char modes:
    //   0=7bit ASCII, sign-bit is cleared
    //   1=8bit ASCII
    //   2=16bit WChar (Unicode)
    //   3=8bit UTF
    //   4=16bit UTF
    
    public static final int CHAR_7BIT_ASCII  = 0x00;
    public static final int CHAR_8BIT_ASCII  = 0x01;
    public static final int CHAR_16BIT_WCHAR = 0x02;
    public static final int CHAR_8BIT_UTF    = 0x03;
    public static final int CHAR_16BIT_UTF   = 0x04;

    /**
     * Returns null for null input, an empty array or an empty list. It throws NullPointerException
     * for unsupported types. For every other input it returns a byte array; bigEndian and charMode
     * only matter for the types that use them.
     */
    public static byte[] convertToBytes(Object o, boolean bigEndian, int charMode)
    {
        if (o == null)
            return null;
        // A byte[] is returned as the same instance, so later changes by the caller show up in the
        // result.
        if (o instanceof byte[])
            return (byte[])o;
        if (o instanceof Boolean)
        {
            // Booleans become one byte: 1 for true, 0 for false.
            return new byte[]{ ((Boolean)o).booleanValue() ? (byte)1 : (byte)0 };
        }
        else if (o instanceof Byte)
        {
            return new byte[]{ ((Byte)o).byteValue() };
        }
        else if (o instanceof Short)
        {
            // Example: a Short of 0x1234 gives {0x12,0x34} big-endian and {0x34,0x12}
            // little-endian.
            short s = ((Short)o).shortValue();
            if (bigEndian)
                return new byte[]{ (byte)((s >> 8) & 0xff),
                                   (byte)( s       & 0xff) };
            else
                return new byte[]{ (byte)( s       & 0xff),
                                   (byte)((s >> 8) & 0xff) };
        }
        else if (o instanceof Character)
        {
            char ch = ((Character)o).charValue();
            if (bigEndian)
            {
                // A single char in big-endian order. Example for 'A' (0x41): 7-bit gives {0x41},
                // 16-bit WChar gives {0x00,0x41}, 16-bit UTF gives {0x00,0x41}.
                switch (charMode)
                {
                    case CHAR_7BIT_ASCII:
                        // Clearing the top bit maps 0xE9 to 0x69, and every char above 0x7F loses
                        // its high bits.
                        return new byte[]{ (byte)(ch & 0x7f) };
                    case CHAR_16BIT_WCHAR:
                        return new byte[]{ (byte)((ch >> 8) & 0xff),
                                        (byte)( ch       & 0xff) };
                    case CHAR_8BIT_UTF:
                        try {
                            // The UTF-8 length depends on the char: 'A' gives 1 byte, and 0xE9
                            // gives 2 bytes {0xC3,0xA9}.
                            return Character.toString(ch).getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    case CHAR_16BIT_UTF:
                        try {
                            return Character.toString(ch).getBytes("UTF-16BE");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    case CHAR_8BIT_ASCII:
                    default:
                        // The default branch covers 8-bit ASCII and any unknown mode. It keeps
                        // only the low byte, so 0x0141 becomes {0x41}.
                        return new byte[]{ (byte)(ch & 0xff) };
                }
            }
            else
            {
                // Little-endian only swaps the two bytes of 16-bit WChar and selects UTF-16LE; the
                // single-byte modes and UTF-8 give the same bytes as big-endian.
                switch (charMode)
                {
                    case CHAR_7BIT_ASCII:
                        return new byte[]{ (byte)(ch & 0x7f) };
                    case CHAR_16BIT_WCHAR:
                        return new byte[]{ (byte)( ch       & 0xff),
                                        (byte)((ch >> 8) & 0xff) };
                    case CHAR_8BIT_UTF:
                        try {
                            return Character.toString(ch).getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    case CHAR_16BIT_UTF:
                        try {
                            return Character.toString(ch).getBytes("UTF-16LE");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    case CHAR_8BIT_ASCII:
                    default:
                        return new byte[]{ (byte)(ch & 0xff) };
                }
            }
        }
        else if (o instanceof Integer)
        {
            // Example: 0x01020304 gives {01,02,03,04} big-endian and {04,03,02,01} little-endian.
            int i = ((Integer)o).intValue();
            if (bigEndian)
                return new byte[]{ (byte)((i >> 24) & 0xff),
                                   (byte)((i >> 16) & 0xff),
                                   (byte)((i >>  8) & 0xff),
                                   (byte)( i        & 0xff) };
            else
                return new byte[]{ (byte)( i        & 0xff),
                                   (byte)((i >>  8) & 0xff),
                                   (byte)((i >> 16) & 0xff),
                                   (byte)((i >> 24) & 0xff) };
        }
        else if (o instanceof Long)
        {
            // Longs give 8 bytes in the same pattern; for example, 1L big-endian is seven 0x00
            // bytes followed by 0x01.
            long l = ((Long)o).longValue();
            if (bigEndian)
                return new byte[]{ (byte)((l >> 56) & 0xff),
                                   (byte)((l >> 48) & 0xff),
                                   (byte)((l >> 40) & 0xff),
                                   (byte)((l >> 32) & 0xff),
                                   (byte)((l >> 24) & 0xff),
                                   (byte)((l >> 16) & 0xff),
                                   (byte)((l >>  8) & 0xff),
                                   (byte)( l        & 0xff) };
            else
                return new byte[]{ (byte)( l        & 0xff),
                                   (byte)((l >>  8) & 0xff),
                                   (byte)((l >> 16) & 0xff),
                                   (byte)((l >> 24) & 0xff),
                                   (byte)((l >> 32) & 0xff),
                                   (byte)((l >> 40) & 0xff),
                                   (byte)((l >> 48) & 0xff),
                                   (byte)((l >> 56) & 0xff) };
        }
        else if (o instanceof Float)
        {
            // Floats are sent as their IEEE 754 bit pattern through the Integer branch. For
            // example, 1.0f gives bits 0x3F800000, which is {0x3F,0x80,0x00,0x00} big-endian.
            return convertToBytes(Float.floatToIntBits (((Float)o).floatValue ()), bigEndian, charMode);
        }
        else if (o instanceof Double)
        {
            // Doubles use the Long branch; 1.0 gives bits 0x3FF0000000000000.
            return convertToBytes(Double.doubleToLongBits(((Double)o).doubleValue()), bigEndian, charMode);
        }
        else if (o instanceof String)
        {
            String s = (String)o;
            // For strings, byte order matters only in the two 16-bit modes. The 7-bit and 8-bit
            // modes give one byte per char, and WChar gives two.
            switch (charMode)
            {
                case CHAR_7BIT_ASCII:
                {
                    byte[] res = new byte[s.length()];
                    for (int i=0; i<res.length; i++)
                        res[i] = (byte)(((short)s.charAt(i)) & 0x7f);
                    return res;
                }
                case CHAR_16BIT_WCHAR:
                {
                    // Example: "AB" gives {00,41,00,42} big-endian and {41,00,42,00}
                    // little-endian.
                    byte[] res = new byte[s.length()*2];
                    if (bigEndian)
                    {
                        for (int i=0; i<s.length(); i++)
                        {
                            char ch = s.charAt(i);
                            res[i*2] = (byte)((ch >> 8) & 0xff);
                            res[i*2+1] = (byte)(ch & 0xff);
                        }
                    }
                    else
                    {
                        for (int i=0; i<s.length(); i++)
                        {
                            char ch = s.charAt(i);
                            res[i*2+1] = (byte)((ch >> 8) & 0xff);
                            res[i*2] = (byte)(ch & 0xff);
                        }
                    }
                    return res;
                }
                case CHAR_8BIT_UTF:
                    try {
                        // UTF-8 ignores bigEndian.
                        return s.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                        return null;
                    }
                case CHAR_16BIT_UTF:
                    try {
                        if (bigEndian)
                            return s.getBytes("UTF-16BE");
                        else
                            return s.getBytes("UTF-16LE");
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                        return null;
                    }
                case CHAR_8BIT_ASCII:
                default:
                {
                    // The low byte of each char is kept, so the output length always equals the
                    // string length.
                    byte[] res = new byte[s.length()];
                    for (int i=0; i<res.length; i++)
                        res[i] = (byte)(((short)s.charAt(i)) & 0xff);
                    return res;
                }
            }
        }
        else if (o.getClass().isArray()) // native array
        {
            // An empty array gives null rather than an empty byte array, so convertData sends
            // nothing for it.
            if (Array.getLength(o) == 0)
                return null;
            if (o.getClass().getComponentType().equals(Boolean.class) ||
                o.getClass().getComponentType().equals(boolean.class))
            {
                byte[] res = new byte[Array.getLength(o)];
                for (int i=0; i<res.length; i++)
                    res[i] = ((Boolean)Array.get(o, i)).booleanValue() ? (byte)1 : (byte)0;
                return res;
            }
            else if (o.getClass().getComponentType().equals(Byte.class) ||
                     o.getClass().getComponentType().equals(byte.class))
            {
                byte[] res = new byte[Array.getLength(o)];
                for (int i=0; i<res.length; i++)
                    res[i] = ((Byte)Array.get(o, i)).byteValue();
                return res;
            }
            else if (o.getClass().getComponentType().equals(Short.class) ||
                     o.getClass().getComponentType().equals(short.class))
            {
                // Two bytes per element; for example, {0x0102, 0x0304} big-endian gives
                // {01,02,03,04}.
                byte[] res = new byte[Array.getLength(o)*2];
                if (bigEndian)
                {
                    for (int i=0; i<Array.getLength(o); i++)
                    {
                        short s = ((Short)Array.get(o, i)).shortValue();
                        res[i*2]   = (byte)((s >> 8) & 0xff);
                        res[i*2+1] = (byte)( s       & 0xff);
                    }
                }
                else
                {
                    for (int i=0; i<Array.getLength(o); i++)
                    {
                        short s = ((Short)Array.get(o, i)).shortValue();
                        res[i*2]   = (byte)( s       & 0xff);
                        res[i*2+1] = (byte)((s >> 8) & 0xff);
                    }
                }
                return res;
            }
            else if (o.getClass().getComponentType().equals(Character.class))
            {
                // Character[] is turned into a String first so the charMode rules apply. A null
                // element makes the conversion throw.
                StringBuilder  sb = new StringBuilder();
                // A Character[] is joined into a String so the charMode rules apply. A null
                // element throws on unboxing.
                for (int i=0; i<Array.getLength(o); i++)
                    sb.append(((Character)Array.get(o, i)).charValue());
                return convertToBytes(sb.toString(), bigEndian, charMode);
            }
            else if (o.getClass().getComponentType().equals(char.class))
            {
                // A char[] goes through the String path in the same way.
                return convertToBytes(new String((char[])o), bigEndian, charMode);
            }
            else if (o.getClass().getComponentType().equals(Integer.class) ||
                     o.getClass().getComponentType().equals(int.class))
            {
                // Four bytes per element; for example, {1} gives {00,00,00,01} big-endian and
                // {01,00,00,00} little-endian.
                byte[] res = new byte[Array.getLength(o)*4];
                if (bigEndian)
                {
                    for (int i=0; i<Array.getLength(o); i++)
                    {
                        int s = ((Integer)Array.get(o, i)).intValue();
                        res[i*4]   = (byte)((s >> 24) & 0xff);
                        res[i*4+1] = (byte)((s >> 16) & 0xff);
                        res[i*4+2] = (byte)((s >>  8) & 0xff);
                        res[i*4+3] = (byte)( s        & 0xff);
                    }
                }
                else
                {
                    for (int i=0; i<Array.getLength(o); i++)
                    {
                        int s = ((Integer)Array.get(o, i)).intValue();
                        res[i*4+3] = (byte)((s >> 24) & 0xff);
                        res[i*4+2] = (byte)((s >> 16) & 0xff);
                        res[i*4+1] = (byte)((s >>  8) & 0xff);
                        res[i*4]   = (byte)( s        & 0xff);
                    }
                }
                return res;
            }
            else if (o.getClass().getComponentType().equals(Long.class) ||
                     o.getClass().getComponentType().equals(long.class))
            {
                // Eight bytes per element, laid out like the single-Long case.
                byte[] res = new byte[Array.getLength(o)*8];
                if (bigEndian)
                {
                    for (int i=0; i<Array.getLength(o); i++)
                    {
                        long s = ((Long)Array.get(o, i)).longValue();
                        res[i*8]   = (byte)((s >> 56) & 0xff);
                        res[i*8+1] = (byte)((s >> 48) & 0xff);
                        res[i*8+2] = (byte)((s >> 40) & 0xff);
                        res[i*8+3] = (byte)((s >> 32) & 0xff);
                        res[i*8+4] = (byte)((s >> 24) & 0xff);
                        res[i*8+5] = (byte)((s >> 16) & 0xff);
                        res[i*8+6] = (byte)((s >>  8) & 0xff);
                        res[i*8+7] = (byte)( s        & 0xff);
                    }
                }
                else
                {
                    for (int i=0; i<Array.getLength(o); i++)
                    {
                        long s = ((Long)Array.get(o, i)).longValue();
                        res[i*8+7] = (byte)((s >> 56) & 0xff);
                        res[i*8+6] = (byte)((s >> 48) & 0xff);
                        res[i*8+5] = (byte)((s >> 40) & 0xff);
                        res[i*8+4] = (byte)((s >> 32) & 0xff);
                        res[i*8+3] = (byte)((s >> 24) & 0xff);
                        res[i*8+2] = (byte)((s >> 16) & 0xff);
                        res[i*8+1] = (byte)((s >>  8) & 0xff);
                        res[i*8]   = (byte)( s        & 0xff);
                    }
                }
                return res;
            }
            else
            {
                // Arrays of any other component type, such as float, double or String, end here.
                throw new NullPointerException("This NATIVE ARRAY conversion is not implemented yet!");
            }
        }
        else if (o instanceof List)
        {
            // An empty list gives null, as an empty array does.
            if (((List)o).isEmpty())
                return null;
            // Each element is converted recursively with the same byte order and char mode.
            // Elements that give null, such as null, an empty nested list or an empty array, add
            // no bytes. Unsupported elements throw.
            Vector<byte[]> parts = new Vector<byte[]>(((List)o).size());
            for (Iterator iter = ((List)o).iterator(); iter.hasNext(); )
                parts.add(convertToBytes(iter.next(), bigEndian, charMode));
            // Two passes: the first adds up the part lengths so the result is allocated once.
            // Example: [Short 1, "A"] big-endian in 8-bit mode gives {00,01,41}.
            int cnt = 0;
            for (Iterator iter = parts.iterator(); iter.hasNext(); )
            {
                byte[] part = (byte[])iter.next();
                if (part != null)
                    cnt += part.length;
            }
            byte[] res = new byte[cnt];
            int pos = 0;
            for (Iterator iter = parts.iterator(); iter.hasNext(); )
            {
                byte[] part = (byte[])iter.next();
                if (part != null)
                {
                    System.arraycopy(part, 0, res, pos, part.length);
                    pos += part.length;
                }
            }
            return res;
        }

        // Any other type, such as a Map or an arbitrary object, is rejected here.
        throw new NullPointerException("This conversion is not implemented yet!");
    }

}

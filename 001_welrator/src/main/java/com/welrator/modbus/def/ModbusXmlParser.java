/*
 * Builds an in-memory Modbus device definition (ModbusDef) from an XML description by walking it
 * with a pull parser. Each parse method owns one element: it is called with the parser on that
 * element's start tag, reads its attributes, and hands each known child to the matching parse
 * method. Unknown children are skipped with a warning. Control comes back to the caller only when
 * the element's end tag is reached, so every loop sees only its own direct children. Nodes are
 * added to their parent before their children are parsed, and a DuplicateKeyException from any add
 * is rethrown as an XmlPullParserException that carries the parser position.
 */
package com.welrator.modbus.def;

import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no instance state: every method is static and shares only the parser passed to it, so
 * separate parses on separate parsers do not interfere.
 */
public class ModbusXmlParser {

    /**
     * Receives a warning for each unrecognised element. Those elements are skipped rather than
     * rejected, so a typo in an element name shows up only here.
     */
    private static final Logger log = Logger.getLogger(ModbusXmlParser.class);
    
    /**
     * Entry point for a raw stream: it sets up an MXParser, moves to the root element and
     * delegates to the parser-based overload. The stream is always closed before returning or
     * throwing, so the caller must not reuse it.
     */
    public static ModbusDef parseModbusDef(InputStream inputStream) throws XmlPullParserException, IOException {
        try {
            final XmlPullParser parser = new MXParser();
            // With namespace processing off, element names are matched exactly as written in the
            // document, prefix included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the XML declaration or byte
            // order mark.
            parser.setInput(inputStream, null);
            // nextTag skips the prolog and whitespace and leaves the parser on the root start tag,
            // which the require check in the delegate then verifies.
            parser.nextTag();
            return parseModbusDef(parser);
        } finally {
            // Runs on success and on any parse exception, so the stream is released in every case.
            inputStream.close();
        }
    }
    
    /**
     * Opens the file and passes ownership of the stream to the InputStream overload, which closes
     * it. If the file cannot be opened, the FileNotFoundException is thrown before any stream
     * exists.
     */
    public static ModbusDef parseModbusDef(File file) throws FileNotFoundException, XmlPullParserException, IOException {
        InputStream inputStream = new FileInputStream(file);
        return ModbusXmlParser.parseModbusDef(inputStream);
    }

    /**
     * Parses a <modbus-dev> element and requires the parser to be positioned on its start tag.
     * Each section element becomes a child node added to the result in document order; initExpr is
     * stored as raw inner markup, and help is ignored.
     */
    public static ModbusDef parseModbusDef(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException if the current event is not a <modbus-dev> start tag, for
        // example when the document has a different root.
        parser.require(XmlPullParser.START_TAG, null, "modbus-dev");
        String id = parser.getAttributeValue(null, "id");

        ModbusDef res = new ModbusDef();
        // Absent attributes give null from getAttributeValue, so name and desc may stay null.
        res.setName(parser.getAttributeValue(null, "name"));
        res.setDesc(parser.getAttributeValue(null, "desc"));

        // Every child start tag is consumed through its own matching end tag, either by a
        // sub-parser or by skip. The first END_TAG seen here is therefore </modbus-dev>, which
        // ends the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and comments between sections are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // The catch covers both the add of a section and the parsing of its contents, so a
            // duplicate id at any depth below is reported with this section's element name unless
            // a deeper catch has already converted it.
            try {
                if (name.equals("discretes")) {
                    id = parser.getAttributeValue(null, "id");
                    Regs regs = new RegsBit(id, Regs.Type.Discretes);
                    res.add(regs);
                    // Discrete inputs are bit registers, and each bit inside gets ReadOnly as its
                    // default mode.
                    parseModbusBitRegs(parser, regs, Reg.Mode.ReadOnly);

                } else if (name.equals("coils")) {
                    id = parser.getAttributeValue(null, "id");
                    Regs regs = new RegsBit(id, Regs.Type.Coils);
                    // forceMultiWrite is read only for coils and holdings; when the attribute is
                    // absent, the Regs keeps whatever value it started with.
                    String s = parser.getAttributeValue(null, "forceMultiWrite");
                    if (s != null) {
                        regs.setForceMultiWrite(NativeTypeConverter.makeBoolean(s));
                    }
                    res.add(regs);
                    // Coils are bit registers whose bits get ReadWrite as their default mode.
                    parseModbusBitRegs(parser, regs, Reg.Mode.ReadWrite);

                } else if (name.equals("inputs")) {
                    id = parser.getAttributeValue(null, "id");
                    Regs regs = new RegsInt(id, Regs.Type.Inputs);
                    res.add(regs);
                    // Input registers are word registers whose regs default to ReadOnly, while
                    // holdings below get ReadWrite.
                    parseModbusIntRegs(parser, regs, Reg.Mode.ReadOnly);

                } else if (name.equals("holdings")) {
                    id = parser.getAttributeValue(null, "id");
                    Regs regs = new RegsInt(id, Regs.Type.Holdings);
                    String s = parser.getAttributeValue(null, "forceMultiWrite");
                    if (s != null) {
                        regs.setForceMultiWrite(NativeTypeConverter.makeBoolean(s));
                    }
                    res.add(regs);
                    parseModbusIntRegs(parser, regs, Reg.Mode.ReadWrite);

                } else if (name.equals("config")) {
                    id = parser.getAttributeValue(null, "id");
                    ConfigParams configs = new ConfigParams(id);
                    res.add(configs);
                    // The config section collects typed parameters; parseModbusParams accepts the
                    // ConfigParams as a generic Nodes.
                    parseModbusParams(parser, configs);

                } else if (name.equals("export")) {
                    id = parser.getAttributeValue(null, "id");
                    Exports exports = new Exports(id);
                    res.add(exports);
                    parseModbusExports(parser, exports);

                } else if (name.equals("init")) {
                    id = parser.getAttributeValue(null, "id");
                    ModbusOpSequence seq = new ModbusOpSequence(id);
                    // The name is preset to "init" and is replaced only if the element carries a
                    // name attribute, because parseModbusOpSequence sets it only when one is
                    // present.
                    seq.setName("init");
                    res.add(seq);
                    parseModbusOpSequence(parser, seq);
                    
                } else if (name.equals("initExpr")) {
                    // getInnerXml leaves the parser on </initExpr>, so the loop continues with the
                    // next sibling as usual.
                    res.setInitExpr(getInnerXml(parser));

                } else if (name.equals("help")) {
                    // Help text is documentation only and is not kept in the definition.
                    skip(parser);

                } else {
                    log.warn("Parser: unknown section <" + name + "> in <modbus-dev>. Skip!");
                    skip(parser);
                }
            } catch (DuplicateKeyException e) {
                // The exception message is used as the offending id. For example, two <coils
                // id="c1"> sections would give the message Duplicate key in section <coils
                // id="c1">.
                throw new XmlPullParserException("Duplicate key in section <" + name+" id=\""+e.getMessage()+"\">", parser, e);
            }
        }

        return res;
    }

    /**
     * Shared by discretes and coils. It reads the group attributes, then creates a RegBit for each
     * <bit> child with the given default mode. The loop ends at the group's own end tag.
     */
    private static void parseModbusBitRegs(XmlPullParser parser, Regs regs, Reg.Mode defMode) throws XmlPullParserException, IOException {
        regs.setName(parser.getAttributeValue(null, "name"));
        regs.setDesc(parser.getAttributeValue(null, "desc"));
        String s = parser.getAttributeValue(null, "pollInterval");
        if (s != null) {
            // pollInterval is optional. When it is absent, setPollInterval is not called and the
            // Regs keeps its existing value.
            regs.setPollInterval(Long.parseLong(s));
        }
        regs.setPollIntervalId(parser.getAttributeValue(null, "pollIntervalId"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            try {
                if (name.equals("bit")) {
                    String id = parser.getAttributeValue(null, "id");
                    RegBit reg = new RegBit(id);
                    // The mode comes only from the enclosing group; the shown code reads no
                    // per-bit mode attribute.
                    reg.setMode(defMode);
                    regs.add(reg);
                    // The RegBit is already in the group when its attributes are parsed, so a
                    // failure below leaves a partly filled entry in the group.
                    parseModbusBitReg(parser, reg);

                } else if (name.equals("help")) {
                    skip(parser);

                } else {
                    log.warn("Parser: unknown section <" + name + "> in <discretes/coils>. Skip!");
                    skip(parser);
                }
            } catch (DuplicateKeyException e) {
                throw new XmlPullParserException("Duplicate key in section <" + name+" id=\""+e.getMessage()+"\">", parser, e);
            }
        }
    }

    /**
     * Reads addr and size for one bit entry. A missing addr becomes -1 and a missing size becomes
     * 1, while a non-integer value raises XmlPullParserException. The only child it recognises is
     * help.
     */
    private static void parseModbusBitReg(XmlPullParser parser, RegBit reg) throws XmlPullParserException, IOException {
        reg.setName(parser.getAttributeValue(null, "name"));
        reg.setDesc(parser.getAttributeValue(null, "desc"));

        String s = parser.getAttributeValue(null, "addr");
        if (s == null) {
            reg.setAddr(-1);
        } else {
            try {
                reg.setAddr(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                reg.setAddr(-1);
                throw new XmlPullParserException("Expected integer attribute 'addr'!", parser, e);
            }
        }
        s = parser.getAttributeValue(null, "size");
        if (s == null) {
            // A bit entry without a size spans one bit.
            reg.setSize(1);
        } else {
            try {
                reg.setSize(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                reg.setSize(-1);
                throw new XmlPullParserException("Expected integer attribute 'size'!", parser, e);
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <bit>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * Same structure as parseModbusBitRegs, but for inputs and holdings: each <reg> child becomes
     * a RegInt with the group's default mode.
     */
    private static void parseModbusIntRegs(XmlPullParser parser, Regs regs, Reg.Mode defMode) throws XmlPullParserException, IOException {
        regs.setName(parser.getAttributeValue(null, "name"));
        regs.setDesc(parser.getAttributeValue(null, "desc"));
        String s = parser.getAttributeValue(null, "pollInterval");
        if (s != null) {
            regs.setPollInterval(Long.parseLong(s));
        }
        regs.setPollIntervalId(parser.getAttributeValue(null, "pollIntervalId"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            try {
                if (name.equals("reg")) {
                    String id = parser.getAttributeValue(null, "id");
                    RegInt reg = new RegInt(id);
                    reg.setMode(defMode);
                    regs.add(reg);
                    parseModbusIntReg(parser, reg);

                } else if (name.equals("help")) {
                    skip(parser);

                } else {
                    log.warn("Parser: unknown section <" + name + "> in <inputs/holdings>. Skip!");
                    skip(parser);
                }
            } catch (DuplicateKeyException e) {
                throw new XmlPullParserException("Duplicate key in section <" + name+" id=\""+e.getMessage()+"\">", parser, e);
            }
        }
    }

    /**
     * Resolves size and type for one word register. An explicit type wins and sets the size from
     * ModbusUtils.getSizeByType; otherwise the size, which defaults to 1, picks a default type.
     * Nested <bits> elements describe fields packed into the register.
     */
    private static void parseModbusIntReg(XmlPullParser parser, RegInt reg) throws XmlPullParserException, IOException {
        reg.setName(parser.getAttributeValue(null, "name"));
        reg.setDesc(parser.getAttributeValue(null, "desc"));

        String s = parser.getAttributeValue(null, "addr");
        if (s == null) {
            // -1 stands for a register without an address, the same convention used for bit
            // entries.
            reg.setAddr(-1);
        } else {
            try {
                reg.setAddr(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                reg.setAddr(-1);
                throw new XmlPullParserException("Expected integer attribute 'addr'!", parser, e);
            }
        }
        s = parser.getAttributeValue(null, "size");
        if (s == null) {
            reg.setSize(1);
        } else {
            try {
                reg.setSize(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                reg.setSize(-1);
                throw new XmlPullParserException("Expected integer attribute 'size'!", parser, e);
            }
        }
        // When both type and size are given, the size derived from type replaces the one just
        // parsed, so size is effectively ignored.
        s = parser.getAttributeValue(null, "type");
        if (s != null) {
            int ts = ModbusUtils.getSizeByType(s);
            // A negative size from getSizeByType means the type name is not recognised.
            if (ts < 0) {
                throw new XmlPullParserException("Invalid value of attribute 'type'=" + s + "!", parser, null);
            }
            reg.setSize(ts);
            reg.setType(s);
            
        } else {
            // Without a type, only sizes 1, 2 and 4 are accepted. For example, size="2" gives
            // int32, a missing size gives 1 and uint16, and size="3" raises the exception.
            switch (reg.getSize()) {
                case 1:
                    reg.setType("uint16");
                    break;
                case 2:
                    reg.setType("int32");
                    break;
                case 4:
                    reg.setType("int64");
                    break;
                default:
                    throw new XmlPullParserException("Invalid values for attributes 'type', 'size'!", parser, null);
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("bits")) {
                String id = parser.getAttributeValue(null, "id");
                RegBits bits = new RegBits(id);
                try {
                    // The duplicate check wraps only the add, because parseModbusIntRegBits below
                    // does not add any nodes.
                    reg.add(bits);
                } catch (DuplicateKeyException e) {
                    throw new XmlPullParserException("Duplicate key in section <" + name+" id=\""+e.getMessage()+"\">", parser, e);
                }
                parseModbusIntRegBits(parser, bits);

            } else if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <reg>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * Reads the mask and shift that select a field inside the enclosing register word; either
     * attribute defaults to 0 when absent.
     */
    private static void parseModbusIntRegBits(XmlPullParser parser, RegBits bits) throws XmlPullParserException, IOException {
        bits.setName(parser.getAttributeValue(null, "name"));
        bits.setDesc(parser.getAttributeValue(null, "desc"));

        String s = parser.getAttributeValue(null, "mask");
        if (s == null) {
            bits.setMask(0);
        } else {
            try {
                // Integer.parseInt accepts decimal only, so a mask written as hex such as 0xFF
                // raises the exception below.
                bits.setMask(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                bits.setMask(-1);
                throw new XmlPullParserException("Expected integer attribute 'mask'!", parser, e);
            }
        }
        s = parser.getAttributeValue(null, "shift");
        if (s == null) {
            bits.setShift(0);
        } else {
            try {
                bits.setShift(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                bits.setShift(0);
                throw new XmlPullParserException("Expected integer attribute 'shift'!", parser, e);
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <bits>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * Parses the config section: paramBool, paramInt and selectInt children each become a typed
     * parameter added to the collection before their attributes are read.
     */
    private static void parseModbusParams(XmlPullParser parser, Nodes configs) throws XmlPullParserException, IOException {
        configs.setName(parser.getAttributeValue(null, "name"));
        configs.setDesc(parser.getAttributeValue(null, "desc"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            try {
                if (name.equals("paramBool")) {
                    String id = parser.getAttributeValue(null, "id");
                    ParamBool par = new ParamBool(id);
                    configs.add(par);
                    parseModbusParamBool(parser, par);

                } else if (name.equals("paramInt")) {
                    String id = parser.getAttributeValue(null, "id");
                    ParamInt par = new ParamInt(id);
                    configs.add(par);
                    parseModbusParamInt(parser, par);

                } else if (name.equals("selectInt")) {
                    String id = parser.getAttributeValue(null, "id");
                    ParamMultiInt par = new ParamMultiInt(id);
                    configs.add(par);
                    parseModbusParamMultiInt(parser, par);

                } else {
                    log.warn("Parser: unknown section <" + name + "> in <inputs/holdings>. Skip!");
                    skip(parser);
                }
            } catch (DuplicateKeyException e) {
                throw new XmlPullParserException("Duplicate key in section <" + name+" id=\""+e.getMessage()+"\">", parser, e);
            }
        } // while
    }

    /**
     * value and default are converted with NativeTypeConverter.makeBoolean and are set only when
     * the attribute is present; dependsOn is stored as given.
     */
    private static void parseModbusParamBool(XmlPullParser parser, ParamBool par) throws XmlPullParserException, IOException {
        par.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        par.setName(parser.getAttributeValue(null, "name"));
        par.setDesc(parser.getAttributeValue(null, "desc"));

        String s = parser.getAttributeValue(null, "value");
        if (s != null) {
            par.setValue(NativeTypeConverter.makeBoolean(s));
        }
        s = parser.getAttributeValue(null, "default");
        if (s != null) {
            par.setDefaultValue(NativeTypeConverter.makeBoolean(s));
        }
        
        // Whatever the conversion produced, a boolean parameter never leaves this method with a
        // null default; one without a usable default gets false.
        if (par.getDefaultValue() == null) {
            par.setDefaultValue(false);
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <paramBool>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * value, default, min and max are each optional and converted with
     * NativeTypeConverter.makeInteger. Unlike the boolean form, no default is substituted when one
     * is missing.
     */
    private static void parseModbusParamInt(XmlPullParser parser, ParamInt par) throws XmlPullParserException, IOException {
        par.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        par.setName(parser.getAttributeValue(null, "name"));
        par.setDesc(parser.getAttributeValue(null, "desc"));

        String s = parser.getAttributeValue(null, "value");
        if (s != null) {
            par.setValue(NativeTypeConverter.makeInteger(s));
        }
        s = parser.getAttributeValue(null, "default");
        if (s != null) {
            par.setDefaultValue(NativeTypeConverter.makeInteger(s));
        }
        s = parser.getAttributeValue(null, "min");
        if (s != null) {
            par.setValueMin(NativeTypeConverter.makeInteger(s));
        }
        s = parser.getAttributeValue(null, "max");
        if (s != null) {
            par.setValueMax(NativeTypeConverter.makeInteger(s));
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <paramInt>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * A select parameter: its own value and default are read first, then each <optionInt> child
     * becomes an option item added to it in document order.
     */
    private static void parseModbusParamMultiInt(XmlPullParser parser, ParamMultiInt par) throws XmlPullParserException, IOException {
        par.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        par.setName(parser.getAttributeValue(null, "name"));
        par.setDesc(parser.getAttributeValue(null, "desc"));

        String s = parser.getAttributeValue(null, "value");
        if (s != null) {
            par.setValue(NativeTypeConverter.makeInteger(s));
        }
        s = parser.getAttributeValue(null, "default");
        if (s != null) {
            par.setDefaultValue(NativeTypeConverter.makeInteger(s));
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("optionInt")) {
                String id = parser.getAttributeValue(null, "id");
                ParamMultiItemInt pari = new ParamMultiItemInt(id);
                try {
                    // The duplicate check here covers only the add, since option items have no
                    // children that can be added.
                    par.add(pari);
                } catch (DuplicateKeyException e) {
                    throw new XmlPullParserException("Duplicate key in section <" + name+" id=\""+e.getMessage()+"\">", parser, e);
                }
                parseModbusParamMultiItemInt(parser, pari);

            } else if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <paramInt>. Skip!");
                skip(parser);
            }
        } // while
    }

    /**
     * Reads one selectable option: dependsOn, name, desc and an optional integer value.
     */
    private static void parseModbusParamMultiItemInt(XmlPullParser parser, ParamMultiItemInt par) throws XmlPullParserException, IOException {
        par.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        par.setName(parser.getAttributeValue(null, "name"));
        par.setDesc(parser.getAttributeValue(null, "desc"));

        String s = parser.getAttributeValue(null, "value");
        if (s != null) {
            par.setValue(NativeTypeConverter.makeInteger(s));
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <paramInt>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * Parses the export section, where each <var> child becomes a ModbusIO added under its id
     * before its attributes are read.
     */
    private static void parseModbusExports(XmlPullParser parser, Exports exports) throws XmlPullParserException, IOException {
        exports.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        exports.setName(parser.getAttributeValue(null, "name"));
        exports.setDesc(parser.getAttributeValue(null, "desc"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            try {
                if (name.equals("var")) {
                    String id = parser.getAttributeValue(null, "id");
                    ModbusIO var = new ModbusIO(id);
                    exports.add(var);
                    parseModbusIO(parser, var);

                } else {
                    log.warn("Parser: unknown section <" + name + "> in <export>. Skip!");
                    skip(parser);
                }
            } catch (DuplicateKeyException e) {
                throw new XmlPullParserException("Duplicate key in section <" + name+" id=\""+e.getMessage()+"\">", parser, e);
            }
        }
    }

    /**
     * Copies the attributes of one exported variable onto the ModbusIO, converting only min and
     * max to numbers. The send and receive expressions can come from attributes or from child
     * elements.
     */
    private static void parseModbusIO(XmlPullParser parser, ModbusIO var) throws XmlPullParserException, IOException {
        var.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        var.setName(parser.getAttributeValue(null, "name"));
        var.setDesc(parser.getAttributeValue(null, "desc"));
        // type is stored as the raw string; it is not checked against ModbusUtils here, unlike
        // register types.
        var.setType(parser.getAttributeValue(null, "type"));
        String s = parser.getAttributeValue(null, "min");
        if (s != null) {
            var.setMin(NativeTypeConverter.makeNumber(s));
        }
        s = parser.getAttributeValue(null, "max");
        if (s != null) {
            var.setMax(NativeTypeConverter.makeNumber(s));
        }
        // The routing and poll attributes are stored as strings without interpretation; null means
        // absent.
        var.setSendTo(parser.getAttributeValue(null, "sendTo"));
        var.setSendExpr(parser.getAttributeValue(null, "sendExpr"));
        var.setReceiveFrom(parser.getAttributeValue(null, "receiveFrom"));
        var.setReceiveExpr(parser.getAttributeValue(null, "receiveExpr"));
        var.setPollAfterSend(parser.getAttributeValue(null, "pollAfterSend"));
        var.setPollOnChange(parser.getAttributeValue(null, "pollOnChange"));
        
        // Accepts true, false, yes or no in any letter case. Any other value, or no attribute,
        // leaves dropEqualData unchanged.
        s = parser.getAttributeValue(null, "dropEqualData");
        if ("true".equalsIgnoreCase(s)) {
            var.setDropEqualData(true);
        } else if ("false".equalsIgnoreCase(s)) {
            var.setDropEqualData(false);
        } else if ("yes".equalsIgnoreCase(s)) {
            var.setDropEqualData(true);
        } else if ("no".equalsIgnoreCase(s)) {
            var.setDropEqualData(false);
        }

        // Children are read after the attributes, so a <sendExpr> or <receiveExpr> element
        // replaces the attribute of the same name. This lets long expressions be written as
        // element content.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("help")) {
                skip(parser);
                
            } else if (name.equals("sendExpr")) {
                var.setSendExpr(getInnerXml(parser));

            } else if (name.equals("receiveExpr")) {
                var.setReceiveExpr(getInnerXml(parser));

            } else {
                log.warn("Parser: unknown section <" + name + "> in <export>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * Parses an operation sequence: read, check and set children become ops added in document
     * order, and the sequence keeps that order.
     */
    private static void parseModbusOpSequence(XmlPullParser parser, ModbusOpSequence seq) throws XmlPullParserException, IOException {
        seq.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        // Only a present name overrides the one the caller preset, so the sequence keeps "init" by
        // default.
        String s = parser.getAttributeValue(null, "name");
        if (s != null) {
            seq.setName(s);
        }
        seq.setDesc(parser.getAttributeValue(null, "desc"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            try {
                if (name.equals("read")) {
                    String id = parser.getAttributeValue(null, "id");
                    ModbusOpRead op = new ModbusOpRead(id);
                    seq.add(op);
                    parseModbusOpRead(parser, op);

                } else if (name.equals("check")) {
                    String id = parser.getAttributeValue(null, "id");
                    ModbusOpCheck op = new ModbusOpCheck(id);
                    seq.add(op);
                    parseModbusOpCheck(parser, op);

                } else if (name.equals("set")) {
                    String id = parser.getAttributeValue(null, "id");
                    ModbusOpSet op = new ModbusOpSet(id);
                    seq.add(op);
                    parseModbusOpSet(parser, op);

                } else {
                    log.warn("Parser: unknown section <" + name + "> in <init>. Skip!");
                    skip(parser);
                }
            } catch (DuplicateKeyException e) {
                throw new XmlPullParserException("Duplicate key in section <" + name+" id=\""+e.getMessage()+"\">", parser, e);
            }
        }
    }

    /**
     * A read op stores its dependsOn, error, name, desc and registers attributes as raw strings.
     */
    private static void parseModbusOpRead(XmlPullParser parser, ModbusOpRead op) throws XmlPullParserException, IOException {
        op.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        op.setError(parser.getAttributeValue(null, "error"));
        op.setName(parser.getAttributeValue(null, "name"));
        op.setDesc(parser.getAttributeValue(null, "desc"));
        op.setRegisters(parser.getAttributeValue(null, "registers"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <read>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * A check op names a register and may give min, max and value as numbers plus a valueId
     * string. All of them are optional, and absent ones are not set.
     */
    private static void parseModbusOpCheck(XmlPullParser parser, ModbusOpCheck op) throws XmlPullParserException, IOException {
        op.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        op.setError(parser.getAttributeValue(null, "error"));
        op.setName(parser.getAttributeValue(null, "name"));
        op.setDesc(parser.getAttributeValue(null, "desc"));
        op.setRegister(parser.getAttributeValue(null, "reg"));
        String s = parser.getAttributeValue(null, "min");
        if (s != null) {
            op.setMin(NativeTypeConverter.makeNumber(s));
        }
        s = parser.getAttributeValue(null, "max");
        if (s != null) {
            op.setMax(NativeTypeConverter.makeNumber(s));
        }
        s = parser.getAttributeValue(null, "value");
        if (s != null) {
            op.setValue(NativeTypeConverter.makeNumber(s));
        }
        op.setValueId(parser.getAttributeValue(null, "valueId"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <check>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * A set op names a register and a value source: a numeric value, a valueId or a valueExpr
     * string, each stored only as given.
     */
    private static void parseModbusOpSet(XmlPullParser parser, ModbusOpSet op) throws XmlPullParserException, IOException {
        op.setDependsOn(parser.getAttributeValue(null, "dependsOn"));
        op.setError(parser.getAttributeValue(null, "error"));
        op.setName(parser.getAttributeValue(null, "name"));
        op.setDesc(parser.getAttributeValue(null, "desc"));
        op.setRegister(parser.getAttributeValue(null, "reg"));
        String s = parser.getAttributeValue(null, "value");
        if (s != null) {
            op.setValue(NativeTypeConverter.makeNumber(s));
        }
        op.setValueId(parser.getAttributeValue(null, "valueId"));
        op.setValueExpr(parser.getAttributeValue(null, "valueExpr"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("help")) {
                skip(parser);

            } else {
                log.warn("Parser: unknown section <" + name + "> in <set>. Skip!");
                skip(parser);
            }
        }
    }

    /**
     * Returns the content between the current start tag and its matching end tag as a markup
     * string, leaving out the outer tags. It leaves the parser on that end tag, so callers can
     * continue their sibling loop. For example, <e>a<b x="1">c</b></e> gives a<b x="1" >c</b>.
     */
    private static String getInnerXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a start tag; otherwise depth counting would not match the element
        // boundaries.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        StringBuilder sb = new StringBuilder();
        // depth counts open elements, with the current one as 1; it reaches 0 exactly at the
        // current element's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    --depth;
                    // The closing tag of the outer element is dropped; only nested closing tags
                    // are written out.
                    if (depth > 0) {
                        sb.append("</").append(parser.getName()).append(">");
                    }
                    break;
                case XmlPullParser.START_TAG:
                    ++depth;
                    StringBuilder attrs = new StringBuilder();
                    // Attributes are rewritten in parser order as name="value" pairs, each
                    // followed by a space, so the rebuilt tag has a space before the closing
                    // bracket.
                    for (int i = 0; i < parser.getAttributeCount(); i++){
                        attrs.append(parser.getAttributeName(i)).
                                append("=\"").append(parser.getAttributeValue(i)).append("\" ");
                    }
                    sb.append("<").append(parser.getName()).append(" ").append(attrs.toString()).append(">");
                    break;
                default:
                    // With next(), these events are text, which is appended as the parser reports
                    // it.
                    sb.append(parser.getText());
            }
        }
        return sb.toString();
    }

    /**
     * Consumes the current element with everything inside it and leaves the parser on its matching
     * end tag. The caller's next() then moves to the following sibling.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        // Same depth counting as getInnerXml, but nothing is recorded. For example, skipping
        // <help><p/></help> goes 1, 2, 1, 0.
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}

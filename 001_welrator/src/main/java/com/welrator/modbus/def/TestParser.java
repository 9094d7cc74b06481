/*
 * Command-line round trip for a Modbus definition: parses a definition XML, writes the resulting
 * tree with XStream, reads it back and prints a dump. It then lists each config parameter with its
 * value and dependency check, and sends a value through one IO node looked up by id. Saving and
 * loading share createXStream, so both sides use the same aliases and settings.
 */
package com.welrator.modbus.def;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.TreeMarshallingStrategy;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.welrator.eib.XStreamInetAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TestParser {

    public static void main(String[] args) throws Exception {
        if (args.length == 0)
            System.err.println("Usage: TestParser [definition.xml [round-trip.xml]]");
        // With no arguments, input and output fall back to fixed files, and the usage line is only
        // a hint.
        String in = args.length > 0 ? args[0] : "/home/user/Desktop/C580_wire2_V1.xml";
        String out = args.length > 1 ? args[1] : "/home/user/Desktop/test.xml";
        ModbusDef def = ModbusXmlParser.parseModbusDef(new File(in));

        saveXS(out, def);

        // Loading from the written file rather than reusing def checks that the saved form alone
        // is enough to rebuild the tree.
        Node res = (Node)loadXS(out);
        if (res == null)
        {
            return;
        }

        System.out.println(res.dump());

        System.out.println("=== Config Parameter Dependencies ===");

        ConfigParams pars = ((ModbusDef) res).getConfigParams();
        if (pars != null)
            for (Node n : pars.nodes)
        {
            if (!(n instanceof Param))
                continue;

            Param par = (Param)n;
            System.out.println(par.getName() + "=" + par.getValue() + " (checkDependencies=" + par.checkDependencies() + ")");
        }

        // When no node has this id the lookup returns null and nothing is sent.
        ModbusIO io = (ModbusIO)((ModbusDef) res).getNode("var_dimmer1_value");
        if (io != null)
            io.send(235);
    }

    private static XStream createXStream() {
        XStream xstream = new XStream(new Xpp3Driver());

        // NO_REFERENCES writes every object inline instead of emitting reference attributes, so
        // the output is plain nested XML.
        xstream.setMode(XStream.NO_REFERENCES);

        xstream.setMarshallingStrategy(new TreeMarshallingStrategy());

        xstream.registerConverter(new XStreamInetAddress());
        // XStream refuses to deserialize types outside its allow-list; this admits every class
        // under the project's package tree.
        xstream.allowTypesByWildcard(new String[] { "com.welrator.**" });

        // Some element names differ from their class names, such as SelectInt for ParamMultiInt,
        // so files written here load only with this same alias set.
        xstream.alias("ModbusDef", ModbusDef.class);
        xstream.alias("RegsBit", RegsBit.class);
        xstream.alias("RegBit", RegBit.class);
        xstream.alias("RegsInt", RegsInt.class);
        xstream.alias("RegInt", RegInt.class);
        xstream.alias("RegBits", RegBits.class);
        xstream.alias("ModbusConfig", ConfigParams.class);
        xstream.alias("ParamBool", ParamBool.class);
        xstream.alias("ParamInt", ParamInt.class);
        xstream.alias("SelectInt", ParamMultiInt.class);
        xstream.alias("OptionInt", ParamMultiItemInt.class);
        xstream.alias("Exports", Exports.class);
        xstream.alias("ModbusDefIO", ModbusIO.class);
        xstream.alias("ModbusOpS", ModbusOpSequence.class);
        xstream.alias("ModbusOpRead", ModbusOpRead.class);
        xstream.alias("ModbusOpCheck", ModbusOpCheck.class);
        xstream.alias("ModbusOpSet", ModbusOpSet.class);

        return xstream;
    }

    public static void saveXS(String filename, Object obj)
            throws FileNotFoundException, IOException {
        XStream xstream = createXStream();

        OutputStreamWriter fout = null;

        try {

            // The encoding is fixed to UTF-8 on both save and load so the two agree whatever the
            // platform default is.
            fout = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");

            xstream.toXML(obj, fout);
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (fout != null) fout.close();
        }
    }

    public static Object loadXS(String filename)
            throws FileNotFoundException, IOException {
        XStream xstream = createXStream();

        InputStreamReader fin = null;

        try {
            fin = new InputStreamReader(new FileInputStream(filename), "UTF-8");

            // A null root makes XStream build a new object graph instead of filling an existing
            // one.
            return xstream.fromXML(fin, null);
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (fin != null) fin.close();
        }
    }
}

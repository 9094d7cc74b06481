package com.welrator.eib;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.TreeMarshallingStrategy;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.welrator.tp.comp.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Iterator;

/**
 * The Class SerialCommExp store and load Serial Communication protocols from
 * file.
 */
public class SerialCommExp implements Serializable {

    /** The Constant log. */
    protected static final Logger log = Logger.getLogger(SerialCommExp.class);
    
    /** The descr. */
    public String descr = null;
    
    /** The rt log level. */
    public int rtLogLevel = 0;
    
    /** The rt log details. */
    public int rtLogDetails = 0;
    
    /** The expr init. */
    public String exprInit = null;
    
    /** The expr connect. */
    public String exprConnect = null;
    
    /** The expr idle. */
    public String exprIdle = null;
    
    /** The expr f idle. */
    public String exprFIdle = null;
    
    /** The f idle delay. */
    public int fIdleDelay = 0;
    
    /** The idle always. */
    public boolean idleAlways = false;

    /** The receivers. */
    public SerialCommExpReceiver[] receivers = null;
    
    /** The transmitters. */
    public SerialCommExpTransmitter[] transmitters = null;
    
    /** The buffer size. */
    public int bufferSize = 0;
    
    /** The buffer timeout. */
    public int bufferTimeout = 0;

    /**
     * Instantiates a new serial comm exp.
     */
    public SerialCommExp() {
    }

    /**
     * Instantiates a new serial comm exp.
     *
     * @param comm the comm
     */
    protected SerialCommExp(SerialComm comm) {
	super();

	descr = comm.getDescr();
	rtLogLevel = comm.getRtLogLevel();
	rtLogDetails = comm.getRtLogDetails();

	exprInit = comm.getExprInit();
	exprConnect = comm.getExprConnect();
	exprIdle = comm.getExprIdle();
	exprFIdle = comm.getExprFIdle();
	fIdleDelay = comm.getFIdleDelay();
	idleAlways = comm.getIdleAlways();

	bufferSize = comm.getBufferSize();
	bufferTimeout = comm.getBufferTimeout();

	// The array is sized from the receiver count, and the loop also stops when the iterator runs
	// out, so a count larger than the iterator leaves trailing null slots and extra elements are
	// dropped.
	receivers = new SerialCommExpReceiver[comm.getReceiversCount()];
	Iterator iter = comm.receivers();
	// The index only advances on assignment, so receivers keep the iteration order of
	// comm.receivers().
	for (int index = 0; iter.hasNext() && index < receivers.length;) {
	    receivers[index++] = ((SerialCommReceiver) iter.next()).getExpReceiver();
	}

	// Same sizing rule as the receivers: slots past the iterator's end stay null.
	transmitters = new SerialCommExpTransmitter[comm.getTransmittersCount()];
	iter = comm.transmitters();
	for (int index = 0; iter.hasNext() && index < transmitters.length;) {
	    transmitters[index++] = ((SerialCommTransmitter) iter.next()).getExpTransmitter();
	}
    }

    /**
     * Creates the x stream.
     *
     * @return the x stream
     */
    private static XStream createXStream() {
	// Each save and load builds a fresh XStream, so no configuration is shared between calls.
	XStream xstream = new XStream(new Xpp3Driver());
	// With NO_REFERENCES, an object reached twice is written twice, and a cycle in the exported
	// graph cannot be written.
	xstream.setMode(XStream.NO_REFERENCES);
	xstream.setMarshallingStrategy(new TreeMarshallingStrategy());
	xstream.alias("SerialComm", SerialCommExp.class);
	xstream.alias("Receiver", SerialCommExpReceiver.class);
	xstream.alias("Transmitter", SerialCommExpTransmitter.class);
	// Permissions start from none, so on load only nulls, primitives, arrays, String, the three
	// export classes and VarDef subtypes can be created; any other type in the file makes fromXML
	// fail.
	xstream.addPermission(NoTypePermission.NONE);
	xstream.addPermission(NullPermission.NULL);
	xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
	xstream.addPermission(ArrayTypePermission.ARRAYS);
	xstream.allowTypes(new Class[] { String.class, SerialCommExp.class,
		SerialCommExpReceiver.class, SerialCommExpTransmitter.class });
	// Transmitters carry a VarDef, so every subclass of VarDef must also be allowed to load.
	xstream.allowTypeHierarchy(VarDef.class);
	return xstream;
    }

    /**
     * Save the SerialComm protocol to file.
     *
     * @param filename the filename
     * @throws FileNotFoundException the file not found exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void save(String filename) throws FileNotFoundException, IOException {
	XStream xstream = createXStream();

	OutputStreamWriter fout = null;
	try {
	    // The file is always written as UTF-8, matching the encoding load reads with.
	    fout = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
	    xstream.toXML(this, fout);
	} catch (FileNotFoundException fnfe) {
	    log.fatal("Unable to save SerialComm protocol: " + fnfe.getMessage());
	    // Failures are logged and then rethrown unchanged, so callers still see the original
	    // exception type.
	    throw fnfe;
	} catch (IOException ioe) {
	    log.fatal("Unable to save SerialComm protocol: " + ioe.getMessage());
	    throw ioe;
	} finally {
	    // Closing in finally also flushes the writer; a close failure here replaces any exception
	    // already being thrown.
	    if (fout != null)
		fout.close();
	}
    }

    /**
     * Loads a SerialComm protocol from file.
     *
     * @param filename the absolute filename of protocol
     * @return the serial comm exp
     * @throws FileNotFoundException the file not found exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static SerialCommExp load(String filename) throws FileNotFoundException, IOException {
	XStream xstream = createXStream();
	// Passing a ready instance as root makes XStream fill it in instead of creating one, so fields
	// missing from the file keep their defaults.
	SerialCommExp result = new SerialCommExp();

	InputStreamReader fin = null;
	try {
	    fin = new InputStreamReader(new FileInputStream(filename), "UTF-8");
	    // A file whose root element is not SerialComm fails here rather than returning some other
	    // type.
	    result = (SerialCommExp) xstream.fromXML(fin, result);
	} catch (FileNotFoundException fnfe) {
	    log.fatal("Unable to load SerialComm protocol: " + fnfe.getMessage());
	    throw fnfe;
	} catch (IOException ioe) {
	    log.fatal("Unable to load SerialComm protocol: " + ioe.getMessage());
	    throw ioe;
	} finally {
	    if (fin != null)
		fin.close();
	}
	return result;
    }

}

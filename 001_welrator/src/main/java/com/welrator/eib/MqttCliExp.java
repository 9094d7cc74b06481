/*
 * Converts an MQTT client configuration to and from an XML file. The protected constructor takes a
 * snapshot of an MqttCli: its scalar settings plus one export object per subscriber and publisher,
 * built by each child's getExpSub or getExpPub. save writes this snapshot through the XStream that
 * createXStream builds, and load builds the same XStream to read a file back into a new instance.
 * Both read and write the file as UTF-8, and both log an I/O failure and then rethrow it.
 */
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
 * The settings are plain public fields so that XStream can write and read them directly, with no
 * getters or setters.
 */
public class MqttCliExp
	implements Serializable
{
	protected static final Logger log= Logger.getLogger(MqttCliExp.class);
	
	public String	descr= null;
	public String	prefix= null;
      public int             rtLogLevel= 0;
      public int             rtLogDetails= 0;
	public String	exprInit= null;
	public String	exprConnect= null;
	public String	exprIdle= null;
	public boolean	idleAlways= false;
	public MqttCliExpSub[]	subscribers= null;
	public MqttCliExpPub[]	publishers= null;
	
	/**
	 * load uses this constructor to make the object that XStream fills, so any field missing from
	 * the file keeps the default given here.
	 */
	public MqttCliExp()
	{
	}

	protected MqttCliExp(MqttCli mqtt)
	{
		descr= mqtt.getDescr();
		prefix= mqtt.getPrefix();
		rtLogLevel= mqtt.getRtLogLevel();
		rtLogDetails= mqtt.getRtLogDetails();
		exprInit= mqtt.getExprInit();
		exprConnect= mqtt.getExprConnect();
		exprIdle= mqtt.getExprIdle();
		idleAlways= mqtt.getIdleAlways();
		// The array is sized from the count before iterating. The loop stops at whichever runs out
		// first, so if the iterator yields fewer items, the trailing slots stay null.
		subscribers= new MqttCliExpSub[mqtt.getSubscribersCount()];
		Iterator iter= mqtt.subscribers();
		int index= 0;
		while(iter.hasNext()&&(index<subscribers.length))
			subscribers[index++]= ((MqttCliSub)iter.next()).getExpSub();
		publishers= new MqttCliExpPub[mqtt.getPublishersCount()];
		iter= mqtt.publishers();
		index= 0;
		while(iter.hasNext()&&(index<publishers.length))
			publishers[index++]= ((MqttCliPub)iter.next()).getExpPub();
	}
	
	private static XStream createXStream()
	{
		XStream xstream= new XStream(new Xpp3Driver());
        	// With NO_REFERENCES, each object is written in full wherever it appears, with no
        	// reference attributes, so an object reached twice is written twice.
        	xstream.setMode(XStream.NO_REFERENCES);
        	xstream.setMarshallingStrategy(new TreeMarshallingStrategy());
        	// These aliases fix the element names: the root element is MqttCli and the array
        	// entries are Subscriber and Publisher. Existing files are read by these names, so
        	// changing one stops those files from loading.
        	xstream.alias("MqttCli", MqttCliExp.class);
        	xstream.alias("Subscriber", MqttCliExpSub.class);
        	xstream.alias("Publisher", MqttCliExpPub.class);
        	// Deserialization starts from "no type allowed". Only nulls, primitives, arrays,
        	// String and classes in this package, such as "com.welrator.eib.*", are accepted.
        	// Any other class named in the file makes loading fail.
        	xstream.addPermission(NoTypePermission.NONE);
        	xstream.addPermission(NullPermission.NULL);
        	xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        	xstream.addPermission(ArrayTypePermission.ARRAYS);
        	xstream.allowTypes(new Class[] { String.class });
        	xstream.allowTypesByWildcard(new String[] { MqttCliExp.class.getPackage().getName()+".*" });
        	return xstream;
	}
	
       public void save(String filename)
           throws FileNotFoundException, IOException
       {
        	XStream xstream= createXStream();
        
        	OutputStreamWriter fout= null;
        	try
        	{
        	    // The encoding is given explicitly so that the file does not depend on the
        	    // platform's default charset.
        	    fout= new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
        	    xstream.toXML(this, fout);
        	}
        	catch(FileNotFoundException fnfe)
        	{
        	    log.fatal("Unable to save MqttCli protocol: "+fnfe.getMessage());
        	    // The exception is logged and then rethrown unchanged, so the caller still handles
        	    // the failure.
        	    throw fnfe;
        	}         
        	catch(IOException ioe)
        	{
        	    log.fatal("Unable to save MqttCli protocol: "+ioe.getMessage());
        	    throw ioe;
        	}
        	finally
        	{
        	    // fout stays null when opening the file threw, so there is then nothing to close.
        	    if(fout!=null)
        		fout.close();
        	}        
       }

	public static MqttCliExp load(String filename)
		throws FileNotFoundException, IOException
	{
        	XStream xstream= createXStream();
        
        	MqttCliExp result= new MqttCliExp();
        	InputStreamReader fin= null;
        	try
        	{
        	    fin= new InputStreamReader(new FileInputStream(filename), "UTF-8");
        	    // Passing result as the root makes XStream fill that instance rather than create
        	    // its own, and the returned object is cast back to this type.
        	    result= (MqttCliExp)xstream.fromXML(fin, result);
        	}
        	catch(FileNotFoundException fnfe)
        	{
        	    log.fatal("Unable to load MqttCli protocol: "+fnfe.getMessage());
        	    throw fnfe;
        	}
        	catch(IOException ioe)
        	{
        	    log.fatal("Unable to load MqttCli protocol: "+ioe.getMessage());
        	    throw ioe;
        	}
        	finally
        	{
        	    if(fin!=null)
        		fin.close();
        	}        
        	return result;	
	}
}

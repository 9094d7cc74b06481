/*
 * Runs the same parse, save and reload round trip as TestParser, but first stores a host and port
 * in the parsed definition, so both are written to the XML. It then starts the reloaded definition
 * rather than the parsed one, so the live run checks that a deserialized VanDef works. After
 * thirty seconds the definition is stopped. createXStream, saveXS and loadXS repeat the TestParser
 * helpers.
 */
package com.welrator.vantage;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Test commands
 */
public class TestProto2 {

	/**
	 * Test main
	 */
	public static void main(String[] args) throws Exception {
		
		if( args.length == 0 )
			System.err.println( "Usage: TestProto2 [file.dc [out.xml [host [port]]]] (default /home/user/Vantage/MAESTRO1+DMX.dc /home/user/Desktop/test.xml 10.10.1.117 3001)" );
		// Argument positions are file, output XML, host and port, and each one falls back to its
		// default when absent.
		String xml = args.length > 1 ? args[1] : "/home/user/Desktop/test.xml";
		VanDef def = VanXmlParser.parseVantageDef( new File( args.length > 0 ? args[0] : "/home/user/Vantage/MAESTRO1+DMX.dc" ) );
		
		// Host and port must be set before saveXS, or the reloaded definition started below would
		// not carry them.
		def.setHost( args.length > 2 ? args[2] : "10.10.1.117" );
		def.setPort( args.length > 3 ? Integer.parseInt( args[3] ) : 3001 );
		
		saveXS( xml, def );
		VanDef res = (VanDef)loadXS( xml );
		if( res == null ) 
			return;
		res.dump( System.out );

		// res is the instance read back from XML, so any state rebuilt during deserialization is
		// exercised here.
		res.start();
		
		Thread.sleep( 30000 );
		
		res.stop( 1000 );
	}
	
	private static XStream createXStream()
	{
		XStream xstream = new XStream( new Xpp3Driver() );
		
		return VanDef.configXStream( xstream );
	}

	public static void saveXS( String filename, Object obj ) throws FileNotFoundException, IOException
	{
		XStream xstream = createXStream();

		OutputStreamWriter fout = null;
		try {
			fout = new OutputStreamWriter( new FileOutputStream( filename ), "UTF-8" );
			// The writer is closed in the finally block, and closing it flushes buffered XML to
			// the file.
			xstream.toXML(obj, fout);

		} catch ( FileNotFoundException fnfe ) {
			throw fnfe;
		} catch ( IOException ioe ) {
			throw ioe;
		} finally {
			if ( fout != null )
				fout.close();
		}
	}

	public static Object loadXS( String filename ) throws FileNotFoundException, IOException
	{
		XStream xstream = createXStream();

		InputStreamReader fin = null;
		try {
			fin = new InputStreamReader( new FileInputStream( filename ), "UTF-8" );
			// Passing null as the root asks XStream to create a fresh object from the XML.
			return xstream.fromXML(fin, null);

		} catch ( FileNotFoundException fnfe ) {
			throw fnfe;
		} catch ( IOException ioe ) {
			throw ioe;
		} finally {
			if ( fin != null )
				fin.close();
		}
	}

}

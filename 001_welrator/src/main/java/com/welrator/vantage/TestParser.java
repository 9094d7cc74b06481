/*
 * Parses a Vantage DC file into a VanDef, writes it to an XML file with XStream, reads that file
 * back and dumps the reloaded copy. This checks that a parsed definition survives XStream
 * serialization. saveXS and loadXS each build their XStream through createXStream, so both sides
 * use the same VanDef configuration.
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
 * Test XML parser of vantage DC files
 */
public class TestParser {

	/**
	 * Test main
	 */
	public static void main(String[] args) throws Exception {
		
		// The usage text is only informational: with no arguments the run goes on with the
		// built-in default paths.
		if( args.length == 0 )
			System.err.println( "Usage: TestParser [file.dc [out.xml]] (default /home/user/Vantage/MAESTRO1+DMX.dc /home/user/Desktop/test.xml)" );
		String dc = args.length > 0 ? args[0] : "/home/user/Vantage/MAESTRO1+DMX.dc";
		String xml = args.length > 1 ? args[1] : "/home/user/Desktop/test.xml";
		VanDef def = VanXmlParser.parseVantageDef( new File( dc ) );
		saveXS( xml, def );
		// loadXS returns a plain Object, and the cast assumes the file's root object is the VanDef
		// written just above.
		VanDef res = (VanDef)loadXS( xml );
		// A null result from loadXS means there is nothing to dump, so the run ends quietly.
		if( res == null ) 
			return;
		res.dump( System.out );
	}
	
	private static XStream createXStream()
	{
		XStream xstream = new XStream( new Xpp3Driver() );
		
		// The instance returned by VanDef.configXStream is the one used, so writing and reading
		// get identical settings.
		return VanDef.configXStream( xstream );
	}

	public static void saveXS( String filename, Object obj ) throws FileNotFoundException, IOException
	{
		XStream xstream = createXStream();

		OutputStreamWriter fout = null;
		try {
			// UTF-8 is set explicitly, and loadXS reads with the same charset, so non-ASCII names
			// keep their value whatever the platform default is.
			fout = new OutputStreamWriter( new FileOutputStream( filename ), "UTF-8" );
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
			// A null root makes XStream build a new object graph rather than fill an existing
			// object.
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

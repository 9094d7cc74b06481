/*
 * Parses two DC files and calls VanUtils.reimport with the second definition first and the first
 * definition second. It prints the count that reimport returns, then dumps the first definition so
 * its state after the call can be inspected.
 */
package com.welrator.vantage;

import java.io.File;

/**
 * Test VanUtils.reimport
 */
public class TestReimport {

	/**
	 * Test main
	 */
	public static void main(String[] args) throws Exception {
		
		if( args.length == 0 )
			System.err.println( "Usage: TestReimport [old.dc [new.dc]] (default /home/user/Vantage/MAESTRO1.dc /home/user/Vantage/MAESTRO1+DMX.dc)" );
		VanDef def1 = VanXmlParser.parseVantageDef( new File( args.length > 0 ? args[0] : "/home/user/Vantage/MAESTRO1.dc" ) );
		VanDef def2 = VanXmlParser.parseVantageDef( new File( args.length > 1 ? args[1] : "/home/user/Vantage/MAESTRO1+DMX.dc" ) );
		
		int mods = VanUtils.reimport( def2, def1 );
		System.out.println( "Mods="+mods );
		
		def1.dump( System.out );
	}
	

}

/*
 * Connects a VanProto to the host and port given as arguments, or to built-in defaults. It lets
 * the connection run for thirty seconds, then stops it.
 */
package com.welrator.vantage;

/**
 * Test commands
 */
public class TestProto {

	/**
	 * Test main
	 */
	public static void main(String[] args) throws InterruptedException {
		
		if( args.length == 0 )
			System.err.println( "Usage: TestProto [host [port]] (default 10.10.1.117 "+VanProto.DEFAULT_PORT+")" );
		// A non-numeric second argument makes Integer.parseInt throw before anything is started.
		VanProto proto = new VanProto( args.length > 0 ? args[0] : "10.10.1.117",
				args.length > 1 ? Integer.parseInt( args[1] ) : VanProto.DEFAULT_PORT );
		proto.start();
		
		Thread.sleep( 30000 );
		
		proto.stop( 10000 );
		
		Thread.sleep( 200 );
	}

}

package com.welrator.vantage;

/**
 * Test commands
 */
public class TestProto {

	/**
	 * Test main
	 */
	public static void main(String[] args) throws InterruptedException {
		
		VanProto proto = new VanProto( "10.10.1.117" );
		proto.start();
		
		// Runs the protocol for 30 seconds before stopping it.
		Thread.sleep( 30000 );
		
		proto.stop( 10000 );
		
		// A short pause after stop before main returns.
		Thread.sleep( 200 );
	}

}

/*
 * Converts a growing double to a string 10000 times per round, prints the last string, then forces
 * garbage collection and finalization, repeating forever.
 */
package com.welrator.embed.gui;

public class TestDtoALeak
{
	public static void main(String[] args)
	{
		double d = 0.0;
		while(true){
			String s = null;
			for(int i=0;i<10000;i++){
				d += 0.0001;
				s = Double.toString(d);
			}
			System.out.println(s);
			System.gc();
			System.runFinalization();
		}
	}
}

/*
 * Runs "/bin/ls -la /" through Setup.executeOutputCommand in an endless loop and prints each
 * result between start and stop markers. Only an exception ends the loop, and its stack trace is
 * printed.
 */
package com.welrator.embed.gui;

import com.welrator.tp.comp.Logger;

public class TestExec
{
	/** Logger for the class */
	protected static final Logger log = Logger.getLogger(TestExec.class);
	
	public static void main(String[] args)
	{
		log.info("Start Test!");
		try{
			while(true){
System.out.println("*** Start Test ***");
				String out = Setup.executeOutputCommand("/bin/ls -la /", 10000);
				System.out.println("Result is:");
				System.out.println(out);
System.out.println("*** Stop Test ***");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}

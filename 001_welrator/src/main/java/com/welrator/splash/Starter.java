/*
 * Runs another program's main behind the splash. The class named by the app system property is
 * loaded by reflection, and its main is called with the same arguments. The splash is disposed
 * once that main returns or fails.
 */
package com.welrator.splash;

import java.lang.reflect.Method;

public class Starter
{
	public static void main(String[] args)
	{
		String app = System.getProperty("app");

		if(app == null)
		{
			System.err.println("Error: Undefined property -Dapp=<main-class>!");
			System.exit(-1);
		}

		Splash.splash();

		try
		{
			Class<?> cls = Class.forName(app);
			Method met = cls.getMethod("main", new Class[] { String[].class });
			met.invoke(null, new Object[] { args });
		}
		catch(Exception e)
		{
			System.err.println("Error: Faild to invoke " + app + ".main() method!");
			e.printStackTrace(System.err);
		}
		finally
		{
			Splash.disposeSplash();
		}
	}
}

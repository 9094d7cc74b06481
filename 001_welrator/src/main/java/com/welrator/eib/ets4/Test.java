package com.welrator.eib.ets4;

import java.io.File;
import java.io.IOException;

public class Test {

	public static void main(String[] args) throws IOException {
		// Imports the project file given as argument (a fixed local file by default), loads
		// installation index 0 and saves it as a project file to the second argument, if given.
		Ets4Import imp = new Ets4Import(new File(args.length > 0 ? args[0] : "/home/jdoe/eibprj/ets5_bad_dt.knxproj"));
			
		com.welrator.eib.Project prj = imp.loadInstallation(0);
		if (args.length > 1) prj.saveProject(args[1]);
	}
}

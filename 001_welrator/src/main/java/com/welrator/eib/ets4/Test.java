package com.welrator.eib.ets4;

import java.io.File;
import java.io.IOException;

public class Test {

	public static void main(String[] args) throws IOException {
		// Runs an import of a fixed local project file and loads installation index 0.
		Ets4Import imp = new Ets4Import(new File("/home/jdoe/eibprj/ets5_bad_dt.knxproj"));
			
		imp.loadInstallation(0);
	}
}

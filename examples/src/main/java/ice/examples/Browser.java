package ice.examples;

import ice.storm.StormBase;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A window whose viewport "main" shows the file or url given as argument:
 * the minimal use of the embeddable browser.
 */
public class Browser {

	/** Puts a StormBase into container and loads fileOrUrl into its viewport "main". */
	public static StormBase show(Container container, String fileOrUrl) {
		StormBase storm = new StormBase();
		storm.setContainer(container, "main");
		storm.renderContent(location(fileOrUrl), null, "main");
		return storm;
	}

	// a url as it is, else the file's url
	static String location(String fileOrUrl) {
		try {
			return new URL(fileOrUrl).toExternalForm();
		} catch (MalformedURLException e) {
			return new File(fileOrUrl).toURI().toString();
		}
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: Browser <file or url>");
			System.exit(2);
		}
		Frame frame = new Frame("Browser " + args[0]);
		frame.setSize(800, 600);
		final StormBase storm = show(frame, args[0]);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				storm.dispose();
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}
}

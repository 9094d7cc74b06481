package ice.examples;

import ice.storm.StormBase;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A window whose viewport "main" shows the file or url given as argument:
 * the minimal use of the embeddable browser, with a Back button.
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
		Panel page = new Panel();
		frame.add(page, BorderLayout.CENTER);
		final StormBase storm = show(page, args[0]);
		// back to the page before the last link or form followed in "main"
		Button back = new Button("Back");
		back.addActionListener(e -> storm.goBack("main"));
		frame.add(back, BorderLayout.NORTH);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				storm.dispose();
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}
}

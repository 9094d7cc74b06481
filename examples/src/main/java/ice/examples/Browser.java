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

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A window whose viewport "main" shows the file or url given as argument:
 * the minimal use of the embeddable browser, with a Back button.
 */
public class Browser {

	/** Puts a StormBase into container and loads fileOrUrl into its viewport "main". */
	public static StormBase show(Container container, String fileOrUrl) {
		// Without a toolkit argument the page uses "awt".
		return show(container, fileOrUrl, "awt");
	}

	/** As show, with the page's view and controls from the toolkit "awt" or "swing". */
	public static StormBase show(Container container, String fileOrUrl, String toolkit) {
		StormBase storm = new StormBase();
		storm.setComponentToolkitName(toolkit);
		storm.setContainer(container, "main");
		storm.renderContent(location(fileOrUrl), null, "main");
		return storm;
	}

	// a url as it is, else the file's url
	static String location(String fileOrUrl) {
		// A string that is not a URL, such as "page.html", becomes a file URL resolved against the
		// working directory.
		try {
			return new URL(fileOrUrl).toExternalForm();
		} catch (MalformedURLException e) {
			return new File(fileOrUrl).toURI().toString();
		}
	}

	public static void main(String[] args) {
		// Accepts one argument, or two when the second is exactly "awt" or "swing"; anything else
		// exits with status 2.
		if (args.length != 1 && (args.length != 2 || !args[1].matches("awt|swing"))) {
			System.err.println("usage: Browser <file or url> [awt|swing]");
			System.exit(2);
		}
		// http through the library's own client, which keeps the cookies pages set
		ice.net.URLStreamHandlerFactory.addStreamHandler("http", "ice.net.IceHandler");
		ice.net.HttpURLConnection.setCookieManager(new ice.net.CookieManager());
		boolean swing = args.length == 2 && args[1].equals("swing");
		// JFrame is a Frame, so one variable holds either kind.
		Frame frame = swing ? new JFrame("Browser " + args[0]) : new Frame("Browser " + args[0]);
		frame.setSize(800, 600);
		Container page = swing ? new JPanel() : new Panel();
		frame.add(page, BorderLayout.CENTER);
		final StormBase storm = show(page, args[0], swing ? "swing" : "awt");
		// back to the page before the last link or form followed in "main"
		Button back = new Button("Back");
		// The lambda needs storm to be final or effectively final.
		back.addActionListener(e -> storm.goBack("main"));
		frame.add(back, BorderLayout.NORTH);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// storm is disposed before the exit so the browser releases what it holds first.
				storm.dispose();
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}
}

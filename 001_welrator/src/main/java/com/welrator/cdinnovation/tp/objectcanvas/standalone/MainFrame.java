package com.welrator.cdinnovation.tp.objectcanvas.standalone;

import com.welrator.console.ConsoleShell;
import com.welrator.console.SocketShellServer;
import com.welrator.eib.Project;
import com.welrator.eib.ProjectShell;
import com.welrator.eib.RtLogFileRotate;
import com.welrator.eib.RtLogFileRotateDate;
import com.welrator.eib.Scheduler;
import com.welrator.embed.gui.Setup;
import com.welrator.embed.gui.SetupIface;
import com.welrator.embed.gui.SetupPanel;
import com.welrator.embed.gui.TFrame;
import com.welrator.linphone.LinPhone;
import com.welrator.phone.PhoneIface;
import com.welrator.tp.comp.Logger;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The controller's start: loads a project and runs it with its shells and the setup page.
 * Usage: MainFrame project-file [storage-prefix]. The socket shell listens on the port of the
 * system property tp.shell.port (default 7000) at the address of tp.shell.address (default
 * 127.0.0.1).
 */
public class MainFrame
{
	private static final Logger log = Logger.getLogger(MainFrame.class);

	private static Project project;
	private static SocketShellServer shellServer;
	private static TFrame frame;

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println("Usage: MainFrame <project file> [storage prefix]");
			return;
		}
		// With a second argument the project is loaded with that storage prefix.
		project = args.length > 1 ? Project.loadProject(args[0], args[1]) : Project.loadProject(args[0]);
		// their shell commands register when the classes are initialised
		Class.forName(ProjectShell.class.getName());
		Class.forName(Scheduler.class.getName());
		PhoneIface.Factory.setInstance(LinPhone.getInstance());

		Setup.setCurrentProject(project); // reads the settings
		SetupIface setup = Setup.getInstance();
		String type = setup.getString("LOGGER_TYPE", "NONE");
		String dir = setup.getString("LOGGER_DIR", "/tmp/rtlog/");
		String prefix = setup.getString("LOGGER_PREFIX", "RtLog-");
		String suffix = setup.getString("LOGGER_SUFFIX", ".csv");
		int maxRotates = setup.getInteger("LOGGER_MAXROTATES", 4);
		// 8388608 bytes = 8 MiB per file before rotating.
		long maxFileSize = setup.getLong("LOGGER_MAXFILESIZE", 8388608);
		boolean onStart = setup.getBoolean("LOGGER_ROTATEONSTART", false);
		boolean onClear = setup.getBoolean("LOGGER_ROTATEONCLEAR", true);
		// Any other type, including the default NONE, attaches no real-time logger.
		if ("ROTATE-DATE".equalsIgnoreCase(type) || "ROTATE".equalsIgnoreCase(type))
			new File(dir).mkdirs(); // /tmp/rtlog/ by default, gone after a reboot
		if ("ROTATE-DATE".equalsIgnoreCase(type)) {
			RtLogFileRotateDate rt = new RtLogFileRotateDate(dir, prefix, suffix, maxRotates, maxFileSize);
			rt.setRotateOnStart(onStart);
			rt.setRotateOnClear(onClear);
			project.attachRtLogger(rt);
		} else if ("ROTATE".equalsIgnoreCase(type)) {
			RtLogFileRotate rt = new RtLogFileRotate(dir, prefix, suffix, maxRotates, maxFileSize);
			rt.setRotateOnStart(onStart);
			rt.setRotateOnClear(onClear);
			project.attachRtLogger(rt);
		}

		// On failure nothing below runs, so no shells are started.
		if (!project.start(true)) {
			log.fatal("Unable to start project " + args[0]);
			return;
		}

		int port = Integer.getInteger("tp.shell.port", 7000);
		InetAddress addr = InetAddress.getByName(System.getProperty("tp.shell.address", "127.0.0.1"));
		shellServer = new SocketShellServer(new ServerSocket(port, 5, addr));

		// Without a display the Setup window is not shown.
		if (!GraphicsEnvironment.isHeadless())
			showSetup(setup);

		Thread console = new Thread(new ConsoleShell(), "ConsoleShell");
		// As a daemon the console alone does not keep the JVM running.
		console.setDaemon(true);
		console.start();
	}

	private static void showSetup(final SetupIface setup)
	{
		frame = new TFrame("Setup");
		SetupPanel panel = new SetupPanel(setup);
		panel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String cmd = e.getActionCommand();
				try {
					if ("Recalibrate".equals(cmd))
						setup.ctrlRecalibrate(null);
					else if ("Restart".equals(cmd))
						setup.ctrlReboot(0);
					else if ("PowerOff".equals(cmd))
						setup.ctrlPoweroff(0);
					else if ("Back".equals(cmd))
						frame.dispose();
				} catch (Exception ex) {
					// A failed action is logged and the frame stays open.
					log.error("Setup action " + cmd + " failed", ex);
				}
			}
		});
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Stops the running projects, closes the shells and exits, on a thread of its own: the caller
	 * (RmiSetup's PpRmi worker) gets its answer, and the JVM stays up until the storage is written.
	 * The thread waits a second first, so that answer is on its way before the exit closes the line.
	 */
	public static void stopGracefully()
	{
		Thread stop = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				stopAll();
			}
		}, "MainFrame.stopGracefully");
		// Not a daemon, so the JVM waits for stopAll to finish.
		stop.setDaemon(false);
		stop.start();
	}

	private static void stopAll()
	{
		for (Project p; (p = ProjectShell.currentProject()) != null; )
			p.stop();
		if (project != null)
			project.stop();
		if (shellServer != null)
			shellServer.shutdown();
		if (frame != null)
			frame.dispose();
		// Also ends daemon threads such as the console shell.
		System.exit(0);
	}
}

/*
 * Runs the external linphonec console program as a child process and turns its text output into a
 * call state machine with the states invalid, idle, ringing, dialing and connected. A nested
 * service writes a generated SIP config file, launches the program and hands each output string to
 * a chain of regex tests. Each match updates the dial dialog and then notifies the registered
 * PhoneListeners. Dialog button presses come back through a listener and become linphonec commands
 * chosen by the current state. The single instance comes from getInstance, and start must be
 * called before anything can be dialed.
 */
package com.welrator.linphone;

import com.welrator.console.ConsoleShell;
import com.welrator.console.Shell;
import com.welrator.embed.gui.Setup;
import com.welrator.exservice.ExService;
import com.welrator.phone.PhoneIface;
import com.welrator.phone.PhoneListener;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Rect;
import com.welrator.ttplay.TtPlay;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinPhone implements PhoneIface {

	/**
	 * Shared by the outer class and the nested service, whose callbacks log through it.
	 */
	protected static Logger log = Logger.getLogger(LinPhone.class);

	/**
	 * Start of the command line that LinPhoneService.exec builds; the options and config path are
	 * appended to it.
	 */
	public static final String LINPHONE_EXE = Setup.TP_ROOT + "/usr/bin/linphonec";

	/**
	 * onOutput tests these patterns in a fixed order with find(), so a phrase matches anywhere in
	 * an output string and group 1 is what gets passed on; for example "<sip:100@pbx> is
	 * contacting you." yields "sip:100@pbx".
	 */
	private static final Pattern PAT_INCOMING_CALL = Pattern.compile("<(.*)> is contacting you\\.");
	private static final Pattern PAT_DIALING = Pattern.compile("Contacting (.*)");
	private static final Pattern PAT_CONNECTED = Pattern.compile("(Connected\\.)");
	private static final Pattern PAT_TERMINATED = Pattern.compile("(Call terminated\\.)");
	private static final Pattern PAT_TERMINATED2 = Pattern.compile("(Call ended)");
	private static final Pattern PAT_TERMINATED3 = Pattern.compile("(Call declined\\.)");
	private static final Pattern PAT_TERMINATED4 = Pattern.compile("(No active call\\.)");
	private static final Pattern PAT_BUSY = Pattern.compile("(User is busy\\.)");
	private static final Pattern PAT_DIAL_ERR = Pattern.compile("(Could not resolve this number\\.)");
	private static final Pattern PAT_AUTH_FAIL = Pattern.compile("(Authentication fail on .*)");
	private static final Pattern PAT_REG_FAIL = Pattern.compile("(Registration on .* failed)");
	private static final Pattern PAT_REG_OK = Pattern.compile("(Registration on .* successful)");
	/**
	 * The group captures exactly one character, so "Receiving tone 5" yields "5".
	 */
	private static final Pattern PAT_DTMF_RECEIVED = Pattern.compile("Receiving tone (.)");

	/**
	 * Assigned only at the end of the constructor; the dialog listener callbacks dereference it,
	 * so they rely on construction having finished.
	 */
	protected LinPhoneService linphone = null;
	protected LinPhoneDialogIface dialog = null;

	protected boolean autoAnswer = false;
	protected boolean showOnDial = true;
	protected boolean showOnRing = true;
	protected boolean showOnConnect = true;
	protected boolean hideOnTerminate = false;

	protected boolean capture = true;
	protected boolean preview = true;
	protected boolean selfview = false;
	protected boolean debug = false;

	/**
	 * Stays STATE_INVALID until the service's onStart runs; after that it changes only through the
	 * on* handlers that parsed output triggers.
	 */
	protected int state = STATE_INVALID;
	/**
	 * Set when a call rings or is dialed; onConnect reads it for the status line and the listener
	 * report.
	 */
	protected String lastNumber = null;

	/**
	 * Every add, remove and report method is synchronized on the instance, so they share this list
	 * under one lock.
	 */
	protected List<PhoneListener> listeners = new LinkedList<>();

	/**
	 * Private so that getInstance is the only way to create the phone.
	 */
	private LinPhone() {
		try {
			// If creating the dialog throws any Throwable, including an Error, a do-nothing dialog
			// takes its place, so later code can call dialog methods without checks.
			dialog = new LinPhoneDialDialog(null);
		} catch (Throwable th) {
			log.fatal("Unable to create LinPhone Dialog! "
					+ "Need refactoring on Android!", th);
			dialog = new LinPhoneDialogIface() {
				@Override
				public void setLinPhoneListener(LinPhoneDialogListener listener) {

				}

				@Override
				public Rect getVideoLocationOnScreen() {
					// A null location makes onConnect and windowOpened skip the video window
					// commands.
					return null;
				}

				@Override
				public String getDialString() {
					// An empty dial string means an idle control press hides the dialog, and the
					// control label shows "Close".
					return "";
				}

				@Override
				public void clearDialString() {

				}

				@Override
				public void setStatusLine(String status) {

				}

				@Override
				public void setCtrlButtonLabel(String label, Color c) {

				}

				@Override
				public void repaintVideoPanel() {

				}

				@Override
				public void showDialog() {

				}

				@Override
				public void hideDialog() {

				}

				@Override
				public void setButton1Title(String btn) {

				}

				@Override
				public void setButton2Title(String btn) {

				}

				@Override
				public void setButton3Title(String btn) {

				}

				@Override
				public void setButton4Title(String btn) {

				}

				@Override
				public void setButton5Title(String btn) {

				}
			};
		}
		// Routes dialog UI events to the state-dependent handlers below.
		dialog.setLinPhoneListener(new LinPhoneDialogListener() {

			@Override
			public void actionPerformed(int action, Object actionEvent) {
				switch (action) {
				case ACTION_BUTTON_CTRL:
					onButtonCtrl();
					break;
				case ACTION_BUTTON_DEL:
					onButtonDel();
					break;
				// DTMF keys: '#', '*' and '0'..'9'
				case ACTION_DTMF_HASH:
				case ACTION_DTMF_STAR:
				case ACTION_DTMF_0:
				case ACTION_DTMF_1:
				case ACTION_DTMF_2:
				case ACTION_DTMF_3:
				case ACTION_DTMF_4:
				case ACTION_DTMF_5:
				case ACTION_DTMF_6:
				case ACTION_DTMF_7:
				case ACTION_DTMF_8:
				case ACTION_DTMF_9:
					// The action code itself is cast to the character that is passed on, so the
					// ACTION_DTMF constants must equal their key characters.
					onButtonDtmf((char) action);
					break;
				case ACTION_BUTTON_1:
					reportOnButton1();
					break;
				case ACTION_BUTTON_2:
					reportOnButton2();
					break;
				case ACTION_BUTTON_3:
					reportOnButton3();
					break;
				case ACTION_BUTTON_4:
					reportOnButton4();
					break;
				case ACTION_BUTTON_5:
					reportOnButton5();
					break;
				}
			}

			@Override
			public void windowOpened(Object windowEvent) {
				// The video window is repositioned and enabled only during a call. Otherwise
				// opening the dialog leaves it off.
				if (isConnected()) {
					Rect loc = dialog.getVideoLocationOnScreen();
					if (loc != null) {
						linphone.command("window pos " + loc.x + "," + loc.y);
						linphone.command("window enable");
					}
				}
			}

			@Override
			public void windowClosing(Object windowEvent) {
				linphone.command("window disable");
			}
		});
		// Created only after the dialog listener is registered. stop() clears the autorestart flag
		// and restart() sets it before they quit the process.
		linphone = new LinPhoneService();
		linphone.setAutorestart(true);
		// stop() runs at JVM exit, so linphonec is told to terminate and quit when the application
		// ends.
		Runtime.getRuntime().addShutdownHook(new ShutdownThread());
	}

	/**
	 * A single control button whose meaning depends on the state. Its labels are set by the
	 * handlers: Dial or Close when idle, Answer when ringing, Terminate during a call.
	 */
	protected void onButtonCtrl() {
		switch (state) {
		case STATE_INVALID:
			// linphone not running
			break;
		case STATE_IDLE:
			// idle: hide dialog or dial number
			if (dialog.getDialString() == null || dialog.getDialString().isEmpty()) {
				hideDialog();
			} else {
				// dial() only sends the call command. The state moves to DIALING later, when
				// linphonec prints "Contacting ...".
				String party = dialog.getDialString();
				dial(party);
			}
			break;
		case STATE_RINGING:
			// ringing: answer
			linphone.command("answer");
			break;
		case STATE_DIALING:
			// dialing: terminate
			linphone.command("terminate");
			break;
		case STATE_CONNECTED:
			// connected: terminate
			linphone.command("terminate");
			break;
		}
	}

	/**
	 * When idle it only refreshes the control label from the current dial string. In any call
	 * state it terminates the call.
	 */
	protected void onButtonDel() {
		switch (state) {
		case STATE_INVALID:
			// linphone not running
			break;
		case STATE_IDLE:
			// idle: update ctrl button label
			if (dialog.getDialString() == null || dialog.getDialString().isEmpty()) {
				dialog.setCtrlButtonLabel("Close", Color.BLACK);
			} else {
				dialog.setCtrlButtonLabel("Dial", Color.GREEN);
			}
			break;
		case STATE_RINGING:
			// ringing: terminate
			linphone.command("terminate");
			break;
		case STATE_DIALING:
			// dialing: terminate
			linphone.command("terminate");
			break;
		case STATE_CONNECTED:
			// connected: terminate
			linphone.command("terminate");
			break;
		}
	}

	/**
	 * When idle it refreshes the label. While ringing or dialing the key is ignored. Only a
	 * connected call sends the tone as "dtmf <c>".
	 */
	protected void onButtonDtmf(char dtmf) {
		switch (state) {
		case STATE_INVALID:
			// linphone not running
			break;
		case STATE_IDLE:
			// idle: update ctrl button label
			if (dialog.getDialString() == null || dialog.getDialString().isEmpty()) {
				dialog.setCtrlButtonLabel("Close", Color.BLACK);
			} else {
				dialog.setCtrlButtonLabel("Dial", Color.GREEN);
			}
			break;
		case STATE_RINGING:
			break;
		case STATE_DIALING:
			break;
		case STATE_CONNECTED:
			// connected: send dtmf
			linphone.command("dtmf " + dtmf);
			break;
		}
	}

	/**
	 * Triggered by the "<x> is contacting you." output. The state becomes RINGING before the
	 * dialog and listeners see the call.
	 */
	protected void onIncomingCall(String caller) {
		if (log.isDebugEnabled()) {
			log.debug("onIncomingCall( '" + caller + "' )");
		}
		state = STATE_RINGING;
		lastNumber = caller;
		// disable powersave while ringing
		linphone.command("powersave disable");
		// show caller on dialog
		dialog.setCtrlButtonLabel("Answer", Color.GREEN);
		dialog.setStatusLine("Incomming call from " + caller);
		if (showOnRing) {
			showDialog();
		}
		// Auto-answer sends "answer" at once, but the state stays RINGING until linphonec prints
		// "Connected.".
		if (autoAnswer) {
			linphone.command("answer");
		}
		// Listeners are notified last, after the dialog already shows the call.
		reportOnRing(caller);
	}

	/**
	 * Triggered by linphonec's "Contacting x" output; the number is whatever text follows that
	 * phrase.
	 */
	protected void onDialing(String number) {
		if (log.isDebugEnabled()) {
			log.debug("onDialing( '" + number + "' )");
		}
		// Holds the text linphonec printed, which is not necessarily the dial string the user
		// typed.
		lastNumber = number;
		dialog.setCtrlButtonLabel("Terminate", Color.RED);
		dialog.setStatusLine("Dialing " + number + " ...");
		state = STATE_DIALING;
		if (showOnDial) {
			showDialog();
		}
		reportOnDial(number);
	}

	/**
	 * Runs on "Connected." and works for both incoming and outgoing calls, because lastNumber was
	 * set by onIncomingCall or onDialing.
	 */
	protected void onConnect() {
		if (log.isDebugEnabled()) {
			log.debug("onConnect()");
		}
		state = STATE_CONNECTED;
		// With the dial string cleared, a later disconnect leaves the idle control label at
		// "Close".
		dialog.clearDialString();
		dialog.setCtrlButtonLabel("Terminate", Color.RED);
		dialog.setStatusLine("Connected to " + lastNumber);
		if (showOnConnect) {
			showDialog();
		}
		// disable powersave when connected
		linphone.command("powersave disable");
		// prepare video
		linphone.command("video fps 8");
		// show video (reopen window)
		Rect loc = dialog.getVideoLocationOnScreen();
		// The video window is placed at the dialog panel's screen position. The fallback dialog
		// returns null, so this step is skipped.
		if (loc != null) {
			linphone.command("window pos " + loc.x + "," + loc.y);
			linphone.command("window enable");
		}
		reportOnConnect(lastNumber);
	}

	/**
	 * Shared by the four termination phrasings and by the unresolvable-number case in onOutput.
	 */
	protected void onDisconnect() {
		if (log.isDebugEnabled()) {
			log.debug("onDisconnect()");
		}
		// The state is set first, so canDial is true again before the dialog and listeners are
		// updated.
		state = STATE_IDLE;
		// stop showing video
		linphone.command("window disable");
		linphone.command("video preview disable");
		linphone.command("video fps 8");
		dialog.clearDialString();
		dialog.setCtrlButtonLabel("Close", Color.BLACK);
		dialog.setStatusLine("Disconnected!");
		dialog.repaintVideoPanel();
		if (hideOnTerminate) {
			hideDialog();
		}
		reportOnTerminate();
	}

	/**
	 * Unlike onDisconnect, it keeps the dial string and sends no window or video commands. The
	 * label becomes Dial when text remains, or Close when none does.
	 */
	protected void onBusy() {
		if (log.isDebugEnabled()) {
			log.debug("onBusy()");
		}
		state = STATE_IDLE;
		if (dialog.getDialString() == null || dialog.getDialString().isEmpty()) {
			dialog.setCtrlButtonLabel("Close", Color.BLACK);
		} else {
			dialog.setCtrlButtonLabel("Dial", Color.GREEN);
		}
		dialog.setStatusLine("Busy! Disconnected!");
		dialog.repaintVideoPanel();
		if (hideOnTerminate) {
			hideDialog();
		}
		reportOnTerminate();
	}

	/**
	 * Only forwards the received tone to the listeners; the state and the dialog stay unchanged.
	 */
	protected void onDtmfReceived(String dtmf) {
		if (log.isDebugEnabled()) {
			log.debug("onDtmfReceived( '" + dtmf + "' )");
		}
		reportOnDtmfReceived(dtmf);
	}

	/**
	 * Builds the linphonec config text from Setup.readSipConfig. Values are copied verbatim, and a
	 * missing key appends the text "null", because StringBuilder.append(String) does that for a
	 * null argument.
	 */
	private String generateConfig() {
		// Read again on every call, so exec picks up SIP setting changes each time the process is
		// launched.
		Map<String, String> conf = Setup.readSipConfig(null);
		StringBuilder sb = new StringBuilder();
		sb.append("[net]\n");
		sb.append("download_bw=0\n");
		sb.append("upload_bw=0\n");
		sb.append("firewall_policy=");
		sb.append(conf.get("SIP_FIREWALL_POLICY"));
		sb.append("\n");
		sb.append("nat_address=");
		sb.append(conf.get("SIP_NAT_ADDRESS"));
		sb.append("\n");
		sb.append("nat_sdp_only=0\n");
		sb.append("stun_server=");
		sb.append(conf.get("SIP_STUN_SERVER"));
		sb.append("\n");
		sb.append("mtu=0\n");
		sb.append("\n");
		sb.append("[sip]\n");
		sb.append("sip_port=");
		sb.append(conf.get("SIP_PORT"));
		sb.append("\n");
		sb.append("guess_hostname=1\n");
		sb.append("contact=");
		sb.append(conf.get("SIP_CONTACT"));
		sb.append("\n");
		sb.append("inc_timeout=");
		sb.append(conf.get("SIP_INC_RING_TIMEOUT"));
		sb.append("\n");
		// The case-insensitive comparison is on the literal, so a missing SIP_DTMF_MODE gives
		// use_info=0 instead of a NullPointerException.
		if ("info".equalsIgnoreCase(conf.get("SIP_DTMF_MODE"))) {
			sb.append("use_info=1\n");
		} else {
			sb.append("use_info=0\n");
		}
		sb.append("use_ipv6=0\n");
		sb.append("default_proxy=0\n");
		sb.append("\n");

		// The auth section is written only when SIP_AUTH_USER is not blank. The other auth keys
		// are copied without checks.
		String s = conf.get("SIP_AUTH_USER");
		if (s != null && !s.trim().isEmpty()) {
			sb.append("[auth_info_0]\n");
			sb.append("username=");
			sb.append(s);
			sb.append("\n");
			sb.append("userid=");
			sb.append(conf.get("SIP_AUTH_USERID"));
			sb.append("\n");
			sb.append("passwd=");
			sb.append(conf.get("SIP_AUTH_PASS"));
			sb.append("\n");
			sb.append("realm=");
			sb.append(conf.get("SIP_AUTH_REALM"));
			sb.append("\n");
			sb.append("\n");
		}

		// rtp
		sb.append("[rtp]\n");
		sb.append("audio_rtp_port=");
		sb.append(conf.get("SIP_AUDIO_RTP_PORT"));
		sb.append("\n");
		sb.append("video_rtp_port=");
		sb.append(conf.get("SIP_VIDEO_RTP_PORT"));
		sb.append("\n");
		sb.append("audio_jitt_comp=60\n");
		sb.append("video_jitt_comp=60\n");
		sb.append("nortp_timeout=30\n");
		sb.append("\n");

		// sound
		sb.append("[sound]\n");
		sb.append("local_ring=/usr/share/sounds/linphone/rings/orig.wav\n");
		sb.append("remote_ring=/usr/share/sounds/linphone/ringback.wav\n");
		// Only the value "0" switches echo cancelation off. Any other value, or a missing key,
		// copies SIP_ECHO_CANCELATION.
		if ("0".equalsIgnoreCase(conf.get("SIP_ECHO_CANCELATION_ENABLE"))) {
			sb.append("echocancelation=0\n");
		} else {
			sb.append("echocancelation=");
			sb.append(conf.get("SIP_ECHO_CANCELATION"));
			sb.append("\n");
		}
		sb.append("\n");

		// video
		sb.append("[video]\n");
		sb.append("display=1\n");
		sb.append("capture=1\n");
		sb.append("show_local=0\n");
		sb.append("size=cif\n");
		sb.append("\n");

		// Audio codecs, negotiated with the remote party.
		sb.append("[audio_codec_0]\n");
		sb.append("mime=speex\n");
		sb.append("rate=16000\n");
		sb.append("enabled=0\n");
		sb.append("\n");

		sb.append("[audio_codec_1]\n");
		sb.append("mime=speex\n");
		sb.append("rate=8000\n");
		sb.append("enabled=0\n");
		sb.append("\n");

		// PCMU at 8000 Hz is the only audio codec enabled here.
		sb.append("[audio_codec_2]\n");
		sb.append("mime=PCMU\n");
		sb.append("rate=8000\n");
		sb.append("enabled=1\n");
		sb.append("\n");

		sb.append("[audio_codec_3]\n");
		sb.append("mime=PCMA\n");
		sb.append("rate=8000\n");
		sb.append("enabled=0\n");
		sb.append("\n");

		// Video codecs.

		sb.append("[video_codec_0]\n");
		sb.append("mime=MP4V-ES\n");
		sb.append("rate=90000\n");
		sb.append("enabled=0\n");
		sb.append("recv_fmtp=profile-level-id=3\n");
		sb.append("\n");

		// H263-1998 and H263 are the only video codecs enabled, both with CIF and QCIF receive
		// formats.
		sb.append("[video_codec_1]\n");
		sb.append("mime=H263-1998\n");
		sb.append("rate=90000\n");
		sb.append("enabled=1\n");
		sb.append("recv_fmtp=CIF=1;QCIF=1\n");
		sb.append("\n");

		sb.append("[video_codec_2]\n");
		sb.append("mime=H263\n");
		sb.append("rate=90000\n");
		sb.append("enabled=1\n");
		sb.append("recv_fmtp=CIF=1;QCIF=1\n");
		sb.append("\n");

		sb.append("[video_codec_3]\n");
		sb.append("mime=theora\n");
		sb.append("rate=90000\n");
		sb.append("enabled=0\n");
		sb.append("\n");

		sb.append("[video_codec_4]\n");
		sb.append("mime=x-snow\n");
		sb.append("rate=90000\n");
		sb.append("enabled=0\n");
		sb.append("\n");

		// Registration with the proxy is controlled by SIP_USE_PROXY, with a fixed expiry of 3600.
		sb.append("[proxy_0]\n");
		sb.append("reg_proxy=");
		sb.append(conf.get("SIP_PROXY"));
		sb.append("\n");
		sb.append("reg_identity=");
		sb.append(conf.get("SIP_PROXY_IDENTITY"));
		sb.append("\n");
		sb.append("reg_expires=3600\n");
		sb.append("reg_sendregister=");
		sb.append(conf.get("SIP_USE_PROXY"));
		sb.append("\n");
		sb.append("publish=0\n");

		return sb.toString();
	}

	// SERVICE

	@Override
	public int getState() {
		// Reports -1 whenever the process is not running, whatever the state field holds.
		if (isRunning()) {
			return state;
		}
		return -1;
	}

	/**
	 * Overrides the ExService hooks: exec launches the process, onStart sends the initial setup,
	 * onOutput parses output, and onEnd hides the dialog.
	 */
	private class LinPhoneService extends ExService {

		/**
		 * Holds only the latest config file. Each exec deletes the previous one before creating a
		 * new one.
		 */
		private Path configFile = null;

		LinPhoneService() {
			super("LinPhone");
		}

		@Override
		protected Process exec() throws IOException {
			// The config is regenerated on every launch, including relaunches after quit, so
			// current SIP settings apply.
			String config = generateConfig();
			if (configFile != null) {
				Files.deleteIfExists(configFile);
				configFile = null;
			}
			// Files.createTempFile adds a unique name part between the "linphonec" prefix and the
			// ".config" suffix inside /tmp.
			configFile = Files.createTempFile(Paths.get("/tmp"), "linphonec", ".config");
			OutputStream os = Files.newOutputStream(configFile);
			try {
				// getBytes() encodes with the platform default charset.
				os.write(config.getBytes());
			} finally {
				os.close();
			}

			// The result has the form "<exe> -S -c <config> -V", plus logging options when debug
			// is set. Runtime.exec(String) splits on whitespace, so every part must be free of
			// spaces.
			StringBuilder cmd = new StringBuilder(LINPHONE_EXE);
			cmd.append(" -S -c ");
			cmd.append(configFile.toString());
			cmd.append(" -V");
			if (debug) {
				cmd.append(" -d 6 -l /tmp/linphonec.log");
			}
			return Runtime.getRuntime().exec(cmd.toString());
		}

		/**
		 * Hides linphonec's own video window, preview and selfview, and sets CIF size at 8 fps
		 * before the phone becomes idle.
		 */
		@Override
		protected void onStart(Process p) {
			log.debug("onStart()");
			// disable linphonec video window
			command("window disable");
			command("video preview disable");
			command("video selfview disable");
			// use cif (352x288)
			command("video size cif");
			command("video fps 8");
			command("window disable");
			command("video preview disable");
			command("video selfview disable");
			// use cif (352x288)
			command("video size cif");
			command("video fps 8");
			// The phone's idle state is set only after the setup commands have been sent. Before
			// that, canDial() stays false.
			LinPhone.this.state = STATE_IDLE;
		}

		/**
		 * The first matching pattern wins and returns, so at most one handler runs per string, and
		 * strings that match nothing are ignored. Any Throwable from a handler or listener is
		 * caught and logged here.
		 */
		@Override
		protected void onOutput(String out) {
			if (log.isDebugEnabled()) {
				log.debug("onOutput( '" + out + "' )");
			}
			try {
				String s = null;
				if ((s = extract(out, PAT_INCOMING_CALL, 1)) != null) {
					onIncomingCall(s);
					return;
				}
				if ((s = extract(out, PAT_DIALING, 1)) != null) {
					onDialing(s);
					return;
				}
				if ((s = extract(out, PAT_CONNECTED, 1)) != null) {
					onConnect();
					return;
				}
				if ((s = extract(out, PAT_TERMINATED, 1)) != null) {
					onDisconnect();
					return;
				}
				// "Call terminated.", "Call ended", "Call declined." and "No active call." are all
				// treated the same way, as a disconnect.
				if ((s = extract(out, PAT_TERMINATED2, 1)) != null) {
					onDisconnect();
					return;
				}
				if ((s = extract(out, PAT_TERMINATED3, 1)) != null) {
					onDisconnect();
					return;
				}
				if ((s = extract(out, PAT_TERMINATED4, 1)) != null) {
					onDisconnect();
					return;
				}
				if ((s = extract(out, PAT_BUSY, 1)) != null) {
					onBusy();
					return;
				}
				// A number that cannot be resolved is treated as a disconnect that keeps its own
				// status line.
				if ((s = extract(out, PAT_DIAL_ERR, 1)) != null) {
					onDisconnect();
					if (dialog != null) {
						dialog.setStatusLine("Could not resolve this number.");
					}
					return;
				}
				// An authentication failure shows the full matched text on the status line and
				// logs it; the call state is unchanged.
				if ((s = extract(out, PAT_AUTH_FAIL, 1)) != null) {
					if (dialog != null) {
						dialog.setStatusLine(s);
					}
					log.warn(s);
					return;
				}
				// A registration failure is only logged.
				if ((s = extract(out, PAT_REG_FAIL, 1)) != null) {
					log.warn(s);
					return;
				}
				if ((s = extract(out, PAT_REG_OK, 1)) != null) {
					if (dialog != null) {
						dialog.setStatusLine("Registered!");
					}
					return;
				}
				// Checked last, so a string that also matched an earlier pattern is never treated
				// as a tone.
				if ((s = extract(out, PAT_DTMF_RECEIVED, 1)) != null) {
					onDtmfReceived(s);
					return;
				}
			} catch (Throwable t) {
				log.error("Unknown error!", t);
			}
		}

		/**
		 * Error output is only logged at debug level and never changes the state.
		 */
		@Override
		protected void onError(String err) {
			if (log.isDebugEnabled()) {
				log.debug("onError( '" + err + "' )");
			}
		}

		@Override
		protected void onIdle(Process p) {
		}

		/**
		 * Hides the dialog, which turns TtPlay rendering back on. The state field is left as is,
		 * but the query methods report false while the process is not running.
		 */
		@Override
		protected void onEnd(int exitCode) {
			if (log.isDebugEnabled()) {
				log.debug("onEnd( " + exitCode + " )");
			}
			hideDialog();
		}
	}

	// CONFIG

	@Override
	public boolean isAutoAnswer() {
		return autoAnswer;
	}

	@Override
	public void setAutoAnswer(boolean autoAnswer) {
		// Read at each incoming call, so a change applies from the next ring onward.
		this.autoAnswer = autoAnswer;
	}

	@Override
	public boolean isShowOnDial() {
		return showOnDial;
	}

	@Override
	public void setShowOnDial(boolean showOnDial) {
		this.showOnDial = showOnDial;
	}

	@Override
	public boolean isShowOnRing() {
		return showOnRing;
	}

	@Override
	public void setShowOnRing(boolean showOnRing) {
		this.showOnRing = showOnRing;
	}

	@Override
	public boolean isShowOnConnect() {
		return showOnConnect;
	}

	@Override
	public void setShowOnConnect(boolean showOnConnect) {
		this.showOnConnect = showOnConnect;
	}

	@Override
	public boolean isHideOnTerminate() {
		return hideOnTerminate;
	}

	@Override
	public void setHideOnTerminate(boolean hideOnTerminate) {
		// Read by onDisconnect, onBusy and terminate().
		this.hideOnTerminate = hideOnTerminate;
	}

	@Override
	public void setButton1Title(String title) {
		// Passed straight to the dialog. The fallback dialog ignores the title.
		dialog.setButton1Title(title);
	}

	@Override
	public void setButton2Title(String title) {
		dialog.setButton2Title(title);
	}

	@Override
	public void setButton3Title(String title) {
		dialog.setButton3Title(title);
	}

	@Override
	public void setButton4Title(String title) {
		dialog.setButton4Title(title);
	}

	@Override
	public void setButton5Title(String title) {
		dialog.setButton5Title(title);
	}

	// PHONE

	@Override
	public boolean canDial() {
		// Requires a running process and STATE_IDLE. Until onStart completes, the state is
		// STATE_INVALID and dialing is refused.
		return linphone.isRunning() && (state == STATE_IDLE);
	}

	@Override
	public boolean isDialing() {
		return linphone.isRunning() && (state == STATE_DIALING);
	}

	@Override
	public boolean isRinging() {
		return linphone.isRunning() && (state == STATE_RINGING);
	}

	@Override
	public boolean isConnected() {
		return linphone.isRunning() && (state == STATE_CONNECTED);
	}

	@Override
	public boolean dial(String party) {
		// Returns true once the call command is sent, not once the call is set up. Progress
		// arrives later through the listeners.
		if (canDial()) {
			if (showOnDial) {
				showDialog();
			}
			// The party is trimmed and given a "sip:" prefix, so " 100@pbx " is sent as "call
			// sip:100@pbx".
			linphone.command("call sip:" + party.trim());
			return true;
		}
		return false;
	}

	@Override
	public boolean sendDtmf(String dtmf) {
		// A null or empty string counts as success, and nothing is sent.
		if (dtmf == null || dtmf.isEmpty()) {
			return true;
		}
		if (isConnected()) {
			linphone.command("dtmf " + dtmf);
			return true;
		}
		return false;
	}

	@Override
	public boolean answer() {
		if (isRinging()) {
			linphone.command("answer");
			return true;
		}
		return false;
	}

	@Override
	public boolean terminate() {
		// The dialog is hidden before the terminate command is sent. The state changes later, when
		// linphonec reports the end of the call.
		if (isConnected() || isDialing() || isRinging()) {
			if (hideOnTerminate) {
				hideDialog();
			}
			linphone.command("terminate");
			return true;
		}
		return false;
	}

	@Override
	public void showDialog() {
		// Rendering is disabled while the dialog is shown. hideDialog turns it back on.
		TtPlay.getInstance().enableRender(false);
		if (dialog != null) {
			dialog.showDialog();
		}
	}

	@Override
	public void hideDialog() {
		// "window disable" is sent only while the process runs, but the dialog is hidden and
		// rendering re-enabled in either case.
		if (linphone.isRunning()) {
			linphone.command("window disable");
		}
		if (dialog != null) {
			dialog.hideDialog();
		}
		// Re-enables what showDialog turned off, so the two must be called in pairs.
		TtPlay.getInstance().enableRender(true);
	}

	@Override
	public synchronized void addListener(PhoneListener l) {
		// A null listener and a listener already in the list are both ignored.
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	@Override
	public synchronized void removeListener(PhoneListener l) {
		listeners.remove(l);
	}

	@Override
	public synchronized void removeListeners() {
		listeners.clear();
	}

	/**
	 * Listeners are called in registration order. One that throws is logged, and the rest are
	 * still called. Add and remove calls from other threads wait until the loop has finished,
	 * because of the instance lock.
	 */
	private synchronized void reportOnRing(String remote) {
		for (PhoneListener l : listeners) {
			try {
				l.onRing(remote);
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	private synchronized void reportOnDial(String remote) {
		for (PhoneListener l : listeners) {
			try {
				l.onDial(remote);
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	private synchronized void reportOnConnect(String remote) {
		for (PhoneListener l : listeners) {
			try {
				l.onConnect(remote);
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	private synchronized void reportOnTerminate() {
		for (PhoneListener l : listeners) {
			try {
				l.onTerminate();
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	private synchronized void reportOnButton1() {
		for (PhoneListener l : listeners) {
			try {
				l.onButton1();
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	private synchronized void reportOnButton2() {
		for (PhoneListener l : listeners) {
			try {
				l.onButton2();
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	private synchronized void reportOnButton3() {
		for (PhoneListener l : listeners) {
			try {
				l.onButton3();
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	private synchronized void reportOnButton4() {
		for (PhoneListener l : listeners) {
			try {
				l.onButton4();
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	private synchronized void reportOnButton5() {
		for (PhoneListener l : listeners) {
			try {
				l.onButton5();
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	private synchronized void reportOnDtmfReceived(String dtmf) {
		for (PhoneListener l : listeners) {
			try {
				l.onDtmfReceived(dtmf);
			} catch (Throwable t) {
				log.error("Error Calling LinPhone listener! " + t.getMessage(), t);
			}
		}
	}

	@Override
	public void start() {
		// Launches the process through the service, which calls exec and later onStart.
		linphone.startService();
	}

	@Override
	public void stop() {
		// Hides the dialog first, whether or not the process is running.
		hideDialog();
		if (linphone.isRunning()) {
			// Autorestart is cleared before "quit" so the service does not relaunch the process it
			// is being asked to end.
			linphone.setAutorestart(false);
			linphone.command("terminate");
			linphone.command("quit");
			try {
				// Waits for the process to exit, calling waitFor with 1000L. An interrupt is
				// ignored, and stopService runs in either case.
				linphone.waitFor(1000L);
			} catch (InterruptedException ignore) {
			}
			linphone.stopService();
		}
	}

	@Override
	public void restart() {
		// When the process is running, autorestart is set and the process quits, so the service
		// relaunches it with a freshly generated config. Otherwise the service is started
		// directly.
		hideDialog();
		if (linphone.isRunning()) {
			linphone.setAutorestart(true);
			linphone.command("terminate");
			linphone.command("quit");
		} else {
			start();
		}
	}

	@Override
	public boolean isRunning() {
		return linphone.isRunning();
	}

	private class ShutdownThread extends Thread {

		@Override
		public void run() {
			// Runs as the JVM shutdown hook registered in the constructor.
			stop();
		}
	}

	private static String extract(String str, Pattern regex, int group) {
		// Returns the requested group of the first match anywhere in the string, or null when
		// there is no match or the pattern has fewer groups. For example, PAT_CONNECTED on
		// "Connected." returns "Connected.".
		Matcher matcher = regex.matcher(str);
		if (matcher.find() && matcher.groupCount() >= group) {
			return matcher.group(group);
		}
		return null;
	}

	private static String extract(String str, String regex, int group) {
		// Compiles the pattern anew on each call.
		return extract(str, Pattern.compile(regex), group);
	}

	// TEST APP

	private static PhoneIface instance = null;

	/**
	 * Singleton access.
	 */
	public static PhoneIface getInstance() {
		// Created lazily under the class lock. The first call builds the dialog and the service
		// and registers the shutdown hook, but it does not launch linphonec.
		synchronized (LinPhone.class) {
			if (instance == null) {
				instance = new LinPhone();
			}
		}
		return instance;
	}

	public static void main(String[] args) {
		// Test entry point: starts the phone, runs a console shell until the shell returns, then
		// stops the phone.
		PhoneIface linphone = LinPhone.getInstance();

		linphone.start();

		Shell sh = new ConsoleShell();
		sh.run();

		linphone.stop();
	}

}

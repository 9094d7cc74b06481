/*
 * Shows a read-only summary of project, network, sound, screen and screen saver settings read from
 * a SetupIface, with six buttons that each open an editor dialog for one group. loadFields stores
 * the SetupIface that all button handlers share, enables the buttons only when it is non-null, and
 * fills the summary fields. Each handler fills its editor from that object and shows the dialog.
 * After OK and a successful saveFields, it refreshes the summary and then writes the matching
 * configuration to the device. A RemoteException during that write is logged and replaces the
 * group's summary text with a failure note.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SetupProjectPanel extends SetupBasePanel
{
	/** Logger for the class */
	private static final Logger log = Logger.getLogger(SetupProjectPanel.class);

	/**
	 * Each summary field shows text built in loadFields, or a failure note after a device write
	 * for its group throws.
	 */
	protected TTextField projectName;
	protected TTextField projectVersion;
	protected TTextField eibAddress;
	protected TTextField eibNetServer;
	protected TTextField password;
	protected TTextField buttonDelays;
	protected TTextField soundSettings;
	protected TTextField contrastBrightness;
	protected TTextField screenSaver;

	/**
	 * Each button opens the editor for one summary group; all of them stay disabled until
	 * loadFields receives a non-null SetupIface.
	 */
	protected TButton saver;
	protected TButton contrast;
	protected TButton sounds;
	protected TButton delays;
	protected TButton passw;
	protected TButton address;
	
	/**
	 * Shared by loadFields and all six handlers; it is null until loadFields gets data, and the
	 * buttons are disabled while it is null, so the user cannot start a handler without data.
	 */
	protected SetupIface data = null;
	
	/** Constructor */
	public SetupProjectPanel()
	{
		super("Project & UI Settings", false);
		
	    initComponents();
	}
	
	protected void initComponents()
	{
		setMinButtonSize(SetupPanel.MIN_BUTTON_SIZE);
		setMinLabelWidth(130);

		// Every field starts as N/A and is not editable, so it keeps that text until loadFields
		// succeeds.
		projectName = new TTextField("N/A");
			projectName.setEditable(false);
		projectVersion = new TTextField("N/A");
			projectVersion.setEditable(false);
		eibAddress = new TTextField("N/A");
			eibAddress.setEditable(false);
		eibNetServer = new TTextField("N/A");
			eibNetServer.setEditable(false);
		password = new TTextField("N/A");
			password.setEditable(false);
		buttonDelays = new TTextField("N/A");
			buttonDelays.setEditable(false);
		soundSettings = new TTextField("N/A");
			soundSettings.setEditable(false);
		contrastBrightness = new TTextField("N/A");
			contrastBrightness.setEditable(false);
		screenSaver = new TTextField("N/A");
			screenSaver.setEditable(false);
		
		addRow("Project Name:", projectName);
		addRow("Project Version:", projectVersion);
		addRow("KNX/EIB Physical Addr:", eibAddress);
		addRow("KNXnet/IP Server:", eibNetServer);
		addRow("Password & Validity:", password);
		addRow("Button Push Delays:", buttonDelays);
		addRow("Sound Settings:",soundSettings);
		addRow("Brightness & Contrast:", contrastBrightness);
		addRow("Screen Saver:", screenSaver);
		
		saver = new TButton("S. Saver");
		contrast = new TButton("Brightness");
		sounds = new TButton("Sounds");
		delays = new TButton("Delays");
		passw = new TButton("Password");
		address = new TButton("KNX/EIB");

		saver.setFont(SetupPanel.BUT_FONT);
		contrast.setFont(SetupPanel.BUT_FONT);
		sounds.setFont(SetupPanel.BUT_FONT);
		delays.setFont(SetupPanel.BUT_FONT);
		passw.setFont(SetupPanel.BUT_FONT);
		address.setFont(SetupPanel.BUT_FONT);
		
		saver.setEnabled(false);
		contrast.setEnabled(false);
		sounds.setEnabled(false);
		delays.setEnabled(false);
		passw.setEnabled(false);
		address.setEnabled(false);
		
		saver.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// The editor is filled from data before it is shown; nothing is written when the
				// dialog is cancelled or saveFields returns false.
				EditorBasePanel panel = new EditorScreenSaverPanel("Screen Saver Delays");
				EditorDialog dialog = new EditorDialog(null, panel);
				panel.loadFields(data);
				dialog.setVisible(true);
				if(dialog.isOkButtonPressed()){
					if(panel.saveFields(data)){
						// The summary is refreshed before the write so that a failure note set in
						// the catch is not overwritten by the refreshed text.
						loadFields(data);
		// Здесь нужно записать изменение во встроенную видеоподсистему и перезапустить видеоплеер и т.д. Что-то длинное...
						try{
							// If writeVideoConfig throws, the restart is skipped and only the
							// failure note is shown.
							data.writeVideoConfig();
							data.ctrlVideo("restart");
						} catch(RemoteException r){
							// A remote failure is logged and the summary marks the screen saver
							// values as not written to the device.
							log.error(r);
							screenSaver.setText("Not written to device!");
						}
					}
				}
				dialog.dispose();
			}
		});

		contrast.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				EditorBasePanel panel = new EditorScreenContrastPanel("Screen Brightness");
				EditorDialog dialog = new EditorDialog(null, panel);
				panel.loadFields(data);
				dialog.setVisible(true);
				if(dialog.isOkButtonPressed()){
					if(panel.saveFields(data)){
						loadFields(data);
		// Здесь нужно записать изменение во встроенную видеоподсистему и перезапустить видеоплеер и т.д. Что-то длинное...
						try{
							// Brightness and contrast use the same video configuration write and
							// restart as the screen saver handler.
							data.writeVideoConfig();
							data.ctrlVideo("restart");
						} catch(RemoteException r){
							log.error(r);
							contrastBrightness.setText("Not written to device!");
						}
					}
				}
				dialog.dispose();
			}
		});
		
		sounds.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				EditorBasePanel panel = new EditorSoundPanel("Sound Settings");
				EditorDialog dialog = new EditorDialog(null, panel);
				panel.loadFields(data);
				dialog.setVisible(true);
				if(dialog.isOkButtonPressed()){
					if(panel.saveFields(data)){
						loadFields(data);
		// Здесь нужно записать изменение во встроенную аудиоподсистему и перезапустить аудиоплеер и т.д. Что-то длинное...
						try{
							// Sound changes go to the audio configuration and audio restart
							// instead of the video ones.
							data.writeAudioConfig();
							data.ctrlAudio("restart");
						} catch(RemoteException r){
							log.error(r);
							soundSettings.setText("Not written to device!");
						}
					}
				}
				dialog.dispose();
			}
		});

		delays.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				EditorBasePanel panel = new EditorButtonsDelayPanel("Button Push Delays (sec.)");
				EditorDialog dialog = new EditorDialog(null, panel);
				panel.loadFields(data);
				dialog.setVisible(true);
				if(dialog.isOkButtonPressed()){
					if(panel.saveFields(data)){
						loadFields(data);
						try{
							// Button delays need only the project configuration; no restart is
							// issued.
							data.writeProjectConfig();
						} catch(RemoteException r){
							log.error(r);
							buttonDelays.setText("Not written to device!");
						}
					}
				}
				dialog.dispose();
			}
		});
		
		passw.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				EditorBasePanel panel = new EditorPasswordPanel("UI Password and Validity");
				EditorDialog dialog = new EditorDialog(null, panel);
				panel.loadFields(data);
				dialog.setVisible(true);
				if(dialog.isOkButtonPressed()){
					if(panel.saveFields(data)){
						loadFields(data);
						try{
							// Password changes are likewise stored in the project configuration
							// only.
							data.writeProjectConfig();
						} catch(RemoteException r){
							log.error(r);
							password.setText("Not written to device!");
						}
					}
				}
				dialog.dispose();
			}
		});
		
		address.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				EditorBasePanel panel = new EditorEibAddrPanel("Device KNX/EIB Parameters");
				EditorDialog dialog = new EditorDialog(null, panel);
				panel.loadFields(data);
				dialog.setVisible(true);
				if(dialog.isOkButtonPressed()){
					if(panel.saveFields(data)){
						loadFields(data);
						try{
							// The network configuration is written first; if it throws,
							// writeProjectConfig is skipped and the failure note appears in the
							// address row, not in the server row.
							data.writeNetworkConfig();
							data.writeProjectConfig();
						} catch(RemoteException r){
							log.error(r);
							eibAddress.setText("Not written to device!");
						}
					}
				}
				dialog.dispose();
			}
		});
		
		addButtonRow(null);
		addButtonRow(new TButton[]{saver, contrast, sounds});
		addButtonRow(new TButton[]{delays, passw, address});
	}

	protected void loadFields(SetupIface data)
	{
		// Passing null stores null and disables every button but leaves the summary text as it
		// was.
		this.data = data;
		boolean enabled = (data != null);
		
		saver.setEnabled(enabled);
		contrast.setEnabled(enabled);
		sounds.setEnabled(enabled);
		delays.setEnabled(enabled);
		passw.setEnabled(enabled);
		address.setEnabled(enabled);

		if(data != null){
			try{
				// Загрузка основных параметров.
				projectName.setText(data.getString("PROJECT_NAME", "N/A"));
				projectVersion.setText(data.getString("PROJECT_VERSION", "N/A"));
				eibAddress.setText(data.getString("EIB_ADDRESS", "N/A"));
				// EIBNET_SERVER is read as a boolean; when it is true, the port numbers shown are
				// fixed text, not values read from data.
				eibNetServer.setText(data.getBoolean("EIBNET_SERVER", false) ? "Enabled (Ctrl=UDP:3671;Data=UDP:50000)" : "Disabled");
				// A null or all-whitespace password counts as disabled; otherwise the value is
				// masked and only the validity interval is shown.
				String pwd = data.getString("PROJECT_PASSWORD");
				if(pwd == null || pwd.trim().length() == 0)
					password.setText("Password is Disabled!");
				else password.setText("****/" + data.getString("PROJECT_PWDINTERVAL", "N/A") + " sec. validity");
				// The defaults end in a space, so a missing value reads as "Long=N/A sec.".
				buttonDelays.setText("Long=" + data.getString("PROJECT_LONGDELAY", "N/A ") + "sec. Ultra=" + data.getString("PROJECT_ULONGDELAY", "N/A ") + "sec.");
				soundSettings.setText("Master=" + data.getString("SOUND_MASTERVOLUME", "N/A") + "% Capture=" 
									+ data.getString("SOUND_CAPTURELEVEL", "N/A") + "% MicBoost=" 
									+ data.getString("SOUND_MICBOOST", "N/A"));
				// Values are scaled by 100/32 in integer math, multiplying first: the default 0x10
				// gives 16*100/32 = 50%, and 20 gives 2000/32 = 62% with the fraction dropped.
				contrastBrightness.setText("Bright=" + data.getInteger("VIDEO_BRIGHTNESS",0x10)*100/32 + "% Contrast=" 
									 + data.getInteger("VIDEO_CONTRAST",0x10)*100/32 + "%");
				// A timeout of 0, which is also the default for a missing key, means the screen
				// saver is off, and the cycle is not shown.
				if(data.getInteger("SSAVER_TIMEOUT",0) == 0)
					screenSaver.setText("Disabled");
				else screenSaver.setText("Timeout=" + data.getInteger("SSAVER_TIMEOUT", 0) + "sec. Cycle=" + data.getInteger("SSAVER_CYCLE", 0) + "sec.");
			} catch (RemoteException r){
				// Fields set before the failing call keep their new text; later fields keep what
				// they showed before.
				log.error(r);
			}
		}
	}
}

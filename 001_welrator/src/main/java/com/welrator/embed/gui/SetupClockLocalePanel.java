/*
 * Shows GMT and local time, the timezone, GPS coordinates and computed sunrise and sunset times,
 * all taken from a SetupIface. Three buttons open editor dialogs, and they stay disabled until
 * loadFields receives non-null data. The handlers and refresh share the stored data reference.
 * Each handler loads the editor from that data, shows the dialog, and saves on OK. It then
 * disposes the dialog and calls refresh. Remote failures are logged and the display keeps whatever
 * it could fill.
 */
package com.welrator.embed.gui;

import com.welrator.eib.TimeAbs;
import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class SetupClockLocalePanel extends SetupBasePanel implements AncestorListener {
	private static final Logger log = Logger.getLogger(SetupClockLocalePanel.class);

	protected TTextField gmTime;
	protected TTextField gmDate;
	protected TTextField localeTimezone;
	protected TTextField localTimeDate;
	protected TTextField gpsCoordinates;
	protected TTextField sunRiseSet;
	protected TButton position;
	protected TButton locale;
	protected TButton timeDate;
	/**
	 * Null until loadFields runs; the button handlers read and write through this reference.
	 */
	protected SetupIface data = null; 

	public SetupClockLocalePanel() {
		// Passing false defers initComponents until after this constructor registers the ancestor
		// listener.
		super("Clock & Regional Settings", false);
		addAncestorListener(this);
		initComponents();
	}

	protected void initComponents() {
		setMinButtonSize(SetupPanel.MIN_BUTTON_SIZE);
		setMinLabelWidth(130);

		// Display-only fields: not editable and not focusable, so keyboard focus skips them.
		gmTime = new TTextField("N/A");
		gmTime.setEditable(false);
		gmTime.setFocusable(false);
		gmDate = new TTextField("N/A");
		gmDate.setEditable(false);
		gmDate.setFocusable(false);
		localeTimezone = new TTextField("N/A");
		localeTimezone.setEditable(false);
		localeTimezone.setFocusable(false);
		localTimeDate = new TTextField("N/A");
		localTimeDate.setEditable(false);
		localTimeDate.setFocusable(false);
		gpsCoordinates = new TTextField("N/A");
		gpsCoordinates.setEditable(false);
		gpsCoordinates.setFocusable(false);
		sunRiseSet = new TTextField("N/A");
		sunRiseSet.setEditable(false);
		sunRiseSet.setFocusable(false);
		addRow("Greenwich Mean Time:", gmTime);
		addRow("Greenwich Mean Date:", gmDate);
		addRow("Locale and Timezone:", localeTimezone);
		addRow("Local Time and Date:", localTimeDate);
		addRow("GPS Coordinates:", gpsCoordinates);
		addRow("Sunrise and Sunset:", sunRiseSet);
		position = new TButton("Position");
		locale = new TButton("Locale");
		timeDate = new TButton("Time/Date");
		position.setFont(SetupPanel.BUT_FONT);
		locale.setFont(SetupPanel.BUT_FONT);
		timeDate.setFont(SetupPanel.BUT_FONT);
		// Disabled until loadFields is given non-null data.
		position.setEnabled(false);
		locale.setEnabled(false);
		timeDate.setEnabled(false);

		position.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditorBasePanel panel = new EditorPositionPanel("Local GPS Coordinates");
                EditorDialog dialog = new EditorDialog(null, panel);
                panel.loadFields(data);
                dialog.setVisible(true);
                // Because of the short-circuit, saveFields runs only when OK was pressed. If it
                // returns false, nothing is reloaded or written.
                if (dialog.isOkButtonPressed() && panel.saveFields(data)) {
                	loadFields(data);
                	if (data != null)
                		try {
                			data.writeLocaleConfig();
                		} catch (RemoteException r) {
                			log.error(r);
                		}
                }
                dialog.dispose();
                // Runs whether the dialog was confirmed or cancelled, so the time display is
                // refreshed either way.
                refresh();
            }
		});
		
		locale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditorBasePanel panel = new EditorLocalePanel("Locale & Timezone Settings");
                EditorDialog dialog = new EditorDialog(null, panel);
                panel.loadFields(data);
                dialog.setVisible(true);
                if (dialog.isOkButtonPressed() && panel.saveFields(data)) {
                	loadFields(data);
                	if (data != null)
                		try {
                			data.writeLocaleConfig();
                			// If writeLocaleConfig throws, this call is skipped and the error is
                			// only logged.
                			data.setDefaultTimeZone();
                		} catch (RemoteException r) {
                			log.error(r);
                		}
                }
                dialog.dispose();
                refresh();
            }
		});

		timeDate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditorBasePanel panel = new EditorDateTimePanel("Time & Date Settings");
                EditorDialog dialog = new EditorDialog(null, panel);
                panel.loadFields(data);
                dialog.setVisible(true);
                if (dialog.isOkButtonPressed()) {
                	// The saveFields result is ignored. The restart notice appears on every OK,
                	// and no locale config is written here.
                	panel.saveFields(data);
                	NotifyDialog.showDialog(2, 
                			"Information", 
                			"Controller Hardware Clock is Changed!\n" +
                			"It is strongly recommended to restart the device,\n" +
                			"because is posibly some of the main components\n" +
                			"to work incorrectly after this change!",  
                			1);
                }
                dialog.dispose();
                refresh();
            }
		});
		
		addButtonRow(new TButton[] { position, locale, timeDate });
	}

	/**
	 * With null data the buttons are disabled, and the text fields keep their previous text.
	 */
	protected void loadFields(SetupIface data) {
		this.data = data;
		boolean enabled = (data != null);
		position.setEnabled(enabled);
		locale.setEnabled(enabled);
		timeDate.setEnabled(enabled);
		if (data == null)
			return;
		
		try {
			// String concatenation shows any null value as the text "null".
			gpsCoordinates.setText(
					"Latitude=" + data.getString("LOCALE_LATITUDE") +
					" Longtitude=" + data.getString("LOCALE_LONGTITUDE")
					);
		} catch (RemoteException r) {
			log.error(r);
		}

		// Catches Throwable, so a failure anywhere in refresh is logged and does not reach the
		// caller.
		try {
			refresh();
		} catch (Throwable th) {
			log.error(th);
		}
	}
	
	
	/**
	 * These formatters are static, so every instance shares them. The GMT ones get the GMT zone on
	 * the first refresh. The local ones are reset on every refresh that obtains a zone; otherwise
	 * they keep their last zone or the JVM default.
	 */
	private static SimpleDateFormat GMT_DF = new SimpleDateFormat( "EEEEEEE, d MMMMMMMMM yyyy");
	private static SimpleDateFormat GMT_DTF = new SimpleDateFormat( "dd-MM-yyyy HH:mm");
	private static SimpleDateFormat GMT_TF = new SimpleDateFormat( "HH:mm:ss");
	private static SimpleDateFormat LOC_DF = new SimpleDateFormat( "EEEEEEE, d MMMMMMMMM yyyy");
	private static SimpleDateFormat LOC_DTF = new SimpleDateFormat( "dd-MM-yyyy HH:mm:ss");
	private static SimpleDateFormat LOC_TF = new SimpleDateFormat( "HH:mm:ss");
	/**
	 * Null marks that no refresh has run yet.
	 */
	private static TimeZone GMT = null; 
	
	protected void refresh() {
		if (GMT == null) { // first-time init...
			GMT = new SimpleTimeZone(0, "GMT");
			GMT_DF.setTimeZone(GMT);
			GMT_DTF.setTimeZone(GMT);
			GMT_TF.setTimeZone(GMT);
		}
		
		// LOC stays null when there is no data or the remote call fails.
		TimeZone LOC = null;
		if (data != null)
			try {
				LOC = data.getTimeZoneLOC();
			} catch (RemoteException r) {
				log.error(r);
			}
		if (LOC != null) {
			LOC_DF.setTimeZone(LOC);
			LOC_DTF.setTimeZone(LOC);
			LOC_TF.setTimeZone(LOC);
		}

		// Starts from this machine's clock and is replaced by the device's time when that can be
		// read.
		Date now = new Date();
		if (data != null)
			try {
				now = new Date(data.getCurrentTimeMillis());
			} catch (RemoteException r) {
				log.error(r);
			}
		gmDate.setText(GMT_DF.format(now));
		gmTime.setText(GMT_TF.format(now));
		localTimeDate.setText(LOC_DTF.format(now));

		StringBuilder sb = new StringBuilder(LOC != null ? LOC.getID() : "N/A");
		
		sb.append(": GMT");
		// The raw offset excludes daylight saving. For example, 19800000 ms gives off=19800, which
		// prints "+5:30". A value of -16200 gives -4 (truncated) and 30, which prints "-4:30". A
		// zero offset prints "+0:00".
		int off = LOC != null ? LOC.getRawOffset() / 1000 : 0;
		sb.append(String.format("%+02d:%02d", (off/3600), Math.abs(off)%3600/60));

		// The daylight-saving suffix is added only when a zone is known.
		if (LOC != null)
			if (LOC.useDaylightTime())
				sb.append(" with DLST rules.");
			else
				sb.append(" without DLST rules.");
		localeTimezone.setText(sb.toString());

		sb = new StringBuilder();
		Double lat = null;
		if (data != null)
			try {
				lat = data.getDouble("LOCALE_LATITUDE");
			} catch (RemoteException r) {
				log.error(r);
			}
		Double lon = null;
		if (data != null)
			try {
				lon = data.getDouble("LOCALE_LONGTITUDE");
			} catch (RemoteException r) {
				log.error(r);
			}
		// All three values are needed. Missing coordinates or zone give "N/A" for both events.
		if (lat != null && lon != null && LOC != null) {
			TimeAbs.CalcSunsetSunrise sssr = new TimeAbs.CalcSunsetSunrise(lat, lon, LOC);
			TimeAbs.SunsetSunrise res = sssr.calc();
			// Sunrise and sunset are checked separately, so either one can show N/A on its own.
			if (res.sunrise != null) {
				sb.append("Sunrise at ");
				sb.append(res.sunrise.toStringTime(false));
			} else
				sb.append("Sunrise is N/A");
			if (res.sunset != null) {
				sb.append("; Sunset at ");
				sb.append(res.sunset.toStringTime(false));
			} else
				sb.append("; Sunset is N/A");
		} else {
			sb.append("Sunrise is N/A");
			sb.append("; Sunset is N/A");
		}
		sunRiseSet.setText(sb.toString());
	}

	/**
	 * Left empty; the ancestor listener registration currently has no effect.
	 */
	@Override
	public synchronized void ancestorAdded(AncestorEvent event) {
	}
	@Override
	public synchronized void ancestorRemoved(AncestorEvent event) {
	}
	@Override
	public void ancestorMoved(AncestorEvent event) {
	}
}

/*
 * Shows product, firmware, identification, serial and license details read from a SetupIface, and
 * places three buttons below them. The panel does not handle the button clicks itself. It forwards
 * them to listeners given to addActionListener, which tell the buttons apart by action command.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Logger;

import java.awt.Color;
import java.awt.event.ActionListener;

public class SetupGeneralInfoPanel extends SetupBasePanel {
	private static final Logger log = Logger.getLogger(SetupGeneralInfoPanel.class);

	protected TTextField productName;
	protected TTextField firmwareVersion;
	protected TTextField identificationCode;
	protected TTextField serialNumber;
	protected TTextField licenseCode;
	protected TTextField licensedTo;
	protected TButton recalibrate;
	protected TButton restart;
	protected TButton powerOff;
	protected SetupIface data = null; 

	public SetupGeneralInfoPanel() {
		// Passing false makes initComponents run after this class's field initializers.
		super("General Information", false);
		initComponents();
	}

	protected void initComponents() {
		setMinButtonSize(SetupPanel.MIN_BUTTON_SIZE);
		setMinLabelWidth(130);
		
		productName = new TTextField("N/A");
		// Read-only fields that, unlike the clock panel's, stay focusable.
		productName.setEditable(false);
		firmwareVersion = new TTextField("N/A");
		firmwareVersion.setEditable(false);
		identificationCode = new TTextField("N/A");
		identificationCode.setEditable(false);
		serialNumber = new TTextField("N/A");
		serialNumber.setEditable(false);
		licenseCode = new TTextField("N/A");
		licenseCode.setEditable(false);
		licensedTo = new TTextField("N/A");
		licensedTo.setEditable(false);
		addRow("Product Name:", productName);
		addRow("Firmware Version:", firmwareVersion);
		addRow("Identification Code:", identificationCode);
		addRow("Serial Number:", serialNumber);
		addRow("License Code/Status:", licenseCode);
		addRow("Licensed To:", licensedTo);
		recalibrate = new TButton("Recalibrate");
		restart = new TButton("Restart");
		powerOff = new TButton("Power Off");
		recalibrate.setFont(SetupPanel.BUT_FONT);
		restart.setFont(SetupPanel.BUT_FONT);
		powerOff.setFont(SetupPanel.BUT_FONT);

		// These strings are the action commands listeners receive; "PowerOff" has no space.
		recalibrate.setActionCommand("Recalibrate");
		restart.setActionCommand("Restart");
		powerOff.setActionCommand("PowerOff");
		// -- set red foreground for "Restart" and "Power Off" buttons...
		restart.setForeground(Color.RED);
		powerOff.setForeground(Color.RED);
		addButtonRow(new TButton[] { recalibrate, restart, powerOff });
	}
	protected void loadFields(SetupIface data) {
		this.data = data;
		boolean enabled = (data != null);
		// With null data the fields keep "N/A" or their earlier text, and the buttons stay
		// enabled.
		if (data != null)
			try {
				productName.setText(data.getString("PRODUCT_NAME"));
				firmwareVersion.setText(data.getString("PRODUCT_VERSION"));
				identificationCode.setText(data.getString("LICENSE_IDENT"));
				serialNumber.setText(data.getString("PRODUCT_SERIAL"));
				// Shown as "code/status".
				licenseCode.setText(data.getString("LICENSE_CODE") + "/" + data.getString("LICENSE_STATUS"));
				licensedTo.setText(data.getString("LICENSE_CONSUMER"));
			} catch (RemoteException re) {
				log.error(re);
			}
	}
	
	/**
	 * Attaches the same listener to all three buttons. It must be called after construction,
	 * because the buttons are created in initComponents.
	 */
	public void addActionListener(ActionListener actionListener) {
		recalibrate.addActionListener(actionListener);
		restart.addActionListener(actionListener);
		powerOff.addActionListener(actionListener);
	}
}

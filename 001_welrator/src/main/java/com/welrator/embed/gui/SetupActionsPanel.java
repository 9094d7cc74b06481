package com.welrator.embed.gui;

import java.awt.event.ActionListener;

/**
 * Fifth cell of the setup page: the "Back" button, whose action command tells the host to leave
 * the setup page (for the page it came from, see SetupPanel.getFromPageIndex).
 */
public class SetupActionsPanel extends SetupBasePanel {

	protected TButton back;

	public SetupActionsPanel() {
		super("Actions", false);
		initComponents();
	}

	protected void initComponents() {
		setMinButtonSize(SetupPanel.MIN_BUTTON_SIZE);
		back = new TButton("Back");
		back.setFont(SetupPanel.BUT_FONT);
		// Listeners receive "Back" as the action command.
		back.setActionCommand("Back");
		addButtonRow(new TButton[] { back });
	}

	/**
	 * Nothing to load, because this panel has no fields.
	 */
	protected void loadFields(SetupIface data) {
	}

	public void addActionListener(ActionListener actionListener) {
		// Listeners go straight onto the button, so initComponents must have run first; the
		// constructor ensures this.
		back.addActionListener(actionListener);
	}
}

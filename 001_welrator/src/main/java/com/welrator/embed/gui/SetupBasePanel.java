/*
 * Lays out setup screens as rows in a three-column GridBagLayout, using a row counter that each
 * add method advances by one. Subclasses build their widgets in initComponents and fill them from
 * a SetupIface in loadFields. Every component added with constraints gets this panel as its focus
 * listener, so the panel remembers the last component that lost focus. One static
 * GridBagConstraints is overwritten before each add; GridBagLayout copies constraints when a
 * component is added, so reusing the object does not change rows already placed.
 */
package com.welrator.embed.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

public abstract class SetupBasePanel extends TPanel implements FocusListener {
	protected abstract void initComponents();
	protected abstract void loadFields(SetupIface data);

	/**
	 * When the flag is true, the subclass initComponents runs inside this constructor, before the
	 * subclass's own field initializers. Both subclasses here pass false and call it at the end of
	 * their own constructor.
	 */
	public SetupBasePanel(String title, boolean initComponents) {
		super();
		setLayout(new GridBagLayout());
		// A null, empty or whitespace-only title leaves the panel without a border.
		if (title != null && title.trim().length() > 0)
			setBorder(BorderFactory.createTitledBorder(title));
		if (initComponents)
			initComponents();
	}

	public SetupBasePanel(String title) {
		this(title, true);
	}

	/**
	 * Null leaves buttons at their own sizes; otherwise addButtonRow forces this size as both
	 * minimum and preferred.
	 */
	protected Dimension min_button_size = null; 

	public void setMinButtonSize(Dimension dim) {
		min_button_size = dim;
	}
	
	/**
	 * Only a positive value forces the label width; the default of -1 keeps the labels' natural
	 * width.
	 */
	protected int min_label_width = -1; 

	public void setMinLabelWidth(int width) {
		min_label_width = width;
	}
	
	private static GridBagConstraints c = new GridBagConstraints();
	/**
	 * Font for the labels created by the name-taking addRow overloads.
	 */
	private static Font f = new Font("Tahoma", Font.PLAIN, 12);
	private static FontMetrics fm = null;
	private static Insets ins = new Insets(1, 1, 1, 1);
	/**
	 * Grid row that the next addRow or addButtonRow call fills.
	 */
	private int curRow = 0; 

	/**
	 * Spans all three columns and takes all extra horizontal space.
	 */
	protected void addRow(Component comp) {
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = curRow;
		c.gridheight = 1;
		c.gridwidth = 3;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = ins;
		c.anchor = GridBagConstraints.CENTER;
		add(comp, c);
		curRow++;
	}

	/**
	 * The first component keeps its natural width in column 0; the second spans columns 1 and 2
	 * and takes all extra width.
	 */
	protected void addRow(Component comp1, Component comp2) {
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = curRow;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.insets = ins;
		c.anchor = GridBagConstraints.CENTER;
		add(comp1, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = curRow;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = ins;
		c.anchor = GridBagConstraints.CENTER;
		add(comp2, c);
		curRow++;
	}

	/**
	 * If min_label_width is 130 and the label's natural height is 12, both its minimum and
	 * preferred sizes become 130x14, because the height never drops below 14.
	 */
	protected void addRow(String name, Component comp) {
		TLabel l = new TLabel();
		l.setFont(f);
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		l.setText(name);
		
		if (min_label_width > 0) {
			Dimension d = l.getMinimumSize();
			d.setSize(min_label_width, d.getHeight() > 14. ? d.getHeight() : 14.);
			l.setMinimumSize(d);
			d = l.getPreferredSize();
			d.setSize(min_label_width, d.getHeight() > 14. ? d.getHeight() : 14.);
			l.setPreferredSize(d);
		}
		addRow(l, comp);
	}

	/**
	 * Columns 1 and 2 each have weight 0.5, so they split the extra width equally while column 0
	 * keeps its natural width.
	 */
	protected void addRow(Component comp1, Component comp2, Component comp3) {
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = curRow;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.insets = ins;
		c.anchor = GridBagConstraints.CENTER;
		add(comp1, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = curRow;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.insets = ins;
		c.anchor = GridBagConstraints.CENTER;
		add(comp2, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 2;
		c.gridy = curRow;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.insets = ins;
		c.anchor = GridBagConstraints.CENTER;
		add(comp3, c);
		curRow++;
	}

	protected void addRow(String name, Component comp1, Component comp2) {
		TLabel l = new TLabel();
		l.setFont(f);
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		l.setText(name);
		
		if (min_label_width > 0) {
			Dimension d = l.getMinimumSize();
			d.setSize(min_label_width, d.getHeight() > 14. ? d.getHeight() : 14.);
			l.setMinimumSize(d);
			d = l.getPreferredSize();
			d.setSize(min_label_width, d.getHeight() > 14. ? d.getHeight() : 14.);
			l.setPreferredSize(d);
		}
		addRow(l, comp1, comp2);
	}

	/**
	 * Only the first button row gets weighty 1.0, so it absorbs all extra vertical space. With the
	 * default LAST_LINE_END anchor, its buttons sit in the bottom-right corner.
	 */
	private boolean firstButtonRow = true; 
	protected void addButtonRow(Component[] buttons, int anchor) {
		TPanel p = new TPanel();
		p.setLayout(new FlowLayout());
		// A null array gives an empty button panel, which still uses up a row.
		for (int i = 0; buttons != null && i < buttons.length; i++) {
			if (min_button_size != null) {
				buttons[i].setMinimumSize(min_button_size);
				buttons[i].setPreferredSize(min_button_size);
			}
			p.add(buttons[i]);
		}
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = curRow;
		c.gridheight = 1;
		c.gridwidth = 3;
		c.weightx = 0.0;
		c.weighty = firstButtonRow ? 1.0 : 0.0;
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = anchor;
		// Goes through the add override, so the focus listener is attached to the wrapping panel,
		// not to the individual buttons.
		add(p, c);
		curRow++;
		firstButtonRow = false;
	}

	protected void addButtonRow(Component[] buttons) {
		addButtonRow(buttons, GridBagConstraints.LAST_LINE_END);
	}

	/**
	 * Only this two-argument add registers the focus listener; the addRow methods all use it.
	 */
	@Override
	public void add(Component comp, Object constraints) {
		super.add(comp, constraints);
		comp.addFocusListener(this);
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	protected Component prevFocusedComponent = null; 

	public Component getPrevFocusedComponent() {
		return prevFocusedComponent;
	}
	
	@Override
	public void focusLost(FocusEvent e) {
		// Stays null until the first focus loss on a component added through the add override.
		prevFocusedComponent = e.getComponent();
	}

	/**
	 * Walks up the parent chain and returns the nearest SetupPanel ancestor, or null when there is
	 * none.
	 */
	protected SetupPanel getParentSetupPanel() {
		for (Component p = getParent(); p != null; p = p.getParent())
			if (p instanceof SetupPanel)
				return (SetupPanel) p;
		return null;
	}

	protected void refresh() {
	}

	public void addActionListener(ActionListener actionListener) {
	}
	
	
	//---- Test main ----------------------------------------------------------------

	/**
 	 * Launch the application
 	 */
	public static void main(String[] args) {
		// Builds the test frame on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				final TFrame frame = new TFrame("Maestro Setup");
				SetupPanel setupPanel = new SetupPanel(Setup.getInstance());
				setupPanel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String cmd = e.getActionCommand();
						if (cmd == null)
							return;
						System.out.println("Action Performed: " + cmd);
					}
				});
				frame.add(setupPanel);
				frame.pack();
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent evt) {
						frame.setVisible(false);
						// The frame is hidden first, and System.exit is queued as a later event so
						// the hide is handled before the process ends.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								System.exit(0);
							}
						});
					}
				});
				// Runs after pack, so the frame ends up 800x600 whatever pack computed.
				frame.setSize(800, 600);
				frame.setVisible(true);
			}
		});
	}

}

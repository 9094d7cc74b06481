/*
 * Builds and runs a dial-pad window for a video phone: a fixed-size video area on the left, a
 * read-only dial string and a keypad with Ctrl and << buttons on the right, five optional user
 * buttons below, and a status line at the bottom. Keypad presses append their character to the
 * dial string and then pass the same character to the registered LinPhoneDialogListener. Ctrl, <<
 * and the user buttons pass action codes instead. Every handler reads the single listener field
 * when its event fires, so the listener can be set or replaced after construction. Callers drive
 * the window through the LinPhoneDialogIface methods: showing and hiding it, setting the status
 * line, relabelling Ctrl and the user buttons, and reading the screen rectangle of the video area.
 */
package com.welrator.linphone;

import com.welrator.embed.gui.TButton;
import com.welrator.embed.gui.TDialog;
import com.welrator.embed.gui.TFrame;
import com.welrator.embed.gui.TPanel;
import com.welrator.embed.gui.TTextField;
import com.welrator.tp.comp.Rect;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;

/**
 * Widget fields stay null until initComponents runs from the constructor, and the interface
 * methods below dereference them without checks, relying on that order.
 */
public class LinPhoneDialDialog extends TDialog implements LinPhoneDialogIface {
    /*
     * GUI components
     */
    private TPanel video = null;
    /**
     * Read-only, unfocusable field holding the dial string; only the keypad handlers, << and
     * clearDialString change it, and getDialString reads it.
     */
    private TTextField txtDial = null;
    private TButton but0 = null;
    private TButton but1 = null;
    private TButton but2 = null;
    private TButton but3 = null;
    private TButton but4 = null;
    private TButton but5 = null;
    private TButton but6 = null;
    private TButton but7 = null;
    private TButton but8 = null;
    private TButton but9 = null;
    private TButton butStar = null;
    private TButton butAst = null;
    /**
     * Starts labelled Ctrl in red; setCtrlButtonLabel replaces both label and colour, and a press
     * hides the dialog itself only when no listener is set.
     */
    private TButton butCtrl = null;
    private TButton butDel = null;
    /**
     * User buttons 1 to 5 start blank and disabled; setButtonNTitle enables each one with a label,
     * and a press sends ACTION_BUTTON_1 to ACTION_BUTTON_5.
     */
    private TButton butUsr1 = null;
    private TButton butUsr2 = null;
    private TButton butUsr3 = null;
    private TButton butUsr4 = null;
    private TButton butUsr5 = null;
    /**
     * Holds the five user buttons in a centered flow row placed under the video and keypad.
     */
    private TPanel usrPanel = null;
    /**
     * Read-only line across the bottom, written only through setStatusLine.
     */
    private TTextField status = null;
    /*
     * Callback
     */
    private LinPhoneDialogListener listener = null;
    /*
     * Video Dimension
     */
    private static final Dimension DIM_SQCIF = new Dimension(128, 96);
    /**
     * With DIM_SQCIF above, the standard video picture sizes in pixels, from 128x96 up to 704x576;
     * the video panel is fixed to DIM_CIF, 352x288.
     */
    private static final Dimension DIM_QCIF = new Dimension(176, 144);
    private static final Dimension DIM_CIF = new Dimension(352, 288);
    private static final Dimension DIM_4CIF = new Dimension(704, 576);
    /*
     * Buttons Dimension
     */
    private static final Dimension DIM_BUT09 = new Dimension(64, 48);
    /**
     * Keypad, Ctrl and << buttons use DIM_BUT09 (64x48) as minimum and preferred size; the user
     * buttons use this 100x32 size.
     */
    private static final Dimension DIM_BUTUSR = new Dimension(100, 32);
    /*
     * Fonts
     */
    private static Font BUT_FONT = new Font(Font.DIALOG, Font.BOLD, 15);

    /**
     * Constructor of the class
     *
     * @param parent the parent frame, or null to center on the screen
     */
    public LinPhoneDialDialog(Frame parent) {
        // With no parent a new TFrame becomes the owner, but the centering below still tests the
        // original parent argument, so a null parent centers the dialog on the screen rather than
        // on that frame.
        super(parent == null ? new TFrame() : parent, true);
        // Remove window decoration
        setUndecorated(true);
        // Make the dialog not resizable
        setResizable(false);
        // Set window listener
        addWindowListener(new WindowListener() {
            // Only windowOpened and windowClosing are forwarded; the other window events are
            // ignored here.
            @Override
            public void windowOpened(WindowEvent e) {
                if (listener != null) {
                    listener.windowOpened(e);
                }
            }

            @Override
            public void windowIconified(WindowEvent e) {
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Closing is only reported to the listener; this handler itself neither hides nor
                // disposes the dialog.
                if (listener != null) {
                    listener.windowClosing(e);
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {
            }

            @Override
            public void windowActivated(WindowEvent e) {
            }
        });
        // Init the component
        initComponents();
        // Center the dialog in the parent frame
        if (parent != null) {
            // getSize is read after initComponents has packed the dialog, so it reflects the
            // laid-out size; read before pack it would be 0x0 and the dialog would sit off-center.
            Dimension parentSize = parent.getSize();
            Dimension selfSize = getSize();
            // The offset from the parent's corner is measured from the parent's size. Example: with
            // a 1024x768 parent and a 600x400 dialog this gives (212, 184) from that corner.
            // Math.max keeps a dialog larger than its parent at 0 instead of a negative offset.
            this.setLocation(
                    parent.getX() + Math.max(0, (int) (parentSize.getWidth() - selfSize.getWidth()) / 2),
                    parent.getY() + Math.max(0, (int) (parentSize.getHeight() - selfSize.getHeight()) / 2));
        } else {
            // Same centering against the whole screen: a 1920x1080 screen and a 600x400 dialog
            // give (660, 340). The int cast applies before the division, so an odd gap such as
            // 1921 - 600 = 1321 still gives 660.
            Dimension parentSize = getToolkit().getScreenSize();
            Dimension selfSize = getSize();
            this.setLocation(
                    Math.max(0, (int) (parentSize.getWidth() - selfSize.getWidth()) / 2),
                    Math.max(0, (int) (parentSize.getHeight() - selfSize.getHeight()) / 2));
        }
    }
    /**
     * Grid bag constraints
     */
    private static GridBagConstraints c = new GridBagConstraints();
    /**
     * c is static, so one constraints object serves every instance; GridBagLayout copies the
     * constraints on each add, so later changes to c do not move components already added. Each
     * group in initComponents sets all the fields it uses before its first add. ins gives 1 px
     * above and below and 4 px left and right.
     */
    private static Insets ins = new Insets(1, 4, 1, 4);

    /**
     * Init the components
     */
    private void initComponents() {
        // Create the main panel and assign a grid bag layout
        TPanel panel = new TPanel();
        // Grid used: column 1 holds the video over rows 1 to 6; columns 2 to 4 hold the dial
        // string (row 1), the keypad (rows 2 to 5) and Ctrl plus << (row 6); the user buttons (row
        // 7) and status (row 8) span columns 1 to 4.
        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Video Phone"));
        // Create the video panel that will show the video
        video = new TPanel();
        // Set the size
        video.setMinimumSize(DIM_CIF);
        // Pinning minimum, preferred and maximum size to DIM_CIF (352x288) makes the packed layout
        // reserve that area for video.
        video.setPreferredSize(DIM_CIF);
        video.setMaximumSize(DIM_CIF);
        video.setSize(DIM_CIF);
        // set the default color (color when there are no video)
        video.setBackground(Color.DARK_GRAY);
        // Add the video Panel
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 1;
        c.gridheight = 6;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = ins;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(video, c);
        // Add dial string that show the entered string
        c.fill = GridBagConstraints.HORIZONTAL;
        // Dial string spans columns 2 to 4 above the keypad; being neither editable nor focusable,
        // it changes only through the code paths listed at its field.
        c.gridx = 2;
        c.gridy = 1;
        c.gridheight = 1;
        c.gridwidth = 3;
        c.weightx = 0;
        c.weighty = 1.0;
        c.insets = ins;
        c.anchor = GridBagConstraints.NORTHWEST;
        txtDial = new TTextField();
        txtDial.setEditable(false);
        txtDial.setFocusable(false);
        txtDial.setText("");
        txtDial.setFont(BUT_FONT);
        panel.add(txtDial, c);
        // Add the number button
        // Button 1
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = ins;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 2;
        c.gridy = 2;
        but1 = new TButton("1");
        but1.setMinimumSize(DIM_BUT09);
        but1.setPreferredSize(DIM_BUT09);
        // Keypad and control buttons are unfocusable, so clicking one does not take keyboard
        // focus.
        but1.setFocusable(false);
        but1.setFont(BUT_FONT);
        panel.add(but1, c);
        // Button 2
        c.gridx++;
        but2 = new TButton("2");
        but2.setMinimumSize(DIM_BUT09);
        but2.setPreferredSize(DIM_BUT09);
        but2.setFocusable(false);
        but2.setFont(BUT_FONT);
        panel.add(but2, c);
        // Button 3
        c.gridx++;
        but3 = new TButton("3");
        but3.setMinimumSize(DIM_BUT09);
        but3.setPreferredSize(DIM_BUT09);
        but3.setFocusable(false);
        but3.setFont(BUT_FONT);
        panel.add(but3, c);
        // Button 4
        c.gridx++;
        // Go to the next row
        c.gridx = 2;
        c.gridy++;
        but4 = new TButton("4");
        but4.setMinimumSize(DIM_BUT09);
        but4.setPreferredSize(DIM_BUT09);
        but4.setFocusable(false);
        but4.setFont(BUT_FONT);
        panel.add(but4, c);
        // Button 5
        c.gridx++;
        but5 = new TButton("5");
        but5.setMinimumSize(DIM_BUT09);
        but5.setPreferredSize(DIM_BUT09);
        but5.setFocusable(false);
        but5.setFont(BUT_FONT);
        panel.add(but5, c);
        // Button 6
        c.gridx++;
        but6 = new TButton("6");
        but6.setMinimumSize(DIM_BUT09);
        but6.setPreferredSize(DIM_BUT09);
        but6.setFocusable(false);
        but6.setFont(BUT_FONT);
        panel.add(but6, c);
        // Button 7
        c.gridx++;
        // Go to the next row
        c.gridx = 2;
        c.gridy++;
        but7 = new TButton("7");
        but7.setMinimumSize(DIM_BUT09);
        but7.setPreferredSize(DIM_BUT09);
        but7.setFocusable(false);
        but7.setFont(BUT_FONT);
        panel.add(but7, c);
        // Button 8
        c.gridx++;
        but8 = new TButton("8");
        but8.setMinimumSize(DIM_BUT09);
        but8.setPreferredSize(DIM_BUT09);
        but8.setFocusable(false);
        but8.setFont(BUT_FONT);
        panel.add(but8, c);
        // Button 9
        c.gridx++;
        but9 = new TButton("9");
        but9.setMinimumSize(DIM_BUT09);
        but9.setPreferredSize(DIM_BUT09);
        but9.setFocusable(false);
        but9.setFont(BUT_FONT);
        panel.add(but9, c);
        // Button *
        c.gridx++;
        // Go to the next row
        c.gridx = 2;
        c.gridy++;
        // Bottom keypad row is *, 0, #; butStar carries the * label and butAst carries the #
        // label.
        butStar = new TButton("*");
        butStar.setMinimumSize(DIM_BUT09);
        butStar.setPreferredSize(DIM_BUT09);
        butStar.setFocusable(false);
        butStar.setFont(BUT_FONT);
        panel.add(butStar, c);
        // Button 0
        c.gridx++;
        but0 = new TButton("0");
        but0.setMinimumSize(DIM_BUT09);
        but0.setPreferredSize(DIM_BUT09);
        but0.setFocusable(false);
        but0.setFont(BUT_FONT);
        panel.add(but0, c);
        // Button #
        c.gridx++;
        butAst = new TButton("#");
        butAst.setMinimumSize(DIM_BUT09);
        butAst.setPreferredSize(DIM_BUT09);
        butAst.setFocusable(false);
        butAst.setFont(BUT_FONT);
        panel.add(butAst, c);
        // Add a control button
        c.gridx++;
        // Ctrl sits on row 6 spanning columns 2 and 3, beneath * and 0, overriding the gridx++
        // just above.
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 2;
        c.gridy = 6;
        c.gridheight = 1;
        c.gridwidth = 2;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.insets = ins;
        c.anchor = GridBagConstraints.NORTHWEST;
        butCtrl = new TButton("Ctrl");
        butCtrl.setMinimumSize(DIM_BUT09);
        butCtrl.setPreferredSize(DIM_BUT09);
        butCtrl.setFocusable(false);
        butCtrl.setFont(BUT_FONT);
        butCtrl.setForeground(Color.RED);
        panel.add(butCtrl, c);
        // Add a Del button
        c.fill = GridBagConstraints.BOTH;
        // << takes column 4 on row 6, beneath #.
        c.gridx = 4;
        c.gridy = 6;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.insets = ins;
        c.anchor = GridBagConstraints.NORTHWEST;
        butDel = new TButton("<<");
        butDel.setMinimumSize(DIM_BUT09);
        butDel.setPreferredSize(DIM_BUT09);
        butDel.setFocusable(false);
        butDel.setFont(BUT_FONT);
        panel.add(butDel, c);
        // Create a panel for user buttons
        usrPanel = new TPanel();
        // Flow layout centers the five fixed-size user buttons within the row that spans all four
        // columns.
        usrPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // Add 5 user buttons (they are initially disabled)
        butUsr1 = new TButton("");
        butUsr1.setMinimumSize(DIM_BUTUSR);
        butUsr1.setPreferredSize(DIM_BUTUSR);
        butUsr1.setFocusable(false);
        butUsr1.setEnabled(false);
        butUsr1.setFont(BUT_FONT);
        butUsr2 = new TButton("");
        butUsr2.setMinimumSize(DIM_BUTUSR);
        butUsr2.setPreferredSize(DIM_BUTUSR);
        butUsr2.setFocusable(false);
        butUsr2.setEnabled(false);
        butUsr2.setFont(BUT_FONT);
        butUsr3 = new TButton("");
        butUsr3.setMinimumSize(DIM_BUTUSR);
        butUsr3.setPreferredSize(DIM_BUTUSR);
        butUsr3.setFocusable(false);
        butUsr3.setEnabled(false);
        butUsr3.setFont(BUT_FONT);
        butUsr4 = new TButton("");
        butUsr4.setMinimumSize(DIM_BUTUSR);
        butUsr4.setPreferredSize(DIM_BUTUSR);
        butUsr4.setFocusable(false);
        butUsr4.setEnabled(false);
        butUsr4.setFont(BUT_FONT);
        butUsr5 = new TButton("");
        butUsr5.setMinimumSize(DIM_BUTUSR);
        butUsr5.setPreferredSize(DIM_BUTUSR);
        butUsr5.setFocusable(false);
        butUsr5.setEnabled(false);
        butUsr5.setFont(BUT_FONT);
        // Add user button to the user panel
        usrPanel.add(butUsr1);
        usrPanel.add(butUsr2);
        usrPanel.add(butUsr3);
        usrPanel.add(butUsr4);
        usrPanel.add(butUsr5);
        // Add the user panel to the main panel
        c.fill = GridBagConstraints.HORIZONTAL;
        // User-button row spans all four columns on row 7, under both the video and the keypad.
        c.gridx = 1;
        c.gridy = 7;
        c.gridheight = 1;
        c.gridwidth = 4;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = ins;
        c.anchor = GridBagConstraints.WEST;
        panel.add(usrPanel, c);

        // Add the status text field
        status = new TTextField();
        status.setEditable(false);
        status.setFocusable(false);
        status.setText("");
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        // Status line spans all four columns on row 8, the bottom of the grid.
        c.gridy = 8;
        c.gridheight = 1;
        c.gridwidth = 4;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = ins;
        c.anchor = GridBagConstraints.WEST;
        panel.add(status, c);

        // Set the Panel as content of the dialog
        add(panel);
        // Pack it
        pack();

        // Add listeners to buttons
        // Control Button
        butCtrl.addActionListener(new ActionListener() {
            // With a listener the press is only reported as ACTION_BUTTON_CTRL and the dialog
            // stays up; with none, the press hides the dialog, which is how the standalone main
            // gets closed.
            @Override
            public void actionPerformed(ActionEvent e) {
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_CTRL, e);
                } else {
                    setVisible(false);
                }
            }
        });
        // Delete Button
        butDel.addActionListener(new ActionListener() {
            // Clears the whole dial string, not one character, and does so before the callback, so
            // a listener calling getDialString sees an empty string.
            @Override
            public void actionPerformed(ActionEvent e) {
                // Delete the string
                txtDial.setText("");
                // Callback
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_DEL, e);
                }
            }
        });
        // User button 1
        butUsr1.addActionListener(new ActionListener() {
            // User buttons only report their ACTION_BUTTON_n code and never touch the dial string;
            // disabled buttons fire no action events, so codes arrive only for buttons given a
            // title.
            @Override
            public void actionPerformed(ActionEvent e) {
                // Callback
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_1, e);
                }
            }
        });
        // User button 2
        butUsr2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Callback
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_2, e);
                }
            }
        });
        // User button 3
        butUsr3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Callback
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_3, e);
                }
            }
        });
        // User button 4
        butUsr4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Callback
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_4, e);
                }
            }
        });
        // User button 5
        butUsr5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Callback
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_5, e);
                }
            }
        });
        // Button 1
        but1.addActionListener(new ActionListener() {
            // Each digit handler appends first and then passes the same character to the listener,
            // so getDialString inside the callback already includes it: pressing 1 then 2 reports
            // '2' while the string reads "12".
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("1");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('1', e);
                }
            }
        });
        // Button 2
        but2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("2");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('2', e);
                }
            }
        });
        // Button3
        but3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("3");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('3', e);
                }
            }
        });
        // Button 4
        but4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("4");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('4', e);
                }
            }
        });
        // Button 5
        but5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("5");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('5', e);
                }
            }
        });
        // Button 6
        but6.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("6");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('6', e);
                }
            }
        });
        // Button 7
        but7.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("7");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('7', e);
                }
            }
        });
        // Button 8
        but8.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("8");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('8', e);
                }
            }
        });
        // Button 9
        but9.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("9");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('9', e);
                }
            }
        });
        // Button 0
        but0.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("0");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('0', e);
                }
            }
        });
        // Button *
        butStar.addActionListener(new ActionListener() {
            // Same order for * and #: append to the dial string, then report the character.
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("*");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('*', e);
                }
            }
        });
        // Button #
        butAst.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addToDialString("#");
                // Callback
                if (listener != null) {
                    listener.actionPerformed('#', e);
                }
            }
        });
    }

    /**
     * Add a char to the string
     *
     * @param str the text to append
     * @return the new dial string, or null if nothing was appended
     */
    private String addToDialString(String str) {
        // txtDial is null only before initComponents creates it, so an early call returns null
        // without touching the field.
        if (txtDial == null) {
            return null;
        }
        // Null or empty text appends nothing and yields null, so a non-null result always means
        // the string grew.
        if (str == null || str.isEmpty()) {
            return null;
        }
        final String newStr = txtDial.getText() + str;
        txtDial.setText(newStr);
        // Moving the caret to the end keeps the newest character in view when the string is wider
        // than the field.
        txtDial.setCaretPosition(newStr.length());
        return newStr;
    }

    /**
     * Set the listener for this GUI components
     *
     * @param listener the callback to notify
     */
    @Override
    public void setLinPhoneListener(LinPhoneDialogListener listener) {
        // Null is accepted: every handler checks for it, and the Ctrl button then falls back to
        // hiding the dialog.
        this.listener = listener;
    }

    /**
     * Get the location of the panel representing the video on the screen.
     *
     * @return the video area on screen, or null if it cannot be determined
     */
    @Override
    public Rect getVideoLocationOnScreen() {
        // getLocationOnScreen throws IllegalComponentStateException while the panel is not
        // showing, for example before the setVisible queued by showDialog has run; any Throwable
        // here becomes null, so callers must handle a null rectangle.
        try {
            Point pos = video.getLocationOnScreen();
            Dimension dim = video.getSize();
            // Screen x and y plus the panel's current width and height, normally 352x288.
            return new Rect(pos.x, pos.y, dim.width, dim.height);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Get the dialing string
     *
     * @return the current dial string
     */
    @Override
    public String getDialString() {
        // Returns the text as shown, including any * and # characters; it is empty after
        // construction, after << and after clearDialString.
        return txtDial.getText();
    }

    /**
     * Clear the dialing string
     */
    @Override
    public void clearDialString() {
        // Unlike the << button, clearing here sends no ACTION_BUTTON_DEL to the listener.
        txtDial.setText("");
    }

    @Override
    public void setStatusLine(String status) {
        // this.status is the field; the parameter of the same name shadows it.
        this.status.setText(status);
    }

    /**
     * Converts the library colour to AWT: with alpha all four components are kept, otherwise the
     * three-argument constructor gives an opaque colour with alpha 255. AWT rejects any component
     * outside 0 to 255 with IllegalArgumentException, and color must not be null since hasAlpha is
     * called on it.
     */
    private static Color getColor(com.welrator.tp.comp.Color color) {
        if (color.hasAlpha()) {
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
        } else {
            return new Color(color.getRed(), color.getGreen(), color.getBlue());
        }
    }

    /**
     * @param label The label to set for the Control button
     * @param foreground The color to set for the Control button
     */
    @Override
    public void setCtrlButtonLabel(String label, com.welrator.tp.comp.Color foreground) {
        // Label and colour change together; for example "Hang up" with opaque (255, 0, 0) replaces
        // the default red "Ctrl". foreground must be non-null because getColor dereferences it.
        butCtrl.setLabel(label);
        butCtrl.setForeground(getColor(foreground));
    }

    @Override
    public void repaintVideoPanel() {
        // repaint queues a paint request for the video area rather than painting immediately.
        video.repaint();
    }

    /**
     * Show the dialog
     */
    @Override
    public void showDialog() {
        // If the Dialog is not showing do it
        if (!isShowing()) {
            // Set the dialog visible
            EventQueue.invokeLater(new Runnable() {
                // setVisible runs later on the event dispatch thread, so showDialog returns before
                // the dialog appears and isShowing may still be false right after it.
                @Override
                public void run() {
                    setVisible(true);
                }
            });
        }
    }

    @Override
    public void hideDialog() {
        // Unlike showDialog, this hides at once on the calling thread.
        setVisible(false);
    }

    @Override
    public void setButton1Title(String title) {
        // A null or whitespace-only title clears and disables user button 1; any other title is
        // set untrimmed and enables it, so " Call " keeps its spaces. The next four setters repeat
        // this rule.
        if (title == null || title.trim().isEmpty()) {
            butUsr1.setLabel("");
            butUsr1.setEnabled(false);
        } else {
            butUsr1.setLabel(title);
            butUsr1.setEnabled(true);
        }
    }

    @Override
    public void setButton2Title(String title) {
        // Same rule as button 1, applied to user button 2, whose presses report ACTION_BUTTON_2.
        if (title == null || title.trim().isEmpty()) {
            butUsr2.setLabel("");
            butUsr2.setEnabled(false);
        } else {
            butUsr2.setLabel(title);
            butUsr2.setEnabled(true);
        }
    }

    @Override
    public void setButton3Title(String title) {
        // Same rule as button 1, applied to user button 3, whose presses report ACTION_BUTTON_3.
        if (title == null || title.trim().isEmpty()) {
            butUsr3.setLabel("");
            butUsr3.setEnabled(false);
        } else {
            butUsr3.setLabel(title);
            butUsr3.setEnabled(true);
        }
    }

    @Override
    public void setButton4Title(String title) {
        // Same rule as button 1, applied to user button 4, whose presses report ACTION_BUTTON_4.
        if (title == null || title.trim().isEmpty()) {
            butUsr4.setLabel("");
            butUsr4.setEnabled(false);
        } else {
            butUsr4.setLabel(title);
            butUsr4.setEnabled(true);
        }
    }

    @Override
    public void setButton5Title(String title) {
        // Same rule as button 1, applied to user button 5, whose presses report ACTION_BUTTON_5.
        if (title == null || title.trim().isEmpty()) {
            butUsr5.setLabel("");
            butUsr5.setEnabled(false);
        } else {
            butUsr5.setLabel(title);
            butUsr5.setEnabled(true);
        }
    }

    /**
     * Show the dialog standalone and exit once it is closed
     *
     * @param args unused
     */
    public static void main(String[] args) {
        // Builds the dialog on the event dispatch thread with no parent and no listener, so it
        // centers on the screen and only its Ctrl button hides it.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                final LinPhoneDialDialog dialog = new LinPhoneDialDialog(null);
                dialog.setVisible(true);
                // Exits the whole program as soon as setVisible(true) returns.
                System.exit(0);
            }
        });
    }
}

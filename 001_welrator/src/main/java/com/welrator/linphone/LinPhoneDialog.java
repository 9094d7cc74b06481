/*
 * Shows a modal, undecorated video-phone dialog: a fixed-size dark video panel, a column of
 * control buttons and a read-only status line below them. The constructor builds the layout, packs
 * it and then centres the dialog on its owner or on the screen. Button clicks and window open and
 * close events go to one LinPhoneDialogListener, each tagged with an action code. Other code
 * drives the dialog only through the LinPhoneDialogIface methods.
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

public class LinPhoneDialog extends TDialog implements LinPhoneDialogIface {

    private TPanel video = null;

    private TButton butCtrl = null;

    private TButton butVolUp = null;
    private TButton butVolDown = null;

    private TButton butVolMute = null;
    private TButton but1 = null;
    private TButton but2 = null;
    private TTextField status = null;

    private static final Dimension DIM_SQCIF = new Dimension(128, 96);
    private static final Dimension DIM_QCIF = new Dimension(176, 144);
    private static final Dimension DIM_CIF = new Dimension(352, 288);
    private static final Dimension DIM_4CIF = new Dimension(704, 576);

    private static final Dimension DIM_BUTTON = new Dimension(96, 32);

    /**
     * Creates new form LinPhoneDialog
     *
     * @param parent owner frame, or null to center the dialog on the screen
     */
    public LinPhoneDialog(Frame parent) {
        // The dialog is modal. With no parent, a new TFrame is created to own it.
        super(((parent == null) ? new TFrame() : parent), true);

        this.setUndecorated(true);

        this.setResizable(false);

        // Only windowOpened and windowClosing reach the listener. The listener field is read when
        // each event fires, so a listener set after construction still gets these events.
        this.addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) {
                if (listener != null) {
                    listener.windowOpened(e);
                }
            }

            @Override
            public void windowClosing(WindowEvent e) {
                if (listener != null) {
                    listener.windowClosing(e);
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // do nothing ...
            }

            @Override
            public void windowIconified(WindowEvent e) {
                // do nothing ...
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                // do nothing ...
            }

            @Override
            public void windowActivated(WindowEvent e) {
                // do nothing ...
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                // do nothing ...
            }
        });

        // Must run before centring. initComponents ends with pack(), which gives getSize() the
        // real dialog size. Without it the size would still be zero.
        initComponents();

        if (parent != null) {
            Dimension parentSize = parent.getSize();
            Dimension selfSize = this.getSize();
            // Centering inside the parent, with the offset from the parent's corner clamped to 0
            // so the dialog never starts off the parent's top-left edge. For example, a 300x200
            // parent with a 500x400 dialog gives an offset of (-100,-100), which is clamped to (0,0).
            this.setLocation(parent.getX() + Math.max(0, (int) (parentSize.getWidth() - selfSize.getWidth()) / 2), parent.getY() + Math.max(0, (int) (parentSize.getHeight() - selfSize.getHeight()) / 2));
        } else {
            // Same clamped centring, but against the whole screen. For example, a 1920x1080 screen
            // and a 600x400 dialog give a location of (660,340).
            Dimension parentSize = this.getToolkit().getScreenSize();
            Dimension selfSize = this.getSize();
            this.setLocation(Math.max(0, (int) (parentSize.getWidth() - selfSize.getWidth()) / 2), Math.max(0, (int) (parentSize.getHeight() - selfSize.getHeight()) / 2));
        }
    }

    /**
     * All instances share one constraints object. Every placement below sets each field it relies
     * on, so no value carries over from the component placed before it.
     */
    private static GridBagConstraints c = new GridBagConstraints();
    private static Insets ins = new Insets(1, 4, 1, 4);

    /**
     * Builds a grid inside a titled panel. The video panel sits in column 1 and spans rows 1 to 6.
     * Six buttons fill column 2, one per row, and the status field spans both columns in row 7.
     */
    private void initComponents() {
        TPanel panel = new TPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(
                "Video Phone"));

        video = new TPanel();
        // The video panel's minimum, preferred, maximum and current sizes are all set to 352x288,
        // so packing keeps the video area at that size.
        video.setMinimumSize(DIM_CIF);
        video.setPreferredSize(DIM_CIF);
        video.setMaximumSize(DIM_CIF);
        video.setSize(DIM_CIF);
        video.setBackground(Color.DARK_GRAY);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 1;
        c.gridheight = 6;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = ins;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(video, c);

        butCtrl = new TButton("Terminate");
        butCtrl.setMinimumSize(DIM_BUTTON);
        butCtrl.setPreferredSize(DIM_BUTTON);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 2;
        c.gridy = 1;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = ins;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(butCtrl, c);
        // The Terminate button falls back to hiding the dialog itself when no listener is set. The
        // other buttons do nothing in that case.
        butCtrl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_CTRL, e);
                } else {
                    LinPhoneDialog.this.setVisible(false);
                }
            }
        });

        butVolUp = new TButton("Vol. UP");
        butVolUp.setMinimumSize(DIM_BUTTON);
        butVolUp.setPreferredSize(DIM_BUTTON);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 2;
        c.gridy = 2;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = ins;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(butVolUp, c);
        butVolUp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_VOLUP, e);
                }
            }
        });

        butVolMute = new TButton("Mute");
        butVolMute.setMinimumSize(DIM_BUTTON);
        butVolMute.setPreferredSize(DIM_BUTTON);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 2;
        c.gridy = 3;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = ins;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(butVolMute, c);
        butVolMute.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_VOLMUTE, e);
                }
            }
        });

        butVolDown = new TButton("Vol. DOWN");
        butVolDown.setMinimumSize(DIM_BUTTON);
        butVolDown.setPreferredSize(DIM_BUTTON);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 2;
        c.gridy = 4;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = ins;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(butVolDown, c);
        butVolDown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_VOLDOWN, e);
                }
            }
        });

        but1 = new TButton("But1");
        but1.setMinimumSize(DIM_BUTTON);
        but1.setPreferredSize(DIM_BUTTON);
        // Stays hidden until setButton1Title gets a title that is not blank. The same holds for
        // but2 and setButton2Title.
        but1.setVisible(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 2;
        c.gridy = 5;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1;
        // This is the only button row with a nonzero weighty, and its anchor is SOUTHWEST.
        c.weighty = 1;
        c.insets = ins;
        c.anchor = GridBagConstraints.SOUTHWEST;
        panel.add(but1, c);
        but1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_1, e);
                }
            }
        });

        but2 = new TButton("But2");
        but2.setMinimumSize(DIM_BUTTON);
        but2.setPreferredSize(DIM_BUTTON);
        but2.setVisible(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 2;
        c.gridy = 6;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = ins;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(but2, c);
        but2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (listener != null) {
                    listener.actionPerformed(LinPhoneDialogListener.ACTION_BUTTON_2, e);
                }
            }
        });

        status = new TTextField();
        status.setEditable(false);
        status.setText("This is status line!!!");
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 7;
        c.gridheight = 1;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = ins;
        c.anchor = GridBagConstraints.WEST;
        panel.add(status, c);

        this.add(panel);

        this.pack();
    }

    /**
     * May be null. Every handler checks it before forwarding.
     */
    private LinPhoneDialogListener listener = null;

    @Override
    public void setLinPhoneListener(LinPhoneDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Rect getVideoLocationOnScreen() {
        // getLocationOnScreen throws while the panel is not showing on screen. Any Throwable is
        // caught and null is returned, so callers must handle a null rectangle.
        try {
            Point pos = video.getLocationOnScreen();
            Dimension dim = video.getSize();
            // The rectangle is built from the panel's screen position and its current width and
            // height.
            return new Rect(pos.x, pos.y, dim.width, dim.height);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getDialString() {
        return null;
    }

    @Override
    public void clearDialString() {
    }

    @Override
    public void setStatusLine(String status) {
        this.status.setText(status);
    }

    /**
     * Converts the toolkit-neutral colour to an AWT colour. The alpha value is kept only when the
     * source has one; otherwise the result is opaque. A null argument throws a
     * NullPointerException at hasAlpha().
     */
    private static Color getColor(com.welrator.tp.comp.Color color) {
        if (color.hasAlpha()) {
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
        } else {
            return new Color(color.getRed(), color.getGreen(), color.getBlue());
        }
    }

    @Override
    public void setCtrlButtonLabel(String label, com.welrator.tp.comp.Color foreground) {
        butCtrl.setLabel(label);
        butCtrl.setForeground(getColor(foreground));
    }

    @Override
    public void repaintVideoPanel() {
        video.repaint();
    }

    @Override
    public void showDialog() {
        // setVisible(true) on a modal dialog blocks until the dialog is hidden. Posting it to the
        // event queue lets the caller return at once. The isShowing check skips the post when the
        // dialog is already on screen.
        if (!isShowing()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setVisible(true);
                }
            });
        }
    }

    @Override
    public void hideDialog() {
        setVisible(false);
    }

    @Override
    public void setButton1Title(String title) {
        // A null or whitespace-only title hides the button; any other title becomes its label and
        // shows it. pack() then resizes the dialog to fit, but the dialog is not re-centred.
        if (title == null || title.trim().isEmpty()) {
            but1.setVisible(false);
        } else {
            but1.setLabel(title);
            but1.setVisible(true);
        }
        pack();
        repaint();
    }

    @Override
    public void setButton2Title(String title) {
        if (title == null || title.trim().isEmpty()) {
            but2.setVisible(false);
        } else {
            but2.setLabel(title);
            but2.setVisible(true);
        }
        pack();
        repaint();
    }

    @Override
    public void setButton3Title(String title) {
    }

    @Override
    public void setButton4Title(String title) {
    }

    @Override
    public void setButton5Title(String title) {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The dialog is built with no parent, so it is centred on the screen. Because it is modal,
        // setVisible blocks until it is hidden, for example by Terminate with no listener set, and
        // then the program exits.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                LinPhoneDialog dialog = new LinPhoneDialog(null);
                dialog.setVisible(true);
                System.exit(0);
            }
        });
    }
}

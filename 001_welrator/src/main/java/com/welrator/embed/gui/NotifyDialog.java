/*
 * Shows a modal message box and reports which button closed it. showDialog builds the dialog and
 * blocks in setVisible(true) until a button or the window's close hides it. It then disposes the
 * dialog and returns the pressed field. The message is split on newlines into one label per line
 * in a single-column grid, each coloured by type. Each button carries its BUT_* value as its
 * action command, which actionPerformed parses back into pressed.
 */
package com.welrator.embed.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal message box. Types: 0 error, 1 warning, 2 information (the text colour tells them
 * apart). Buttons: OK, plus Cancel when the BUT_CANCEL bit is set.
 */
public class NotifyDialog extends TDialog implements ActionListener {

    public static final int BUT_OK = 1;
    public static final int BUT_CANCEL = 2;
    private static final Font FONT = new Font("Tahoma", Font.BOLD, 13);
    private static final Dimension BUT_SIZE = new Dimension(120, 40);
    /**
     * Indexed by type, clamped into 0..2, so out-of-range types take the nearest colour: 5 gives
     * black and -1 gives red.
     */
    private static final Color[] COLORS = { Color.RED, new Color(0xC06000), Color.BLACK };

    /**
     * Stays 0 when the window is closed without a button, and showDialog then returns 0.
     */
    protected int pressed = 0;

    protected NotifyDialog(int type, String title, String msg, int buttons) {

        super(null, true);
        setTitle(title);
        setLayout(new BorderLayout());
        // split drops trailing empty strings, so "a\n" gives one label, not two.
        String[] lines = msg.split("\n");
        TPanel text = new TPanel();
        text.setLayout(new GridLayout(lines.length, 1));
        for(String line : lines) {
            TLabel label = new TLabel(line);
            label.setFont(FONT);
            label.setForeground(COLORS[Math.max(0, Math.min(type, COLORS.length - 1))]);
            text.add(label);
        }
        add(text, BorderLayout.CENTER);

        TPanel row = new TPanel();
        row.setLayout(new FlowLayout(FlowLayout.CENTER));
        // OK is added whatever buttons holds; only the BUT_CANCEL bit is tested.
        addButton(row, "OK", BUT_OK);
        if((buttons & BUT_CANCEL) != 0)
            addButton(row, "Cancel", BUT_CANCEL);
        add(row, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing only hides the dialog, which ends showDialog's wait with pressed still
                // 0.
                setVisible(false);
            }
        });
        pack();
        // A null argument centres the dialog on the screen.
        setLocationRelativeTo(null);
    }

    private void addButton(TPanel row, String label, int id) {

        TButton but = new TButton(label);
        but.setFont(FONT);
        but.setPreferredSize(BUT_SIZE);
        but.setActionCommand(Integer.toString(id));
        but.addActionListener(this);
        row.add(but);
    }

    public void actionPerformed(ActionEvent e) {

        // The command is the id string set in addButton, for example "2" for Cancel.
        pressed = Integer.parseInt(e.getActionCommand());
        setVisible(false);
    }

    /**
     * Blocks until a button is pressed.
     *
     * @return The pressed button's BUT_* value, 0 when the window was closed
     */
    public static int showDialog(int type, String title, String msg, int buttons) {

        NotifyDialog dialog = new NotifyDialog(type, title, msg, buttons);
        dialog.setVisible(true);
        // pressed is a plain field, so it can still be read after dispose.
        dialog.dispose();
        return dialog.pressed;
    }
}

/*
 * A modal dialog that shows an editor page above right-aligned OK and Cancel buttons. The caller
 * opens it and, once it is hidden, checks isOkButtonPressed to decide whether to call the page's
 * saveFields. OK checks the page's field editors first; Cancel and the window's close button only
 * hide the dialog.
 */
package com.welrator.embed.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog around an editor page with OK and Cancel buttons. OK closes it only while every
 * field editor of the page holds a valid value; the caller then saves through saveFields.
 */
public class EditorDialog extends TDialog {

    protected EditorBasePanel panel;
    protected boolean okPressed = false;

    public EditorDialog(Frame parent, EditorBasePanel panel) {

        // Being modal, showing the dialog blocks the caller until one of the handlers below hides
        // it.
        super(parent, true);
        this.panel = panel;
        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);

        TButton ok = new TButton("OK");
        TButton cancel = new TButton("Cancel");
        ok.setFont(SetupPanel.BUT_FONT);
        cancel.setFont(SetupPanel.BUT_FONT);
        ok.setPreferredSize(SetupPanel.MIN_BUTTON_SIZE);
        cancel.setPreferredSize(SetupPanel.MIN_BUTTON_SIZE);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With any invalid field the dialog beeps and stays open, so okPressed cannot be
                // set while a value is invalid.
                if(!isPanelValid()) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                okPressed = true;
                setVisible(false);
            }
        });
        // Cancel and closing the window leave okPressed unchanged.
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
        TPanel buttons = new TPanel();
        buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(parent);
    }

    protected boolean isPanelValid() {

        // Only direct children of the page are checked, the same components initComponents
        // searches.
        for(Component comp : panel.getComponents())
            if(comp instanceof FieldEditorIface && !((FieldEditorIface)comp).isValueValid())
                return false;
        return true;
    }

    public boolean isOkButtonPressed() {

        return okPressed;
    }
}

/*
 * Edits the HTTP_USER and HTTP_PASSWORD setup strings through two text fields and an on-screen
 * letter keyboard. Rows and keys are built in initComponents2 before the base initComponents runs.
 * loadFields fills the fields from the setup data, and saveFields writes both back, logging any
 * RemoteException instead of passing it on.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import javax.swing.JLabel;

/**
 * User and password of the device's HTTP access, typed on an on-screen keyboard.
 */
public class EditorHttpUserPassPanel extends EditorBasePanel {

    public FieldEditorText user = null;
    public FieldEditorText pass = null;

    public EditorHttpUserPassPanel(String title) {
        super(title);
        initComponents2();
        initComponents();
    }

    protected void initComponents2() {
        setMinButtonSize( KBD_SIZE );

        TLabel label = new TLabel("User:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        user = new FieldEditorText();
        user.setFont( fn );
        // Neither field gets a validator, and emptyValid keeps its default of true, so any text,
        // empty included, is accepted and written.
        addRow(label, user);

        label = new TLabel("Password:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        pass = new FieldEditorText();
        pass.setFont( fn );
        addRow(label, pass);
        // The warning is only shown; an empty password is not rejected.
        addComment("Empty password disables remote access security!");

        // Only digits, lower-case letters and '_', '.', '-' can be entered through these keys.
        addKeyRow("1234567890", new KeyButton("<<", KeyButton.BACKSPACE));
        addKeyRow("qwertyuiop", new KeyButton("<-", KeyButton.LEFT), new KeyButton("->", KeyButton.RIGHT));
        addKeyRow("asdfghjkl", new KeyButton("_", '_'));
        addKeyRow("zxcvbnm", new KeyButton(".", '.'), new KeyButton("-", '-'));
    }


    protected void loadFields( SetupIface data ) {
        if ( data == null ) return;

        try {
            user.setText( data.getString("HTTP_USER", "") );
            // A missing value loads as empty text.
            pass.setText( data.getString("HTTP_PASSWORD", "") );
        } catch ( RemoteException r ) {
            log.error( r );
        }
    }


    /**
     * Both values are written; setString tells whether either changed.
     */
    protected boolean saveFields( SetupIface data ) {
        if ( data == null ) return false;

        try {
            // The user write's result is kept in res, so the || on the next line cannot skip it.
            boolean res = data.setString("HTTP_USER", user.getText());
            // The password write is on the left of the ||, so both writes always happen; the
            // method returns true when either reported a change.
            return data.setString("HTTP_PASSWORD", pass.getText()) || res;
        } catch ( RemoteException r ) {
            log.error( r );
        }
        // False after a logged RemoteException, even if HTTP_USER was already written.
        return false;
    }
}

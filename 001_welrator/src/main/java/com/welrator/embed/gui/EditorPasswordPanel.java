/*
 * Edits a password and a validity interval in seconds stored as PROJECT_PWDINTERVAL. loadFields
 * snaps the stored interval to the nearest offered choice and loads the password text. saveFields
 * writes each value only when it differs and returns whether anything was written. The keypad
 * offers digits, '.', ':', cursor moves and backspace.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import java.awt.Component;

import javax.swing.JLabel;

public class EditorPasswordPanel extends EditorBasePanel {

    public TComboBox validity = null;
    public FieldEditorText pass = null;
    
    protected static final String[] validityVals = {
        "30 seconds",
        "1 Minute",
        "5 Minutes",
        "15 Minutes",
        "30 Minutes",
        "1 Hour"
    };
    
    /**
     * Seconds for each entry of the validity combo, in the same order. The combo index indexes
     * this array directly in saveFields.
     */
    protected static final int[] validities = {30, 60, 300, 900, 1800, 3600};

    /**
     * Returns the index of the entry closest to val. On a tie the earlier index wins, because only
     * a strictly smaller distance replaces the current best. For example 45 is 15 from both 30 and
     * 60 and yields 0, and an empty array yields -1.
     */
    protected static int getNearestIndex( int[] values, int val ) {
        int index = -1;
        int delta = Integer.MAX_VALUE;
        for ( int i = 0; i < values.length; i++ ) {
            int dlt = Math.abs( val - values[i] );
            if ( dlt < delta ) {
                index = i;
                delta = dlt;
            }
        }
        return index;
    }
    
    public EditorPasswordPanel(String title) {
        super(title);
        initComponents2();
        initComponents();
    }

    protected void initComponents2() {
        setMinButtonSize( KBD_SIZE );
        
        TLabel label = new TLabel("Validity:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        String[] validityVals = {
            "30 seconds",
            "1 Minute",
            "5 Minutes",
            "15 Minutes",
            "30 Minutes",
            "1 Hour"
        };
        validity = new TComboBox( validityVals );
        validity.setFont( fn );
        addRow(label, validity);
        
        label = new TLabel("Password:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        pass = new FieldEditorText();
        pass.setFont( fn );
        // An empty password is accepted by the field.
        pass.setValueEmptyValid( true );
        addRow(label, pass);
        addComment("Empty password disables UI security!");
        
        addButtonRow(new Component[] {
                new KeyButton("1", '1'),
                new KeyButton("2", '2'),
                new KeyButton("3", '3'),
                new KeyButton("<-", KeyButton.LEFT ) });
        addButtonRow(new Component[] {
                new KeyButton("4", '4'),
                new KeyButton("5", '5'),
                new KeyButton("6", '6'),
                new KeyButton("->", KeyButton.RIGHT ) });
        addButtonRow(new Component[] {
                new KeyButton("7", '7'),
                new KeyButton("8", '8'),
                new KeyButton("9", '9'),
                new TLabel() });
        addButtonRow(new Component[] {
                new KeyButton(".", '.'),
                new KeyButton("0", '0'),
                new KeyButton(":", ':'),
                new KeyButton("<<", KeyButton.BACKSPACE) });
    }
    
    
    protected void loadFields( SetupIface data ) {
        if ( data == null ) return;

        try {
            // The stored value is a double, and the cast truncates toward zero. For example 59.9
            // becomes 59, whose nearest entry is 60 at index 1. A missing key reads as 30.0, which
            // selects index 0.
            int index = getNearestIndex( validities,
                    (int) data.getDouble("PROJECT_PWDINTERVAL", 30.0) );
            validity.setSelectedIndex( index );
            
            pass.setText( data.getString("PROJECT_PASSWORD") );
            
        } catch ( RemoteException r ) {
            log.error( r );
        }
    }
    
    
    /**
     * The interval is compared and written as a double, as Setup stores it ("30.0"). The password
     * is stored as plain text, and empty text is written as "".
     */
    protected boolean saveFields( SetupIface data ) {
        if ( data == null ) return false;
        
        boolean res = false;
        try {
            int val = validities[ validity.getSelectedIndex() ];
            // val widens to double for the comparison. A missing key returns -1, which matches no
            // entry and so forces a write.
            if ( val != data.getDouble("PROJECT_PWDINTERVAL", -1) ) {
                res = true;
                data.setDouble("PROJECT_PWDINTERVAL", (double) val);
            }

            String str = pass.getText();
            if ( str == null ) str = "";
            
            if ( !str.equals( data.getString("PROJECT_PASSWORD") ) ) {
                data.setString("PROJECT_PASSWORD", str);
                res = true;
            }
            
        } catch ( RemoteException r ) {
            log.error( r );
            // A remote failure reports false even if an earlier write in this call went through.
            res = false;
        }
        return res;
    }
}

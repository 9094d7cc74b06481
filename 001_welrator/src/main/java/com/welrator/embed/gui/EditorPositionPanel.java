/*
 * Edits latitude and longitude as numbers bounded to -90..90 and -180..180, stored under
 * LOCALE_LATITUDE and LOCALE_LONGTITUDE. loadFields copies each stored double into its field only
 * when it is present. saveFields writes each non-null field value that is missing from the store
 * or differs from it, and returns whether anything was written. The keypad offers digits, '.',
 * '-', cursor moves and backspace.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import java.awt.Component;

import javax.swing.JLabel;

public class EditorPositionPanel extends EditorBasePanel {

    public FieldEditorNumber lat = null;
    public FieldEditorNumber lon = null;
    
    public EditorPositionPanel(String title) {
        super(title);
        initComponents2();
        initComponents();
    }

    protected void initComponents2() {
        setMinButtonSize( KBD_SIZE );
        
        TLabel label = new TLabel("Latitude:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        lat = new FieldEditorNumber();
        lat.setFont( fn );
        // Neither field accepts an empty value. setRange gives each field its allowed bounds.
        lat.setValueEmptyValid( false );
        lat.setRange( -90.0, 90.0 );
        addRow(label, lat);
        addComment("Valid Latitude range is [-90.00 - +90.00]");

        label = new TLabel("Longtitude:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        lon = new FieldEditorNumber();
        lon.setFont( fn );
        lon.setValueEmptyValid( false );
        lon.setRange( -180.0, 180.0 );
        addRow(label, lon);
        addComment("Valid Longtitude range is [-180.00 - +180.00]");
        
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
                new KeyButton("-", '-'),
                new KeyButton("<<", KeyButton.BACKSPACE) });
    }
    
    
    protected void loadFields( SetupIface data ) {
        if ( data == null ) return;

        try {
            // getDouble without a default returns a Double that is checked for null, so a missing
            // key leaves the field as it was.
            Double d = data.getDouble("LOCALE_LATITUDE");
            if ( d != null ) lat.setValue( d );
            
            d = data.getDouble("LOCALE_LONGTITUDE");
            if ( d != null ) lon.setValue( d );
            
        } catch ( RemoteException r ) {
            log.error( r );
        }
    }
    
    
    protected boolean saveFields( SetupIface data ) {
        if ( data == null ) return false;
        
        boolean res = false;
        try {
            // The cast expects getValue to return a Number or null. A null value skips the write
            // rather than clearing the stored key.
            Number n = (Number) lat.getValue();
            Double d = data.getDouble("LOCALE_LATITUDE");
            if ( n != null ) {
                if ( d != null ) {
                    // Exact double comparison, so any difference, even in the last bit, counts as
                    // a change.
                    if ( n.doubleValue() != d.doubleValue() ) {
                        data.setDouble("LOCALE_LATITUDE", n.doubleValue() );
                        res = true;
                    }
                } else {
                    data.setDouble("LOCALE_LATITUDE", n.doubleValue() );
                    res = true;
                }
            }
            
            n = (Number) lon.getValue();
            d = data.getDouble("LOCALE_LONGTITUDE");
            if ( n != null ) {
                if ( d != null ) {
                    if ( n.doubleValue() != d.doubleValue() ) { 
                        data.setDouble("LOCALE_LONGTITUDE", n.doubleValue() );
                        res = true;
                    }
                } else {
                    data.setDouble("LOCALE_LONGTITUDE", n.doubleValue() );
                    res = true;
                }
            }
            
        } catch ( RemoteException r ) {
            log.error( r );
            // A remote failure reports false even if latitude was already written in this call.
            res = false;
        }
        return res;
    }
}

/*
 * Edits a time zone setup: a GMT offset, a daylight-saving mode with an optional date range, and
 * an optional predefined zone picked from a list. loadFields copies stored values from a
 * SetupIface into the widgets. saveFields writes back only the keys whose values differ, and
 * returns true if any was written. Choosing a predefined zone locks the offset and saving-mode
 * widgets and makes the offset optional. The range fields are editable only when no predefined
 * zone is chosen and the saving mode is "Use DLST Range".
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class EditorLocalePanel extends EditorBasePanel {

    public TComboBox locale = null;
    public FieldEditorText offset = null;
    public TComboBox saving = null;
    public FieldEditorText savingFrom = null;
    public FieldEditorText savingTo = null;
    
    public EditorLocalePanel(String title) {
        super(title);
        initComponents2();
        initComponents();
    }


    /**
     * Display names for the locale combo. Each index lines up with localeIds, so the two arrays
     * must keep the same length and order. Index 0 means no predefined zone.
     */
    private static final String[] localeVals = {
        "User Defined",
        "-10:00 Hawaii Standard Time (HST)",
        "-08:00 Pacific Standard Time (PST)",
        "-07:00 Mountain Standard Time",
        "-06:00 Central Standard Time (CST)",
        "-05:00 Eastern Standard Time",
        "-04:00 Chile Time",
        "-03:00 Argentine Time",
        "-01:00 Azores Time",

        " 00:00 Western European Time (WET)",
        " 01:00 Central European Time (CET)",
        " 01:00 Central European Time (ECT)",
        " 01:00 Middle Europe Time",
        " 02:00 Eastern European Time",
        " 03:00 Moscow Standard Time",
        " 04:00 Armenia Time",
        " 05:00 Yekaterinburg Time",
        " 06:00 Novosibirsk Time",
        " 07:00 Krasnoyarsk Time",

        " 08:00 Irkutsk Time",
        " 09:00 Yakutsk Time",
        " 09:30 Central Standard Time",
        " 10:00 Eastern Standard Time",
        " 12:00 New Zealand Standard Time"};
    
    /**
     * Zone ids stored under LOCALE_TIMEZONEID, matched to the combo by index. The null at index 0
     * is saved as an empty string, and any stored id that is not listed loads as index 0.
     */
    private static final String[] localeIds = {
        null,
        "HST",
        "PST",
        "US/Mountain",
        "CST",
        "US/Eastern",
        "America/Santiago",
        "AGT",
        "Atlantic/Azores",

        "WET",
        "CET",
        "ECT",
        "MET",
        "EET",
        "Europe/Moscow",
        "Asia/Yerevan",
        "Asia/Yekaterinburg",
        "Asia/Novosibirsk",
        "Asia/Krasnoyarsk",

        "Asia/Irkutsk",
        "Asia/Yakutsk",
        "Australia/South",
        "AET",
        "NST"};

    protected void initComponents2() {
        setMinButtonSize(KBD_SIZE);
        
        TLabel label = new TLabel("Locale:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        locale = new TComboBox( localeVals );
        locale.setFont( fn );
        addRow(label, locale);
        addComment("Optionally select predefined locale settings.");


        label = new TLabel("GMT Offset:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        offset = new FieldEditorText();
        offset.setFont( fn );
        offset.setValueEmptyValid( false );
        // Accepts an optional sign, then hours 0 to 12 with an optional leading zero, then
        // optional ":MM" minutes 00 to 59. For example "-5", "+05:30" and "12:00" fit the pattern,
        // while "13" and "5:7" do not.
        offset.setValidator("[+-]?(?:1[0-2]|0?[0-9])(?:\\:(?:[0-5][0-9]))?");
        addRow(label, offset);
        addComment("GMT Offset form [+|-]HH:MM");
        
        
        label = new TLabel("Daylight Saving:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        // Index order matters. saveFields stores the selected index as LOCALE_DLSMODE, and
        // updateRangeEditors treats index 2 as the only mode that unlocks the range fields.
        final String[] savingVals = {"Disabled", "Now is DLST", "Use DLST Range"};
        saving = new TComboBox( savingVals );
        saving.setFont( fn );
        addRow(label, saving);


        label = new TLabel("D-L.S. From:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        savingFrom = new FieldEditorText();
        savingFrom.setFont( fn );
        // Empty range text starts out valid. enableRangeEditors later flips this, so an empty
        // range is accepted only while its fields are disabled.
        savingFrom.setValueEmptyValid( true );
        // Pattern is DD-MM-YYYY with years 1900 to 2099, optionally followed by a space and an
        // hour 0 to 23 with optional ":MM".
        savingFrom.setValidator("(0[1-9]|[12][0-9]|3[01])[-](0[1-9]|1[012])[-](19|20)\\d\\d(?: (?:2[0-3]|1[0-9]|0?[0-9])(?:\\:(?:[0-5][0-9]))?)?");
        addRow(label, savingFrom);
        addComment("Date-Time format is DD-MM-YYYY HH:MM");

        label = new TLabel("D-L.S. To:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        savingTo = new FieldEditorText();
        savingTo.setFont( fn );
        savingTo.setValueEmptyValid( true );
        savingTo.setValidator("(0[1-9]|[12][0-9]|3[01])[-](0[1-9]|1[012])[-](19|20)\\d\\d(?: (?:2[0-3]|1[0-9]|0?[0-9])(?:\\:(?:[0-5][0-9]))?)?");
        addRow(label, savingTo);
        addComment("Date-Time format is DD-MM-YYYY HH:MM");


        // Four keypad rows of four buttons each. Together they offer digits, cursor left and
        // right, space, minus, colon and backspace, which covers the characters the offset and
        // date patterns use.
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
                new KeyButton(" ", ' ') });
        addButtonRow(new Component[] {
                new KeyButton("-", '-'),
                new KeyButton("0", '0'),
                new KeyButton(":", ':'),
                new KeyButton("<<", KeyButton.BACKSPACE) });

        
        // Changing the saving mode refreshes only the range fields, while changing the locale
        // refreshes every editor. Both handlers also run when loadFields sets the selections.
        saving.addActionListener(new ActionListener(){ 
            public void actionPerformed(ActionEvent e) {
                updateRangeEditors();
            }});

        locale.addActionListener(new ActionListener(){ 
            public void actionPerformed(ActionEvent e) {
                updateAllEditors();
            }});
    }
    
    
    /**
     * Enabling a range field makes an empty value invalid, and disabling it makes empty valid
     * again.
     */
    private void enableRangeEditors(boolean enable) {
        savingFrom.setValueEmptyValid( !enable );
        savingTo.setValueEmptyValid( !enable );
        savingFrom.setEnabled( enable );
        savingFrom.setEditable( enable );
        savingTo.setEnabled( enable );
        savingTo.setEditable( enable );
    }
    
    /**
     * A predefined locale always locks the range. Otherwise only saving mode 2 unlocks it. Any
     * other index, such as -1 when nothing is selected, falls through the switch and leaves the
     * fields as they were.
     */
    private void updateRangeEditors() {
        if ( locale.getSelectedIndex() > 0 ) {
            enableRangeEditors( false );
            return;
        }
        
        switch ( saving.getSelectedIndex() ) {
            case 0:
            case 1:
                enableRangeEditors(false);
                break;
            case 2:
                enableRangeEditors( true );
                break;
        }
    }
    
    /**
     * Index 0 ("User Defined") makes the offset required, editable and focusable and enables the
     * saving combo. Any other index locks both and lets the offset be empty.
     */
    private void updateAllEditors() {
        updateRangeEditors();
        
        if ( locale.getSelectedIndex() > 0 ) {
            saving.setEnabled( false );
            saving.setFocusable( false );
            offset.setEnabled( false );
            offset.setEditable( false );
            offset.setFocusable( false );
            offset.setValueEmptyValid( true );
        } else {
            saving.setEnabled( true );
            saving.setFocusable( true );
            offset.setEnabled( true );
            offset.setEditable( true );
            offset.setFocusable( true );
            offset.setValueEmptyValid( false );
        }
    }
    
    
    /**
     * Loads the offset, then the mode, then the range, then the locale, and calls updateAllEditors
     * last so enablement matches all loaded values. A RemoteException stops loading at that point,
     * but enablement is still refreshed.
     */
    protected void loadFields( SetupIface data ) {
        if ( data == null ) return;
        
        int off = 0;
        try {
            // The stored offset is in seconds, and a missing key reads as 0.
            off = data.getInteger("LOCALE_GMTOFFSET", 0);
            // Hours come from integer division and minutes from the absolute remainder. For
            // example -18000 gives "-5:00" and 19800 gives "+5:30".
            offset.setText( String.format("%+02d:%02d",
                    off / 3600,
                    (Math.abs(off)%3600)/60) );

            int mode = data.getInteger("LOCALE_DLSMODE", 0);
            saving.setSelectedIndex( mode );
            savingFrom.setText( data.getString("LOCALE_DLSFROM") );
            savingTo.setText( data.getString("LOCALE_DLSTO") );

            // Case-insensitive linear search of localeIds. equalsIgnoreCase never matches the null
            // at index 0, so an empty or unknown id selects index 0.
            String tzid = data.getString("LOCALE_TIMEZONEID", "");
            int index = -1;
            for ( int i = 0; i < localeIds.length; i++ ) {
                if ( tzid.equalsIgnoreCase(localeIds[i]) ) {
                    index = i;
                    break;
                }
            }
            if ( index < 0 ) index = 0;
            locale.setSelectedIndex( index );
            
        } catch ( RemoteException r ) {
            log.error( r );
        }
        
        updateAllEditors();
    }
    
    
    // Converts the "[+|-]HH[:MM]" offset text into seconds
    private int getOffsetSecs() {
        // Drops a leading plus. The sign of the hour part then decides whether the minutes are
        // added or subtracted: "-05:30" gives -18000 - 1800 = -19800, and "+05:30" gives 18000 +
        // 1800 = 19800.
        String s = offset.getText();
        if ( s.startsWith("+") ) s = s.substring(1);
        
        int pos = s.indexOf(':');
        if ( pos > 0 ) {
            int off = Integer.parseInt(s.substring(0,s.indexOf(':'))) * 3600;
            if ( off < 0 )
                off -= Integer.parseInt(s.substring(s.indexOf(':')+1)) * 60;
            else
                off += Integer.parseInt(s.substring(s.indexOf(':')+1)) * 60;
            return off;
        }
        
        // Without a colon the text is whole hours, so "-3" gives -10800. Text that is not numeric
        // throws NumberFormatException, which saveFields does not catch.
        return Integer.parseInt(s) * 3600;
    }
    
    
    /**
     * Compares each widget value with the stored one and writes only on change, so the result
     * tells whether anything was written. An empty offset, which is allowed while a predefined
     * locale is chosen, leaves the stored offset untouched.
     */
    protected boolean saveFields( SetupIface data ) {
        if ( data == null ) return false;
        
        boolean res = false;
        try {
            String os = offset.getText();
            if ( os != null && os.length() > 0 ) {
                int off = getOffsetSecs();
                // The Integer.MIN_VALUE default makes a missing key differ from any offset the
                // field can produce, so it is always written.
                if ( off != data.getInteger("LOCALE_GMTOFFSET", Integer.MIN_VALUE) ) {
                    data.setInteger("LOCALE_GMTOFFSET", off);
                    res = true;
                }
            }
            
            int mode = saving.getSelectedIndex();
            // The -1 default likewise forces a write when the mode key is missing, since combo
            // indices here are 0 to 2.
            if ( mode != data.getInteger("LOCALE_DLSMODE", -1) ) {
                data.setInteger("LOCALE_DLSMODE", mode);
                res = true;
            }

            String s = savingFrom.getText();
            // Null text is saved as an empty string, which also gives the equals call a non-null
            // receiver.
            if ( s == null ) s = "";
            if ( !s.equals( data.getString("LOCALE_DLSFROM") ) ) {
                data.setString("LOCALE_DLSFROM", s);
                res = true;
            }

            s = savingTo.getText();
            if ( s == null ) s = "";
            if ( !s.equals( data.getString("LOCALE_DLSTO") ) ) {
                data.setString("LOCALE_DLSTO", s);
                res = true;
            }

            int index = locale.getSelectedIndex();
            // Index 0 maps to null and is written as "". The comparison ignores case, as the
            // lookup in loadFields does.
            String tzid = localeIds[index];
            if ( tzid == null ) tzid = "";
            if ( !tzid.equalsIgnoreCase( data.getString("LOCALE_TIMEZONEID") ) ) {
                data.setString("LOCALE_TIMEZONEID", tzid);
                res = true;
            }
            
        } catch ( RemoteException r ) {
            log.error( r );
        }
        return res;
    }
}

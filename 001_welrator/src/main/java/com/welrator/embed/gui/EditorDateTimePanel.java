/*
 * An editor page where the user sees and sets the device clock. loadFields formats the device's
 * current time in its local zone. saveFields parses the typed date and time in that zone and
 * passes the resulting instant to ctrlSetDateTime. Both use format, so reading and writing agree
 * on the zone. On-screen keys supply digits, '-', ':', cursor moves and backspace.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;

/**
 * Local date and time of the device; saving sets the device clock through ctrlSetDateTime.
 */
public class EditorDateTimePanel extends EditorBasePanel {

    public FieldEditorText date = null;
    public FieldEditorText time = null;

    public EditorDateTimePanel(String title) {
        super(title);
        initComponents2();
        initComponents();
    }

    protected void initComponents2() {
        setMinButtonSize( KBD_SIZE );

        TLabel label = new TLabel("Date:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        date = new FieldEditorText();
        date.setFont( fn );
        date.setValueEmptyValid( false );
        // Accepts days 01 to 31, months 01 to 12 and years 1900 to 2099; impossible days such as
        // 31 in a 30-day month pass here but fail the non-lenient parse in saveFields.
        date.setValidator("(0[1-9]|[12][0-9]|3[01])-(0[1-9]|1[012])-(19|20)\\d\\d");
        addRow(label, date);
        addComment("Local date format is DD-MM-YYYY");

        label = new TLabel("Time:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        time = new FieldEditorText();
        time.setFont( fn );
        time.setValueEmptyValid( false );
        // The hour may drop its leading zero and seconds are optional, for example "7:05" or
        // "07:05:30".
        time.setValidator("(?:2[0-3]|[01]?[0-9]):[0-5][0-9](?::[0-5][0-9])?");
        addRow(label, time);
        addComment("Local time format is HH:MM[:SS]");

        // Each call adds a centred row: the listed digit keys first, then the extra key.
        addKeyRow("123", new KeyButton("<-", KeyButton.LEFT));
        addKeyRow("456", new KeyButton("->", KeyButton.RIGHT));
        addKeyRow("789", new KeyButton(":", ':'));
        addKeyRow("-0", new KeyButton("<<", KeyButton.BACKSPACE));
    }


    /**
     * The device's current time, shown in its local time zone.
     */
    protected void loadFields( SetupIface data ) {
        if ( data == null ) return;

        try {
            // The time comes from the device through data, not from this machine's clock.
            Date now = new Date( data.getCurrentTimeMillis() );
            date.setText( format( "dd-MM-yyyy", data ).format( now ) );
            time.setText( format( "HH:mm:ss", data ).format( now ) );
        } catch ( RemoteException r ) {
            log.error( r );
        }
    }

    private static SimpleDateFormat format( String pattern, SetupIface data ) throws RemoteException {
        SimpleDateFormat f = new SimpleDateFormat( pattern );
        TimeZone loc = data.getTimeZoneLOC();
        // Without a device zone the formatter keeps this machine's default zone.
        if ( loc != null ) f.setTimeZone( loc );
        // Non-lenient parsing rejects out-of-range fields instead of rolling them into the next
        // month or day.
        f.setLenient( false );
        return f;
    }


    /**
     * The typed local time is converted to the absolute time and set on the device whenever it
     * parses, as the clock moves on anyway.
     */
    protected boolean saveFields( SetupIface data ) {
        if ( data == null ) return false;

        try {
            String t = time.getText();
            // A single colon means no seconds were typed, so ":00" is added; "07:05" becomes
            // "07:05:00" and matches the pattern below.
            if ( t.indexOf(':') == t.lastIndexOf(':') ) t += ":00";
            // The text is read in the device's local zone, giving the absolute instant.
            Date gmt = format( "dd-MM-yyyy HH:mm:ss", data ).parse( date.getText() + " " + t );
            return data.ctrlSetDateTime( gmt );
        } catch ( ParseException p ) {
            log.error( p );
        } catch ( RemoteException r ) {
            log.error( r );
        }
        return false;
    }
}

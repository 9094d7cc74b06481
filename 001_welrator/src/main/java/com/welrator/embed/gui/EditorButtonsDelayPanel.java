/*
 * An editor page for two push delays stored as PROJECT_LONGDELAY and PROJECT_ULONGDELAY. Each
 * delay is a number editor wrapped in a step editor. loadFields shows the stored values, with 2.5
 * and 5.0 when a value is unset, and saveFields writes valid values back.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import javax.swing.JLabel;

/**
 * Long and ultra-long button push delays in seconds, stepped by half a second with "-" and "+".
 */
public class EditorButtonsDelayPanel extends EditorBasePanel {

    public FieldEditorIncDecNumber longDelay = null;
    public FieldEditorIncDecNumber ultraLongDelay = null;

    public EditorButtonsDelayPanel(String title) {
        super(title);
        // initComponents2 must run first, since initComponents looks for the first field editor
        // among the components already added.
        initComponents2();
        initComponents();
    }

    protected void initComponents2() {
        longDelay = addDelayRow("Long Push:");
        addComment("Push time (sec.) for a long push");
        ultraLongDelay = addDelayRow("Ultra Long Push:");
        addComment("Push time (sec.) for an ultra long push");
    }

    private FieldEditorIncDecNumber addDelayRow( String name ) {
        TLabel label = new TLabel(name);
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        FieldEditorNumber number = new FieldEditorNumber();
        number.setValueEmptyValid( false );
        // The lower limit is 0.5 and there is no upper limit. Together with empty being invalid,
        // this keeps the dialog's OK from accepting a missing or too small delay.
        number.setRange( 0.5, null );
        FieldEditorIncDecNumber editor = new FieldEditorIncDecNumber( number );
        editor.setFont( fn );
        editor.setStep( 0.5 );
        addRow(label, editor);
        return editor;
    }


    protected void loadFields( SetupIface data ) {
        if ( data == null ) return;

        try {
            longDelay.setValue( data.getDouble("PROJECT_LONGDELAY", 2.5) );
            ultraLongDelay.setValue( data.getDouble("PROJECT_ULONGDELAY", 5.0) );
        } catch ( RemoteException r ) {
            log.error( r );
        }
    }


    /**
     * An invalid value is not written; setDouble tells whether a value changed.
     */
    protected boolean saveFields( SetupIface data ) {
        if ( data == null ) return false;

        try {
            Number n = (Number) longDelay.getValue();
            // A null value from an editor skips that key.
            boolean res = n != null && data.setDouble("PROJECT_LONGDELAY", n.doubleValue());
            n = (Number) ultraLongDelay.getValue();
            // The second setDouble is evaluated before "|| res", so it always runs even when the
            // first key already changed.
            return (n != null && data.setDouble("PROJECT_ULONGDELAY", n.doubleValue())) || res;
        } catch ( RemoteException r ) {
            log.error( r );
        }
        return false;
    }
}

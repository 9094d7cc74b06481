/*
 * Edits two setup values: the physical address text, stored under EIB_ADDRESS, and the server
 * switch, stored under EIBNET_SERVER. The panel types through a small on-screen keypad. The
 * constructor runs initComponents2 before initComponents, so the rows and keys are already added
 * when the base panel's initComponents runs. loadFields copies the stored values into the widgets
 * and saveFields writes them back; both log a RemoteException instead of passing it on.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import javax.swing.JLabel;

/**
 * The device's KNX/EIB physical address (area.line.device) and its KNXnet/IP server switch.
 */
public class EditorEibAddrPanel extends EditorBasePanel {

    public FieldEditorText address = null;
    public TComboBox server = null;

    public EditorEibAddrPanel(String title) {
        super(title);
        initComponents2();
        initComponents();
    }

    protected void initComponents2() {
        setMinButtonSize( KBD_SIZE );

        TLabel label = new TLabel("Physical Address:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        address = new FieldEditorText();
        address.setFont( fn );
        // An empty address counts as invalid. It shows red, and getValue returns null for it, so
        // saveFields leaves the stored address alone.
        address.setValueEmptyValid( false );
        // Area and line 0..15, device 0..255.
        address.setValidator("(?:1[0-5]|[0-9])\\.(?:1[0-5]|[0-9])\\.(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");
        addRow(label, address);
        addComment("Physical address form is Area.Line.Device, like 1.1.250");

        label = new TLabel("KNXnet/IP Server:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        server = new TComboBox( new String[] { "Disabled", "Enabled" } );
        server.setFont( fn );
        addRow(label, server);

        // The key rows give only digits, the dot and the caret and delete keys, which is all an
        // address such as 1.1.250 needs; the combo box is set by selection, not typing.
        addKeyRow("123", new KeyButton("<-", KeyButton.LEFT));
        addKeyRow("456", new KeyButton("->", KeyButton.RIGHT));
        addKeyRow("789", new KeyButton(".", '.'));
        addKeyRow("0", new KeyButton("<<", KeyButton.BACKSPACE));
    }


    protected void loadFields( SetupIface data ) {
        if ( data == null ) return;

        try {
            address.setText( data.getString("EIB_ADDRESS", "") );
            // Index 1 is "Enabled", so true selects it, while false or a missing value selects
            // "Disabled".
            server.setSelectedIndex( data.getBoolean("EIBNET_SERVER", false) ? 1 : 0 );
        } catch ( RemoteException r ) {
            log.error( r );
        }
    }


    /**
     * An invalid address is not written; the server switch is stored as 0 or 1.
     */
    protected boolean saveFields( SetupIface data ) {
        if ( data == null ) return false;

        try {
            String addr = (String) address.getValue();
            // addr is null when the text is empty or does not match the pattern, and then
            // EIB_ADDRESS is not written.
            boolean res = addr != null && data.setString("EIB_ADDRESS", addr);
            // setBoolean sits left of the ||, so the switch is written even when the address write
            // reported false; the result is true if either write reported true.
            return data.setBoolean("EIBNET_SERVER", server.getSelectedIndex() == 1) || res;
        } catch ( RemoteException r ) {
            log.error( r );
        }
        // Reached only after a logged RemoteException, so it returns false even if the address had
        // already been written.
        return false;
    }
}

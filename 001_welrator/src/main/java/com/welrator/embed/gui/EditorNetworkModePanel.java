/*
 * Offers three toggle buttons for the network mode and keeps one of them selected. When a button
 * is selected, its listener clears the other two. If the user deselects a button while neither of
 * the others is on, its listener turns it back on. loadFields maps the stored NETWORK_MODE value
 * "DHCP", "IP" or "ZCIP" to a button. Any other value, including a missing one or a failed remote
 * read, selects DHCP. saveFields maps the selection back and writes it.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class EditorNetworkModePanel extends EditorBasePanel
{

    protected TToggleButton butZeroConf = null;
    protected TToggleButton butStaticIP = null;
    protected TToggleButton butDHCP = null;
    /**
     * Fixed size shared by all three buttons, set as both their minimum and preferred size.
     */
    private static final Dimension BUT_SIZE = new Dimension(200, 50);
    
    public EditorNetworkModePanel(String title) {
        super(title);
        initComponents2();
        initComponents();
    }

    protected void initComponents2() {
        butZeroConf = new TToggleButton( "Zero Config" );
        butZeroConf.setMinimumSize( BUT_SIZE );
        butZeroConf.setPreferredSize( BUT_SIZE );
        butStaticIP = new TToggleButton( "Static IP" );
        butStaticIP.setMinimumSize( BUT_SIZE );
        butStaticIP.setPreferredSize( BUT_SIZE );
        butDHCP = new TToggleButton( "DHCP" );
        butDHCP.setMinimumSize( BUT_SIZE );
        butDHCP.setPreferredSize( BUT_SIZE );

        // Without the else branch, deselecting the active button would leave no mode selected. The
        // other two listeners follow the same pattern with their roles swapped.
        butDHCP.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent e) {
                    if ( butDHCP.isSelected() ) {
                        butStaticIP.setSelected( false );
                        butZeroConf.setSelected( false );
                    } else {
                        if ( !butStaticIP.isSelected() && !butZeroConf.isSelected() )
                            butDHCP.setSelected( true );
                    }
                }});

        butStaticIP.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent e) {
                    if ( butStaticIP.isSelected() ) {
                        butDHCP.setSelected( false );
                        butZeroConf.setSelected( false );
                    } else {
                        if ( !butDHCP.isSelected() && !butZeroConf.isSelected() )
                            butStaticIP.setSelected( true );
                    }
                }});

        butZeroConf.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent e) {
                    if ( butZeroConf.isSelected() ) {
                        butDHCP.setSelected( false );
                        butStaticIP.setSelected( false );
                    } else {
                        if ( !butDHCP.isSelected() && !butStaticIP.isSelected() )
                            butZeroConf.setSelected( true );
                    }
                }});

        
        addRow( butZeroConf );
        addRow( butStaticIP );
        addRow( butDHCP );
    }

    
    protected void loadFields( SetupIface data ) {
        if ( data == null ) return;
        
        String mode = null;
        try {
            mode = data.getString("NETWORK_MODE");
        } catch ( RemoteException r ) {
            log.error( r );
        }

        // equalsIgnoreCase with a null argument returns false, so after a failed read every test
        // fails and the DHCP default applies.
        if ( "DHCP".equalsIgnoreCase( mode ) ) {
            butDHCP.setSelected( true );
            butStaticIP.setSelected( false );
            butZeroConf.setSelected( false );
        } else if ( "IP".equalsIgnoreCase( mode ) ) {
            butDHCP.setSelected( false );
            butStaticIP.setSelected( true );
            butZeroConf.setSelected( false );
        } else if ( "ZCIP".equalsIgnoreCase( mode ) ) {
            butDHCP.setSelected( false );
            butStaticIP.setSelected( false );
            butZeroConf.setSelected( true );
        } else {
            butDHCP.setSelected( true );
            butStaticIP.setSelected( false );
            butZeroConf.setSelected( false );
        }
    }
    
    /**
     * DHCP is the fallback when neither other button is selected. Unlike the sibling panels, this
     * writes without comparing to the stored value. It returns what setString returns, or false on
     * a RemoteException.
     */
    protected boolean saveFields( SetupIface data ) {
        if ( data == null ) return false;
        
        String mode = "DHCP";
        if ( butStaticIP.isSelected() )
            mode = "IP";
        else if ( butZeroConf.isSelected() )
            mode = "ZCIP";
        
        try {
            return data.setString("NETWORK_MODE", mode);
        } catch ( RemoteException r ) {
            log.error( r );
        }
        return false;
    }
}

/*
 * Edits screen brightness with a slider from 0 to 32 in whole steps, loaded from and saved to
 * VIDEO_BRIGHTNESS. saveFields writes only when the value differs and returns whether it did.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import javax.swing.JLabel;

public class EditorScreenContrastPanel extends EditorBasePanel {

    public TSlider brightness = null;
    
    public EditorScreenContrastPanel(String title) {
        super(title);
        initComponents2();
        initComponents();
    }

    protected void initComponents2() {
        setMinButtonSize( KBD_SIZE );

        TLabel label = new TLabel("Brightness:");
        label.setFont( fb );
        label.setHorizontalAlignment( JLabel.RIGHT );
        // Range 0 to 32 with an initial value of 16, the same value loadFields falls back to.
        brightness = new TSlider(TSlider.HORIZONTAL, 0, 32, 16);
        brightness.setFont( fn );
        brightness.setMinorTickSpacing(1);
        brightness.setSnapToTicks(true);
        addRow(label, brightness);
    }
    
    
    protected void loadFields( SetupIface data ) {
        if ( data == null ) return;

        try {
            int val = data.getInteger("VIDEO_BRIGHTNESS", 16);
            // Stored values outside the slider range are replaced by 16 rather than clamped, so 40
            // loads as 16, not 32.
            if ( val < 0 || val > 32 ) val = 16;
            brightness.setValue( val );
            
            val = data.getInteger("VIDEO_CONTRAST", 16);
            if ( val < 0 || val > 32 ) val = 16;
            
        } catch ( RemoteException r ) {
            log.error( r );
        }
    }
    
    
    protected boolean saveFields( SetupIface data ) {
        if ( data == null ) return false;
        
        boolean res = false;
        try {
            int val = brightness.getValue();
            // The -1 default lies outside the slider range, so a missing key always triggers a
            // write.
            if ( val != data.getInteger("VIDEO_BRIGHTNESS", -1) ) {
                data.setInteger("VIDEO_BRIGHTNESS", val);
                res = true;
            }
        } catch ( RemoteException r ) {
            log.error( r );
            res = false;
        }
        return res;
    }
}

/*
 * Edits master volume, microphone capture level and a microphone boost switch for a setup. Both
 * levels are stored on a scale whose maximum comes from a matching _MAX key, forced into 1..100,
 * while the sliders show percent. loadFields converts stored values to percent and saveFields
 * converts them back. saveFields writes a key only when its value differs from the stored one and
 * returns whether any write happened.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import javax.swing.JLabel;

public class EditorSoundPanel extends EditorBasePanel {

    public TSlider volume = null;
    public TSlider capture = null;
    public TComboBox boost = null;


    public EditorSoundPanel(String title) {

        super(title);
        initComponents2();
        initComponents();
    }


    protected void initComponents2() {

        setMinButtonSize(KBD_SIZE);


        // Editor: Volume
        {
            TLabel label = new TLabel("Volume:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            volume = new TSlider(0,0,100,50);
            volume.setFont(fn);

            addRow(label,volume);
        }
        addComment("Master Volume Level");


        // Editor: Capture
        {
            TLabel label = new TLabel("Capture:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            capture = new TSlider(0,0,100,50);
            capture.setFont(fn);

            addRow(label,capture);
        }
        addComment("Microphone Capture Level");


        // Editor: Microphone Boost (Enabled/Disabled)
        {
            TLabel label = new TLabel("Mic Boost:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            String[] boostVals = new String[] { "Disabled","Enaled" };
            boost = new TComboBox(boostVals);
            boost.setFont(fn);

            addRow(label,boost);
        }
        addComment("Adds additional +20db to Microphone");
    }


    /**
     * Load the fields from the given setup
     */
    @Override
    protected void loadFields(SetupIface data) {

        if(data == null)
            return;

        try {

            // Master-Volume
            int val = data.getInteger("SOUND_MASTERVOLUME",50);
            // The maximum is forced into 1..100; out-of-range stored values fall back to half the
            // maximum.
            int max = data.getInteger("SOUND_MASTERVOLUME_MAX",100);
            if((max <= 0) || (max > 100))
                max = 100;
            if((val < 0) || (val > max)) {

                val = max/2;
            }
            // Converts to percent, e.g. val 32 with max 64 shows 50.
            val = (100*val)/max;
            volume.setValue(val);


            // Capture
            val = data.getInteger("SOUND_CAPTURELEVEL",50);
            // Capture uses the same clamping and percent conversion as the master volume.
            max = data.getInteger("SOUND_CAPTURELEVEL_MAX",100);
            if((max <= 0) || (max > 100))
                max = 100;
            if((val < 0) || (val > max)){

                val = max/2;
            }
            val = (100*val)/max;
            capture.setValue(val);


            // Microphone Boost is enabled or disabled
            val = data.getInteger("SOUND_MICBOOST",0);
            // When boost is not allowed, the combo is disabled and shows Disabled regardless of
            // the stored SOUND_MICBOOST value.
            boolean b = data.getBoolean("SOUND_MICBOOST_ENABLE",true);
            if(b) {

                boost.setEnabled(true);
            }
            else {

                boost.setEnabled(false);
                val = 0;
            }

            // Microphone Boost
            if(val <= 0)
                boost.select(0);
            else
                boost.select(1);

        } catch(RemoteException r) {

            // A remote failure leaves the controls that were not yet reached unchanged.
            log.error(r);
        }
    }


    /**
     * Save the editor fields to the given setup.
     *
     * @return True or false whether setup has changed
     */
    @Override
    protected boolean saveFields(SetupIface data) {

        if(data == null)
            return false;

        try {

            boolean res = false;

            int val = volume.getValue();
            // The maximum is re-read and clamped the same way as in loadFields, so the percent
            // maps back onto the same scale.
            int max = data.getInteger("SOUND_MASTERVOLUME_MAX",100);
            if((max <= 0) || (max > 100))
                max = 100;
            // Integer division truncates: slider 33 with max 64 gives 2112/100 = 21, and loading
            // 21 shows 2100/64 = 32, so one save and load can move the slider down by one.
            val = (val*max)/100;
            // With the -1 default, a missing key always counts as a change.
            if(val != data.getInteger("SOUND_MASTERVOLUME",-1)) {

                data.setInteger("SOUND_MASTERVOLUME",val);
                res = true;
            }


            val = capture.getValue();
            max = data.getInteger("SOUND_CAPTURELEVEL_MAX",100);
            if((max <= 0) || (max > 100))
                max = 100;
            val = (val*max)/100;
            if(val != data.getInteger("SOUND_CAPTURELEVEL",-1)) {

                data.setInteger("SOUND_CAPTURELEVEL",val);
                res = true;
            }


            val = boost.getSelectedIndex();
            // Collapses the selection to 0 or 1, so no selection (-1) stores 0.
            if(val <= 0)
                val = 0;
            else
                val = 1;
            if(val != data.getInteger("SOUND_MICBOOST",-1)) {

                data.setInteger("SOUND_MICBOOST",val);
                res = true;
            }

            return res;

        } catch(RemoteException r) {

            log.error(r);
        }

        // Reached only after a RemoteException, which is reported as no change.
        return false;
    }
}

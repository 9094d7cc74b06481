/*
 * Edits three setup values as combo boxes: the screen-saver timeout, when to switch to the startup
 * page, and whether the mouse cursor shows. Each label array is paired index for index with an int
 * array of stored values, so a selected index converts straight to the number written to the
 * setup. loadFields maps stored numbers onto the nearest choice, and saveFields writes back only
 * the values that differ, returning whether any did.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import javax.swing.JLabel;

public class EditorScreenSaverPanel extends EditorBasePanel {

    public TComboBox timeout = null;
    public TComboBox gotostartup = null;

    /**
     * Entry i describes timeouts[i], so both arrays must keep the same length and order.
     */
    protected static final String[] timeoutVals = new String[] {"Disabled",
            "5 Minutes","10 Minutes","30 Minutes","1 Hour","2 Hours","3 Hours","4 Hours"};
    /**
     * Stored timeouts in seconds; 0 is Disabled.
     */
    protected static final int[] timeouts = new int[] {0,300,600,1800,3600,7200,10800,14400};

    protected static final String[] gotostartupVals = new String[] {"Disabled","On Screen-Saver",
            "5 Minutes","10 minutes","30 Minutes","1 Hour","2 Hours","3 Hours","4 Hours"};
    /**
     * Same layout as timeouts, but with 1 inserted for the On Screen-Saver choice, giving 9
     * entries to match gotostartupVals.
     */
    protected static final int[] gotostartups = new int[] {0,1,300,600,1800,3600,7200,10800,14400};

    public TComboBox cursor = null;
    /**
     * The selected index itself is stored as MOUSE_CURSOR: 0 for Disabled, 1 for Enabled.
     */
    private static final String[] cursorVals = new String[] { "Disabled","Enabled" };


    /**
     * Returns the index of the entry closest to val, or -1 for an empty array. The strict
     * comparison keeps the first of two equally close entries: 450 is 150 away from both 300 and
     * 600, so index 1 wins.
     */
    protected static int getNearestIndex(int[] values, int val) {

        int index = -1;
        int delta = Integer.MAX_VALUE;

        for(int i = 0; i < values.length; i++) {

            int dlt = Math.abs(val-values[i]);
            if(dlt < delta) {

                index = i;
                delta = dlt;
            }
        }

        return index;
    }




    public EditorScreenSaverPanel(String title) {

        super(title);
        initComponents2();
        initComponents();
    }


    protected void initComponents2() {

        // Set the minimum size of any button
        setMinButtonSize(KBD_SIZE);


        // Editor: Timeout
        {
            TLabel label = new TLabel("Timeout:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            timeout = new TComboBox(timeoutVals);
            timeout.setFont(fn);

            addRow(label,timeout);
        }


        {
            TLabel label = new TLabel("Goto Startup Page:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            gotostartup = new TComboBox(gotostartupVals);
            gotostartup.setFont(fn);

            addRow(label,gotostartup);
        }
        addComment("Switch to Startup Page when Screen Saver is activated or after timeout reached.");


        // Hide/Show cursor
        {
            TLabel label = new TLabel("Mouse Cursor:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            cursor = new TComboBox(cursorVals);
            cursor.setFont(fn);

            addRow(label,cursor);
        }
        addComment("Hide or Show mouse cursor when project is running.");

    }


    /**
     * Load the fields from the given setup
     */
    @Override
    protected void loadFields(SetupIface data) {

        if(data == null)
            return;

        try {

            // Stored values that are not listed snap to the nearest choice, e.g. 1000 seconds
            // selects 600 (10 Minutes).
            int index = getNearestIndex(timeouts,data.getInteger("SSAVER_TIMEOUT",0));
            if(index >= 0)
                timeout.setSelectedIndex(index);

            index = getNearestIndex(gotostartups,data.getInteger("SSAVER_GOTOSTARTUP",0));
            gotostartup.setSelectedIndex(index);


            // Hide/Show cursor
            index = data.getInteger("MOUSE_CURSOR",1);
            // A missing key defaults to 1 (Enabled), and values outside 0..1 are clamped, so 5
            // selects Enabled.
            if(index < 0) index = 0;
            if(index > 1) index = 1;
            cursor.setSelectedIndex(index);


        } catch(RemoteException r) {

            // On a remote failure, controls set before the exception keep their new selection and
            // the rest stay as they were.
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

        boolean res = false;

        try {

            int val = timeouts[timeout.getSelectedIndex()];
            // The -1 default means a missing key always counts as changed, since every timeout
            // value is at least 0.
            if(val != data.getInteger("SSAVER_TIMEOUT",-1)) {

                res = true;
                data.setInteger("SSAVER_TIMEOUT",val);
            }

            // No user-interface for cycle, so always use a fixed value
            val = 300;
            if(val != data.getInteger("SSAVER_CYCLE",-1)) {

                res = true;
                data.setInteger("SSAVER_CYCLE",val);
            }

            val = gotostartups[gotostartup.getSelectedIndex()];
            if(val != data.getInteger("SSAVER_GOTOSTARTUP",-1)) {

                res = true;
                data.setInteger("SSAVER_GOTOSTARTUP",val);
            }


            val = cursor.getSelectedIndex();
            // Here the default is 1, so with no stored key an Enabled selection is neither written
            // nor counted as a change.
            if(val != data.getInteger("MOUSE_CURSOR",1)) {

                res = true;
                data.setInteger("MOUSE_CURSOR",val);
            }

        } catch(RemoteException r) {

            log.error(r);
            // A remote failure reports no change, even if some values were already written.
            res = false;
        }

        return res;
    }
}

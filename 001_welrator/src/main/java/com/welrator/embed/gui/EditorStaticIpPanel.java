/*
 * Edits four static network addresses (IP, mask, DNS and gateway) in IP-address fields, with an
 * on-screen keypad for digits, dot, cursor movement and backspace. loadFields copies the stored
 * strings into the fields and shows an empty field for a missing key. saveFields stores each
 * field's parsed address, or an empty string when the field yields none. saveFields returns true
 * when any of the four setter calls reports a change.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import java.awt.Component;
import java.net.Inet4Address;

import javax.swing.JLabel;

public class EditorStaticIpPanel extends EditorBasePanel {

    public FieldEditorIP ip = null;
    public FieldEditorIP mask = null;
    public FieldEditorIP dns = null;
    public FieldEditorIP gw = null;



    public EditorStaticIpPanel(String title) {

        super(title);
        initComponents2();
        initComponents();
    }


    protected void initComponents2() {

        // Set the minimum size of any button
        setMinButtonSize(KBD_SIZE);


        // IP
        {
            TLabel label = new TLabel("IP:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            ip = new FieldEditorIP();
            ip.setFont(fn);
            // IP and mask are marked as not valid when empty; DNS and gateway keep the field's
            // default for this setting.
            ip.setValueEmptyValid(false);

            addRow(label,ip);
        }



        // Mask
        {
            TLabel label = new TLabel("Mask:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            mask = new FieldEditorIP();
            mask.setFont(fn);
            mask.setValueEmptyValid(false);

            addRow(label,mask);
        }


        // DNS
        {
            TLabel label = new TLabel("DNS:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            dns = new FieldEditorIP();
            dns.setFont(fn);

            addRow(label,dns);
        }


        // Gateway
        {
            TLabel label = new TLabel("GW:");
            label.setFont(fb);
            label.setHorizontalAlignment(JLabel.RIGHT);

            gw = new FieldEditorIP();
            gw.setFont(fn);

            addRow(label,gw);
        }





        // Each keypad row has four cells, and empty TLabel placeholders fill unused cells so the
        // keys stay aligned in columns.
        addButtonRow(new Component[]
                {
                        new KeyButton("1",'1'),new KeyButton("2",'2'),new KeyButton("3",'3'),
                        new KeyButton("<-",KeyButton.LEFT)
                });

        addButtonRow(new Component[]
                {
                        new KeyButton("4",'4'),new KeyButton("5",'5'),new KeyButton("6",'6'),
                        new KeyButton("->",KeyButton.RIGHT)
                });


        addButtonRow(new Component[]
                {
                        new KeyButton("7",'7'),new KeyButton("8",'8'),new KeyButton("9",'9'),
                        new TLabel()
                });

        addButtonRow(new Component[]
                {
                        new KeyButton(".",'.'),new KeyButton("0",'0'),new TLabel(),
                        new KeyButton("<<",KeyButton.BACKSPACE)
                });
    }


    /**
     * Load the fields from the given setup
     */
    @Override
    protected void loadFields(SetupIface data) {

        if(data == null)
            return;

        try {

            String value = data.getString("STATIC_IP");
            // A missing key clears the field, so no text from an earlier load remains.
            if(value != null)
                ip.setText(value);
            else
                ip.setText("");


            value = data.getString("STATIC_MASK");
            if(value != null)
                mask.setText(value);
            else
                mask.setText("");


            value = data.getString("STATIC_DNS");
            if(value != null)
                dns.setText(value);
            else
                dns.setText("");


            value = data.getString("STATIC_GW");
            if(value != null)
                gw.setText(value);
            else
                gw.setText("");

        } catch(RemoteException r) {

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

            Inet4Address addr = ip.getIPValue();
            // The setter call comes before || res so it always runs; with res first,
            // short-circuiting would skip the write once an earlier field had changed. A null
            // address is stored as an empty string.
            if(addr != null)
                res = data.setIP("STATIC_IP",addr) || res;
            else
                res = data.setString("STATIC_IP","") || res;


            addr = mask.getIPValue();
            if(addr != null)
                res = data.setIP("STATIC_MASK",addr) || res;
            else
                res = data.setString("STATIC_MASK","") || res;

            addr = dns.getIPValue();
            if(addr != null)
                res = data.setIP("STATIC_DNS",addr) || res;
            else
                res = data.setString("STATIC_DNS","") || res;


            addr = gw.getIPValue();
            if(addr != null)
                res = data.setIP("STATIC_GW",addr) || res;
            else
                res = data.setString("STATIC_GW","") || res;

        } catch(RemoteException r) {

            log.error(r);
            // A remote failure reports no change, even if earlier fields were already written.
            res = false;
        }


        return res;
    }
}

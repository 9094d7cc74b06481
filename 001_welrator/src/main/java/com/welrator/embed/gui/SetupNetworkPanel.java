/*
 * Shows the current network settings as read-only text fields and offers three buttons that open
 * editor dialogs for network mode, static IP and remote user/password. loadFields stores the
 * SetupIface it is given, enables the buttons only when that reference is non-null, and fills
 * every field from it, falling back to "N/A". Each button loads an editor from the same stored
 * data and shows a dialog; on OK and a successful save it writes the network configuration,
 * restarts the affected service when needed and reloads the fields. SetupPanel's worker calls
 * refresh about once a second, and refresh rereads the settings only after a growing interval;
 * ancestorAdded resets that interval.
 */
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Setup page showing the current network settings.
 */
public class SetupNetworkPanel extends SetupBasePanel implements AncestorListener {
    private static final Logger log = Logger.getLogger(SetupNetworkPanel.class);

    protected TTextField networkMode;
    protected TTextField ipAddress;
    protected TTextField ipMask;
    protected TTextField dnsServer;
    protected TTextField defaultGateway;
    protected TTextField hostName;
    protected TTextField httpUserPassword;
    protected TButton mode;
    protected TButton staticIp;
    protected TButton userPass;

    /**
     * Source of every displayed value and target of every editor save; it stays null until
     * loadFields supplies one, and while it is null the buttons are disabled and the fields show
     * "N/A".
     */
    protected SetupIface data = null;

    public SetupNetworkPanel() {
        super("Network Settings", false);
        // Registers itself so that ancestorAdded can reset the refresh back-off each time the
        // panel is added to an ancestor.
        addAncestorListener(this);
        initComponents();
    }

    @Override
    protected void initComponents() {
        setMinButtonSize(SetupPanel.MIN_BUTTON_SIZE);
        setMinLabelWidth(SetupPanel.MIN_LABEL_WIDTH);

        // Every field starts as a non-editable "N/A" placeholder; the fields only display values,
        // which loadFields fills in later.
        networkMode = new TTextField("N/A");
        networkMode.setEditable(false);
        ipAddress = new TTextField("N/A");
        ipAddress.setEditable(false);
        ipMask = new TTextField("N/A");
        ipMask.setEditable(false);
        dnsServer = new TTextField("N/A");
        dnsServer.setEditable(false);
        defaultGateway = new TTextField("N/A");
        defaultGateway.setEditable(false);
        hostName = new TTextField("N/A");
        hostName.setEditable(false);
        httpUserPassword = new TTextField("N/A");
        httpUserPassword.setEditable(false);

        addRow("Network Mode:", networkMode);
        addRow("IP Address:", ipAddress);
        addRow("Network Mask:", ipMask);
        addRow("DNS Server IP:", dnsServer);
        addRow("Default Gateway IP:", defaultGateway);
        addRow("Host Name:", hostName);
        addRow("Remote User/Pass:", httpUserPassword);

        mode = new TButton("Mode");
        staticIp = new TButton("Static IP");
        userPass = new TButton("User/Pass");

        mode.setFont(SetupPanel.BUT_FONT);
        staticIp.setFont(SetupPanel.BUT_FONT);
        userPass.setFont(SetupPanel.BUT_FONT);

        // Buttons start disabled because no SetupIface is known yet; loadFields enables them once
        // it is given a non-null one.
        mode.setEnabled(false);
        staticIp.setEnabled(false);
        userPass.setEnabled(false);

        mode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditorBasePanel panel = new EditorNetworkModePanel("Network Mode");
                EditorDialog dialog = new EditorDialog(null, panel);
                try {
                    panel.loadFields(data);
                    // The mode before editing is kept so that a restart happens only when the mode
                    // changes; a missing value becomes "UNKNOWN" so the later equalsIgnoreCase
                    // call has a non-null receiver.
                    String prevMode = null;
                    if (data != null) {
                        prevMode = data.getString("NETWORK_MODE");
                    }
                    if (prevMode == null) {
                        prevMode = "UNKNOWN";
                    }
                    dialog.setVisible(true);
                    // Because of the short-circuit &&, saveFields runs only when OK was pressed; a
                    // false return skips writing, restarting and reloading.
                    if (dialog.isOkButtonPressed() && panel.saveFields(data)) {
                        if (data != null) {
                            data.writeNetworkConfig();
                            String newMode = data.getString("NETWORK_MODE");
                            // A null new mode compares unequal and so also triggers a restart; for
                            // example "IP" to "ip" does not restart, while "UNKNOWN" to "IP" does.
                            if (!prevMode.equalsIgnoreCase(newMode)) {
                                data.ctrlNetwork("restart");
                            }
                            // Settings are reread after any restart and shown again through
                            // loadFields, which stores the same reference again.
                            data.refreshCurrentNetworkSettings();
                            loadFields(data);
                        }
                    }
                } catch (RemoteException r) {
                    log.error(r);
                }
                dialog.dispose();
            }
        });

        staticIp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditorBasePanel panel = new EditorStaticIpPanel("Static IP Settings");
                EditorDialog dialog = new EditorDialog(null, panel);
                try {
                    panel.loadFields(data);
                    String prevMode = null;
                    if (data != null) {
                        prevMode = data.getString("NETWORK_MODE");
                    }
                    if (prevMode == null) {
                        prevMode = "UNKNOWN";
                    }
                    dialog.setVisible(true);
                    if (dialog.isOkButtonPressed() && panel.saveFields(data)) {
                        if (data != null) {
                            data.writeNetworkConfig();
                            String newMode = data.getString("NETWORK_MODE");
                            // Unlike the mode button, this one also restarts whenever the saved
                            // mode is "IP" in any case, even if the mode did not change.
                            if ("IP".equalsIgnoreCase(newMode)
                                    || !prevMode.equalsIgnoreCase(newMode)) {
                                data.ctrlNetwork("restart");
                            }
                            data.refreshCurrentNetworkSettings();
                            loadFields(data);
                        }
                    }
                } catch (RemoteException r) {
                    log.error(r);
                }
                dialog.dispose();
            }
        });
        userPass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditorBasePanel panel = new EditorHttpUserPassPanel("Remote User and Password");
                EditorDialog dialog = new EditorDialog(null, panel);
                try {
                    panel.loadFields(data);
                    dialog.setVisible(true);
                    if (dialog.isOkButtonPressed() && panel.saveFields(data)) {
                        if (data != null) {
                            data.writeNetworkConfig();
                            // A saved user/password always leads to ctrlHttpd("restart") after the
                            // config is written; the network is not restarted and the current
                            // settings are not reread before loadFields.
                            data.ctrlHttpd("restart");
                            loadFields(data);
                        }
                    }
                } catch (RemoteException r) {
                    log.error(r);
                }
                dialog.dispose();
            }
        });

        // The row holds the buttons in the order User/Pass, Static IP, Mode, the reverse of the
        // order in which they were created.
        addButtonRow(new TButton[]{userPass, staticIp, mode});
    }

    /**
     * Each key is read in its own try block, so a RemoteException leaves only that field at "N/A"
     * while the rest still load.
     */
    protected void loadFields(SetupIface data) {
        this.data = data;
        boolean enabled = data != null;
        mode.setEnabled(enabled);
        staticIp.setEnabled(enabled);
        userPass.setEnabled(enabled);
        String value = "N/A";
        if (data != null) {
            try {
                value = data.getString("NETWORK_MODE", "N/A");
            } catch (RemoteException r) {
                log.error(r);
            }
        }
        networkMode.setText(value);
        value = "N/A";
        if (data != null) {
            try {
                value = data.getString("CURRENT_IP", "N/A");
            } catch (RemoteException r) {
                log.error(r);
            }
        }
        ipAddress.setText(value);
        value = "N/A";
        if (data != null) {
            try {
                value = data.getString("CURRENT_MASK", "N/A");
            } catch (RemoteException r) {
                log.error(r);
            }
        }
        ipMask.setText(value);
        value = "N/A";
        if (data != null) {
            try {
                value = data.getString("CURRENT_DNS", "N/A");
            } catch (RemoteException r) {
                log.error(r);
            }
        }
        dnsServer.setText(value);
        value = "N/A";
        if (data != null) {
            try {
                value = data.getString("CURRENT_GW", "N/A");
            } catch (RemoteException r) {
                log.error(r);
            }
        }
        defaultGateway.setText(value);
        value = "N/A";
        if (data != null) {
            try {
                value = data.getString("HOST_NAME", "N/A");
            } catch (RemoteException r) {
                log.error(r);
            }
        }
        hostName.setText(value);
        // Here null stands for no data, no stored user or a failed read, and all three cases show
        // "N/A" below.
        value = null;
        if (data != null) {
            try {
                value = data.getString("HTTP_USER");
            } catch (RemoteException r) {
                log.error(r);
            }
        }
        if (value != null) {
            String pass = null;
            if (data != null) {
                try {
                    pass = data.getString("HTTP_PASSWORD");
                } catch (RemoteException r) {
                    log.error(r);
                }
            }
            if (pass != null && pass.trim().length() > 0) {
                httpUserPassword.setText(value + "/*****");
            } else {
                httpUserPassword.setText("No User/Password");
            }
        } else {
            httpUserPassword.setText("N/A");
        }
    }

    /**
     * Set once the license settings have been refreshed, so refresh does that at most once for
     * each panel instance.
     */
    private boolean licRefreshed = false;
    /**
     * Time in milliseconds of the last successful reread; the value -1 lets the first refresh pass
     * both interval checks.
     */
    private long lastReaded = -1;
    /**
     * Wait in milliseconds between rereads while an IP is known; it grows by half with each
     * reread, and ancestorAdded resets it to 15000.
     */
    private long timeout = 15000;

    /**
     * Returns early until enough time has passed since the last reread. Without a current IP it
     * rereads at most every 5000 ms. With an IP, timeout grows before each reread, so after the
     * first reread the gaps are 22500, 33750 and then 50625 ms. Because of Math.abs, a clock set
     * backwards also counts as elapsed time.
     */
    protected void refresh() {
        if (data == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            if (data.getString("CURRENT_IP") == null) {
                if (Math.abs(now - lastReaded) < 5000) {
                    return;
                }
            } else {
                if (Math.abs(now - lastReaded) < timeout) {
                    return;
                }
                // back off while an address is known
                timeout = timeout * 3 / 2;
            }
            // lastReaded changes only after this call returns, so a RemoteException keeps the old
            // time and a later tick tries again.
            data.refreshCurrentNetworkSettings();
            lastReaded = now;
            loadFields(data);

            // The license settings are refreshed only once, after a MAC address is reported and
            // getParentSetupPanel returns non-null; setup.loadFields then reloads every sub-panel,
            // this one included.
            if (!licRefreshed) {
                SetupPanel setup = getParentSetupPanel();
                if (setup != null
                        && data.getString("CURRENT_MAC") != null) {
                    licRefreshed = true;
                    data.refreshCurrentLicenseSettings();
                    setup.loadFields(data);
                }
            }

        } catch (RemoteException re) {
            log.error(re);
        }
    }

    /**
     * Each time the panel is added to an ancestor, the back-off starts again at 15000 ms, so a
     * newly added page rereads sooner.
     */
    public synchronized void ancestorAdded(AncestorEvent event) {
        timeout = 15000;
    }

    public synchronized void ancestorRemoved(AncestorEvent event) {
    }

    public void ancestorMoved(AncestorEvent event) {
    }
}

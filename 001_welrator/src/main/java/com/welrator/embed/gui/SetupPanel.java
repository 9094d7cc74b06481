/*
 * Lays out five setup sub-panels in a two-column grid, feeds them all from one SetupIface and
 * keeps them current. When the panel is added to an ancestor it queues a forced full reload on the
 * event thread and starts a background worker that calls refresh on each sub-panel once a second;
 * removal interrupts that worker. loadFields and addActionListener pass their argument to every
 * sub-panel in a fixed order. SetupNetworkPanel reads the static button size, label width and font
 * for its own layout.
 */
package com.welrator.embed.gui;

import com.welrator.tp.comp.Logger;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Main setup panel holding the setup sub-panels.
 */
public class SetupPanel extends TPanel implements AncestorListener {
    private static final Logger log = Logger.getLogger(SetupPanel.class);

    /**
     * Held for refreshFields, which does nothing while it is null.
     */
    private SetupIface setupIface = null;

    public static final Dimension MIN_BUTTON_SIZE = new Dimension(120, 40);
    public static final int MIN_LABEL_WIDTH = 130;
    public static final int MIN_LABEL_HEIGHT = 14;

    public static Font BUT_FONT = new Font("Tahoma", Font.BOLD, 13);

    SetupGeneralInfoPanel panelGeneralInfo;
    SetupClockLocalePanel panelClockLocale;
    SetupProjectPanel panelProject;
    SetupNetworkPanel panelNetwork;
    SetupActionsPanel panelActions;

    /**
     * Holds -1 until setFromPageIndex is called; this class only stores and returns it.
     */
    protected int fromPageIndex = -1;

    public SetupPanel(SetupIface setupIface) {
        this.setupIface = setupIface;
        setLayout(new GridBagLayout());
        addAncestorListener(this);
        initComponents();
    }

    /**
     * Shared by all instances; each add below reassigns every field it uses, so no setting carries
     * over from the previous sub-panel, and GridBagLayout keeps its own copy when add is called.
     */
    private static GridBagConstraints c = new GridBagConstraints();
    private static Insets ins = new Insets(0, 0, 0, 0);

    protected void initComponents() {

        panelGeneralInfo = new SetupGeneralInfoPanel();
        panelClockLocale = new SetupClockLocalePanel();
        panelProject = new SetupProjectPanel();
        panelNetwork = new SetupNetworkPanel();
        panelActions = new SetupActionsPanel();

        // -------------------------------------------------------------
        // Add Sub-Panels to Layout
        // -------------------------------------------------------------
        c.fill = GridBagConstraints.HORIZONTAL;
        // Column 0 holds general info above project, which spans rows 1 and 2; column 1 holds
        // clock/locale, network and actions in rows 0 to 2. Only project and actions fill BOTH
        // with weighty 1.0, so they take any extra height.
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.5;
        c.weighty = 0.0;
        c.insets = ins;
        add(panelGeneralInfo, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.5;
        c.weighty = 0.0;
        c.insets = ins;
        add(panelClockLocale, c);

        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 1;
        c.gridheight = 2;
        c.gridwidth = 1;
        c.weightx = 0.5;
        c.weighty = 1.0;
        c.insets = ins;
        add(panelProject, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 1;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.5;
        c.weighty = 0.0;
        c.insets = ins;
        add(panelNetwork, c);

        c.fill = GridBagConstraints.BOTH;
        c.gridx = 1;
        c.gridy = 2;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 0.5;
        c.weighty = 1.0;
        c.insets = ins;
        add(panelActions, c);
    }

    protected void loadFields(SetupIface data) {
        panelGeneralInfo.loadFields(data);
        panelClockLocale.loadFields(data);
        panelProject.loadFields(data);
        panelNetwork.loadFields(data);
        panelActions.loadFields(data);
    }

    /**
     * Refresh all fields in GUI.
     *
     * @param force passed on to refreshAllSettings
     */
    public void refreshFields(boolean force) {
        // The final copy lets the anonymous Runnable capture the parameter.
        final boolean fforce = force;
        // Rereading and reloading run later on the event thread, so the caller returns at once;
        // any Throwable is logged and does not escape into the event queue.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                log.debug("RefreshFields!");
                try {
                    if (setupIface != null) {
                        setupIface.refreshAllSettings(fforce);
                        loadFields(setupIface);
                    }
                } catch (Throwable th) {
                    log.error("Cannot refresh setup config data!", th);
                }
            }
        });
    }

    public void addActionListener(ActionListener actionListener) {
        panelGeneralInfo.addActionListener(actionListener);
        panelClockLocale.addActionListener(actionListener);
        panelProject.addActionListener(actionListener);
        panelNetwork.addActionListener(actionListener);
        panelActions.addActionListener(actionListener);
    }

    private transient Thread refreshThread = null;

    public void ancestorAdded(AncestorEvent event) {
        refreshFields(true);
        // Synchronized with ancestorRemoved, so repeated add events start at most one worker, and
        // after a removal clears the reference the next add starts a new one.
        synchronized (this) {
            if (refreshThread == null) {
                refreshThread = new Thread(new RefreshWorker(), "SetupRefresh");
                refreshThread.start();
            }
        }
    }

    public void ancestorRemoved(AncestorEvent event) {
        synchronized (this) {
            if (refreshThread != null) {
                // The interrupt ends the worker either during its sleep or at the next loop check.
                refreshThread.interrupt();
                refreshThread = null;
            }
        }
    }

    public void ancestorMoved(AncestorEvent event) {
    }

    public int getFromPageIndex() {
        return fromPageIndex;
    }

    public void setFromPageIndex(int fromPageIndex) {
        this.fromPageIndex = fromPageIndex;
    }

    private class RefreshWorker implements Runnable {

        public void run() {
            // Thread.interrupted clears the flag as it tests it; an interrupt that arrives while
            // the sub-panels refresh ends the loop at this check.
            while (!Thread.interrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
                // Sub-panels refresh in the listed order; the first Throwable from any of them is
                // logged and stops this worker for good.
                try {
                    panelGeneralInfo.refresh();
                    panelClockLocale.refresh();
                    panelProject.refresh();
                    panelNetwork.refresh();
                    panelActions.refresh();
                } catch (Throwable t) {
                    log.error("Error in refresh task: " + t.getMessage(), t);
                    break;
                }
            }
        }
    }
}

// Stand-in for JMF 2.1.1e's control panel (com.sun.media.ui.DefaultControlPanel), whose addNotify
// calls Component.getPeer(), which Java 17 no longer has: a plain AWT panel with one button that
// stops and starts the player; only the members JMF calls (BasicPlayer makes and disposes of it, the
// caching progress bar of http media takes its background colour). It comes before the JMF jar on
// the classpath.
package com.sun.media.ui;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Panel;

import javax.media.Controller;
import javax.media.Player;

public class DefaultControlPanel extends Panel {

    static final Color colorBackground = Color.lightGray;

    private Player player;
    private final Button button = new Button("Pause");

    public DefaultControlPanel(Player player) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.player = player;
        button.addActionListener(e -> {
            Player p = this.player;
            if (p == null) return;
            if (p.getState() == Controller.Started) {
                p.stop();
                button.setLabel("Play");
            } else {
                p.start();
                button.setLabel("Pause");
            }
        });
        add(button);
    }

    public void dispose() {
        player = null;
        button.setEnabled(false);
    }
}

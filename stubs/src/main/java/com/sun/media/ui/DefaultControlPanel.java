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

    private final Button button = new Button("Pause");

    public DefaultControlPanel(Player player) {
        super(new FlowLayout(FlowLayout.LEFT));
        button.addActionListener(e -> {
            if (player.getState() == Controller.Started) {
                player.stop();
                button.setLabel("Play");
            } else {
                player.start();
                button.setLabel("Pause");
            }
        });
        add(button);
    }

    /** The player is closed: the button no longer acts on it. */
    public void dispose() {
        button.setEnabled(false);
    }
}

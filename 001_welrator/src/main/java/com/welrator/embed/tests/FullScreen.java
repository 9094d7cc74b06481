package com.welrator.embed.tests;

import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

public class FullScreen {


    /**
     * Returns true if full-screen exclusive mode is supported.
     */
    static boolean isFullScreenSupported() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice       gs = ge.getDefaultScreenDevice();

        // Reports support for the default screen device only.
        if (gs.isFullScreenSupported()) {
            return true;
        }
        return false;
    }

    /**
     * Puts the given window into full-screen exclusive mode on the default
     * screen device, then restores windowed mode.
     */
    static void setFullScreenWindow(Frame win) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice       gs = ge.getDefaultScreenDevice();

        if (gs.isFullScreenSupported()) {
            DisplayMode dm = gs.getDisplayMode();
            int w = dm.getWidth();
            int h = dm.getHeight();
            // Enable full-screen exclusive mode
            try {
                gs.setFullScreenWindow(win);
                //re-validate window after set to fullscreen mode.
                if(win!=null){
                    win.validate();
                }
            } finally {
                gs.setFullScreenWindow(null);
            }
        }
    }

    static public void main(String[] args)
    {
      System.out.println("isFullScreenSupported() = "+isFullScreenSupported());
    }


};
